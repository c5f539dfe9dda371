/*
 * Opens named resources, trying in order patch files under external storage (update, then
 * resource, when usePatch is set), the language asset folder, and finally a plain asset or a slice
 * of a numbered .pak asset located through resource.map. initialize must run first: it stores the
 * context, derives the base directory from the app_name_en string, creates the folders and loads
 * the map. The remaining helpers read, write, list and delete plain files relative to that
 * directory.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class AdaResource {
	public static final String ResourceDirectory = "resource";
	public static final String UpdateDirectory = "update";

	private static HashSet<String> fileSet;
	private static int[] resMapping;
	private static byte[] packBuffer;
	private static String directory;
	private static String language;

	protected static Context context;
	private static boolean usePatch;

	/**
	 * A path that is not a regular file is deleted recursively and recreated as an empty
	 * directory; a regular file is left alone.
	 */
	public static void clearDirectory(String fileName) {
		File file = new File(directory + fileName);
		if (!file.isFile()) {
			delDirectory(file);
			file.mkdirs();
		}
	}

	/**
	 * Children are deleted before their parent, because File.delete fails on a non-empty
	 * directory.
	 */
	private static void delDirectory(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) delDirectory(files[i]);
		}
		file.delete();
	}

	public static void deleteFile(String fileName) {
		new File(directory + fileName).delete();
	}

	public static boolean fileIsExist(String fileName) {
		return new File(directory + fileName).exists();
	}

	/**
	 * Binary search over triples (name hash, pak number, offset) sorted by hash; returns the index
	 * of the pak number, or -1. Only String.hashCode is compared, so names with equal hashes
	 * resolve to the same entry.
	 */
	private static int findMapping(String fileName) {
		int hashcode = fileName.hashCode();
		int min = 0;
		int[] array = resMapping;
		int max = array.length / 3;

		while (max >= min) {
			int index = (max - min >> 1) + min;
			int entryHash = array[index * 3];
			if (hashcode == entryHash) return (index * 3) + 1;
			else if (hashcode > entryHash) min = index + 1;
			else max = index - 1;
		}

		return -1;
	}

	public static String getBaseDirectory() {
		return directory;
	}

	public static Context getContext() {
		return context;
	}

	public static InputStream getFileContent(String fileName) {
		FileInputStream fia = null;
		try {
			fia = new FileInputStream(directory + fileName);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return fia;
	}

	public static String[] getFileList(String dir) {
		return new File(directory + dir).list();
	}

	public static long getFreeSpace() {
		StatFs stat = new StatFs(android.os.Environment.getExternalStorageDirectory().getPath());
		int size = stat.getBlockSize();
		int count = stat.getAvailableBlocks();
		return (long)size * count;
	}

	/**
	 * Zero-pads to four digits: 7 gives "0007.pak", 42 gives "0042.pak", 1234 gives "1234.pak".
	 */
	private static String getMappingPath(int file) {
		return file < 10 ? "000" + file + ".pak" : (file < 100 ? "00" + file + ".pak" :
				(file < 1000 ? "0" + file + ".pak" : file+".pak"));
	}

	/**
	 * Returns null when nothing matches: a name missing from the map yields offset -1, the array
	 * access throws, and the catch returns null.
	 */
	public static InputStream getResourceContent(String fileName) {
		InputStream ret;

		if (usePatch) {
			String path = UpdateDirectory + "/" + fileName;
			if (fileIsExist(path)) return getFileContent(path);
			path = ResourceDirectory + "/" + fileName;
			if (fileIsExist(path)) return getFileContent(path);
		}

		if (language != null) {
			try {
				// A language copy is used only if useLanguage listed the name in that folder.
				if (fileSet.contains(fileName)) {
					return context.getAssets().open(language + "/" + fileName);
				}
			} catch (Exception e) {}
		}

		try {
			if (resMapping == null) {
				ret = context.getAssets().open(fileName);
			} else {
				int offset = findMapping(fileName);
				ret = context.getAssets().open(getMappingPath(resMapping[offset]));
				// Positions the pak stream at the start of the entry.
				ret.skip(resMapping[offset + 1]);

				// Small .wav entries and shader sources begin with a 4-byte big-endian size and
				// are copied into the shared packBuffer. The returned stream wraps that buffer, so
				// it must be consumed before the next such load.
				boolean isWav = fileName.endsWith(".wav") && ret.available() < 1024 * 256;
				boolean isGLSL = fileName.endsWith(".fs") || fileName.endsWith(".vs");
				if (isWav || isGLSL) {
					int size = readInt(ret);
					int real = ret.read(packBuffer, 0, size);
					ret.close();
					ret = new ByteArrayInputStream(packBuffer, 0, real);
				}
			}
		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

	public static void initialize(Context context) {
		AdaResource.context = context;
		Resources resources = context.getResources();
		// The storage folder is named by the app_name_en string resource.
		String appName = context.getString(resources.getIdentifier("app_name_en", "string", context.getPackageName()));
		directory = Environment.getExternalStorageDirectory() + "/" + appName + "/";
		new File(directory).mkdirs();
		new File(directory + ResourceDirectory).mkdirs();
		new File(directory + UpdateDirectory).mkdirs();
		try {
			DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getAssets().open("resource.map")));
			// resource.map holds an entry count, then three ints per entry; if the asset is
			// missing, resMapping stays null and plain assets are used.
			resMapping = new int[dis.readInt() * 3];
			for (int i = 0; i < resMapping.length; i++) {
				resMapping[i] = dis.readInt();
			}
			dis.close();
			packBuffer = new byte[256 * 1024 + 1024];
		} catch (Exception e) {}
	}

	/**
	 * Big-endian, like DataInputStream.readInt: bytes 00 00 01 02 give 258.
	 */
	private static int readInt(InputStream is) throws IOException {
		int a = is.read();
		int b = is.read();
		int c = is.read();
		int d = is.read();
		if ((a | b | c | d) < 0) throw new EOFException();
		return ((a << 24) + (b << 16) + (c << 8) + (d << 0));
	}

	/**
	 * Checks the patch folders and then only the map entry, not the pak file itself; the language
	 * folder is not consulted.
	 */
	public static boolean resourceIsExist(String fileName) {
		if (usePatch && (fileIsExist(ResourceDirectory + "/" + fileName)
				|| fileIsExist(UpdateDirectory + "/" + fileName))) return true;
		try {
			if (resMapping == null) {
				context.getAssets().open(fileName).close();
			} else {
				if (findMapping(fileName) < 0) return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Errors are printed, not thrown, so callers cannot tell a failed write.
	 */
	public static void setFileContent(String fileName, byte[] content, boolean append) {
		try {
			OutputStream oStream = new FileOutputStream(directory + fileName, append);
			oStream.write(content);
			oStream.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Records the asset names under the languageName folder; null or a listing failure turns
	 * language lookup off.
	 */
	public static void useLanguage(String languageName) {
		if (languageName != null) {
			try {
				fileSet = new HashSet<String>();
				String[] array = context.getAssets().list(languageName);
				for (int i = 0; i < array.length; i++) fileSet.add(array[i]);
			} catch (Exception e) {
				languageName = null;
			}
		}

		language = languageName;
	}

	public static void usePatch(boolean value) {
		usePatch = value;
	}
}

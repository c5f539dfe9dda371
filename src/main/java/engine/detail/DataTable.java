/*
 * Loads a named table resource by reading a length-prefixed payload, decoding it in place, and
 * then parsing five sections in fixed order: plain strings, a pool of list strings, string lists
 * that index into that pool, int lists and short lists. Parsing tallies an estimated memory size.
 * That size is reserved with MemoryManager only after the whole payload parses, and unload
 * releases it again. As a cached resource it counts as expired once no script is loaded under its
 * path.
 */
package engine.detail;

import adapter.AdaResource;

import engine.EngineException;
import engine.MemoryManager;
import engine.ScriptContext;

import common.BufferUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class DataTable implements CachedResource {

    public String[] strings;
    public String[][] stringLists;
    public int[][] intLists;
    public short[][] shortLists;
    private String path;
    private int size;

	public static DataTable load(String name) {
		DataTable dat = new DataTable();
		int i, memorySize;

		try (InputStream file = AdaResource.getResourceContent(name)) {
            DataInputStream dis = new DataInputStream(file);
			i = dis.readInt();
            // the payload length, written in decimal, is the decoding key
            byte[] key = String.valueOf(i).getBytes();
            // Checked against twice the payload length before the buffer is allocated; the
            // reservation kept at the end is the parsed estimate instead.
            MemoryManager.tryReserve(i*2);
			byte[] payload = new byte[i];
			dis.readFully(payload);
			dis.close();
			BufferUtil.decrypt(payload, key);
			dis = new DataInputStream(new ByteArrayInputStream(payload));

			String[] strings;
			strings = new String[dis.readShort()];
			memorySize = 0;
			for(i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
				// Each string is estimated at two bytes per char plus 40, so a five-char string
				// adds 50.
				memorySize += strings[i].length() * 2 + 40;
			}

			String[] listStrings = new String[dis.readShort()];
			for(i = 0; i < listStrings.length; i++) {
				listStrings[i] = dis.readUTF();
				memorySize += listStrings[i].length() * 2 + 40;
			}

			String[][] stringLists = new String[dis.readShort()][];
			for(i = 0; i < stringLists.length; i++) {
				String[] list;
				short count = dis.readShort();
				memorySize += 2 * count;
				list = new String[count];
				int idx = 0;
				for(; idx < list.length; idx++)
					list[idx] = listStrings[dis.readShort()];
				stringLists[i] = list;
			}

			int[][] intLists = new int[dis.readShort()][];
			for(i = 0; i < intLists.length; i++) {
				int[] list;
				short count = dis.readShort();
				memorySize += 4 * count;
				list = new int[count];
				for(int idx = 0; idx < list.length; idx++)
					list[idx] = dis.readInt();

				intLists[i] = list;
			}

			short[][] shortLists = new short[dis.readShort()][];
			for(i = 0; i < shortLists.length; i++) {
				short count = dis.readShort();
				memorySize += 2 * count;
				short[] list = new short[count];
				for(int idx = 0; idx < count; idx++)
					list[idx] = dis.readShort();

				shortLists[i] = list;
			}

			dat.strings = strings;
			dat.stringLists = stringLists;
			dat.intLists = intLists;
			dat.shortLists = shortLists;
            dat.size = memorySize;
			
			dis.close();
            dat.path = name;
            MemoryManager.reserve(memorySize);
			return dat;
		}
		catch(Exception e){
			throw new EngineException(1, "Don't load "+name);
		}
	}

    @Override
    public boolean equals(Object object) {
        return path.equals(object);
    }

    @Override
    public boolean isExpired() {
        return !ScriptContext.isScriptLoaded(path);
    }

    @Override
    public int getMemorySize() {
        return size;
    }

    @Override
    public void unload() {
        strings = null;
        stringLists = null;
        intLists = null;
        shortLists = null;
        MemoryManager.release(size);
        // Zeroed so a second unload releases nothing.
        size = 0;
    }
}

package engine.detail;

import adapter.AdaResource;

import engine.EngineException;
import engine.MemoryManager;
import engine.ScriptContext;

import common.BufferUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Loaded script data: a string table, lists of strings drawn from a second table, int lists and
 * short lists, all read from one decoded payload in that order.
 */
public final class DataTable implements CachedResource {

    public String[] strings;
    public String[][] stringLists;
    public int[][] intLists;
    public short[][] shortLists;
    private String path;
    private int size;

	public static DataTable load(String name) {
		DataTable dat = new DataTable();
		int i, m;

		try (InputStream file = AdaResource.getResourceContent(name)) {
            DataInputStream dis = new DataInputStream(file);
			// Leading int is the payload byte count; it is also used below as the key, so payload
			// and header must stay consistent.
			i = dis.readInt();
            // the payload length, written in decimal, is the decoding key
            byte[] key = String.valueOf(i).getBytes();
            // Checked for twice the payload, covering the raw bytes plus the decoded structures
            // before the real size is known.
            MemoryManager.tryReserve(i*2);
			byte[] srcOrg = new byte[i];
			dis.readFully(srcOrg);
			dis.close();
			BufferUtil.decrypt(srcOrg, key);
			dis = new DataInputStream(new ByteArrayInputStream(srcOrg));

			String[] strings;
			DataInputStream in = dis;
			strings = new String[in.readShort()];
			m = 0;
			for(i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
				// Estimated cost per string is two bytes per char plus a fixed 40; a 10-char
				// string counts as 60.
				m += strings[i].length() * 2 + 40;
			}

			in = dis;
			// This second table is never kept; it only backs the string lists below, whose entries
			// are indexes into it.
			String[] strings2 = new String[in.readShort()];
			for(i = 0; i < strings2.length; i++) {
				strings2[i] = in.readUTF();
				m += strings2[i].length() * 2 + 40;
			}

			in = dis;
			String[][] stringLists = new String[in.readShort()][];
			for(i = 0; i < stringLists.length; i++) {
				String[] dest;
				// Counts are signed shorts, so a list holds at most 32767 entries; a negative
				// count makes the array allocation throw.
				short k2 = in.readShort();
				m += 2 * k2;
				dest = new String[k2];
				int l2 = 0;
				for(; l2 < dest.length; l2++)
					dest[l2] = strings2[in.readShort()];
				stringLists[i] = dest;
			}

			in = dis;
			int[][] intLists = new int[in.readShort()][];
			for(i = 0; i < intLists.length; i++) {
				int[] dest1;
				short k2 = in.readShort();
				m += 4 * k2;
				dest1 = new int[k2];
				for(int idx = 0; idx < dest1.length; idx++)
					dest1[idx] = in.readInt();

				intLists[i] = dest1;
			}

			in = dis;
			short[][] shortLists = new short[in.readShort()][];
			for(i = 0; i < shortLists.length; i++) {
				short k2 = in.readShort();
				m += 2 * k2;
				short[] dest2 = new short[k2];
				for(int idx = 0; idx < k2; idx++)
					dest2[idx] = in.readShort();

				shortLists[i] = dest2;
			}

			dat.strings = strings;
			dat.stringLists = stringLists;
			dat.intLists = intLists;
			dat.shortLists = shortLists;
            dat.size = m;
			
			dis.close();
            dat.path = name;
            // Reserved only after every section parsed, so a failed load reserves nothing through
            // this call.
            MemoryManager.reserve(m);
			return dat;
		}
		catch(Exception e){
			// Any read, decode or index failure surfaces as this one error with code 1.
			throw new EngineException(1, "Don't load "+name);
		}
	}

    @Override
    public boolean equals(Object object) {
        // Compares the path to the argument itself, so a lookup by the path string matches this
        // resource.
        return path.equals(object);
    }

    @Override
    public boolean isExpired() {
        // Stays in use while the script context still has a function under this path.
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
        size = 0;
    }
}

/*
 * Keeps named groups of script values in memory, one map per data name, and stores each group in a
 * resource file of the same name. A name must be chosen with select before any other call, or
 * those calls throw. Load and save convert a whole group to and from a binary stream, where each
 * entry is a UTF key followed by a value that starts with a one-byte type tag. Put, get and remove
 * work only on the in-memory group, and the file changes only when save is called.
 */
package extend;

import adapter.AdaResource;

import common.ChainedHashMap;
import common.ObjectList;

import engine.EngineException;
import engine.detail.ScriptValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataStore {
	/**
	 * Maps each data name to its own map from entry name to value.
	 */
	private static ChainedHashMap dataMap = new ChainedHashMap();
	private static String dataName;

	/**
	 * Removes both the in-memory group and the file, and ignores every failure, including having
	 * no selected name.
	 */
	public static void delete() {
		try {
			checkSelected();

			dataMap.remove(dataName);
			AdaResource.deleteFile(dataName);
		} catch (Exception ex) {
		}
	}

	private static void readValue(ScriptValue dst, DataInputStream reader) throws IOException {
		byte type = reader.readByte();
		// Type tags: 1 is a boolean, 2 is an int, 3 is a UTF string, and 5 is an array with a
		// short length followed by that many values read recursively. Any other tag reads nothing
		// further and gives null.
		switch (type) {
		case 3:
			dst.setString(reader.readUTF());
			break;
		case 2:
			dst.setNumber(reader.readInt());
			break;
		case 1:
			dst.setBoolean(reader.readBoolean());
			break;
		case 5:
			short len = reader.readShort();
			ObjectList ary = new ObjectList();

			for (int i = 0; i < len; ++i) {
				ScriptValue v = new ScriptValue();
				readValue(v, reader);
				ary.add(v);
			}

			dst.setArray(ary);
			break;
		default:
			dst.setNull();
			break;
		}
	}

	private static void writeValue(ScriptValue value, DataOutputStream writer) throws IOException {
		switch (value.getType()) {
		case 3:
			writer.writeByte(3);
			writer.writeUTF(value.getString());
			break;
		case 2:
			writer.writeByte(2);
			writer.writeInt(value.getNumber());
			break;
		case 5:
			writer.writeByte(5);

			ObjectList ary = value.getArray();
			writer.writeShort(ary.size());

			for (int i = 0; i < ary.size(); ++i) {
				writeValue((ScriptValue) ary.get(i), writer);
			}
			break;
		case 1:
			writer.writeByte(1);
			writer.writeBoolean(value.isTrueValue());
			break;
		// Writes tag 0 for every type it does not handle, so on load those values come back as
		// null.
		default:
			writer.writeByte(0);
			break;
		}
	}

	public static void put(String name, ScriptValue value) {
		checkSelected();

		ChainedHashMap map = (ChainedHashMap) dataMap.get(dataName);
		if (map == null) {
			dataMap.put(dataName, map = new ChainedHashMap());
		}

		map.put(name, new ScriptValue(value));
	}

	public static boolean select(String dataName) {
		if (dataName == null) {
			throw new EngineException(2, "Data name isn't null");
		}

		DataStore.dataName = dataName;
		// Only records the name and reports whether its file exists; nothing is read until load is
		// called.
		return AdaResource.fileIsExist(dataName);
	}

	public static ScriptValue get(String name) {
		checkSelected();

		// A group exists only after load or put for the selected name; before that, the outer
		// lookup returns null.
		return (ScriptValue) ((ChainedHashMap) dataMap.get(dataName)).get(name);
	}

	public static boolean load() {
		checkSelected();
		return loadFile(dataName);
	}

	public static void remove(String name) {
		checkSelected();
		((ChainedHashMap) dataMap.get(dataName)).remove(name);
	}

	public static boolean save() {
		checkSelected();
		return saveFile(dataName);
	}

	private static void checkSelected() {
		if (dataName == null) {
			throw new EngineException(2, "Haven't select data");
		}
	}

	private static boolean loadFile(String dataName) {
		boolean success = false;

		ChainedHashMap map = new ChainedHashMap();
		// The group is replaced before reading. A missing or unreadable file therefore leaves an
		// empty group, and a read that fails midway keeps the entries read so far while returning
		// false.
		dataMap.put(dataName, map);

		if (AdaResource.fileIsExist(dataName)) {
			try (DataInputStream reader = new DataInputStream(new BufferedInputStream(AdaResource.getFileContent(dataName)))) {
				int count = reader.readInt();

				for (int i = 0; i < count; ++i) {
					String name = reader.readUTF();
					ScriptValue target = new ScriptValue();
					readValue(target, reader);

					map.put(name, target);
				}

				success = true;
			} catch (Exception ex) {
			}
		}

		return success;
	}

	private static boolean saveFile(String dataName) {
		ChainedHashMap map = (ChainedHashMap) dataMap.get(dataName);
		boolean success = false;

		try {
			// The 7168-byte initial capacity is only a starting size; the stream grows as needed.
			ByteArrayOutputStream stream = new ByteArrayOutputStream(512 * 14);
			DataOutputStream writer = new DataOutputStream(stream);
			ChainedHashMap.EntryIterator iterator = map.keys();
			String key;

			// File layout: the entry count as an int, then each key and its tagged value. The
			// whole buffer is written to the file in one call.
			writer.writeInt(map.size());

			while (iterator.hasNext()) {
				key = (String) iterator.next();
				writer.writeUTF(key);
				writeValue((ScriptValue) map.get(key), writer);
			}

			AdaResource.setFileContent(dataName, stream.toByteArray(), false);
			success = true;
		} catch (Exception ex) {
		}

		return success;
	}
}

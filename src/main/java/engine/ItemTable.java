/*
 * Parses a binary table resource into memory and reads single items from it as nested ScriptValue
 * lists. open loads a table once and keeps it in a shared pool registered with MemoryManager. Each
 * item is a list of rows, one row per field, holding that field's values flat. The loadItem
 * methods take values either freshly allocated or from static rings that are reused. All reads
 * share one reader per table and one static size array, and each load rewinds the reader to the
 * data start at its beginning and end.
 */
package engine;

import adapter.AdaResource;
import common.BufferUtil;
import common.ObjectList;
import engine.detail.BufferPool;
import engine.detail.CachedResource;
import engine.detail.ScriptValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Binary table resource loader
 * Handles loading and caching of table data with versioning
 */
public class ItemTable implements CachedResource {
    /**
     * Shared by all tables; the static block registers it with MemoryManager so eviction scans
     * include it.
     */
    private static BufferPool cache = new BufferPool(1048576, 2097152);
    private static ScriptValue[] fieldPool;
    private static int fieldPoolIndex;
    private static ScriptValue[] listPool;
    private static int listPoolIndex;
    /**
     * Scratch shared by every table, holding one byte size per chunk for the item being read; a
     * table with more than 64 chunks overruns it.
     */
    private static short[] itemSizes;
    private String[] strings;
    private int memorySize;
    /**
     * One type-code list per field; a field's bytes within an item are that list repeated.
     */
    private short[][] chunks;
    /**
     * Two ints per item, of which only the odd-position one, the item's start in data, is read.
     */
    private int[] offsets;
    private byte[] data;
    private ByteArrayInputStream dataStream;
    private DataInputStream dataReader;
    private String path;

    /**
     * When fresh is false, the result comes from a 64-slot ring and is reused after 64 more
     * such calls, so it must be consumed before then.
     */
    public static ScriptValue loadItem(String name, int index, ObjectList fieldFilter, boolean fresh) {
        ScriptValue itemValue;
        if (fresh) {
            itemValue = new ScriptValue();
        } else {
            itemValue = acquireList();
        }

        // open runs outside the try, so a table that fails to load surfaces its own code-1
        // EngineException, not the code-2 one below.
        ItemTable table = open(name);

        try {
            table.loadFiltered(index, itemValue.getArray(), fieldFilter, fresh);
            return itemValue;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(2, "Don't load item " + name + ":" + index);
        }
    }

    /**
     * Same pooling and error rules as loadItem, but returns every field of the item in chunk
     * order.
     */
    public static ScriptValue loadItemSimple(String name, int index, boolean fresh) {
        ScriptValue itemValue;
        if (fresh) {
            itemValue = new ScriptValue();
        } else {
            itemValue = acquireList();
        }

        ItemTable table = open(name);

        try {
            table.loadAll(index, itemValue.getArray(), fresh);
            return itemValue;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(2, "Don't load item " + name + ":" + index);
        }
    }

    /**
     * A miss reads the whole resource, charges its estimated size to MemoryManager and then adds
     * the table to the shared pool.
     */
    public static ItemTable open(String name) {
        ItemTable table = (ItemTable)cache.find(name);
        if (table == null) {
            table = new ItemTable(name);
            cache.add(table);
        }

        return table;
    }

    public static String tableNameOf(int index) {
        return BufferUtil.fileName(index, ".te");
    }

    /**
     * Format is a signed short count followed by that many UTF-16 units; a count above 32767 reads
     * as negative and the allocation throws.
     */
    private String readString(DataInputStream stream) throws IOException {
        char[] chars = new char[stream.readShort()];

        for (int index = 0; index < chars.length; ++index) {
            chars[index] = stream.readChar();
        }

        return String.valueOf(chars);
    }

    @Override
    public int getMemorySize() {
        return this.memorySize;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Returns how many bytes of the field's size the value used: 2 for a string (a short index
     * into strings), 4 for an int, 2 for a short, 1 for a byte, and 0 for an unknown code, which
     * adds a null. Non-fresh values come from the 256-slot field ring.
     */
    private int readField(int type, ObjectList target, boolean fresh) throws Exception {
        int bytesRead = 2;
        ScriptValue fieldValue;
        if (fresh) {
            fieldValue = new ScriptValue();
        } else {
            fieldValue = acquireField();
        }

        switch (type) {
            case 0:
                fieldValue.setString(this.strings[this.dataReader.readShort()]);
                target.add(fieldValue);
                break;
            case 1:
                fieldValue.setNumber(this.dataReader.readInt());
                target.add(fieldValue);
                bytesRead = 4;
                break;
            case 2:
                fieldValue.setNumber(this.dataReader.readShort());
                target.add(fieldValue);
                break;
            case 3:
                fieldValue.setNumber(this.dataReader.readByte());
                target.add(fieldValue);
                bytesRead = 1;
                break;
            default:
                fieldValue.setNull();
                target.add(fieldValue);
                bytesRead = 0;
        }

        return bytesRead;
    }

    /**
     * Valid item indices for the load methods run from 1 to this count.
     */
    public static int countItems(String name) {
        return open(name).size();
    }

    /**
     * Reads in the format's fixed order: version int, string table, chunk type lists, offsets and
     * the data block, each list preceded by its count.
     */
    private ItemTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)));
            // Evicts ahead of reading, sized on available() plus 4096, but charges nothing; the
            // real charge is the reserve at the end with the computed estimate.
            MemoryManager.tryReserve(stream.available() + 4096);
            if (stream.readInt() != 100) {
                throw new EngineException(1, "Table version error " + name);
            }

            this.strings = new String[stream.readInt()];

            int index;
            for (index = 0; index < this.strings.length; ++index) {
                this.strings[index] = this.readString(stream);
                // Each string is estimated at two bytes per char plus 64, e.g. a 10-char string
                // adds 84.
                this.memorySize += this.strings[index].length() * 2 + 64;
            }

            this.chunks = new short[stream.readInt()][];

            for (index = 0; index < this.chunks.length; ++index) {
                short[] types = new short[stream.readShort()];
                this.memorySize += types.length * 2 + 16;

                for (int j = 0; j < types.length; ++j) {
                    types[j] = stream.readShort();
                }

                this.chunks[index] = types;
            }

            this.offsets = new int[stream.readInt()];
            this.memorySize += this.offsets.length * 4;

            for (index = 0; index < this.offsets.length; ++index) {
                this.offsets[index] = stream.readInt();
            }

            this.data = new byte[stream.readInt()];
            this.memorySize += this.data.length;
            stream.readFully(this.data);
            // Loads rewind with reset(); ByteArrayInputStream's mark starts at position 0, so
            // reset returns to the start of the data block.
            this.dataStream = new ByteArrayInputStream(this.data);
            this.dataReader = new DataInputStream(this.dataStream);
            stream.close();
            this.path = name;
            // May throw if eviction cannot make room, even though the data has already been read.
            MemoryManager.reserve(this.memorySize);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load table " + name);
        }
    }

    /**
     * Index wraps to 0 after slot 255, so a value handed out is handed out again 256 calls later.
     */
    private static ScriptValue acquireField() {
        int index = fieldPoolIndex++;
        if (fieldPoolIndex == fieldPool.length) {
            fieldPoolIndex = 0;
        }

        return fieldPool[index];
    }

    /**
     * Same wrap over 64 slots; item lists and rows both draw from this ring.
     */
    private static ScriptValue acquireList() {
        int index = listPoolIndex++;
        if (listPoolIndex == listPool.length) {
            listPoolIndex = 0;
        }

        return listPool[index];
    }

    public void loadFiltered(int itemIndex, ObjectList output, ObjectList fieldFilter, boolean fresh) throws Exception {
        // Offsets hold two ints per item and the odd slot is the data start, so itemIndex starts
        // at 1. Item index 0 reads index -1 and throws. The skip is measured from the start of
        // the data: each load starts with reset(), so one that failed midway leaves no offset.
        this.dataReader.reset();
        this.dataReader.skipBytes(this.offsets[itemIndex * 2 - 1]);
        output.clear();

        // Each item begins with one short per chunk, the byte size of that field in this item,
        // ahead of all field data.
        for (int index = 0; index < this.chunks.length; ++index) {
            itemSizes[index] = this.dataReader.readShort();
        }

        // The filter is sorted; its last entry is the highest field to read
        int maxField = ((ScriptValue)fieldFilter.get(fieldFilter.size() - 1)).getNumber();
        int filterIndex = 0;

        // filterIndex advances only on a match, so entries must be ascending and distinct: a
        // filter {1, 1, 3} matches field 1 and then never matches field 3.
        for (int field = 0; field <= maxField; ++field) {
            if (((ScriptValue)fieldFilter.get(filterIndex)).getNumber() == field) {
                ScriptValue rowValue;
                if (fresh) {
                    rowValue = new ScriptValue();
                } else {
                    rowValue = acquireList();
                }

                ObjectList rowArray = rowValue.getArray();
                rowArray.clear();
                short[] types = this.chunks[field];

                int byteRead = 0;
                // The size is checked only between whole passes over the type list, e.g. types {1,
                // 2} with size 12 read int, short, int, short in two 6-byte passes.
                while (byteRead < itemSizes[field]) {
                    for (int k = 0; k < types.length; ++k) {
                        byteRead = this.readField(types[k], rowArray, fresh) + byteRead;
                    }
                }

                output.add(rowValue);
                ++filterIndex;
            } else {
                // Skipping by the stored size lands the reader on the next field's data.
                this.dataReader.skipBytes(itemSizes[field]);
            }
        }

        this.dataReader.reset();
    }

    /**
     * Same layout walk as loadFiltered with no filter, so output ends with one row per chunk.
     */
    public void loadAll(int itemIndex, ObjectList output, boolean fresh) throws Exception {
        this.dataReader.reset();
        this.dataReader.skipBytes(this.offsets[itemIndex * 2 - 1]);
        output.clear();

        for (int index = 0; index < this.chunks.length; ++index) {
            itemSizes[index] = this.dataReader.readShort();
        }

        for (int field = 0; field < this.chunks.length; ++field) {
            ScriptValue rowValue;
            if (fresh) {
                rowValue = new ScriptValue();
            } else {
                rowValue = acquireList();
            }

            ObjectList rowArray = rowValue.getArray();
            rowArray.clear();
            short[] types = this.chunks[field];

            int byteRead = 0;
            while (byteRead < itemSizes[field]) {
                for (int k = 0; k < types.length; ++k) {
                    byteRead = this.readField(types[k], rowArray, fresh) + byteRead;
                }
            }

            output.add(rowValue);
        }

        this.dataReader.reset();
    }

    public int size() {
        // For example, 6 offsets give 3 items, numbered 1 to 3, and item 3 starts at offsets[5].
        return this.offsets.length / 2;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the path against a plain name String rather than against another ItemTable.
        return this.path.equals(obj);
    }

    @Override
    public boolean isExpired() {
        return true;
    }

    /**
     * Zeroing memorySize after the release means a second unload returns nothing more to the
     * budget; path is kept, so equals still matches the name, but loads on this instance would
     * fail on the null reader.
     */
    @Override
    public void unload() {
        this.strings = null;
        this.chunks = null;
        this.offsets = null;
        this.data = null;
        this.dataStream = null;
        this.dataReader = null;
        MemoryManager.release(this.memorySize);
        this.memorySize = 0;
    }

    static {
        MemoryManager.register(cache);
        fieldPool = new ScriptValue[256];
        fieldPoolIndex = 0;

        int index;
        for (index = 0; index < fieldPool.length; ++index) {
            fieldPool[index] = new ScriptValue();
        }

        listPool = new ScriptValue[64];
        listPoolIndex = 0;

        for (index = 0; index < listPool.length; ++index) {
            listPool[index] = new ScriptValue();
        }

        itemSizes = new short[64];
    }
}

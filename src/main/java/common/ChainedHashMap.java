/*
 * Maps object keys to values using an array of singly linked bucket chains, with the load factor
 * given as a percentage. put, get, remove and containsKey all spread the key's hashCode with
 * hash(), mask it with indexFor to choose a bucket, and then match on the cached hash followed by
 * identity or equals. insert prepends a node and doubles the table through resize and rehash once
 * the threshold is reached. EntryIterator reads the live table, walking buckets in array order and
 * each chain from its head. hashCode is called on every key.
 */
package common;

public final class ChainedHashMap {
    private int size;
    /**
     * Percentage: 75 means the table grows once it is 75% full.
     */
    private int loadFactor;
    /**
     * The size at which insert doubles the table.
     */
    private int threshold;
    private HashNode[] table;

    public ChainedHashMap() {
        this(16, 75);
    }

    public ChainedHashMap(int capacity) {
        this(capacity, 75);
    }

    public ChainedHashMap(int capacity, int loadFactor) {
        this.loadFactor = loadFactor;
        int n;
        // Rounds capacity up to a power of two: 20 becomes 32, and any capacity of 1 or less gives
        // 1.
        for (n = 1; n < capacity; n <<= 1) {}
        // For example 32 * 75 / 100 = 24.
        threshold = n * loadFactor / 100;
        table = new HashNode[n];
    }

    /**
     * Returns index for hash code h.
     */
    private static int indexFor(int h, int length) {
        // Subtraction binds tighter than &, so this is h & (length - 1); it reaches every bucket
        // only when length is a power of two.
        return h & length - 1;
    }

    /**
     * Adds a new entry with the specified key, value and hash code to
     * the specified bucket.
     */
    private void insert(int hash, Object key, Object value, int bucketIndex) {
        // Create new entry
        HashNode e = table[bucketIndex];
        table[bucketIndex] = new HashNode(hash, key, value, e);

        // resize table, if needed
        if (size++ >= threshold) {
            resize(2 * table.length);
        }
    }

    /**
     * Transfers all entries from current table to newTable.
     */
    private void rehash(HashNode[] newTable) {
        int newCapacity = newTable.length;
        HashNode[] oldTable = this.table;
        for (int j = 0; j < oldTable.length; j++) {
            HashNode e = oldTable[j];
            if (e != null) {
                // clear the bucket in the old table array
                oldTable[j] = null;

                // rehash chain
                do {
                    HashNode next = e.next;
                    int i = indexFor(e.hash, newCapacity);
                    // Prepending reverses the relative order of nodes that land in the same new
                    // bucket.
                    e.next = newTable[i]; // link to existing chain (if any)
                    newTable[i] = e; // add element as first chain entry
                    e = next; // next in chain
                } while (e != null);
            }
        }
    }

    /**
     * Spreads the bits of the specified hash code.
     */
    private static int hash(int h) {
        // Folds high bits down into the low bits, because indexFor keeps only the low bits.
        h ^= h >>> 20 ^ h >>> 12;
        return h ^ h >>> 7 ^ h >>> 4;
    }

    /**
     * Finds hash node with the specified key if it exists.
     */
    private HashNode findNode(Object key) {
        int hash = hash(key.hashCode());
        HashNode e = table[indexFor(hash, table.length)];
        while (e != null) {
            // The cached hash is compared first, so equals runs only on hash matches.
            if (e.hash == hash) {
                Object k;
                if ((k = e.key) == key || key.equals(k)) {
                    return e;
                }
            }
            e = e.next;
        }
        return null;
    }

    /**
     * Removes hash node with the specified key if it exists.
     */
    private HashNode removeNode(Object key) {
        int hash = hash(key.hashCode());
        int i = indexFor(hash, table.length);
        HashNode prev = table[i];
        HashNode e = prev;
        while (e != null) {
            HashNode next = e.next;
            if (e.hash == hash) {
                Object k;
                if ((k = e.key) == key || key.equals(k)) {
                    // prev equals e only at the chain head, and in that case the bucket slot
                    // itself is relinked.
                    if (prev != e) {
                        prev.next = next;
                    } else {
                        table[i] = next;
                    }
                    size--;
                    return e;
                }
            }
            prev = e;
            e = next;
        }
        // Reached only when no key matched, so e is null here.
        return e;
    }

    public int size() {
        return size;
    }

    public Object get(Object key) {
        HashNode e = findNode(key);
        return e == null ? null : e.value;
    }

    public Object put(Object key, Object value) {
        int hash = hash(key.hashCode());
        int i = indexFor(hash, table.length);
        HashNode e = table[i];
        while (e != null) {
            if (e.hash == hash) {
                Object k;
                // An existing key has its value replaced in place; size and table are unchanged.
                if ((k = e.key) == key || key.equals(k)) {
                    Object oldValue = e.value;
                    e.value = value;
                    return oldValue;
                }
            }
            e = e.next;
        }
        insert(hash, key, value, i);
        return null;
    }

    public void resize(int newCapacity) {
        // All nodes are moved into the new array; indexFor's masking expects newCapacity to be a
        // power of two.
        HashNode[] newTable = new HashNode[newCapacity];
        rehash(newTable);
        table = newTable;
        threshold = newCapacity * loadFactor / 100;
    }

    public void clear() {
        // The array keeps its current length after clearing.
        HashNode[] table = this.table;
        for (int i = 0; i < table.length; i++) {
            table[i] = null;
        }
        size = 0;
    }

    public boolean containsKey(Object key) {
        return findNode(key) != null;
    }

    public EntryIterator values() {
        return new EntryIterator(false);
    }

    public Object remove(Object key) {
        HashNode e = removeNode(key);
        return e == null ? null : e.value;
    }

    public EntryIterator keys() {
        return new EntryIterator(true);
    }

    private final class HashNode {
        public final int hash;
        public final Object key;
        public Object value;
        public HashNode next;

        HashNode(int hash, Object key, Object value, HashNode next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }

        @Override
        public boolean equals(Object obj) {
            HashNode e = (HashNode) obj;
            Object k1 = key;
            Object k2 = e.key;
            // Two nodes are equal when their keys match by identity or equals, and their values
            // are both null or equal.
            if (k1 == k2 || k1.equals(k2)) {
                Object value = e.value;
                if (this.value == value || this.value != null && this.value.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * nextEntry always holds the node next() will return, and index points past the bucket it came
     * from.
     */
    public final class EntryIterator {
        private HashNode last;
        private boolean keys;
        private int index;
        private HashNode nextEntry;

        public EntryIterator(boolean keys) {
            this.keys = keys;
            if (size > 0) {
                HashNode[] t = table;
                // The loop has no body: the condition itself assigns nextEntry and advances index
                // past empty buckets.
                while (index < t.length && (nextEntry = t[index++]) == null) {
                }
            }
        }

        public boolean hasNext() {
            return nextEntry != null;
        }

        public Object next() {
            Object e = keys ? nextEntry.key : nextEntry.value;
            last = nextEntry;
            // When a chain ends, the scan resumes at the bucket after the current one.
            if ((nextEntry = nextEntry.next) == null) {
                HashNode[] t = table;
                while (index < t.length && (nextEntry = t[index++]) == null) {
                }
            }
            return e;
        }
    }
}

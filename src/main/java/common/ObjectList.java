/*
 * A growable object array with indexed list operations, stack-style last, append and pop, and an
 * in-place stable merge sort driven by an Ordering. The sort's temporary buffer is static, so
 * every instance shares it, and it only ever grows.
 */
package common;

public final class ObjectList {
    private static Object[] scratch = new Object[4096];
    private int size;
    private Object[] elements;

    public ObjectList() {
        this(8);
    }

    public ObjectList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        elements = new Object[capacity];
    }

    public int size() {
        return size;
    }

    public int indexOf(Object e) {
        for (int i = 0; i < size; i++) {
            // Lookup calls equals on the stored element, not on the argument.
            if (elements[i].equals(e)) {
                return i;
            }
        }
        return -1;
    }

    public void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            Object[] oldData = elements;
            // Grows by 1.5 times plus one, for example from 8 to 13, or straight to minCapacity if
            // that is larger.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            elements = new Object[newCapacity >= minCapacity ? newCapacity : minCapacity];
            System.arraycopy(oldData, 0, elements, 0, size);
        }
    }

    public void set(int index, Object element) {
        elements[index] = element;
    }

    /**
     * Bottom-up merge sort over the first (toIndex - fromIndex) elements.
     */
    public void sort(int fromIndex, int toIndex, Ordering comparator) {
        int n = toIndex - fromIndex;
        Object[] e = elements;
        if (scratch.length < n) {
            scratch = new Object[n];
        }

        // Runs of width 1, 2, 4 and so on are merged pairwise until one run covers all n elements.
        for (int width = 1; width < n; width *= 2) {
            // A left run with no right partner is already sorted and is left in place.
            for (int i = 0; i < (n - width); i += 2 * width) {
                int mid = i + width;
                int i1 = i, i2 = mid;
                // The last right run is clipped to n when it is shorter than width.
                int j = 0, max = (mid + width) > n ? n : mid + width;
                while (i1 < mid && i2 < max) {
                    // Takes from the right only when it is strictly before, so equal elements keep
                    // their left-first order.
                    scratch[j++] = comparator.isBefore(e[i2], e[i1]) ? e[i2++] : e[i1++];
                }
                // Left leftovers are moved to the end of the range (right leftovers are already
                // there), then the merged prefix is copied from scratch in front of them; for
                // example [3, 1] becomes e[1] = 3 and then e[0] = 1.
                while (i1 < mid) {
                    e[--i2] = e[--mid];
                }
                while (j > 0) {
                    e[--i2] = scratch[--j];
                }
            }
        }
    }

    public void insert(int index, Object element) {
        // An index at or past the end appends, so no gap is left.
        if (index >= size) {
            add(element);
        } else {
            ensureCapacity(size + 1);
            // Shifts the tail one slot to the right.
            System.arraycopy(elements, index, elements, index + 1, size - index);
            elements[index] = element;
            size++;
        }
    }

    public Object get(int index) {
        return elements[index];
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    public void add(Object e) {
        ensureCapacity(size + 1);
        elements[size++] = e;
    }

    public Object removeAt(int index) {
        Object oldValue;
        int numMoved = size - index - 1;
        // numMoved is 0 only when removing the last element.
        if (numMoved > 0) {
            oldValue = elements[index];
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        } else {
            oldValue = elements[size - 1];
        }
        elements[--size] = null;
        return oldValue;
    }

    public Object remove(Object e) {
        int index = this.indexOf(e);
        return index >= 0 ? removeAt(index) : null;
    }

    public void truncate() {
        // Unlike clear, this leaves the old references in the array.
        size = 0;
    }

    public Object last() {
        return get(size - 1);
    }

    public void append(Object e) {
        add(e);
    }

    public Object pop() {
        return removeAt(size - 1);
    }
}

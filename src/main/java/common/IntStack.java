/*
 * A growable int array used as a stack: push and append add at the top, pop removes from it, and
 * get and set give indexed access to the backing array. pop on an empty stack throws
 * EngineException with code 4, while peek and get rely on Java array bounds checks.
 */
package common;

import engine.EngineException;

public final class IntStack {
    private int size;
    private int[] data;

    public IntStack() {
        this(16);
    }

    public IntStack(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        data = new int[capacity];
    }

    public int size() {
        return size;
    }

    public void ensureCapacity(int minCapacity) {
        int oldCapacity = data.length;
        if (minCapacity > oldCapacity) {
            int[] oldData = data;
            // Grows by 1.5 times plus one, for example from 16 to 25, or straight to minCapacity
            // if that is larger.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            data = new int[newCapacity >= minCapacity ? newCapacity : minCapacity];
            System.arraycopy(oldData, 0, data, 0, size);
        }
    }

    public void set(int index, int value) {
        data[index] = value;
    }

    public int get(int index) {
        return data[index];
    }

    public void clear() {
        size = 0;
    }

    public int pop() {
        if (size == 0) {
            throw new EngineException(4, "Nothing to pop");
        }
        int result = data[--size];
        // Zeroes the freed slot.
        data[size] = 0;
        return result;
    }

    public void push(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public int peek() {
        return data[size - 1];
    }

    public void append(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }
}

/*
 * A circular doubly linked list built around a sentinel header node: header.next is the first
 * element and header.prev is the last, and an empty list links header to itself. Every insertion
 * goes through linkBefore and every removal through unlink, and these two keep size up to date.
 * nodeAt walks from whichever end is closer.
 */
package common;

public final class LinkedDeque {
    private int size;
    private ListNode header;

    public LinkedDeque() {
        header = new ListNode(null, null, null);
        header.prev = header;
        header.next = header;
        size = 0;
    }

    /**
     * Unlinks non-null node.
     */
    private Object unlink(ListNode node) {
        // On an empty deque, removeFirst and removeLast reach the header; it throws here instead
        // of being unlinked.
        if (node == header) {
            throw new NullPointerException();
        }
        node.prev.next = node.next;
        node.next.prev = node.prev;
        size--;
        return node.value;
    }

    /**
     * Inserts value before the non-null node.
     */
    private void linkBefore(Object value, ListNode node) {
        ListNode newNode = new ListNode(value, node, node.prev);
        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
        size++;
    }

    /**
     * Returns the (non-null) entry at the specified element index.
     */
    private ListNode nodeAt(int index) {
        ListNode node = header;
        // Indexes in the upper half are reached backward from header: size 10 and index 7 takes
        // three steps back, from 9 down to 7.
        if (index >= size >> 1) {
            for (int i = size; i > index; i--) {
                node = node.prev;
            }
        } else {
            // Lower indexes take index + 1 steps forward from header.
            for (int i = 0; i <= index; i++) {
                node = node.next;
            }
        }
        return node;
    }

    public int size() {
        return size;
    }

    public Object removeAt(int index) {
        return unlink(nodeAt(index));
    }

    public Object removeFirstOccurrence(Object value) {
        ListNode node = header.next;
        while (node != header) {
            // Matching calls equals on the stored value.
            if (node.value.equals(value)) {
                break;
            }
            node = node.next;
        }
        // Returns null when nothing matches; otherwise the matching node is moved to the front,
        // and size does not change.
        if (node == header) {
            return null;
        }
        // move the found node to the front
        if (node.prev != header) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            node.next = header.next;
            node.next.prev = node;
            node.prev = header;
            header.next = node;
        }
        return node.value;
    }

    public Object get(int index) {
        return nodeAt(index).value;
    }

    public void clear() {
        ListNode next;
        // Unlinks and nulls every node's links and value.
        for (ListNode e = header.next; e != header; e = next) {
            next = e.next;
            e.prev = null;
            e.next = null;
            e.value = null;
        }
        header.next = header;
        header.prev = header;
        size = 0;
    }

    public void addFirst(Object value) {
        // On an empty deque header.next is header, so this then behaves like addLast.
        linkBefore(value, header.next);
    }

    public Object removeFirst() {
        return unlink(header.next);
    }

    public void addLast(Object value) {
        linkBefore(value, header);
    }

    public Object removeLast() {
        return unlink(header.prev);
    }

    private final class ListNode {
        Object value;
        ListNode next;
        ListNode prev;

        public ListNode(Object value, ListNode next, ListNode prev) {
            this.value = value;
            this.next = next;
            this.prev = prev;
        }
    }
}

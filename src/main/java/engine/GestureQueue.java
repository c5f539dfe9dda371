/*
 * Buffers pointer events as (type, x, y) triples from push and consumes one per poll call. poll
 * records the latest coordinates and moves a state between 0, 1 and 2. A type 1 event moves state
 * 0 to 1 and records the anchor; a type 2 event 15 or more from the anchor on either axis moves 1
 * to 2; a type 0 event returns to 0. push and poll are synchronized on the class, so calls on
 * different threads never interleave.
 */
package engine;

public final class GestureQueue {
    private static int state;
    // Events are stored as triples of (type, x, y)
    private static int[] buffer = new int[128];
    private static int readPos = 0;
    private static int writePos = 0;
    private static int lastX = -1;
    private static int lastY = -1;
    private static int anchorX = -1;
    private static int anchorY = -1;

    public static synchronized void poll() {
        if (readPos < writePos) {
            // Positions wrap within the first buffer.length - 3 entries, so the last triple always
            // fits.
            int slot = readPos % (buffer.length - 3);
            readPos += 3;
            int type = buffer[slot++];
            int x = buffer[slot++];
            int y = buffer[slot++];
            lastX = x;
            lastY = y;
            if (type == 2 && state == 1 && (Math.abs(anchorX - x) >= 15 || Math.abs(anchorY - y) >= 15)) {
                state = 2;
            } else if (type == 0 && state != 0) {
                state = 0;
            } else if (type == 1 && state == 0) {
                state = 1;
                anchorX = x;
                anchorY = y;
            }
        }
    }

    public static synchronized void push(int x, int y, int type) {
        // Slot of the newest written triple. With nothing unread, the short-circuit skips reading
        // it, so writePos 0 never indexes -3.
        int slot = (writePos - 3) % (buffer.length - 3);
        // The newest unread event, if of the same type, only gets its coordinates updated
        if (readPos < writePos && buffer[slot] == type) {
            buffer[slot + 1] = x;
            buffer[slot + 2] = y;
        } else {
            int writeSlot = writePos % (buffer.length - 3);
            writePos += 3;
            buffer[writeSlot++] = type;
            buffer[writeSlot++] = x;
            buffer[writeSlot++] = y;
        }
    }

    public static int getState() {
        return state;
    }

    public static int getLastX() {
        return lastX;
    }

    public static int getLastY() {
        return lastY;
    }

    /**
     * Drops pending events and returns to state 0; the last and anchor coordinates keep their
     * values.
     */
    public static void reset() {
        state = 0;
        readPos = 0;
        writePos = 0;
    }
}

/*
 * Keeps a video memory budget in bytes, a running used count and a deque of cached resources with
 * the newest at the front. reserve charges the budget and, when short, first evicts expired
 * entries from the back. init must run first: until then capacity is zero, so any positive reserve
 * throws.
 */
package engine.detail;

import engine.EngineException;
import engine.GameSettings;
import engine.MemoryManager;

import common.BufferUtil;
import common.LinkedDeque;

import java.nio.ByteBuffer;

public final class VideoMemory {

    private static int capacity;
    private static int threshold;
    private static int used;

    public static ByteBuffer buffer = adapter.AdaFont.getNativeByteBuffer(4195328);
    private static LinkedDeque cache = new LinkedDeque();

    public static CachedResource get(Object key) {
        // Keeps the entry in the cache and moves it to the front.
        return (CachedResource)cache.removeFirstOccurrence(key);
    }

    public static void init() {
        // The setting is in kilobytes: 4096 gives 4194304 bytes.
        capacity = GameSettings.getInt("VideoMemory")*1024;
        if (capacity < 1) {
            throw new EngineException(2, "Video Memory must be define");
        }
        threshold = capacity/2;
        // The native buffer is charged to MemoryManager, not to this budget's used count.
        MemoryManager.reserve(buffer.limit());
    }

    public static void reserve(int amount) {
        if (amount > available()) {
            evictUntil(amount-available());
        }
        // Eviction can stop short, so availability is checked again: with capacity 1000 and used
        // 900, reserving 300 asks to free 200 and throws if less comes back.
        if (amount <= available()) {
            used += amount;
        } else {
            throw new EngineException(4, "Video buffer overflow " + amount + ":" + available());
        }
    }

    public static void register(CachedResource obj) {
        // Newest at the front; eviction scans from the back, so older entries go first. Reserved
        // first, so an entry that overflows is not cached uncounted.
        reserve(obj.getMemorySize());
        cache.addFirst(obj);
    }

    public static int available() {
        return capacity - used;
    }

    public static void free(int amount) {
        used -= amount;
    }

    private static void evict(CachedResource obj) {
        used -= obj.getMemorySize();
        obj.unload();
    }

    private static int evictUntil(int amount) {
        int released = 0;
        CachedResource next;
        // Walks back to front so removeAt does not shift entries still to visit. Only expired
        // entries with nonzero size go, and it stops once enough is released or used drops below
        // half the capacity.
        for (int i = cache.size()-1; i >= 0; i--) {
            next = (CachedResource) cache.get(i);
            if (next.isExpired()) {
                int size = next.getMemorySize();
                if (size == 0) {
                    continue;
                }
                cache.removeAt(i);
                evict(next);
                released += size;
                if ((released >= amount) || (used < threshold)) {
                    break;
                }
            }
        }
        return released;
    }

    public static void clear() {
        for (int i = 0; i < cache.size(); i++) {
            evict((CachedResource)cache.get(i));
        }
        cache.clear();
    }
}

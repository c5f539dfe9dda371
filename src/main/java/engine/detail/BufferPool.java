/*
 * Keeps cached resources in a deque, adding each new one at the front, and tracks their summed
 * memory size in usedSize. add counts a new entry and, when the total passes maxSize, calls
 * reclaim, which unloads expired entries starting from the tail; clear unloads every entry.
 */
package engine.detail;

import common.LinkedDeque;

import engine.EngineException;

public final class BufferPool {

  private LinkedDeque      entries = new LinkedDeque();
  private int              usedSize;
  private int              maxSize;
  private int              minFree;

  public BufferPool() {
    this.maxSize = Integer.MAX_VALUE;
    this.minFree = 0;
  }

  public BufferPool(int minFree, int maxSize) {
    this.minFree = minFree;
    this.maxSize = maxSize;
  }

  private void evict(CachedResource object) {
    usedSize -= object.getMemorySize();
    object.unload();
  }

  /**
   * Walks from the tail and only totals the sizes of expired entries, removing nothing; it returns
   * early once usedSize minus that total drops below minFree.
   */
  public int reclaimExpired() {
    int reclaimed = 0;

    for (int i = entries.size() - 1; i >= 0; i--) {
      CachedResource object = (CachedResource) entries.get(i);
      if (object.isExpired()) {
        reclaimed += object.getMemorySize();
        if (usedSize - reclaimed < minFree) return reclaimed;
      }
    }

    return reclaimed;
  }

  public int reclaim(int requiredSize) {
    int reclaimed = 0;

    // Scanning downward lets removeAt(i) run mid-loop without shifting entries still to be
    // visited; expired entries of size zero are skipped.
    for (int i = entries.size() - 1; i >= 0; i--) {
      CachedResource object = (CachedResource) entries.get(i);
      if (object.isExpired()) {
        int objectSize = object.getMemorySize();
        if (objectSize != 0) {
          entries.removeAt(i);
          evict(object);
          reclaimed += objectSize;
          if (reclaimed >= requiredSize || usedSize < minFree) return reclaimed;
        }
      }
    }

    return reclaimed;
  }

  public CachedResource find(Object key) {
    return (CachedResource) entries.removeFirstOccurrence(key);
  }

  public void add(CachedResource object) {
    entries.addFirst(object);
    usedSize += object.getMemorySize();

    // Example: maxSize 8 MB and usedSize 9 MB after the add asks reclaim for 1 MB; if expired
    // entries cannot cover it, the next check throws.
    if (usedSize > maxSize) reclaim(usedSize - maxSize);
    if (usedSize > maxSize) throw new EngineException(4, "Memory buffer overflow " + usedSize + ":" + maxSize);
  }

  public void clear() {
    for (int i = 0; i < entries.size(); i++) {
      CachedResource object = (CachedResource) entries.get(i);
      evict(object);
    }

    entries.clear();
  }
}

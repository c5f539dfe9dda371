package engine.detail;

import engine.MemoryManager;

public class ScratchBuffer {

  /**
   * A fixed ring of 64 buffers: a buffer is reused 64 calls to next later, so holders must not
   * keep one longer than that.
   */
  private static ScratchBuffer[] pool = new ScratchBuffer[64];
  private static int             nextIndex;

  static {
    for (int i = 0; i < pool.length; i++) {
      pool[i] = new ScratchBuffer();
    }

    MemoryManager.reserve(pool.length * 5 * 1024);
    nextIndex = 0;
  }

  public static ScratchBuffer next() {
    // floorMod keeps the slot in range once the count passes the int range and turns negative.
    return pool[Math.floorMod(nextIndex++, pool.length)];
  }

  private float[]      buffer;

  public ScratchBuffer() {
    super();
    buffer = new float[1024];
  }

  public float[] getBuffer() {
    return buffer;
  }
}

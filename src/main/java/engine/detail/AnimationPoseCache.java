/*
 * Caches per-frame bone matrices for named animations so that skeletal poses need not be
 * recomputed. One entry holds one (name, index) animation, with a slot per frame and each slot
 * holding every bone's 4x4 matrix. putMatrix creates the entry on a miss and reserves its memory.
 * getMatrix and copyMatrix return false when the entry or the frame slot is missing. Each access
 * stamps the current frame, and isExpired reports true once a later frame begins without an
 * access.
 */
package engine.detail;

import engine.GameCore;

import engine.MemoryManager;

import ext.Matrix;

public class AnimationPoseCache implements CachedResource {

  private static BufferPool cache = new BufferPool(2097152, 4194304);
  /**
   * One scratch key is reused for every lookup, so that lookups allocate nothing.
   */
  private static CacheKey keyBuilder;
  private int memorySize;
  private int lastAccessFrame;
  private int boneCount;
  private float[][] matrices;
  private CacheKey key;

  static {
    // Registers the pool with the memory manager when the class loads, before any entry exists.
    MemoryManager.register(cache);
    keyBuilder = new CacheKey();
  }

  private AnimationPoseCache(String a_name, int a_index) {
    Skeleton skel = Skeleton.load(a_name);
    // Adding one gives slots for frames 0 through getFrameCount inclusive.
    int frames = skel.getFrameCount(a_index) + 1;
    this.boneCount = skel.getBoneCount();
    // Counts 64 per bone per frame (16 four-byte floats) plus 8 per frame. For example, 20 bones
    // and a frame count of 9 give 10 frames, so 20*10*64 + 10*8 = 12880.
    this.memorySize = (this.boneCount * frames * 64 + frames * 8);
    MemoryManager.reserve(this.memorySize);
    // Each entry gets its own key because keyBuilder is overwritten by the next lookup.
    this.key = new CacheKey(a_name, a_index);
    this.matrices = new float[frames][];
  }

  public static void clearCache() {
    cache.clear();
  }

  public static boolean getMatrix(String a_name, int a_index, int a_frame, int a_boneIndex, Matrix a_dest) {
    AnimationPoseCache src = (AnimationPoseCache)cache.find(keyBuilder.setKey(a_name, a_index));
    if (src == null) {
      return false;
    }
    // Stamping the access frame keeps isExpired false for the rest of this frame.
    src.lastAccessFrame = GameCore.getFrameCount();
    return src.fillMatrix(a_frame, a_boneIndex, a_dest);
  }

  public static boolean copyMatrix(String a_name, int a_index, int a_frame, float[] a_ary) {
    AnimationPoseCache src = (AnimationPoseCache)cache.find(keyBuilder.setKey(a_name, a_index));
    if (src == null) {
      return false;
    }
    src.lastAccessFrame = GameCore.getFrameCount();
    return src.copyInto(a_frame, a_ary);
  }

  public static void putMatrix(String a_name, int a_index, int a_frame, float[] a_ary) {
    AnimationPoseCache src = (AnimationPoseCache)cache.find(keyBuilder.setKey(a_name, a_index));
    if (src == null) {
      src = new AnimationPoseCache(a_name, a_index);
      cache.add(src);
      src.lastAccessFrame = GameCore.getFrameCount();
    }
    src.store(a_frame, a_ary);
  }

  public boolean fillMatrix(int a_frame, int a_boneIndex, Matrix a_dest) {
    float[] src = this.matrices[a_frame];
    if (src == null) {
      return false;
    }
    // Each bone takes 16 floats, so the shift gives the bone's start: for example, bone 3 starts
    // at 48.
    a_dest.fromArray(src, (a_boneIndex << 4), true);
    return true;
  }

  public boolean copyInto(int a_frame, float[] a_ary) {
    float[] src = this.matrices[a_frame];
    if (src == null) {
      return false;
    }
    // Copies boneCount*16 floats, so a_ary must hold at least that many.
    System.arraycopy(src, 0, a_ary, 0, src.length);
    return true;
  }

  public void store(int a_frame, float[] a_ary) {
    // The first store of a frame wins, and later stores to a filled slot are ignored. The input is
    // copied, so the caller may reuse a_ary.
    if (this.matrices[a_frame] == null) {
      float[] clone = new float[this.boneCount * 16];
      System.arraycopy(a_ary, 0, clone, 0, clone.length);
      this.matrices[a_frame] = clone;
    }
  }

  @Override
  public boolean equals(Object a_obj) {
    // The argument must be a CacheKey, because CacheKey.equals casts it. An entry therefore
    // matches a lookup key with the same hash, index and name.
    return this.key.equals(a_obj);
  }

  @Override
  public boolean isExpired() {
    return this.lastAccessFrame < GameCore.getFrameCount();
  }

  @Override
  public int getMemorySize() {
    return this.memorySize;
  }

  @Override
  public void unload() {
    this.matrices = null;
    this.key = null;
    // Releases exactly what the constructor reserved. Zeroing memorySize makes getMemorySize
    // report 0 afterwards.
    MemoryManager.release(this.memorySize);
    this.memorySize = 0;
  }

  private static class CacheKey {

    public int hash;
    public String name;
    public int index;

    public CacheKey() {
    }

    public CacheKey(String a_name, int a_index) {
      setKey(a_name, a_index);
    }

    public CacheKey setKey(String a_name, int a_index) {
      // The name hash is shifted left 8 bits and the index added. Equality also compares the name
      // and the index, since this value can be shared.
      this.hash = (a_name.hashCode() << 8) + a_index;
      this.name = a_name;
      this.index = a_index;
      return this;
    }

    @Override
    public boolean equals(Object o) {
      CacheKey that = (CacheKey)o;
      // The int fields are compared first, so most mismatches are rejected before the string
      // comparison.
      return this.hash == that.hash && this.index == that.index && this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }
}

/*
 * Reads a skeleton with keyframed animation ranges from a versioned binary resource, keeps it in a
 * shared BufferPool, and turns a chosen range and frame into one skinning matrix per bone. load
 * returns the pooled instance or parses a new one; updatePose or blend evaluates each bone's keys
 * into its worldPose in array order, and updateMatrices writes worldPose times the inverted bind
 * matrix into a ScratchBuffer. Frame arguments count hundredths of an animation frame. The static
 * temporaries are shared by all instances and overwritten on each call, so evaluation calls must
 * not overlap.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;

import engine.Composite;
import engine.EngineException;
import engine.GameCore;
import engine.MemoryManager;
import engine.ParticleEmitter;

import extend.SceneObject;

import ext.Matrix;
import ext.Quaternion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Skeleton implements CachedResource {

  /**
   * Reclaim stops once pooled skeletons total under 4 MB; an add that pushes the total past 8 MB
   * evicts expired skeletons first and throws if that is not enough.
   */
  private static final BufferPool  pool        = new BufferPool(4 * 1024 * 1024, 8 * 1024 * 1024);
  private static final Quaternion  tmpRotation0 = new Quaternion();
  private static final Quaternion  tmpRotation1 = new Quaternion();
  private static final Quaternion  tmpRotation2 = new Quaternion();
  /**
   * tmpValues0 receives each sampled translation; tmpValues1 holds the first sample while
   * blendPose takes the second.
   */
  private static final float[]     tmpValues0   = new float[4];
  private static final float[]     tmpValues1   = new float[4];
  private static final Matrix      tmpMatrix0   = new Matrix();
  private static final Matrix      tmpMatrix1   = new Matrix();

  private String                   resourceName;
  /**
   * Set to the current frame on each load, so isExpired stays false, and the pool will not evict
   * this skeleton, until the frame counter moves on.
   */
  private int                      lastUsedFrame;
  /**
   * Estimated memory: 128 per range plus each bone's dataSize; reserved with MemoryManager after
   * parsing and released by unload.
   */
  private int                      totalSize;
  /**
   * Replaced on every updatePose or blend; the 64 ScratchBuffers are handed out round-robin, so a
   * pose from getPose is reused after 64 further next() calls anywhere.
   */
  private ScratchBuffer            poseBuffer;
  private   String                 meshName;
  private   Bone[]                 bones;
  private   AnimRange[]            ranges;
  private   float                  frameScale;

  static {
    MemoryManager.register(pool);
  }

  public static Skeleton load(String name) {
    // find keeps the entry in the pool and moves it to the front, which keeps recently used
    // skeletons away from the tail that reclaim scans first.
    Skeleton skeleton = (Skeleton) pool.find(name);

    if (skeleton == null) {
      skeleton = new Skeleton(name);
      skeleton.lastUsedFrame = GameCore.getFrameCount();
      pool.add(skeleton);
    } else {
      skeleton.lastUsedFrame = GameCore.getFrameCount();
    }

    return skeleton;
  }

  public static void releaseAll() {
    pool.clear();
  }

  private void updateMatrices() {
    // Each bone takes 16 floats of the 1024-float scratch buffer, so at most 64 bones fit.
    float[] buffer = poseBuffer.getBuffer();
    int offset = 0;

    for (int i = 0; i < bones.length; i++) {
      tmpMatrix0.fromMatrix(bones[i].worldPose);
      tmpMatrix0.mult(bones[i].worldBind);
      tmpMatrix0.toFloatArray(buffer, offset, true);
      offset += 16;
    }
  }

  public void playSoundEvents(int rangeIndex, int frame) {
    AnimRange range = ranges[rangeIndex];
    if (range.soundEvents.length >= 1) {
      SceneObject.playEvent(range.soundEvents, frame);
    }
  }

  public void blend(int range0, int frame0, int range1, int frame1, float weight) {
    AnimRange anim0 = ranges[range0];
    int range0Start = anim0.startFrame;
    int range0End = anim0.endFrame;
    int range0Duration = range0End - range0Start;

    // Example: frame0 = 250 gives index 2 and fraction 0.5, targeting startFrame + 2.
    float normalizedFrame0 = frame0 * (1.f / 100.f);
    int frame0Index = (int) normalizedFrame0;
    float frame0Fraction = normalizedFrame0 - frame0Index;
    int targetFrame0 = range0Start + frame0Index;

    if (targetFrame0 >= range0End) {
      // Past the end, a non-looping or empty range drops the fraction and keeps range0End at
      // endFrame; a looping range wraps, e.g. start 10, end 20, frame0 2550 gives index 25 and
      // samples frame 10 + 25 % 10 = 15.
      if (!anim0.loop || !(range0End > range0Start)) {
        frame0Fraction = 0.f;
      } else {
        range0End = range0Start + frame0Index % range0Duration;
      }
    } else {
      range0End = targetFrame0;
    }
    if (range0Duration == 1) {
      frame0Fraction = 0.f;
    } else {
      range0Start = range0End;
    }

    AnimRange anim1 = ranges[range1];
    int range1Start = anim1.startFrame;
    int range1End = anim1.endFrame;
    int range1Duration = range1End - range1Start;

    float normalizedFrame1 = frame1 * (1.f / 100.f);
    int frame1Index = (int) normalizedFrame1;
    float frame1Fraction = normalizedFrame1 - frame1Index;
    int targetFrame1 = range1Start + frame1Index;

    if (targetFrame1 >= range1End) {
      if (!anim1.loop || !(range1End > range1Start)) {
        frame1Fraction = 0.f;
      } else {
        range1End = range1Start + frame1Index % range1Duration;
      }
    } else {
      range1End = targetFrame1;
    }
    if (range1Duration == 1) {
      frame1Fraction = 0.f;
    } else {
      range1Start = range1End;
    }

    // Casting to int truncates the scaled time, so key time below a whole unit is dropped.
    float finalFrame0 = (int) ((range0Start + frame0Fraction) * frameScale);
    float finalFrame1 = (int) ((range1Start + frame1Fraction) * frameScale);

    // With blendPose, weight 1 gives the first range's translation and 0 the second's.
    for (int i = 0; i < bones.length; i++) {
      bones[i].blendPose(finalFrame0, finalFrame1, weight);
    }

    poseBuffer = ScratchBuffer.next();
    updateMatrices();
  }

  public void renderMeshes(AdaEGL20 device) {
    if (meshName != null) {
      Composite composite = Composite.acquire(meshName);

      for (int j = 0; j < composite.getPartCount(); j++) {
        composite.preload(device, j, null);
      }
    }
  }

  public void renderBones(AdaEGL20 device, int rangeIndex, int frame) {
    // pairs of (bone index, sprite index); a negative bone index draws without a bone transform
    short[] table = ranges[rangeIndex].boneSprites;
    for (int j = 0; j < table.length; j += 2) {
      short boneIndex = table[j + 0],
            spriteIndex = table[j + 1];

      if (boneIndex < 0) {
        // ParticleEmitter parameters are set for exactly one draw and reset after it, in both
        // branches.
        ParticleEmitter.setParam(resourceName, rangeIndex, 0);
        Composite.acquire(meshName).drawSprite(device, spriteIndex, frame, null);
        ParticleEmitter.reset();
      } else {
        device.pushMatrix();

        // Whole frames wrap by the range length, e.g. frame 2550 in a 10-frame range gives 5; the
        // range length must not be zero.
        int animFrame = (int) (frame * (1.f / 100.f)) % getFrameCount(rangeIndex);
        Matrix matrix = device.getViewModelMatrix();

        // Stored poses are worldPose times the inverted worldBind, as updateMatrices writes them,
        // so multiplying by the inverse of worldBind leaves the bone's world pose; the copy into
        // tmpMatrix1 keeps the in-place invert from changing the bone's own worldBind.
        if (AnimationPoseCache.getMatrix(resourceName, rangeIndex, animFrame, boneIndex, tmpMatrix0)) {
          tmpMatrix1.fromMatrix(bones[boneIndex].worldBind);
          tmpMatrix0.mult(tmpMatrix1.invert());
          matrix.mult(tmpMatrix0);
        } else {
          matrix.mult(bones[boneIndex].worldPose);
        }

        device.setViewModelMatrix(matrix);
        ParticleEmitter.setParam(resourceName, rangeIndex, 0);
        Composite.acquire(meshName).drawSprite(device, spriteIndex, frame, null);
        ParticleEmitter.reset();
        device.popMatrix();
      }
    }

    // Always reads range 0, whatever rangeIndex is; a non-empty indexListC needs at least eight
    // entries for indexes 5 and 7.
    AnimRange range = ranges[0];
    short[] scales = range.indexListC;
    if (scales.length > 0) {
      Mesh.renderScaled(device, Math.max(scales[5], scales[7]) * 2);
    }
  }

  public void renderIndices(IntStack stack, int rangeIndex, int frame) {
    AnimRange range = ranges[rangeIndex];
    short[] indexListC = range.indexListC;

    if (indexListC.length >= 1) {
      // Converts hundredths to a whole frame wrapped by the range length, which must not be zero.
      SceneObject.fillFromTable(stack, indexListC, (int) (frame * (1.f / 100.f)) % (range.endFrame - range.startFrame), 7);
    }
  }

  public void renderIndexList(IntStack stack, int rangeIndex, int frame, boolean flag) {
    short[] indexListA = ranges[rangeIndex].indexListA;

    if (indexListA.length >= 1) {
      SceneObject.fillAtTime(stack, indexListA, frame, flag);
    }
  }

  public boolean isLooping(int rangeIndex) {
    return ranges[rangeIndex].loop;
  }

  public int getBoneCount() {
    return bones.length;
  }

  public int getFrameCount(int rangeIndex) {
    AnimRange animRange = ranges[rangeIndex];
    return animRange.endFrame - animRange.startFrame;
  }

  public void updatePose(int rangeIndex, int frame) {
    // The pose cache is used only for ranges of at most 64 frames when looping or 32 otherwise,
    // and only while the frame rate reads 100 or more.
    boolean loop = isLooping(rangeIndex);
    boolean usePoseCache;
    if (loop) {
      usePoseCache = (getFrameCount(rangeIndex) <= 64);
    } else {
      usePoseCache = (getFrameCount(rangeIndex) <= 32);
    }
    if (GameCore.getFrameRate() < 100) {
      usePoseCache = false;
    }

    AnimRange animRange = ranges[rangeIndex];
    int startFrame = animRange.startFrame;
    int endFrame = animRange.endFrame;
    int frameCount = endFrame - startFrame;
    float normalizedFrame = frame * 0.01F;
    int frameIndex = (int) normalizedFrame;
    float timeFraction = normalizedFrame - frameIndex;
    int targetFrame = startFrame + frameIndex;

    // Example, looping range 10 to 30 with frame 2525: index 25 passes the end, wraps to 5, and
    // samples frame 15 with fraction 0.25. A non-looping range 0 to 40 with frame 5000 samples
    // frame 40 with no fraction, cached under index 39.
    if (targetFrame >= endFrame) {
      if (!animRange.loop || !(endFrame > startFrame)) {
        frameIndex = frameCount - 1;
        timeFraction = 0.0F;
      } else {
        frameIndex %= frameCount;
        endFrame = startFrame + frameIndex;
      }
    } else {
      endFrame = targetFrame;
    }

    // frameIndex is the cache key; a one-frame range keys index 0 and samples at startFrame.
    if (frameCount == 1) {
      frameIndex = 0;
      timeFraction = 0.0F;
    } else {
      startFrame = endFrame;
    }

    poseBuffer = ScratchBuffer.next();
    float[] poseTransform = poseBuffer.getBuffer();

    // The cache key ignores the fraction, so a cached frame is reused for every fraction within
    // it; a hit also skips bone evaluation, leaving each worldPose at its previous value.
    if (!usePoseCache || !AnimationPoseCache.copyMatrix(resourceName, rangeIndex, frameIndex, poseTransform)) {
      float poseTime = (int) ((startFrame + timeFraction) * frameScale);

      for (int i = 0; i < bones.length; i++) {
        bones[i].update(poseTime);
      }

      updateMatrices();

      if (usePoseCache) {
        AnimationPoseCache.putMatrix(resourceName, rangeIndex, frameIndex, poseTransform);
      }
    }
  }

  public ScratchBuffer getPose() {
    return poseBuffer;
  }

  private Skeleton(String filename) {
    try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(filename)))) {
      // Reserves twice the bytes the stream reports as available before parsing.
      MemoryManager.tryReserve(stream.available() * 2);

      // Only format version 120 is accepted; any failure, including this one, is printed to
      // System.out and rethrown as EngineException code 1.
      if (stream.readInt() != 120) throw new RuntimeException("Skeleton version error " + filename);

      boolean hasName = stream.readBoolean();
      meshName = hasName ? stream.readUTF() : null;

      int rangeCount = stream.readShort();
      ranges = new AnimRange[rangeCount];
      for (int j = 0; j < rangeCount; j++) {
        ranges[j] = new AnimRange(stream);
        totalSize += 128;
      }

      // Bones are read in order; each parent index must be lower than the bone's own, since Bone
      // reads the parent's worldBind while being built.
      int boneCount = stream.readShort();
      bones = new Bone[boneCount];
      for (int k = 0; k < boneCount; k++) {
        bones[k] = new Bone(stream);
        totalSize += bones[k].dataSize;
      }

      // Inversion waits until every bone is read, since each child composes its worldBind from the
      // parent's un-inverted one.
      for (int l = 0; l < boneCount; l++) {
        bones[l].worldBind.invert();
      }

      frameScale = stream.readFloat();

      stream.close();

      resourceName = filename;
      MemoryManager.reserve(totalSize);
    } catch (Exception e) {
      e.printStackTrace(System.out);
      throw new EngineException(1, "Don't load skeleton " + filename);
    }
  }

  @Override
  public boolean isExpired() {
    // True once the frame counter has moved past the frame this skeleton was last loaded.
    return lastUsedFrame < GameCore.getFrameCount();
  }

  @Override
  public int getMemorySize() {
    return totalSize;
  }

  @Override
  public boolean equals(Object filename) {
    // Compares the name itself; the argument must be a String.
    return resourceName.equals((String) filename);
  }

  @Override
  public void unload() {
    // BufferPool.evict reads getMemorySize before calling this, so zeroing totalSize afterwards
    // keeps the pool's count correct and a repeated release frees nothing.
    ranges = null;
    bones = null;
    MemoryManager.release(totalSize);
    totalSize = 0;
  }

  private class Bone {

    public Matrix worldBind  =  new Matrix();
    public Matrix localBind  =  new Matrix();
    public Matrix worldPose  =  new Matrix();

    public int    parentIndex;
    public int dataSize;

    // keys are stored as (frame, x, y, z) for translation and (frame, x, y, z, w) for rotation
    public float[] translationKeys;
    public float[] rotationKeys;

    public Bone(DataInputStream stream) throws IOException {
      parentIndex = stream.readShort();

      localBind.setTranslation(stream.readFloat(), stream.readFloat(), stream.readFloat());
      localBind.setRotation(stream.readFloat(), stream.readFloat(), stream.readFloat());

      if (parentIndex != -1) {
        bones[parentIndex].worldBind.mult(localBind, worldBind);
      } else {
        worldBind.fromMatrix(localBind);
      }

      float keyOffsetX,
          keyOffsetY,
          keyOffsetZ,
          keyScaleX,
          keyScaleY,
          keyScaleZ;

      // The file stores an offset and a scale per axis, in x, y, z order, used to decode the short
      // translation values.
      keyOffsetX = stream.readFloat();
      keyScaleX = stream.readFloat();
      keyOffsetY = stream.readFloat();
      keyScaleY = stream.readFloat();
      keyOffsetZ = stream.readFloat();
      keyScaleZ = stream.readFloat();

      // Each key takes four float slots and the inner ++j steps fill one whole key per pass.
      // Frames are unsigned shorts and positions are offset plus scale times a signed short, e.g.
      // offset 1.0, scale 0.01 and stored -200 decode to -1.0.
      int translationKeyCount = stream.readShort() * 4;
      translationKeys = new float[translationKeyCount];
      for (int j = 0; j < translationKeyCount; j++) {
        translationKeys[j] = stream.readShort() & 0xFFFF;
        translationKeys[++j] = keyOffsetX + keyScaleX * stream.readShort();
        translationKeys[++j] = keyOffsetY + keyScaleY * stream.readShort();
        translationKeys[++j] = keyOffsetZ + keyScaleZ * stream.readShort();
      }

      int rotationKeyCount = stream.readShort() * 5;
      rotationKeys = new float[rotationKeyCount];
      for (int k = 0; k < rotationKeyCount; k++) {
        rotationKeys[k] = stream.readShort() & 0xFFFF;
        rotationKeys[++k] = stream.readShort() * 3.051851e-05F;
        rotationKeys[++k] = stream.readShort() * 3.051851e-05F;
        rotationKeys[++k] = stream.readShort() * 3.051851e-05F;
        rotationKeys[++k] = stream.readShort() * 3.051851e-05F;
      }

      dataSize = translationKeyCount * 4 + rotationKeyCount * 5 + 2 * 64;
    }

    // returns the offset of the exact key, or the negated offset of the insertion point
    private int findKeyIndex(float[] keys, int stride, float frame) {
      int p = keys.length / stride - 1;
      int q = 0;

      while (p >= q) {
        int i = (p - q >> 1) + q;
        int j = i * stride;
        float keyFrame = keys[j];

        if (frame == keyFrame) {
          return j;
        } else if (frame > keyFrame) {
          q = i + 1;
        } else {
          p = i - 1;
        }
      }

      // Example with stride 4 and keys at frames 0, 10, 20: frame 15 ends with q = 2 and returns
      // -8. A frame before the first key ends with q = 0 and returns 0, which callers read as an
      // exact hit on the first key.
      return -q * stride;
    }

    private void lerpTranslation(float[] keys, int startIdx, int endIdx, float weight) {
      float invWeight = 1 - weight;

      Skeleton.tmpValues0[0] = invWeight * keys[startIdx + 1] + weight * keys[endIdx + 1];
      Skeleton.tmpValues0[1] = invWeight * keys[startIdx + 2] + weight * keys[endIdx + 2];
      Skeleton.tmpValues0[2] = invWeight * keys[startIdx + 3] + weight * keys[endIdx + 3];
    }

    /**
     * Uses tmpRotation2 for the end key so tmpRotation1, which blendPose holds, is not
     * overwritten; the result lands in tmpRotation0.
     */
    private void nlerpRotation(float[] keys, int startIdx, int endIdx, float weight) {
      float x0 = keys[startIdx + 1];
      float y0 = keys[startIdx + 2];
      float z0 = keys[startIdx + 3];
      float w0 = keys[startIdx + 4];

      float x1 = keys[endIdx + 1];
      float y1 = keys[endIdx + 2];
      float z1 = keys[endIdx + 3];
      float w1 = keys[endIdx + 4];

      Skeleton.tmpRotation0.set(x0, y0, z0, w0);
      Skeleton.tmpRotation2.set(x1, y1, z1, w1);

      Skeleton.tmpRotation0.nlerp(Skeleton.tmpRotation2, weight);
    }

    private void sampleTranslation(float frame) {
      int i = findKeyIndex(this.translationKeys, 4, frame);

      if (i >= 0) {
        int j = i + 1;
        Skeleton.tmpValues0[0] = this.translationKeys[j++];
        Skeleton.tmpValues0[1] = this.translationKeys[j++];
        Skeleton.tmpValues0[2] = this.translationKeys[j];
      } else {
        // Continuing the example, -8 gives next 8 and prev 4, so f = (15 - 10) / (20 - 10) = 0.5.
        // next is capped at the last key, so a frame after it pairs the last two keys and f
        // exceeds 1, e.g. frame 25 gives 1.5.
        int insertPos = -i;
        int next = Math.min(this.translationKeys.length - 4, insertPos);
        int prev = next - 4;
        float f = (frame - this.translationKeys[prev]) / (this.translationKeys[next] - this.translationKeys[prev]);
        lerpTranslation(this.translationKeys, next - 4, next, f);
      }
    }

    private void sampleRotation(float frame) {
      int i = findKeyIndex(this.rotationKeys, 5, frame);

      if (i >= 0) {
        // The pre-increments skip the frame slot; Java evaluates arguments left to right, so they
        // read x, y, z, w in order.
        Skeleton.tmpRotation0.set(this.rotationKeys[++i], this.rotationKeys[++i], this.rotationKeys[++i], this.rotationKeys[++i]);
      } else {
        int insertPos = -i;
        int next = Math.min(this.rotationKeys.length - 5, insertPos);
        int prev = next - 5;
        float f = (frame - this.rotationKeys[prev]) / (this.rotationKeys[next] - this.rotationKeys[prev]);
        nlerpRotation(this.rotationKeys, next - 5, next, f);
      }
    }

    public void update(float poseTime) {
      // Builds the animated local transform from the sampled keys, then applies localBind and
      // finally the parent's worldPose, which must already be evaluated in this pass.
      this.worldPose.loadIdentity();

      if (this.translationKeys.length > 0) {
        sampleTranslation(poseTime);
        this.worldPose.setTranslation(Skeleton.tmpValues0[0], Skeleton.tmpValues0[1], Skeleton.tmpValues0[2]);
      }
      if (this.rotationKeys.length > 0) {
        sampleRotation(poseTime);
        this.worldPose.setRotation(Skeleton.tmpRotation0);
      }

      this.localBind.mult(this.worldPose, this.worldPose);

      if (this.parentIndex != -1) {
        bones[this.parentIndex].worldPose.mult(this.worldPose, this.worldPose);
      }
    }

    public void blendPose(float poseTime0, float poseTime1, float weight) {
      this.worldPose.loadIdentity();
      float invWeight = 1.f - weight;

      if (this.translationKeys.length > 0) {
        sampleTranslation(poseTime0);

        // The first sample is copied out because the second sampleTranslation overwrites
        // tmpValues0, as the second sampleRotation does tmpRotation0.
        Skeleton.tmpValues1[0] = Skeleton.tmpValues0[0];
        Skeleton.tmpValues1[1] = Skeleton.tmpValues0[1];
        Skeleton.tmpValues1[2] = Skeleton.tmpValues0[2];

        sampleTranslation(poseTime1);

        this.worldPose.setTranslation(Skeleton.tmpValues0[0] * invWeight + Skeleton.tmpValues1[0] * weight,
                                      Skeleton.tmpValues0[1] * invWeight + Skeleton.tmpValues1[1] * weight,
                                      invWeight * Skeleton.tmpValues0[2] + Skeleton.tmpValues1[2] * weight);
      }
      if (this.rotationKeys.length > 0) {
        sampleRotation(poseTime0);

        Skeleton.tmpRotation1.set(Skeleton.tmpRotation0);

        sampleRotation(poseTime1);

        Skeleton.tmpRotation0.nlerp(Skeleton.tmpRotation1, weight);

        this.worldPose.setRotation(Skeleton.tmpRotation0);
      }

      this.localBind.mult(this.worldPose, this.worldPose);

      if (this.parentIndex != -1) {
        bones[this.parentIndex].worldPose.mult(this.worldPose, this.worldPose);
      }
    }
  }

  private final class AnimRange {

    public short[] indexListA;
    public short[] soundEvents;
    public short[] indexListC;
    public short[] boneSprites;

    public int startFrame,
               endFrame;

    public boolean loop;

    /**
     * Four length-prefixed short tables are read in order, then start and end frames and the loop
     * flag; a negative length throws NegativeArraySizeException.
     */
    public AnimRange(DataInputStream stream) throws Exception {
      int indexListALength = stream.readShort();
      indexListA = new short[indexListALength];
      for (int j = 0; j < indexListALength; j++) {
        indexListA[j] = stream.readShort();
      }

      int soundEventsLength = stream.readShort();
      soundEvents = new short[soundEventsLength];
      for (int k = 0; k < soundEventsLength; k++) {
        soundEvents[k] = stream.readShort();
      }

      int indexListCLength = stream.readShort();
      indexListC = new short[indexListCLength];
      for (int l = 0; l < indexListCLength; l++) {
        indexListC[l] = stream.readShort();
      }

      int boneSpritesLength = stream.readShort();
      boneSprites = new short[boneSpritesLength];
      for (int i = 0; i < boneSpritesLength; i++) {
        boneSprites[i] = stream.readShort();
      }

      startFrame = stream.readShort();
      endFrame = stream.readShort();

      loop = stream.readBoolean();
    }
  }
}

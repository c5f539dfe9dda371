package engine.detail;

/**
 * One GPU draw batch, filled by CachedImage, TextRenderer, ParticleEmitter and Mesh and read by
 * {@link BaseRenderer}. Pooled through common.BufferUtil: each writer sets the fields its draw
 * reads.
 */
public class DrawItem {

  public int texture;
  public int secondTexture;
  public int positionBuffer;
  public int normalBuffer;
  public int texCoordBuffer;
  public int boneBuffer;
  public int indexBuffer;
  /** Byte offset into the index buffer. */
  public int indexOffset;
  public int elementCount;
  /** Skinned meshes: matrices by slot (16 floats each), at most 64 as in a ScratchBuffer. */
  public float[] skeletonMatrices = new float[64 * 16];
  /**
   * Only the first skeletonMatrixCount matrices are read; a pooled item may still hold older
   * values past them.
   */
  public int skeletonMatrixCount;
  public int[] boneMap = new int[64];
  public int boneMapCount;
  /** Particles: two vec4 per particle, at most 56 particles a batch. */
  public float[] particleData = new float[56 * 8];
  /**
   * At most 56; particle i takes floats i*8 to i*8+7.
   */
  public int particleCount;
}

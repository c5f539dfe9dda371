/*
 * Base for renderers that draw lists of items with GL ES 2.0 shader programs, which are registered
 * by name and compiled on first use. Every draw method first picks a program through
 * useShaderVariant or useProgram. A program switch copies that program's cached attribute and
 * uniform locations into the protected fields and clears the binding cache. The draw method then
 * binds each item's buffers and textures through helpers that skip the GL call when the same id is
 * already bound, and issues the draw. A name must be registered before useProgram selects it, or
 * an EngineException is thrown. The static set*Arg helpers write shader arguments into numbered
 * engine slots, and drawMeshList reads slot 3.
 */
package engine.detail;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.ChainedHashMap;

import common.ObjectList;

import engine.EngineException;

import ext.Program;

import java.nio.ByteBuffer;

public abstract class BaseRenderer {

  /**
   * Maps a GL program id, wrapped in a ProgramKey, to the locations queried for it, so each
   * program is queried only once.
   */
  private ChainedHashMap locationsByProgram;
  /**
   * Reused for lookups. Stored entries get a new ProgramKey, because this one is changed on every
   * lookup.
   */
  private ProgramKey scratchKey;
  private ChainedHashMap programsByName;
  /**
   * Starts empty so that the first useProgram call switches. clearProgramName restores this to
   * force the next switch.
   */
  private String currentProgramName = "";
  protected int normalLocation;
  protected int boneLocation;
  protected int textureLocation;
  protected int positionLocation;
  protected int cameraEyeLocation;
  protected int particleLocation;
  protected int skeletonLocation;
  protected int skeletonMapLocation;
  /**
   * These fields hold the last ids bound. A value of -1 means unknown, so the next bind helper
   * always issues the GL call.
   */
  protected int boundTexture = -1;
  protected int boundSecondTexture = -1;
  protected int normalBuffer = -1;
  protected int boneBuffer = -1;
  protected int positionBuffer = -1;
  protected int texCoordBuffer = -1;
  protected int indexBuffer = -1;
  private static boolean skinned = false;

  public BaseRenderer() {
    this.locationsByProgram = new ChainedHashMap();
    this.scratchKey = new ProgramKey(0);
    this.programsByName = new ChainedHashMap();
  }

  public abstract String getName();

  /**
   * a_stride is passed as the attribute's component count: 2 for flat quads and 3 elsewhere. The
   * byte stride given to GL is 0, which means tightly packed.
   */
  protected void bindPositionBuffer(AdaEGL20 a_eng, int a_buffer, int a_stride) {
    if (positionBuffer != a_buffer) {
      a_eng.glBindBuffer(GLES20.GL_ARRAY_BUFFER, a_buffer);
      a_eng.glVertexAttribPointer(positionLocation, a_stride, GLES20.GL_FLOAT, false, 0, 0);
      positionBuffer = a_buffer;
    }
  }

  /**
   * Types 1 to 5 pick the "2" variant when a_alphaTexture is set. Type 6 always uses
   * quadrangle1 and type 7 uses shape, whatever the flag.
   */
  protected void useShaderVariant(AdaEGL20 a_eng, int a_type, boolean a_alphaTexture) {
    switch (a_type) {
      case 1:
        useProgram(a_eng, a_alphaTexture ? "skeleton2" : "skeleton1");
        break;
      case 2:
        useProgram(a_eng, a_alphaTexture ? "mesh2" : "mesh1");
        break;
      case 4:
        useProgram(a_eng, a_alphaTexture ? "particle02" : "particle01");
        break;
      case 5:
        useProgram(a_eng, a_alphaTexture ? "particle12" : "particle11");
        break;
      case 3:
        useProgram(a_eng, a_alphaTexture ? "quadrangle2" : "quadrangle1");
        break;
      case 6:
        useProgram(a_eng, "quadrangle1");
        break;
      case 7:
        useProgram(a_eng, "shape");
        break;
      default:
        // Any type outside 1 to 7 throws.
        throw new RuntimeException();
    }
  }

  public void drawParticles(AdaEGL20 engine, ObjectList items, int attached, boolean a_alphaTexture) {
    // attached 0 selects variant 4. Any other value selects variant 5.
    useShaderVariant(engine, attached == 0 ? 4 : 5, a_alphaTexture);
    for (int i = 0; i < items.size(); i++) {
      drawParticleItem(engine, (DrawItem)items.get(i));
    }
  }

  public void drawSkeletonList(AdaEGL20 engine, ObjectList items, boolean a_translucent, boolean a_cullBack, boolean a_additive, boolean a_alphaTexture) {
    useShaderVariant(engine, 1, a_alphaTexture);
    if (a_cullBack) {
      engine.glEnable(GLES20.GL_CULL_FACE);
      engine.glCullFace(GLES20.GL_BACK);
    }
    // This runs when the list is neither translucent nor culled and the current color's alpha is
    // below 1. A first pass writes only the alpha channel, and the loop below then draws every
    // item again with all channels.
    if ((!a_translucent) && (!a_cullBack) && (engine.getColor()[3] < 1.0F)) {
      engine.glColorMask(false, false, false, true);
      for (int i = 0; i < items.size(); i++) {
        drawSkinnedItem(engine, (DrawItem)items.get(i));
      }
      engine.glColorMask(true, true, true, true);
    }
    for (int j = 0; j < items.size(); j++) {
      drawSkinnedItem(engine, (DrawItem)items.get(j));
    }
    if (a_cullBack) {
      engine.glDisable(GLES20.GL_CULL_FACE);
    }
  }

  public void drawQuadrangle(AdaEGL20 engine, DrawItem item) {
    useShaderVariant(engine, 6, true);
    bindPositionBuffer(engine, item.positionBuffer, 2);
    bindTexCoordBuffer(engine, item.texCoordBuffer);
    // Draws unindexed vertices, so the element buffer is unbound and the cache is marked unknown
    // to make the next bindIndexBuffer rebind.
    engine.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    indexBuffer = -1;
    // Only the first texture is bound, since a second texture of 0 is skipped.
    bindTextures(engine, item.texture, 0);
    engine.checkStateApply();
    engine.glDrawArrays(GLES20.GL_TRIANGLES, 0, item.elementCount);
  }

  public void drawQuadrangleItem(AdaEGL20 a_eng, DrawItem a_item, boolean a_alphaTexture) {
    useShaderVariant(a_eng, 3, a_alphaTexture);
    drawIndexedQuads(a_eng, a_item);
  }

  public void drawFromClientMemory(AdaEGL20 a_eng, ByteBuffer a_buff, int a_mode, int a_first, int a_count) {
    useShaderVariant(a_eng, 7, true);
    // With no array buffer bound, the pointer refers to a_buff, which holds 2 floats per vertex.
    a_eng.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    a_eng.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, a_buff);
    // Marks the position cache unknown so the next bindPositionBuffer points the attribute back at
    // a buffer object.
    positionBuffer = -1;
    a_eng.glDrawArrays(a_mode, a_first, a_count);
  }

  public void useProgram(AdaEGL20 a_eng, String a_name) {
    // Names are compared by hash code, so no switch work is done when the hash matches the current
    // one.
    if ((currentProgramName == null) || (currentProgramName.hashCode() != a_name.hashCode())) {
      currentProgramName = a_name;
      Program prog = (Program)programsByName.get(a_name);
      if (null == prog) {
        throw new EngineException(2, "Invalid program name " + getName() + ":" + a_name);
      }
      // A program id of 0 means the program is not yet compiled. createProgram fills in the id.
      if (prog.program == 0) {
        a_eng.createProgram(prog);
      }
      int prog_id = prog.program;
      a_eng.setProgram(prog_id);
      ProgramLocations locs = (ProgramLocations)locationsByProgram.get(scratchKey.setValue(prog_id));
      if (locs == null) {
        locs = new ProgramLocations(a_eng, prog_id);
        locationsByProgram.put(new ProgramKey(prog_id), locs);
      }
      locs.applyLocations(this);
      // The new program may use other attribute locations, so every cached binding is cleared and
      // the next draw rebinds against them.
      boundTexture = -1;
      normalBuffer = -1;
      boneBuffer = -1;
      positionBuffer = -1;
      texCoordBuffer = -1;
      indexBuffer = -1;
    }
  }

  public void registerProgram(String a_name, String a_vertexShader, String a_fragmentShader) {
    // Only stores the shader sources. Compiling waits for useProgram.
    Program prog = new Program(getName(), a_name, a_vertexShader, a_fragmentShader);
    programsByName.put(a_name, prog);
  }

  public void deleteAllPrograms(AdaEGL20 a_eng) {
    ChainedHashMap.EntryIterator it = programsByName.values();
    while (it.hasNext()) {
      Program next = (Program)it.next();
      // Only programs that were compiled, with a nonzero id, are deleted.
      if (next.program != 0) {
        a_eng.deleteProgram(next);
      }
    }
  }

  protected void bindNormalBuffer(AdaEGL20 a_eng, int a_buffer) {
    if (normalBuffer != a_buffer) {
      a_eng.glBindBuffer(GLES20.GL_ARRAY_BUFFER, a_buffer);
      a_eng.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
      normalBuffer = a_buffer;
    }
  }

  protected void bindTextures(AdaEGL20 a_eng, int a_texture1, int a_texture2) {
    // The cache is keyed on both textures. The second texture is bound only when it is nonzero.
    if (boundTexture != a_texture1 || boundSecondTexture != a_texture2) {
      a_eng.glActiveTexture(GLES20.GL_TEXTURE0);
      a_eng.bindTexture(GLES20.GL_TEXTURE_2D, a_texture1);
      // With a second texture of 0, unit 1 keeps whatever was bound there before.
      if (a_texture2 != 0) {
        a_eng.glActiveTexture(GLES20.GL_TEXTURE1);
        a_eng.bindTexture(GLES20.GL_TEXTURE_2D, a_texture2);
      }
      boundTexture = a_texture1;
      boundSecondTexture = a_texture2;
    }
  }

  public static void setVec2Arg(AdaEGL20 a_eng, float a_v1, float a_v2) {
    float[] arg = a_eng.getArg(1);
    // Calls setArg only when a value changed, using slot 1, which getVec2Arg reads back.
    if ((arg[0] != a_v1) || (arg[1] != a_v2)) {
      arg[0] = a_v1;
      arg[1] = a_v2;
      a_eng.setArg(1, arg);
    }
  }

  public static void setVec3Arg(AdaEGL20 a_eng, float a_v1, float a_v2, float a_v3) {
    // Slot 0 is written on every call, without a change check.
    float[] arg = a_eng.getArg(0);
    arg[0] = a_v1;
    arg[1] = a_v2;
    arg[2] = a_v3;
    a_eng.setArg(0, arg);
  }

  public static void setVec4Arg(AdaEGL20 a_eng, float a_v1, float a_v2, float a_v3, float a_v4) {
    float[] arg = a_eng.getArg(2);
    // The first argument is stored last: setVec4Arg(e, 1, 2, 3, 4) writes [2, 3, 4, 1] to slot 2.
    arg[0] = a_v2;
    arg[1] = a_v3;
    arg[2] = a_v4;
    arg[3] = a_v1;
    a_eng.setArg(2, arg);
  }

  public static void setLightArgs(AdaEGL20 a_eng, float a_radius, float a_maxRadius, float a_red, float a_green, float a_blue) {
    float[] f = a_eng.getArg(3);
    f[0] = a_maxRadius;
    // Slot 3 holds [maxRadius, maxRadius - radius]. For example, radius 2 and maxRadius 5 give [5,
    // 3], and drawMeshList tests the second value.
    f[1] = (a_maxRadius - a_radius);
    a_eng.setArg(3, f);
    float[] colorArg = a_eng.getArg(4);
    colorArg[0] = a_red;
    colorArg[1] = a_green;
    colorArg[2] = a_blue;
    colorArg[3] = 1.0F;
    a_eng.setArg(4, colorArg);
  }

  public void drawMeshList(AdaEGL20 engine, ObjectList list, boolean a_translucent, boolean a_cullBack, boolean a_additive, boolean a_alphaTexture) {
    useShaderVariant(engine, 2, a_alphaTexture);
    // The lightmap path needs all three of translucent, culled and additive.
    boolean useLightmap = (a_translucent) && (a_cullBack) && (a_additive);
    if (useLightmap) {
      engine.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
      // Negative offsets pull the mesh's depth toward the viewer, so it draws over coplanar
      // geometry already drawn.
      engine.glPolygonOffset(-0.25F, -5.0F);
      float[] lightArgs = engine.getArg(3);
      // Switches to the lightmap program only when maxRadius - radius is at least about float
      // epsilon. With radius equal to maxRadius, the mesh program stays.
      if (lightArgs[1] >= 1.1920929E-7F) {
        useProgram(engine, "lightmap");
      }
    }
    if (a_cullBack) {
      engine.glEnable(GLES20.GL_CULL_FACE);
      engine.glCullFace(GLES20.GL_BACK);
    }
    // Same alpha-only first pass as drawSkeletonList.
    if ((!a_translucent) && (!a_cullBack) && (engine.getColor()[3] < 1.0F)) {
      engine.glColorMask(false, false, false, true);
      for (int i = 0; i < list.size(); i++) {
        drawMeshItem(engine, (DrawItem)list.get(i));
      }
      engine.glColorMask(true, true, true, true);
    }
    for (int j = 0; j < list.size(); j++) {
      drawMeshItem(engine, (DrawItem)list.get(j));
    }
    if (a_cullBack) {
      engine.glDisable(GLES20.GL_CULL_FACE);
    }
    // Polygon offset is disabled only on the path that enabled it.
    if (useLightmap) {
      engine.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
    }
  }

  public void clearProgramName() {
    currentProgramName = "";
  }

  protected void bindTexCoordBuffer(AdaEGL20 a_eng, int a_buffer) {
    if (texCoordBuffer != a_buffer) {
      a_eng.glBindBuffer(GLES20.GL_ARRAY_BUFFER, a_buffer);
      a_eng.glVertexAttribPointer(textureLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
      texCoordBuffer = a_buffer;
    }
  }

  protected void drawMeshItem(AdaEGL20 a_eng, DrawItem a_item) {
    bindPositionBuffer(a_eng, a_item.positionBuffer, 3);
    bindTexCoordBuffer(a_eng, a_item.texCoordBuffer);
    bindIndexBuffer(a_eng, a_item.indexBuffer);
    bindTextures(a_eng, a_item.texture, a_item.secondTexture);
    a_eng.checkStateApply();
    // Indices are unsigned shorts, and indexOffset is passed as the offset into the bound element
    // buffer.
    a_eng.glDrawElements(GLES20.GL_TRIANGLES, a_item.elementCount, GLES20.GL_UNSIGNED_SHORT, a_item.indexOffset);
  }

  protected void bindIndexBuffer(AdaEGL20 a_eng, int a_buffer) {
    if (indexBuffer != a_buffer) {
      a_eng.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, a_buffer);
      indexBuffer = a_buffer;
    }
  }

  protected void drawIndexedQuads(AdaEGL20 a_eng, DrawItem a_item) {
    bindPositionBuffer(a_eng, a_item.positionBuffer, 2);
    bindTexCoordBuffer(a_eng, a_item.texCoordBuffer);
    bindIndexBuffer(a_eng, a_item.indexBuffer);
    bindTextures(a_eng, a_item.texture, a_item.secondTexture);
    a_eng.checkStateApply();
    // Draws exactly 4 indices as a triangle fan, starting at indexOffset.
    a_eng.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, a_item.indexOffset);
  }

  protected void drawSkinnedItem(AdaEGL20 a_eng, DrawItem a_item) {
    // Bone matrices and the bone map are uploaded for every item, with no cache check.
    a_eng.glUniformMatrix4fv(skeletonLocation, a_item.skeletonMatrixCount, false, a_item.skeletonMatrices, 0);
    a_eng.glUniform1iv(skeletonMapLocation, a_item.boneMapCount, a_item.boneMap, 0);
    bindPositionBuffer(a_eng, a_item.positionBuffer, 3);
    bindTexCoordBuffer(a_eng, a_item.texCoordBuffer);
    // The bone buffer is cached inline, with 4 floats per vertex.
    if (boneBuffer != a_item.boneBuffer) {
      a_eng.glBindBuffer(GLES20.GL_ARRAY_BUFFER, a_item.boneBuffer);
      a_eng.glVertexAttribPointer(boneLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
      boneBuffer = a_item.boneBuffer;
    }
    bindIndexBuffer(a_eng, a_item.indexBuffer);
    bindTextures(a_eng, a_item.texture, a_item.secondTexture);
    a_eng.checkStateApply();
    a_eng.glDrawElements(GLES20.GL_TRIANGLES, a_item.elementCount, GLES20.GL_UNSIGNED_SHORT, a_item.indexOffset);
  }

  protected void drawParticleItem(AdaEGL20 a_eng, DrawItem a_item) {
    // Each particle takes 2 vec4 uniforms and 6 vertices, which make two triangles. For example,
    // 10 particles upload 20 vec4s and draw 60 vertices.
    a_eng.glUniform4fv(particleLocation, a_item.particleCount * 2, a_item.particleData, 0);
    bindPositionBuffer(a_eng, a_item.positionBuffer, 3);
    bindTexCoordBuffer(a_eng, a_item.texCoordBuffer);
    bindTextures(a_eng, a_item.texture, a_item.secondTexture);
    a_eng.checkStateApply();
    a_eng.glDrawArrays(GLES20.GL_TRIANGLES, 0, a_item.particleCount * 6);
  }

  public static float[] getVec2Arg(AdaEGL20 a_eng) {
    return a_eng.getArg(1);
  }

  public static void setSkinned(boolean a_skinned) {
    skinned = a_skinned;
  }

  public static boolean isSkinned() {
    return skinned;
  }

  /**
   * Holds one program's uniform and attribute locations. A location of -1 means the name is absent
   * from the program.
   */
  private class ProgramLocations {
    public int skeletonMap;
    public int skeleton;
    public int particle;
    public int cameraEye;
    public int position;
    public int normal;
    public int texture;
    public int bone;

    public ProgramLocations(AdaEGL20 a_eng, int a_program) {
      this.skeletonMap = a_eng.glGetUniformLocation(a_program, "uni_SkeletonMap");
      this.skeleton = a_eng.glGetUniformLocation(a_program, "uni_Skeleton");
      this.particle = a_eng.glGetUniformLocation(a_program, "uni_Particle");
      this.cameraEye = a_eng.glGetUniformLocation(a_program, "uni_CameraEye");
      this.position = a_eng.glGetAttribLocation(a_program, "att_Position");
      if (this.position != -1) {
        // Each attribute that is found is enabled once, when its locations are first queried.
        a_eng.glEnableVertexAttribArray(this.position);
      }
      this.normal = a_eng.glGetAttribLocation(a_program, "att_Normal");
      if (this.normal != -1) {
        a_eng.glEnableVertexAttribArray(this.normal);
      }
      this.texture = a_eng.glGetAttribLocation(a_program, "att_Texture");
      if (this.texture != -1) {
        a_eng.glEnableVertexAttribArray(this.texture);
      }
      this.bone = a_eng.glGetAttribLocation(a_program, "att_Bone");
      if (this.bone != -1) {
        a_eng.glEnableVertexAttribArray(this.bone);
      }
    }

    /**
     * Copies the locations into the renderer's fields, which the bind and draw helpers then use.
     */
    public void applyLocations(BaseRenderer r) {
      r.skeletonMapLocation = this.skeletonMap;
      r.skeletonLocation = this.skeleton;
      r.particleLocation = this.particle;
      r.cameraEyeLocation = this.cameraEye;
      r.positionLocation = this.position;
      r.normalLocation = this.normal;
      r.textureLocation = this.texture;
      r.boneLocation = this.bone;
    }
  }

  /**
   * Hash and equality use only the program id. equals expects another ProgramKey.
   */
  private static class ProgramKey {
    public int value;

    public ProgramKey(int a_value) {
      this.value = a_value;
    }

    public ProgramKey setValue(int a_value) {
      this.value = a_value;
      return this;
    }

    @Override
    public boolean equals(Object that) {
      return ((ProgramKey)that).value == this.value;
    }

    @Override
    public int hashCode() {
      return this.value;
    }
  }
}

package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.opengl.GLES20;

import common.BufferUtil;
import common.IntStack;
import common.ObjectList;

import engine.CachedImage;
import engine.EngineException;
import engine.GameCore;
import engine.MemoryManager;
import engine.Module;
import engine.Renderer;
import engine.ShaderManager;

import extend.NavMesh;
import extend.SceneObject;

import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Engine-side handle for a rendered geometry asset.
 *
 * <p>Built from a binary mesh resource file. A renderable mesh holds its
 * CPU-side batch table (material index, index offset and count per batch),
 * its bounding sphere for culling, and lazily created GPU buffers
 * (position, normal, UV, bone, index). Otherwise the file holds a
 * {@link extend.NavMesh} instead of draw data.
 *
 * <p>Resource lifecycle: GPU buffers are uploaded lazily on first draw and
 * released together through {@link #deleteBuffers(adapter.AdaEGL20)}; the
 * mesh is cached through {@link engine.detail.VideoMemory} as a
 * {@link engine.detail.CachedResource}.
 *
 * <p>Thread-safety: shared batch bookkeeping is held in static pools and is
 * not synchronized.
 */
public class Mesh implements CachedResource {

    // Render batches reused on every draw; the pending-delete pool holds buffer names
    // queued by unload() until deleteBuffers() is called with a GL context.
    private static ObjectList batches = new ObjectList();
    private static ObjectList pendingDelete = new ObjectList();
    private static Vector3 scratchPoint = new Vector3();

    private int positionVbo; // 顶点位置缓冲
    private int normalVbo; // 顶点法线缓冲
    private int uvVbo; // 纹理坐标缓冲
    private int boneVbo; // 骨骼缓冲
    private int indexVbo; // 索引缓冲

    private int lastUsedTime;

    private NavMesh navMesh;

    private int memorySize;
    private String resourcePath;

    private boolean translucent; // 半透明
    private boolean depthWrite; // 写深度
    private boolean additive; // 增生混合

    private Vector3 center;
    private float radius;
    private int dataOffset;
    private int vertexBytes; // 顶点总字节数(参考值)

    private boolean hasBones;
    private int[] batchTable; // 每批三项: 材质索引, 索引起点, 索引数
    private int[][] boneMaps; // 每批的矩阵槽映射
    private short[] indexData;

    /**
     * Loads a mesh resource and prepares its CPU-side data.
     *
     * @param path resource path; the file holds either a renderable mesh
     *             or a navigation mesh selected by an internal flag
     * @throws EngineException if the resource cannot be read (file missing,
     *                         malformed, or bad version number)
     *
     * <p><b>Logic:</b> opens the resource, reserves the estimated size in the
     * memory manager, validates the {@code 120} format version, then either:
     * <ul>
     *   <li>navigation mesh: deserializes the nav mesh and records its
     *       memory size,</li>
     *   <li>renderable mesh: reads the material flags and bounding sphere,
     *       captures the data offset by remembering the remaining byte count,
     *       then walks the position/normal/uv/color/index blocks to skip past
     *       them, tallying byte counts along the way, and finally reads the
     *       per-batch table and matrix slot lists plus a short data table.</li>
     * </ul>
     *
     * <p><b>Correctness:</b> because the resource stream is forward-only,
     * the data offset is captured by noting the remaining byte count after
     * header reads; this lets the GPU upload re-open the file later and skip
     * directly to the vertex block via
     * {@link java.io.DataInputStream#skipBytes(int)}.
     *
     * <p><b>Performance:</b> reserves twice the file size up front and
     * reserves the computed size after loading a renderable mesh. This method
     * has no GL dependencies.
     */
    public Mesh(String path) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
                AdaResource.getResourceContent(path)))) {
            // The 2x reservation is only an estimate made before parsing. It is replaced by
            // MemoryManager.reserve(memorySize) once the real tables are known.
            MemoryManager.tryReserve(dis.available() * 2); // estimate 2x at first
            // Only format version 120 is accepted. The RuntimeException is caught below and
            // rethrown as EngineException code 1.
            if (dis.readInt() != 120) {
                throw new RuntimeException("Mesh version error " + path);
            }

            // The leading flag chooses the layout: true means the rest of the file is a NavMesh
            // and there is no draw data.
            if (dis.readBoolean()) {
                navMesh = new NavMesh(dis);
                memorySize = navMesh.getMemorySize();
                dis.close();
                this.resourcePath = path;
                return;
            } else {
                this.translucent = dis.readBoolean();
                this.depthWrite = dis.readBoolean();
                this.additive = dis.readBoolean();

                this.center = new Vector3(dis.readFloat(), dis.readFloat(),
                                          dis.readFloat());
                this.radius = dis.readFloat();

                // available() counts the bytes left after the header. uploadBuffers later skips
                // available() minus this value to land on the first vertex block, which assumes
                // available() reports the whole remaining stream.
                this.dataOffset = dis.available();
                float[] base = new float[3];
                float[] scale = new float[3];

                // vertex buffer (shorts)
                for (int i = 0; i < 3; i++) {
                    base[i] = dis.readFloat();
                    scale[i] = dis.readFloat();
                }
                // Each vertex has 3 components of 2-byte shorts. For example, 100 vertices gives
                // 600 bytes skipped, and vertexBytes tallies the 1200 bytes of floats they expand
                // to.
                int numBytes = dis.readInt() * 3 * 2;
                this.vertexBytes += numBytes * 2;
                dis.skipBytes(numBytes);

                // normal buffer (bytes)
                numBytes = dis.readInt() * 3 * 1;
                this.vertexBytes += numBytes * 4;
                dis.skipBytes(numBytes);

                base = new float[2];
                scale = new float[2];

                // texture coord buffer (shorts)
                for (int i = 0; i < 2; i++) {
                    base[i] = dis.readFloat();
                    scale[i] = dis.readFloat();
                }
                numBytes = dis.readInt() * 2 * 2;
                this.vertexBytes += numBytes * 2;
                dis.skipBytes(numBytes);

                // bone buffer (bytes)
                int numBoneVertices = dis.readInt();
                numBytes = numBoneVertices * 4 * 1;
                this.vertexBytes += numBytes * 4;
                dis.skipBytes(numBytes);
                // hasBones is set from whether bone data is present.
                this.hasBones = numBoneVertices > 0;

                // index buffer (shorts)
                numBytes = dis.readInt() * 3 * 2;
                this.vertexBytes += numBytes * 2;
                dis.skipBytes(numBytes);

                int count = dis.readInt();
                // Each batch takes three ints: material index, start triangle and triangle count.
                this.batchTable = new int[count * 3];
                this.boneMaps = new int[count][];
                for (int i = 0; i < count; i++) {
                    int entry = i * 3;
                    this.batchTable[entry + 0] = dis.readInt();
                    this.batchTable[entry + 1] = dis.readInt();
                    this.batchTable[entry + 2] = dis.readInt();

                    int[] tri = new int[dis.readShort()];
                    for (int j = 0; j < tri.length; j++) {
                        // Slot bytes are signed, and a negative entry marks an unused matrix slot
                        // in fillBatches.
                        tri[j] = dis.readByte();
                    }

                    this.boneMaps[i] = tri;
                }
                // memorySize counts the CPU tables only. getMemorySize reports vertexBytes
                // instead.
                this.memorySize += this.batchTable.length * 2;


                count = dis.readInt();
                this.indexData = new short[count];
                for (int i = 0; i < count; i++) {
                    this.indexData[i] = dis.readShort();
                }
                this.memorySize += count * 2;

                dis.close();
                this.resourcePath = path;
                MemoryManager.reserve(memorySize); // Lock the real memory estimate
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load " + path);
        }
    }

    /**
     * Look up a cached mesh by resource path, loading it on first use.
     *
     * <p><b>Logic:</b> probes {@link engine.detail.VideoMemory};
     * on miss, constructs the mesh from the bundled resource and registers
     * it. In both cases refreshes the last-used timestamp.
     *
     * @param path cache key (resource path)
     * @return the cached mesh handle
     */
    public static Mesh getOrLoad(String path) {
        Mesh ret = (Mesh) VideoMemory.get(path);
        if (ret == null) {
            ret = new Mesh(path);
            // lastUsedTime is refreshed on every lookup, so a mesh requested this frame is never
            // expired.
            ret.lastUsedTime = GameCore.getFrameCount();
            VideoMemory.register(ret);
        } else {
            ret.lastUsedTime = GameCore.getFrameCount();
        }

        return ret;
    }

    /**
     * Alias of {@link #deleteBuffers(AdaEGL20)}.
     *
     * @param gl current render context (required for glDelete* calls)
     */
    public static void releaseBuffers(AdaEGL20 gl) {
        deleteBuffers(gl);
    }

    /**
     * Draw the renderer's current sprite scaled to a given length.
     *
     * <p><b>Logic:</b> only when the renderer is deferring and reports a sprite
     * name, loads that image, computes the ratio of {@code len} to the
     * image's first source width, and queues the sprite when the scaling
     * helper accepts the ratio, all inside a pushed matrix.
     *
     * @param gl current render context
     * @param len target rendered length
     */
    public static void renderScaled(AdaEGL20 gl, float len) {
        if (!Renderer.isDeferring()) {
            return;
        }

        String spriteName = Renderer.getName();
        if (spriteName == null) {
            return;
        }

        CachedImage img = CachedImage.load(spriteName);
        gl.pushMatrix();
        // The sprite is scaled so that its first source width becomes len, which render passes as
        // twice the larger of indexData[5] and indexData[7].
        float expandRatio = len / img.getSourceW(0);

        // The stencil depth is passed one level deeper, so the sprite sits inside the current
        // mask.
        if (BufferUtil.applyScale(gl, expandRatio, Renderer.getStencilDepth() + 1)) {
            Renderer.queueDrawTile(gl, CachedImage.load(spriteName), 0);
        }
        gl.popMatrix();
    }

    /**
     * Flush deferred GPU buffer deletions.
     *
     * <p><b>Logic:</b> iterates the pending-delete queue, calls
     * {@code glDeleteBuffers} on each entry's buffer names, then clears the
     * queue.
     *
     * @param gl active GL context
     */
    public static void deleteBuffers(AdaEGL20 gl) {
            // This needs a live GL context, which is why unload only queues the names and deletion
            // happens here.
            for (int i = 0; i < pendingDelete.size(); i++) {
                int[] record = (int[]) pendingDelete.get(i);
                gl.glDeleteBuffers(record.length, record, 0);
            }
            pendingDelete.clear();
    }

    /**
     * Build the in-memory draw batches for this mesh.
     *
     * <p><b>Logic:</b> uploads the GPU buffers on first use, then creates one
     * draw item per batch entry:
     * <ul>
     *   <li>loads the texture named by {@code materials[batchTable[3*i]]}</li>
     *   <li>computes the draw offset and index count of the batch</li>
     *   <li>with a matrix buffer, copies each mapped matrix into its slot
     *       of the draw item</li>
     *   <li>copies the five buffer names into the draw item</li>
     * </ul>
     * Returns true when the first batch's texture has an alpha texture.
     *
     * @param gl active GL context (used to load/allocate GPU textures)
     * @param pose matrix buffer, or {@code null}
     * @param materials texture resource names
     */
    private boolean fillBatches(AdaEGL20 gl, ScratchBuffer pose, String[] materials) {
        int numBatches = this.batchTable.length / 3;
        // batches is a shared static list, so the result is only valid until the next fillBatches
        // call on any mesh.
        batches.clear();

		// GPU upload is lazy and keyed on positionVbo, so after unload only a newly loaded mesh
		// uploads again.
		if (positionVbo == 0) {
			uploadBuffers(gl);
		}

        for (int i = 0; i < numBatches; i++) {
            DrawItem batch = BufferUtil.nextDrawItem();
            batches.add(batch);
            int entry = i * 3;

            int offs = this.batchTable[entry + 1];
            // A start triangle times 3 indices × 2 bytes gives the byte offset. For example,
            // triangle 10 starts at byte 60.
            offs = offs * 2 * 3;
            int numIndices = this.batchTable[entry + 2];
            numIndices = numIndices * 3;

            CachedImage img = CachedImage.load(materials[batchTable[entry + 0]]);
            batch.texture = img.getTextureId(gl);
            batch.secondTexture = img.getAlphaTextureId(gl);

            if (pose != null) {
                int[] boneMap = this.boneMaps[i];
                System.arraycopy(boneMap, 0, batch.boneMap, 0, boneMap.length);
                batch.boneMapCount = boneMap.length;

                int numMatrices = 0;
                int len = boneMap.length;
                for (int j = 0; j < len; j++) {
                    if (boneMap[j] >= 0) {
                        // The source matrix j goes to destination slot boneMap[j]. Each matrix is
                        // 16 floats, so slot 2 starts at float 32.
                        System.arraycopy(pose.getBuffer(), j * 16, batch.skeletonMatrices,
                                         boneMap[j] * 16, 16);
                        numMatrices++;
                    }
                }
                batch.skeletonMatrixCount = numMatrices;
            }

            batch.positionBuffer = positionVbo;
            batch.normalBuffer = normalVbo;
            batch.texCoordBuffer = uvVbo;
            batch.boneBuffer = boneVbo;
            batch.indexBuffer = indexVbo;
            batch.indexOffset = offs;
            batch.elementCount = numIndices;
        }

        // Only the first batch decides the alpha flag, and this throws when the mesh has no
        // batches.
        return ((DrawItem) batches.get(0)).secondTexture > 0;
    }

    /**
     * Lazily upload all vertex streams to GPU-side buffer objects.
     *
     * <p><b>Logic:</b> re-opens the resource stream, calls the image pool and
     * module release helpers, skips to the stored data offset, then uploads
     * four attribute streams plus the index block:
     * <ul>
     *   <li>position (16-bit quantized XYZ → base + scale × value)</li>
     *   <li>normal (8-bit quantized → float, ×0.0078125 scale)</li>
     *   <li>UV (16-bit quantized → base + scale × value)</li>
     *   <li>bones (4 bytes per entry, odd components ×0.01)</li>
     * </ul>
     * Normal and bone buffers are only created when their data is not empty.
     *
     * <p><b>Limitation:</b> any parse error throws {@link EngineException}.
     */
    private void uploadBuffers(AdaEGL20 gl) {
        try (DataInputStream is = new DataInputStream(
                new BufferedInputStream(
                    AdaResource.getResourceContent(resourcePath)))) {
            MemoryManager.tryReserve(is.available() * 2);

            // The image pool and secondary module data are released before this upload.
            CachedImage.releasePool(gl);
            Module.flushSecondary(gl);

            // This has the same meaning as dataOffset in the constructor: after skipping, the
            // stream is at the position block.
            is.skipBytes(is.available() - this.dataOffset);

            float[] base = new float[3];
            float[] scale = new float[3];

            for (int i = 0; i < 3; i++) {
                base[i] = is.readFloat();
                scale[i] = is.readFloat();
            }
            int numVertices = is.readInt();
            VideoMemory.buffer.clear();
            for (int vc = 0; vc < numVertices; vc++) {
                for (int i = 0; i < 3; i++) {
                    VideoMemory.buffer.putFloat(base[i] + scale[i] * is.readShort());
                }
            }
            VideoMemory.buffer.flip();

            positionVbo = CachedImage.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER,
                                                   VideoMemory.buffer);

            // normal buffer (bytes)
            numVertices = is.readInt();
            VideoMemory.buffer.clear();
            for (int vc = 0; vc < numVertices; vc++) {
                for (int i = 0; i < 3; i++) {
                    // 0.0078125 is 1/128, so a signed byte from -128 to 127 maps to roughly -1 to
                    // 1.
                    VideoMemory.buffer.putFloat(is.readByte() * 0.0078125f);
                }
            }
            VideoMemory.buffer.flip();

            if (VideoMemory.buffer.limit() > 0) {
                normalVbo = CachedImage.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER,
                                                     VideoMemory.buffer);
            }

            base = new float[2];
            scale = new float[2];

            // texture coord buffer (shorts)
            for (int i = 0; i < 2; i++) {
                base[i] = is.readFloat();
                scale[i] = is.readFloat();
            }

            numVertices = is.readInt();
            VideoMemory.buffer.clear();
            for (int vc = 0; vc < numVertices; vc++) {
                for (int i = 0; i < 2; i++) {
                    VideoMemory.buffer.putFloat(base[i] + scale[i] * is.readShort());
                }
            }
            VideoMemory.buffer.flip();

            uvVbo = CachedImage.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER,
                                             VideoMemory.buffer);

            // bone buffer (bytes)
            numVertices = is.readInt();

            VideoMemory.buffer.clear();
            for (int vc = 0; vc < numVertices * 4; vc++) {
                float f = is.readByte();
                // Odd positions in each 4-byte bone entry (components 1 and 3) are scaled by 0.01.
                // Even positions are kept as raw signed byte values.
                if ((vc & 1) == 1) {
                    f *= 0.01f;
                }
                VideoMemory.buffer.putFloat(f);
            }
            VideoMemory.buffer.flip();

            if (VideoMemory.buffer.limit() > 0) {
                boneVbo = CachedImage.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER,
                                                    VideoMemory.buffer);
            }

            // The index block is read as triangles of 3 shorts and is uploaded with the same
            // GL_ARRAY_BUFFER target as the attribute streams.
            numVertices = is.readInt();
            VideoMemory.buffer.clear();
            for (int vc = 0; vc < numVertices * 3; vc++) {
                VideoMemory.buffer.putShort(is.readShort());
            }
            VideoMemory.buffer.flip();
            indexVbo = CachedImage.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER,
                                                VideoMemory.buffer);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load " + resourcePath);
        }
    }

    /**
     * Returns the navigation mesh, or {@code null} for a renderable mesh.
     */
    public extend.NavMesh getNavMesh() {
        return navMesh;
    }

    /**
     * Draw this mesh honoring the active modulation color and culling rules.
     *
     * <p><b>Logic:</b> silently culls if the current modulation color's alpha
     * is below 1% or if the mesh fails the bounding-sphere visibility test.
     * A partly transparent color, or a translucent mesh without depth write
     * and without additive blending, is queued with the renderer; otherwise
     * the batches are drawn directly and, without a matrix buffer and with a
     * non-empty short data table, a scaled sprite is drawn as well.
     */
    public void render(AdaEGL20 gl, ScratchBuffer pose, String[] materials) {
        float[] color = gl.getColor();
        // A nearly invisible color (alpha below 0.01) skips both culling and drawing.
        if (color[3] < 0.01f) {
            return;
        }
        if (isInView(gl, pose)) {
            // Partly transparent draws, and translucent meshes that write no depth and have no
            // additive blend, are deferred to the renderer queue.
            if (color[3] < 1.0f || (this.translucent && !this.depthWrite && !this.additive)) {
                Renderer.queueDrawMesh(gl, this, pose, materials);
            } else {
                this.renderBatches(gl, pose, materials, this.translucent && this.depthWrite
                                   && this.additive);
                // indexData is read at positions 5 and 7, so a non-empty table must hold at least
                // 8 entries.
                if (pose == null && indexData.length > 0) {
                    renderScaled(gl, Math.max(indexData[5], indexData[7]) * 2);
                }
            }
        }
    }

    /**
     * Submit the prepared batches to the active shader renderer.
     *
     * <p><b>Logic:</b> does nothing when {@link BaseRenderer#isSkinned()}
     * reports true. Otherwise optionally switches to a
     * {@code GL_DST_COLOR, GL_SRC_COLOR} blend without depth writes, fills
     * the render batches via
     * {@link #fillBatches(adapter.AdaEGL20, engine.detail.ScratchBuffer,
     * String[])}, hands them to the current shader, and afterwards restores
     * the additive blend state.
     *
     * @param blend whether the color-multiplying blend should be used
     */
    public void renderBatches(AdaEGL20 gl, ScratchBuffer pose, String[] materials, boolean blend) {
        BaseRenderer curShader = ShaderManager.getCurrentShader();
        // Nothing is drawn when BaseRenderer reports skinned, and the blend state is left
        // untouched as well.
        if (!BaseRenderer.isSkinned()) {
            if (blend) {
                gl.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);
                gl.glEnable(GLES20.GL_BLEND);
                gl.glDepthMask(false);
            }
            boolean alpha = fillBatches(gl, pose, materials);
            if (pose != null) {
                curShader.drawSkeletonList(gl, batches, translucent, depthWrite, additive, alpha);
            } else {
                curShader.drawMeshList(gl, batches, translucent, depthWrite, additive, alpha);
            }
            // This restores an additive blend rather than the state that was active before the
            // multiply blend.
            if (blend) {
                gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                gl.setAddBlend(true);
                gl.glDisable(GLES20.GL_BLEND);
                gl.glDepthMask(true);
            }
        }
    }

    /**
     * Hand the mesh's short data table to the scene object helper.
     *
     * <p><b>Logic:</b> when the table is not empty, passes it with the range
     * {@code 0, 7} to {@link SceneObject#fillFromTable} together with the
     * target stack.
     */
    public void collectIndices(IntStack indices) {
        if (indexData.length < 1) {
            return;
        }

        SceneObject.fillFromTable(indices, indexData, 0, 7);
    }

    /**
     * Bounding-sphere visibility test for this mesh.
     *
     * <p><b>Logic:</b> extracts the column length of the model-view matrix
     * as an approximation to local-to-world scale, transforms the stored local
     * center, and asks the renderer whether the scaled radius ball is visible.
     */
    public boolean isInView(AdaEGL20 gl, ScratchBuffer pose) {
        // column #1 is the y axis
        Matrix m = gl.getViewModelMatrix();

        // This uses the length of the y column as a uniform scale. With non-uniform scaling the
        // sphere may be too small or too large.
        float s = (float) Math.sqrt(m.m01 * m.m01 + m.m11 * m.m11 + m.m21 * m.m21);
        m.transform(scratchPoint.set(this.center));

        return Renderer.isVisible(scratchPoint,
                                            radius * s);
    }

    /** Returns whether this mesh is flagged translucent. */
    public boolean isTranslucent() {
        return translucent;
    }

    /** Compares the resource path with the given string key. */
    @Override
    public boolean equals(Object obj) {
        String res = (String) obj;
        // Passing anything other than a String throws ClassCastException.
        return this.resourcePath.equals(res);
    }

    /** Reports expiry when the mesh was last used before the current frame. */
    @Override
    public boolean isExpired() {
        // A mesh counts as expired as soon as one frame goes by without a getOrLoad call.
        return lastUsedTime < GameCore.getFrameCount();
    }

    /** Returns the vertex data byte count reported to the resource cache. */
    @Override
    public int getMemorySize() {
        return vertexBytes;
    }

    /**
     * Release mesh bookkeeping and queue GPU buffers for deletion.
     *
     * <p><b>Logic:</b> when GPU buffers have been created (guarded by
     * {@code positionVbo != 0}), pushes the five buffer names into the
     * pending-delete queue. Clears references to the nav mesh and batch
     * tables, releases the reserved memory and zeroes the size counters.
     */
    @Override
    public void unload() {
		// Buffers are queued only when an upload happened. Names that were never created stay 0 in
		// the record.
		if (positionVbo != 0) {
            pendingDelete.append(new int[] {
                positionVbo, normalVbo, uvVbo, boneVbo, indexVbo});
		}

        navMesh = null;

        batchTable = null;
        boneMaps = null;

        // This releases memorySize. The 2x estimate from tryReserve is not tracked here.
        MemoryManager.release(memorySize);
        memorySize = 0;
        vertexBytes = 0;
    }
}

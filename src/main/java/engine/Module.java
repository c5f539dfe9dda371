/*
 * Loads module resources into a shared pool found by path and draws them. The mesh is rendered
 * with an optional skeleton pose and with material names remapped through the caller's ObjectList.
 * Every module shares one set of static scratch state: a rotating set of name arrays and one
 * ElementRecord. The static flush and clear methods release the related Mesh, Skeleton and pose
 * caches. Instances come from load, which stamps the current frame so that isExpired reports when
 * a frame passes without use.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;
import engine.detail.AnimationPoseCache;
import engine.detail.BufferPool;
import engine.detail.CachedResource;
import engine.detail.ElementRecord;
import engine.detail.Mesh;
import engine.detail.ScratchBuffer;
import engine.detail.Skeleton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Cached model description naming an optional skeleton, optional mesh, and material names
 * that may be remapped per draw.
 */
public class Module implements CachedResource {
    /**
     * Index of the next scratch array in nameBuffers; it moves on only when a draw remaps some
     * material.
     */
    private static int bufferCursor;
    private static BufferPool cache = new BufferPool(65536, 131072);
    private static String[][] nameBuffers;
    /**
     * Scratch record reused for each material lookup.
     */
    private static ElementRecord resolvedFrame;
    private int lastUsed;
    private String skeletonName;
    private int memoryBytes;
    private String meshName;
    private String[] materials;
    private String path;

    static {
        MemoryManager.register(cache);
        // 64 scratch name arrays of 16 entries each; a module with more than 16 materials would
        // overflow one.
        nameBuffers = new String[64][];
        for (int i = 0; i < nameBuffers.length; i++) {
            nameBuffers[i] = new String[16];
        }
        MemoryManager.reserve(nameBuffers.length * 128);
        resolvedFrame = new ElementRecord();
    }

    /**
     * Stream layout: an int version that must be 120, a boolean then a UTF skeleton name, a
     * boolean then a UTF mesh name, then a short material count and that many UTF names. The
     * estimate counts two bytes per character plus 64. Failures are printed and rethrown as
     * EngineException code 1.
     */
    private Module(String file) {
        try (DataInputStream stream
                    = new DataInputStream(new BufferedInputStream(
                    AdaResource.getResourceContent(file)))) {
            // Reserves twice the readable size before parsing; the exact estimate is reserved
            // after.
            MemoryManager.tryReserve(stream.available() * 2);
            if (stream.readInt() != 120) {
                throw new RuntimeException("Module version error " + file);
            }
            if (stream.readBoolean()) {
                this.skeletonName = stream.readUTF();
                this.memoryBytes += skeletonName.length() * 2;
            }
            if (stream.readBoolean()) {
                this.meshName = stream.readUTF();
                this.memoryBytes += meshName.length() * 2;
            }
            short materialCount = stream.readShort();
            this.materials = new String[materialCount];
            for (int i = 0; i < materialCount; ++i) {
                this.materials[i] = stream.readUTF();
                this.memoryBytes += this.materials[i].length() * 2;
            }
            this.memoryBytes += 64;
            stream.close();
            path = file;
            MemoryManager.reserve(memoryBytes);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException(1, "Don't load module " + file);
        }
    }

    /**
     * Returns the pooled module for the path, parsing it on a miss; the frame stamp marks it as
     * used this frame.
     */
    public static Module load(String path) {
        Module module = (Module) cache.find(path);
        if (module == null) {
            module = new Module(path);
            module.lastUsed = GameCore.getFrameCount();
            cache.add(module);
        } else {
            module.lastUsed = GameCore.getFrameCount();
        }
        return module;
    }

    /**
     * Besides the module pool, clears the pose cache and releases every skeleton.
     */
    public static void clearCache() {
        cache.clear();
        AnimationPoseCache.clearCache();
        Skeleton.releaseAll();
    }

    public static void flushPrimary(AdaEGL20 egl) {
        Mesh.releaseBuffers(egl);
    }

    /**
     * Maps each material name through the list into the current scratch array. Changes are found
     * by reference, so a resolved name with the same text but a different object still counts. If
     * nothing changed, the module's own array is returned and the cursor stays put. Otherwise the
     * cursor moves on, so the returned array stays intact through the next 63 remapping calls.
     */
    private String[] resolveMaterials(ObjectList list) {
        String[] names = nameBuffers[bufferCursor];
        boolean changed = false;
        for (int i = 0; i < materials.length; i++) {
            ElementRecord.resolveInto(materials[i], -1, list, resolvedFrame);
            names[i] = resolvedFrame.name;
            if (materials[i] != resolvedFrame.name) {
                changed = true;
            }
        }
        if (changed) {
            // Rotate to the next scratch buffer so earlier results stay intact
            bufferCursor = (bufferCursor + 1) % nameBuffers.length;
        } else {
            names = materials;
        }
        return names;
    }

    public static void flushSecondary(AdaEGL20 egl) {
        Mesh.deleteBuffers(egl);
    }

    /**
     * Draws the mesh with no pose, inside a translation pushed only for a nonzero offset.
     */
    public void drawAt(AdaEGL20 egl, float x, float y, float z,
            ObjectList list) {
        boolean hasOffset = x != 0.0f || y != 0.0f || z != 0.0f;
        if (hasOffset) {
            egl.pushMatrix();
            egl.translate(x, y, z);
        }
        drawMeshes(egl, list);
        if (hasOffset) {
            egl.popMatrix();
        }
    }

    /**
     * Poses the skeleton for the sequence index and frame, draws its bones, then renders the mesh
     * with that pose. The module needs a skeleton name, since getSkeleton returns null without
     * one.
     */
    public void drawSprite(AdaEGL20 egl, int index, int frame, ObjectList list) {
        Skeleton skeleton = getSkeleton();
        skeleton.updatePose(index, frame);
        skeleton.renderBones(egl, index, frame);
        renderMesh(egl, skeleton.getPose(), list);
    }

    public void drawIndexedAt(AdaEGL20 egl, int index, int frame, float x,
            float y, float z, ObjectList list) {
        boolean hasOffset = x != 0.0f || y != 0.0f || z != 0.0f;
        if (hasOffset) {
            egl.pushMatrix();
            egl.translate(x, y, z);
        }
        drawSprite(egl, index, frame, list);
        if (hasOffset) {
            egl.popMatrix();
        }
    }

    /**
     * Like drawSprite, but Skeleton.blend builds the pose from the given cell and scale.
     */
    public void drawSpriteCell(AdaEGL20 egl, int cellX, int cellY, int cellW,
            int cellH, float scale,
            ObjectList list) {
        Skeleton skeleton = getSkeleton();
        skeleton.blend(cellX, cellY, cellW, cellH, scale);
        skeleton.renderBones(egl, cellW, cellH);
        renderMesh(egl, skeleton.getPose(), list);
    }

    /**
     * Wraps drawSpriteCell in a translation by offsetX and offsetY when any offset is nonzero.
     */
    public void drawOffset(AdaEGL20 egl, int cellX, int cellY, int cellW,
            int cellH, float scale, int offsetX, int offsetY, int offsetZ,
            ObjectList list) {
        boolean hasOffset = offsetX != 0 || offsetY != 0 || offsetZ != 0;
        if (hasOffset) {
            egl.pushMatrix();
            egl.translate(offsetX, offsetY, 0.0f);
        }
        drawSpriteCell(egl, cellX, cellY, cellW, cellH, scale, list);
        if (hasOffset) {
            egl.popMatrix();
        }
    }

    public void drawMeshes(AdaEGL20 egl, ObjectList list) {
        renderMesh(egl, null, list);
    }

    /** A module without a mesh draws nothing. */
    private void renderMesh(AdaEGL20 egl, ScratchBuffer pose, ObjectList list) {
        if (meshName != null) {
            getMesh().render(egl, pose, resolveMaterials(list));
        }
    }

    /**
     * Collects indices from the skeleton if there is one, else from the mesh; a module with
     * neither adds nothing.
     */
    public void applyTransform(IntStack stack, int index, int frame) {
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.renderIndices(stack, index, frame);
        } else if (meshName != null) {
            getMesh().collectIndices(stack);
        }
    }

    /**
     * Only a skeleton adds entries here; without one the stack stays unchanged.
     */
    public void applyTransformFlag(IntStack stack, int index, int frame,
            boolean flag) {
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.renderIndexList(stack, index, frame, flag);
        }
    }

    public String getSkeletonName() {
        return this.skeletonName;
    }

    /**
     * Fetched from Skeleton.load on each call; null when the module names no skeleton.
     */
    public Skeleton getSkeleton() {
        return this.skeletonName != null ? Skeleton.load(this.skeletonName) : null;
    }

    /**
     * Prepares every material image, lets the skeleton prepare its meshes and loads the mesh into
     * its cache, discarding the result. Then it calls flushSecondary.
     */
    public void preload(AdaEGL20 egl) {
        for (int i = 0; i < materials.length; i++) {
            CachedImage.load(materials[i]).prepare(egl);
        }
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.renderMeshes(egl);
        }
        getMesh();
        flushSecondary(egl);
    }

    public String getMeshName() {
        return this.meshName;
    }

    public Mesh getMesh() {
        return this.meshName != null ? Mesh.getOrLoad(meshName) : null;
    }

    /**
     * Compared with a path String, since the pool passes the lookup key.
     */
    @Override
    public boolean equals(Object o) {
        String s = (String) o;
        return this.path.equals(s);
    }

    /**
     * True once a frame passes with no load call for this path.
     */
    @Override
    public boolean isExpired() {
        return this.lastUsed < GameCore.getFrameCount();
    }

    @Override
    public int getMemorySize() {
        return this.memoryBytes;
    }

    /**
     * Gives back the reserved estimate and zeroes it, so a repeat call releases nothing more.
     */
    @Override
    public void unload() {
        this.materials = null;
        this.skeletonName = null;
        this.meshName = null;
        MemoryManager.release(this.memoryBytes);
        this.memoryBytes = 0;
    }
}

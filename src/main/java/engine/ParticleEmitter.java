/*
 * Loads a particle effect from a binary resource, precomputes a fixed pool of particle slots with
 * emit times, lifetimes and start values, and draws the live ones each frame as textured quads in
 * batches of 56. Instances are cached in a shared BufferPool keyed by a KeySequence; the static
 * emitterKey is edited through setFrame, setParam, reset and release, then resolved with
 * getDefault or getFor. Each render derives every particle's age from the draw time, collects live
 * particles into a shared scratch array, and buildBatches fills DrawItems through writeVertices
 * for the current shader to draw. Scratch vectors, matrices and byte buffers are static and shared
 * by all emitters, so their contents hold only within one call. GL buffer handles of unloaded
 * emitters are queued and deleted later by deleteBuffers.
 */
package engine;

import android.opengl.GLES20;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.BufferUtil;
import common.ObjectList;

import engine.detail.BaseRenderer;
import engine.detail.BufferPool;
import engine.detail.CachedResource;
import engine.detail.DrawItem;
import engine.detail.KeySequence;
import engine.detail.VideoMemory;

import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

public class ParticleEmitter implements CachedResource
{

    /**
     * Seconds per frame, for example 1/30 ≈ 0.0333 when FramesPerSecond is 30; render uses it to
     * turn draw time into seconds and to detect a particle's first frame.
     */
    public static final float  frameDuration            = 1.0f / GameSettings.getInt("FramesPerSecond");
    /**
     * Sets both the number of quads uploaded by buildQuads and the maximum number of particles
     * written into one DrawItem.
     */
    private static final int   PARTICLES_PER_BATCH      =      56;

    /**
     * Sized for 56 quads × 6 vertices × 3 floats × 4 bytes = 4032 bytes; buildQuads refills it for
     * each emitter before uploading.
     */
    private static ByteBuffer  vertexBuffer            = adapter.AdaFont.getNativeByteBuffer(PARTICLES_PER_BATCH * 6 * 3 * 4);
    /**
     * 56 quads × 6 vertices × 2 floats × 4 bytes = 2688 bytes of texture coordinates.
     */
    private static ByteBuffer  texCoordBuffer          = adapter.AdaFont.getNativeByteBuffer(PARTICLES_PER_BATCH * 6 * 2 * 4);

    private static BufferPool  particleCache           = new BufferPool(262144, 524288);

    /**
     * Pairs of GL buffer ids queued by unload and deleted by deleteBuffers, which needs a live
     * egl.
     */
    private static ObjectList  vboHandles              = new ObjectList();
    /**
     * Reused by every call to buildBatches; it holds only the batches of the most recent draw.
     */
    private static ObjectList  batchList               = new ObjectList();

    /**
     * Holds (particle offset, age) pairs from render; render grows it to two floats per particle
     * slot of the emitter it draws.
     */
    private static float[]     visibleScratch          = new float[1024];

    /**
     * Shared, mutable lookup key; getFor copies it before storing it in a new emitter.
     */
    public static KeySequence  emitterKey              = new KeySequence();

    /**
     * Holds the model matrix during render when the effect is relative; updateParticle reads it to
     * move particles into that space.
     */
    private static Matrix      particleMatrix          = new Matrix();

    private static Vector3     tmpPosition             = new Vector3();
    private static Vector3     tmpDirection            = new Vector3();
    private static Vector3     tmpScratch              = new Vector3();
    private static Random      random                  = new Random();

    /**
     * Zero until buildQuads uploads this emitter's quads on its first batched draw.
     */
    private int                vertexBufferId;
    private int                texCoordBufferId;
    /**
     * Frame count of the last getFor that returned this emitter; isExpired compares it with the
     * current frame.
     */
    private int                lastUsedTime;
    private EmitterData        data;
    /**
     * These three vectors are allocated only when relative is 1, and only render's relative branch
     * touches them.
     */
    private Vector3            emitPosition;
    private Vector3            emitVelocity;
    private Vector3            lastPosition;
    /**
     * Twenty-four floats per slot: 0-2 spawn position, 3-5 draw position, 6-8 direction, 9 speed,
     * 10-12 draw velocity, 13 period, 14 emit time, 15 life, 16 updated flag, 17 zero, 18-19
     * rotation and its rate, 20-21 size and rate, 22-23 alpha and rate.
     */
    private float[]            particles;
    private int                vertexBufferSize;
    private int                indexBufferSize;
    private KeySequence        source;

    /**
     * Effect settings read in stream order; additive, relative and attached are ints compared
     * against 0 or 1. Every value named Min is sampled uniformly within plus or minus its Range
     * partner, for example sizeStartMin 4 and sizeStartRange 1 give sizes from 3 up to 5.
     */
    private class EmitterData
    {

        public String texture;

        public int spriteIndex;
        public int anchor;

        public float width;
        public float height;

        public int   shape;
        public float shapeRadius;
        public float shapeHeight;

        public float rateMin;
        public float rateRange;

        public float delay;
        public float duration;
        public float maxLife;
        public float lifeMin;
        public float lifeRange;

        public float angleX;
        public float angleY;

        public int additive;
        public int relative;
        public int attached;

        public float speedMin;
        public float speedRange;
        public float rotationEndMin;
        public float rotationEndRange;
        public float rotationStartMin;
        public float rotationStartRange;
        public float sizeStartMin;
        public float sizeStartRange;
        public float sizeEndMin;
        public float sizeEndRange;
        public float alphaStartMin;
        public float alphaStartRange;
        public float alphaEndMin;
        public float alphaEndRange;

        /**
         * The start rotation is read before the end rotation here, although the fields are declared
         * the other way round.
         * The stream order is what counts.
         */
        public EmitterData(DataInputStream dis) throws IOException
        {
            super();

            texture = dis.readUTF();
            spriteIndex = dis.readInt();
            anchor = dis.readInt();
            width = dis.readFloat();
            height = dis.readFloat();
            shape = dis.readInt();
            shapeRadius = dis.readFloat();
            shapeHeight = dis.readFloat();
            rateMin = dis.readFloat();
            rateRange = dis.readFloat();
            delay = dis.readFloat();
            duration = dis.readFloat();
            maxLife = dis.readFloat();
            lifeMin = dis.readFloat();
            lifeRange = dis.readFloat();
            angleX = dis.readFloat();
            angleY = dis.readFloat();
            additive = dis.readInt();
            relative = dis.readInt();
            attached = dis.readInt();
            speedMin = dis.readFloat();
            speedRange = dis.readFloat();
            rotationStartMin = dis.readFloat();
            rotationStartRange = dis.readFloat();
            rotationEndMin = dis.readFloat();
            rotationEndRange = dis.readFloat();
            sizeStartMin = dis.readFloat();
            sizeStartRange = dis.readFloat();
            sizeEndMin = dis.readFloat();
            sizeEndRange = dis.readFloat();
            alphaStartMin = dis.readFloat();
            alphaStartRange = dis.readFloat();
            alphaEndMin = dis.readFloat();
            alphaEndRange = dis.readFloat();
        }

        /**
         * Writes a spawn point into tmpPosition and a unit direction into tmpDirection; any other
         * shape value leaves both as the previous call left them.
         */
        private void randomizeShape()
        {

            switch(shape)
            {
                case 0:
                {
                    // POINT
                    final float xRot = (float)Math.toRadians(angleX * 2.0f * random.nextFloat() - angleX);
                    final float sinXRot = (float)Math.sin(xRot);
                    final float cosXRot = (float)Math.cos(xRot);

                    final float yRot = (float)Math.toRadians(angleY * 2.0f * random.nextFloat() - angleY);

                    final float x = sinXRot * (float)Math.cos(yRot);
                    final float y = cosXRot;
                    final float z = (float)Math.sin(yRot);

                    tmpDirection.set(x, y, z);
                    tmpDirection.normalize();
                    // The point shape spawns on a sphere of shapeRadius along its own direction,
                    // so a radius of 0 keeps every particle at the origin.
                    tmpPosition.set(tmpScratch.set(tmpDirection).mult(shapeRadius));

                    break;
                }
                case 1:
                {
                    // CIRCLE
                    final float rot = (float)Math.toRadians(random.nextFloat() * 360.0f);
                    // The distance is uniform along the radius, not over the disc's area.
                    float distance = random.nextFloat() * shapeRadius;

                    final float x = (float)Math.cos(rot) * distance;
                    final float z = (float)Math.sin(rot) * distance;

                    tmpPosition.set(x, 0, z);
                    tmpDirection.set(0, 1, 0);

                    tmpDirection.normalize();

                    break;
                }
                case 2:
                    // RECTANGLE
                    final float x = -shapeRadius + (random.nextFloat() * shapeRadius * 2.0f);
                    final float z = -shapeHeight + (random.nextFloat() * shapeHeight * 2.0f);

                    tmpPosition.set(x, 0, z);
                    tmpDirection.set(0, 1, 0);

                    tmpDirection.normalize();

                    break;
            }

        }

        /**
         * Fills the per-particle start values and rates for the slot at index; life must already
         * be in slot 15 because every rate divides by it, and a life of 0 makes those rates
         * infinite or NaN.
         */
        public void initParticle(float[] particles, int index)
        {
            float rotation;
            float rotationRate = 0;
            float sizeRate;
            float speed;
            float life = particles[index + 15];
            float size = (sizeStartMin - sizeStartRange) + ((random.nextFloat() * 2.0f * sizeStartRange));
            // Stored as a rate: start + sizeRate × age reaches the sampled end value when age equals
            // life.
            sizeRate = ((sizeEndMin - sizeEndRange) + (random.nextFloat() * 2.0f * sizeEndRange) - size) / life;
            if(attached == 0)
                rotation = (rotationStartMin - rotationStartRange) + (random.nextFloat() * 2.0f * rotationStartRange);
            else
                rotation = 0;
            // Attached particles get no rotation and no rotation rate. Both stay 0.
            if(attached == 0)
                rotationRate = ((rotationEndMin - rotationEndRange) + (random.nextFloat() * 2.0f * rotationEndRange) - rotation) / life;
            float alpha = (alphaStartMin - alphaStartRange) + (random.nextFloat() * 2.0f * alphaStartRange);
            float alphaRate = ((alphaEndMin - alphaEndRange) + (random.nextFloat() * 2.0f * alphaEndRange) - alpha) / life;

            // Fills the shared tmpPosition and tmpDirection, which are copied into the slot below
            // before any other emitter can reuse them.
            randomizeShape();

            speed = speedMin - speedRange + (speedRange * 2.0f * random.nextFloat());
            // Non-relative effects store the velocity already scaled by speed; relative effects
            // keep the unit direction because updateParticle scales it by speed and model size
            // later.
            if(relative == 0)
                tmpDirection.mult(speed);

            // Both the spawn and draw copies get the same values, so a non-relative particle is
            // drawn straight from slots 3-5 and 10-12 without ever being updated.
            particles[index + 0] = tmpPosition.x;
            particles[index + 1] = tmpPosition.y;
            particles[index + 2] = tmpPosition.z;
            particles[index + 3] = tmpPosition.x;
            particles[index + 4] = tmpPosition.y;
            particles[index + 5] = tmpPosition.z;
            particles[index + 6] = tmpDirection.x;
            particles[index + 7] = tmpDirection.y;
            particles[index + 8] = tmpDirection.z;
            particles[index + 10] = tmpDirection.x;
            particles[index + 11] = tmpDirection.y;
            particles[index + 12] = tmpDirection.z;
            particles[index + 9] = speed;
            particles[index + 20] = size;
            particles[index + 21] = sizeRate;
            particles[index + 18] = rotation;
            particles[index + 19] = rotationRate;
            particles[index + 22] = alpha;
            particles[index + 23] = alphaRate;
        }

        /**
         * Moves a relative particle into the space held in particleMatrix: the spawn point is
         * transformed as a position, the direction only by mult, and the results go into the draw
         * slots.
         */
        public void updateParticle(float[] particles, int index, float modelSizeFactor, Vector3 emitVelocity)
        {
            tmpPosition.set(particles[index + 0], particles[index + 1], particles[index + 2]);
            tmpDirection.set(particles[index + 6], particles[index + 7], particles[index + 8]);
            particleMatrix.transform(tmpPosition);
            particleMatrix.mult(tmpDirection);

            tmpDirection.normalize();

            // For the point shape the position is pushed a further shapeRadius along the
            // transformed direction.
            if(shape == 0) // point
                tmpPosition.add(tmpScratch.set(tmpDirection).mult(shapeRadius));

            // The caller passes the emitter's per-frame displacement scaled by the particle's age
            // in frames, which is subtracted from the position.
            tmpPosition.sub(emitVelocity);

            // The stored speed is scaled by the model-view scale so velocity follows the size the
            // emitter is drawn at.
            final float speed = particles[index + 9] * modelSizeFactor;

            tmpDirection.mult(speed);

            particles[index + 3] = tmpPosition.x;
            particles[index + 4] = tmpPosition.y;
            particles[index + 5] = tmpPosition.z;
            particles[index + 10] = tmpDirection.x;
            particles[index + 11] = tmpDirection.y;
            particles[index + 12] = tmpDirection.z;
        }
    }

    static
    {
        // Lets MemoryManager account for the pool that caches every emitter.
        MemoryManager.register(particleCache);
    }

    public ParticleEmitter(KeySequence source)
    {
        // The resource name is the key text plus ".pe".
        String filename = BufferUtil.concat(source.toString(), ".pe");
        try(DataInputStream dis = new DataInputStream(new BufferedInputStream(
                                                         AdaResource.getResourceContent(filename))))
        {
            MemoryManager.reserve(32768);

            // The stream must open with the format number 100; a mismatch, like any read failure,
            // ends up as the EngineException below.
            if(dis.readInt() != 100)
                throw new RuntimeException("Particle version error " + source);
            data = new EmitterData(dis);

            if(data.relative == 1)
            {
                emitPosition = new Vector3();
                emitVelocity = new Vector3();
                lastPosition = new Vector3();
            }

            // Calculate paricle maximum count
            int particleMax = (int)((data.rateMin + data.rateRange) * data.duration);
            int particleStride = 24;

            particles = new float[particleMax * particleStride];

            // Running emit time in seconds; each slot gets the current value, then it advances by
            // one sampled interval.
            float emittedTime = 0;

            // For example, duration 10, lifeMin 2, lifeRange 1 and maxLife 12 give max(7, 0) + 12
            // - 10 = 9.
            float initialParticleDelay = Math.max(data.duration - data.lifeMin - data.lifeRange, 0)
                    + data.maxLife - data.duration;

            for(int i = 0; i < particleMax; i++)
            {
                // The rate is sampled between rateMin - rateRange and rateMin + rateRange, so rate
                // 5 with range 1 gives steps from 0.25 down to about 0.167 seconds.
                float emitStep = 1.0f /
                        (data.rateMin - data.rateRange + (random.nextFloat() * data.rateRange * 2.0f));
                int offset = i * particleStride;

                // Each slot repeats every period seconds; with duration at least lifeMin +
                // lifeRange this equals maxLife, for example 2 + 1 + 9 = 12 in the case above.
                float period = data.lifeMin + data.lifeRange + initialParticleDelay;
                float life = data.lifeMin - data.lifeRange +
                        (random.nextFloat() * 2.0f * data.lifeRange);

                particles[offset + 13] = period;
                particles[offset + 14] = emittedTime;
                // Written before initParticle, which reads it to turn end values into rates.
                particles[offset + 15] = life;
                // 0 marks a particle that has not been updated yet
                particles[offset + 16] = 0;
                particles[offset + 17] = 0;

                data.initParticle(particles, offset);

                emittedTime += emitStep;
                // Slots left after this break stay all zero, so their period is 0, render's
                // remainder becomes NaN and they are never shown.
                if(emittedTime > data.duration)
                    break;
            }

            vertexBufferSize = 8192;
            indexBufferSize = 7168;

            dis.close();
            this.source = source;

            // These fixed sizes are released again, and zeroed, by unload.
            MemoryManager.reserve(vertexBufferSize);

            VideoMemory.reserve(indexBufferSize);
        }
        catch(Exception e)
        {
            // Any failure while reading or building is reported under the file name.
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load partcile " + filename);
        }
    }

    /**
     * Reads the (offset, age) pair at iPos from visibleScratch and writes eight floats for that
     * particle at vPos, returning the next write position. Position is draw position plus velocity
     * × age, for example position 1 and velocity 2 at age 0.5 give 2.
     */
    private int writeVertices(float[] vertices, int vPos, int iPos, float scaledFactor, float modelAlpha)
    {
        int start;

        start = (int)visibleScratch[iPos];
        float life = visibleScratch[iPos + 1];

        // Interpolate over the particle's life and scale by model size and global alpha
        float size = (particles[start + 20] + particles[start + 21] * life) * scaledFactor;
        float alpha = (particles[start + 22] + particles[start + 23] * life) * modelAlpha;

        vertices[vPos++] = particles[start + 3] + particles[start + 10] * life;
        vertices[vPos++] = particles[start + 4] + particles[start + 11] * life;
        vertices[vPos++] = particles[start + 5] + particles[start + 12] * life;

        // Unattached particles send a constant 1, the current rotation, size, alpha and 0;
        // attached ones send size, the draw velocity and alpha, so the shader is told which layout
        // applies through data.attached.
        if(data.attached == 0)
        {
            // Particle Unattached
            vertices[vPos++] = 1.0f;
            vertices[vPos++] = particles[start + 18] + particles[start + 19] * life;
            vertices[vPos++] = size;
            vertices[vPos++] = alpha;
            vertices[vPos++] = 0.0f;
        }
        else
        {
            // Particle Attached
            vertices[vPos++] = size;
            vertices[vPos++] = particles[start + 10];
            vertices[vPos++] = particles[start + 11];
            vertices[vPos++] = particles[start + 12];
            vertices[vPos++] = alpha;
        }

        return vPos;
    }

    public static ParticleEmitter getDefault()
    {
        return getFor(emitterKey);
    }

    /**
     * Returns the cached emitter for key or loads and caches a new one; either way the use is
     * stamped with the current frame so isExpired stays false for it this frame.
     */
    public static ParticleEmitter getFor(KeySequence key)
    {
        ParticleEmitter emitter;

        emitter = (ParticleEmitter)particleCache.find(key);
        if(emitter == null)
        {
            // Copies the key because emitterKey is mutated in place.
            emitter = new ParticleEmitter(key.copy());
            emitter.lastUsedTime = GameCore.getFrameCount();
            particleCache.add(emitter);
        }
        else
        {
            emitter.lastUsedTime = GameCore.getFrameCount();
        }

        return emitter;
    }

    public static void setFrame(int frame)
    {
        emitterKey.append(frame);
    }

    /**
     * Empties the cache and then deletes every queued GL buffer, so it must run where egl is
     * usable.
     */
    public static void clearCache(AdaEGL20 egl)
    {
        particleCache.clear();
        deleteBuffers(egl);
    }

    public static void setParam(String key, int value1, int value2)
    {
        emitterKey.appendKey(key, value1, value2);
    }

    /**
     * Splits the visible pairs into DrawItems of at most 56 particles, for example 130 particles
     * (length 260) give batches of 56, 56 and 18, then attaches the texture and quad buffers to
     * each. Returns true when the image has an alpha texture.
     */
    private boolean buildBatches(AdaEGL20 egl, int visibleParticleLength, float scaledFactor, float modelAlpha)
    {
        int vIndex = 0;
        int batchedParticleCount = 0;
        boolean isTextured;
        DrawItem batch = null;

        batchList.clear();
        for(int i = 0; i < visibleParticleLength; i += 2)
        {
            if(batch == null)
            {
                batch = BufferUtil.nextDrawItem();
                batchList.add(batch);
            }

            vIndex = writeVertices(batch.particleData, vIndex, i, scaledFactor, modelAlpha);
            batchedParticleCount++;

            // The second test closes the last, partly filled batch when the visible count is not a
            // multiple of 56.
            if(batchedParticleCount == PARTICLES_PER_BATCH || (i == visibleParticleLength - 2))
            {
                batch.particleCount = batchedParticleCount;
                vIndex = 0;
                batchedParticleCount = 0;
                batch = null;
            }
        }

        CachedImage sp = CachedImage.load(data.texture);
        int textureId = sp.getTextureId(egl);
        int alphaTextureId = sp.getAlphaTextureId(egl);

        isTextured = (alphaTextureId > 0);

        // The quads depend only on this emitter's sprite and anchor, so they are uploaded once and
        // reused.
        if(vertexBufferId == 0)
            buildQuads(egl);

        for(int i = 0; i < batchList.size(); i++)
        {
            batch = (DrawItem)batchList.get(i);
            batch.texture = textureId;
            batch.secondTexture = alphaTextureId;
            batch.positionBuffer = vertexBufferId;
            batch.texCoordBuffer = texCoordBufferId;
        }

        return isTextured;
    }

    public void render(AdaEGL20 egl, int drawTime)
    {
        boolean shouldSetAdditive, isTextured;

        // The fourth colour component is the current alpha, later multiplied into each particle's
        // alpha.
        final float globalAlpha = egl.getColor()[3];

        // if the global alpha is off, do nothing
        if(globalAlpha < 0.01f)
            return;

        Matrix modelViewMatrix = egl.getViewModelMatrix();
        // Length of the column (m01, m11, m21), used as the scale the emitter is drawn at; an
        // unscaled matrix gives 1.
        float modelSizeFactor = modelViewMatrix.m01 * modelViewMatrix.m01 +
                modelViewMatrix.m11 * modelViewMatrix.m11;
        modelSizeFactor += modelViewMatrix.m21 * modelViewMatrix.m21;
        modelSizeFactor = (float)Math.sqrt(modelSizeFactor);

        if(data.relative == 1)
        {
            // Relative particles are placed by the model matrix itself, so the matrix stack is set
            // to identity while drawing and restored afterwards.
            particleMatrix.fromMatrix(egl.getModelMatrix());
            if(drawTime == 0)
            {
                // Draw time 0 starts the effect over, so there is no displacement from an earlier
                // frame.
                emitPosition = particleMatrix.transform(emitPosition.set(0.0f, 0.0f, 0.0f));
                emitVelocity.set(0.0f, 0.0f, 0.0f);
            }
            else
            {
                lastPosition.set(emitPosition);
                emitPosition = particleMatrix.transform(emitPosition.set(0.0f, 0.0f, 0.0f));
                // Displacement of the emitter origin since the previous render.
                emitVelocity.set(emitPosition).sub(lastPosition);
            }

            egl.pushMatrix();
            egl.loadIdentity();
        }

        // Additive blending is switched on only if the effect asks for it and it is off, and only
        // then switched back off below.
        shouldSetAdditive = !egl.isAddBlend() && data.additive == 1;

        if(shouldSetAdditive)
            egl.setAddBlend(true);

        // For example, at 60 frames per second, drawTime 100 gives 1.0 × 0.0167 ≈ 0.0167 s.
        float time = (drawTime * 0.01f) * frameDuration;
        // Two floats per particle slot of 24 floats is particles.length / 12.
        if(visibleScratch.length < particles.length / 12) {
            visibleScratch = new float[particles.length / 12];
        }
        float[] visible = visibleScratch;
        float[] par = this.particles;
        int visibleCount = 0;
        float deltatime;

        float divFrameDuration = 1.0f / frameDuration;

        for(int i = 0; i < par.length; i += 24)
        {
            float delayed = time - data.delay;
            if(delayed < par[i + 14])
                continue;

            // Age within the current repeat, for example emit time 0.5, period 3 and 4.0 seconds
            // past the delay give 3.5 % 3 = 0.5.
            deltatime = (delayed - par[i + 14]) % par[i + 13];

            // Skip particles outside their lifetime
            if(!(deltatime >= 0 && deltatime <= par[i + 15]))
                continue;

            // Animate particle
            if(data.relative == 1)
            {
                // Update within the first frame of the particle's life or when it was never updated
                if(deltatime <= frameDuration || par[i + 16] == 0)
                {
                    data.updateParticle(par, i, modelSizeFactor,
                            lastPosition.set(emitVelocity).mult(deltatime * divFrameDuration));

                    par[i + 16] = 1.0f;
                }
            }

            visible[visibleCount++] = i;
            visible[visibleCount++] = deltatime;
        }

        // Particle ages and updates still advance when skinned rendering is active; only the
        // drawing is left out.
        if(visibleCount > 0 && !BaseRenderer.isSkinned())
        {
            isTextured = buildBatches(egl, visibleCount, modelSizeFactor, globalAlpha);
            ShaderManager.getCurrentShader().drawParticles(egl, batchList, data.attached, isTextured);
        }

        if(shouldSetAdditive)
            egl.setAddBlend(false);

        if(data.relative == 1)
        {
            egl.popMatrix();
        }
    }

    /**
     * Draws the effect shifted by (x, y, z), or queues it when the renderer is deferring; a zero
     * offset skips the matrix push and pop.
     */
    public void renderAt(AdaEGL20 egl, int drawTime, float x, float y, float z)
    {
        boolean offset = !(x == 0.0f && y == 0.0f && z == 0.0f);

        if(offset)
        {
            egl.pushMatrix();
            egl.translate(x, y, z);
        }

        if(Renderer.isDeferring())
        {
            // While deferring, drawing is queued instead of done now.
            Renderer.queueDrawParticles(egl, this, drawTime);
        }
        else
        {
            render(egl, drawTime);
        }
        if(offset)
            egl.popMatrix();
    }

    /**
     * Builds 56 identical quads as two triangles each and uploads them with their texture
     * coordinates into this emitter's own GL buffers.
     */
    private void buildQuads(AdaEGL20 egl)
    {
        EmitterData e = data;
        CachedImage sp = CachedImage.load(e.texture);
        final float width = sp.getSourceW(e.spriteIndex);
        final float height = sp.getSourceH(e.spriteIndex);
        final float texX = sp.getSourceX(e.spriteIndex);
        final float texY = sp.getSourceY(e.spriteIndex);

        final float tWidth = sp.getWidth();
        final float tHeight = sp.getHeight();

        // The quad starts at the anchor offset and extends width to the right and height downward,
        // since y is negated and height2 is below it.
        float x = CachedImage.offsetX(e.anchor, e.width);
        float y = -CachedImage.offsetY(e.anchor, e.height);
        float width2 = e.width + x;
        float height2 = y - e.height;

        // Renormalize texture magnitude to range 0.0 - 1.0
        float tx1 = texX / tWidth;
        float ty1 = texY / tHeight;
        float tx2 = (texX + width) / tWidth;
        float ty2 = (texY + height) / tHeight;

        vertexBuffer.clear();
        texCoordBuffer.clear();

        for(int i = 0; i < PARTICLES_PER_BATCH; i++)
        {

            // Left / Top
            vertexBuffer.putFloat(x);
            vertexBuffer.putFloat(y);
            // The third component is the quad's slot in the batch doubled, not a depth; slot 3
            // gets 6.
            vertexBuffer.putFloat(i * 2);

            // Left / Bottom
            vertexBuffer.putFloat(x);
            vertexBuffer.putFloat(height2);
            vertexBuffer.putFloat(i * 2);

            // Right / Bottom
            vertexBuffer.putFloat(width2);
            vertexBuffer.putFloat(height2);
            vertexBuffer.putFloat(i * 2);

            // Left / Top
            vertexBuffer.putFloat(x);
            vertexBuffer.putFloat(y);
            vertexBuffer.putFloat(i * 2);

            // Right / Bottom
            vertexBuffer.putFloat(width2);
            vertexBuffer.putFloat(height2);
            vertexBuffer.putFloat(i * 2);

            // Right / Top
            vertexBuffer.putFloat(width2);
            vertexBuffer.putFloat(y);
            vertexBuffer.putFloat(i * 2);

            // Left / Top
            texCoordBuffer.putFloat(tx1);
            texCoordBuffer.putFloat(ty1);

            // Left / Bottom
            texCoordBuffer.putFloat(tx1);
            texCoordBuffer.putFloat(ty2);

            // Right / Bottom
            texCoordBuffer.putFloat(tx2);
            texCoordBuffer.putFloat(ty2);

            // Left / Top
            texCoordBuffer.putFloat(tx1);
            texCoordBuffer.putFloat(ty1);

            // Right / Bottom
            texCoordBuffer.putFloat(tx2);
            texCoordBuffer.putFloat(ty2);

            // Right / Top
            texCoordBuffer.putFloat(tx2);
            texCoordBuffer.putFloat(ty1);
        }

        // Flipping sets the limit to the written data so the upload sends exactly what the loop
        // produced.
        vertexBuffer.flip();
        texCoordBuffer.flip();

        vertexBufferId = CachedImage.uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        texCoordBufferId = CachedImage.uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
    }

    /**
     * Empties the cache without deleting GL buffers; handles queued in vboHandles stay there until
     * deleteBuffers runs.
     */
    public static void flushCache()
    {
        particleCache.clear();
    }

    public static void deleteBuffers(AdaEGL20 egl)
    {
        for(int i = 0; i < vboHandles.size(); i++)
        {
            int[] intListRef = (int[])vboHandles.get(i);
            egl.glDeleteBuffers(intListRef.length, intListRef, 0);
        }

        vboHandles.clear();
    }

    public static void reset()
    {
        emitterKey.removeKey();
    }

    public static void release()
    {
        emitterKey.removeLast();
    }

    // ////////////////////
    // CachedResource Implementation
    // ////////////////////

    @Override
    public boolean equals(Object key)
    {
        // Compares the emitter's source key with the given object, rather than with another
        // emitter.
        return source.equals(key);
    }

    @Override
    public boolean isExpired()
    {
        // True once a frame has started since the last getFor returned this emitter.
        return lastUsedTime < GameCore.getFrameCount();
    }

    @Override
    public int getMemorySize()
    {
        return vertexBufferSize;
    }

    @Override
    public void unload()
    {
        if(particles != null)
        {
            // Queues this emitter's buffer ids for deleteBuffers; the null check keeps a second
            // unload from queueing them again.
            vboHandles.append(new int[] { vertexBufferId, texCoordBufferId });
            particles = null;
        }
        // Returns the fixed sizes reserved by the constructor, then zeroes them so getMemorySize
        // reports 0.
        MemoryManager.release(vertexBufferSize);
        VideoMemory.free(indexBufferSize);

        vertexBufferSize = 0;
        indexBufferSize = 0;
    }
}

/*
 * Loads a binary animation resource into sequences, caches it by path in a shared BufferPool, and
 * draws or preloads one sequence at a given time. A sequence holds channels of 13-float keyframe
 * records. Each record places one of three things: a nested sequence of this animation, another
 * animation named in animationNames, or an image named in imageNames. The record also sets
 * translation, rotation, scale and alpha, which can change over time through linear and quadratic
 * rates or a cubic curve. Instances come from load, which stamps the current frame count so that
 * isExpired reports a frame passed without use. Channel and Sequence read their parts of the same
 * stream in a fixed order and add their array sizes to memoryBytes.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;
import engine.detail.BufferPool;
import engine.detail.CachedResource;
import engine.detail.ElementRecord;
import extend.SceneObject;
import ext.Vector2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Animation implements CachedResource {
    /**
     * Shared cache of every loaded animation, found by path; the static block registers it with
     * MemoryManager.
     */
    private static BufferPool animationCache = new BufferPool(262144, 524288);
    /**
     * Scratch point shared by every instance; evaluateCurve fills it and drawFrame reads x and y
     * straight afterwards.
     */
    private static Vector2 tempPoint;
    /**
     * Frame count at the latest load call for this path; isExpired compares it with the current
     * frame count.
     */
    private int lastUsed;
    /**
     * Scratch record that each ElementRecord.resolveInto call in the draw and preload helpers
     * overwrites.
     */
    private ElementRecord frameData = new ElementRecord();
    private String[] animationNames;
    /**
     * Estimated footprint built up while parsing, reserved at the end of the constructor and
     * released by unload.
     */
    private int memoryBytes;
    private String[] imageNames;
    private Sequence[] sequences;
    private String resourcePath;

    static {
        MemoryManager.register(animationCache);
        tempPoint = new Vector2();
    }

    /**
     * Reads the stream in this order: an int version that must be 150, a short count of animation
     * names and their UTF strings, then a short count of image names and their strings. Last comes
     * a short count of sequences, each read by Sequence. Each string adds twice its length plus 64
     * bytes to the estimate and each sequence adds 256, on top of what Channel and Sequence add.
     * Any failure, a wrong version included, is printed and rethrown as EngineException code 1.
     */
    private Animation(String path) {
        try (DataInputStream stream
                    = new DataInputStream(new BufferedInputStream(
                    AdaResource.getResourceContent(path)))) {
            // Asks for twice the readable stream size before parsing, since the exact estimate is
            // only known at the end.
            MemoryManager.tryReserve(stream.available() * 2);
            if (stream.readInt() != 150) {
                throw new RuntimeException("Animation version error " + path);
            }
            this.animationNames = new String[stream.readShort()];
            for (int idx = 0; idx < animationNames.length; ++idx) {
                this.animationNames[idx] = stream.readUTF();
                this.memoryBytes += this.animationNames[idx].length() * 2 + 64;
            }
            this.imageNames = new String[stream.readShort()];
            for (int idx = 0; idx < imageNames.length; ++idx) {
                this.imageNames[idx] = stream.readUTF();
                this.memoryBytes += this.imageNames[idx].length()
                        * 2 + 64;
            }
            this.sequences = new Sequence[stream.readShort()];
            for (int i = 0; i < sequences.length; ++i) {
                this.sequences[i] = new Sequence(stream);
                this.memoryBytes += 256;
            }
            stream.close();
            // Set only after a complete parse; the pool matches instances against this path.
            resourcePath = path;
            // Reserves the computed estimate, which unload gives back.
            MemoryManager.reserve(memoryBytes);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException(1, "Don't load animation " + path);
        }
    }

    /**
     * Returns the cached instance for the path, or parses and caches a new one. In both cases it
     * stores the current frame count, so isExpired stays false for this frame. A parse failure
     * surfaces as the constructor's EngineException.
     */
    public static Animation load(String path) {
        Animation anim = (Animation) animationCache.find(path);
        if (anim == null) {
            anim = new Animation(path);
            anim.lastUsed = GameCore.getFrameCount();
            animationCache.add(anim);
        } else {
            anim.lastUsed = GameCore.getFrameCount();
        }
        return anim;
    }

    public static void clearCache() {
        animationCache.clear();
    }

    /**
     * Returns the sequence length read from the stream, not any channel's frame count.
     */
    public int getFrameCount(int index) {
        return sequences[index].length;
    }

    /**
     * Resolves the slot and value against the list into frameData, then draws three parts in
     * order: the optional label, sequence frameData.index of the resolved animation at the given
     * time, and the optional tag. Any part left unset is skipped.
     */
    private void drawAnimation(AdaEGL20 egl, int slot, int value, int frame,
            ObjectList list) {
        // Animation names are indexed from 1 here; slot 0 would index -1.
        ElementRecord.resolveInto(animationNames[slot - 1], value, list,
                frameData);
        if (frameData.label != null) {
            Renderer.renderNested(egl, frameData.label, frameData.state);
        }
        if (frameData.name != null) {
            load(frameData.name).drawAt(egl, frameData.index, frame, 0.0f,
                    0.0f, list);
        }
        if (frameData.tag != null) {
            Renderer.renderNested(egl, frameData.tag, frameData.state);
        }
    }

    /**
     * Steps through the 13-float keyframe records and warms the caches for whatever each one would
     * draw. Kind 0 recurses into the sequence of this animation given by the value field, kind 1
     * preloads the resolved animation's sequence, and kind 2 prepares the resolved image. Negative
     * kinds are skipped, as in drawFrame.
     */
    private void preloadKeys(AdaEGL20 egl, float[] keys, ObjectList list) {
        for (int base = 0; base < keys.length; base += 13) {
            int type = (int) keys[base + 1];
            int slot = (int) keys[base + 2];
            int value = (int) keys[base + 3];
            if (type >= 0) {
                switch (type) {
                    case 0 ->
                        preload(egl, value, list);
                    case 1 -> {
                        ElementRecord.resolveInto(animationNames[slot - 1], value,
                                list, frameData);
                        if (frameData.name != null) {
                            load(frameData.name).preload(egl,
                                    frameData.index, list);
                        }
                    }
                    case 2 -> {
                        // Image names are indexed 0-based, unlike animation names.
                        ElementRecord.resolveInto(imageNames[slot], value,
                                list, frameData);
                        if (frameData.name != null) {
                            CachedImage.load(frameData.name).prepare(egl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires the sequence's event keys at the given time through SceneObject; an empty table does
     * nothing.
     */
    public void playEvents(int index, int time) {
        Animation.Sequence seq = sequences[index];
        if (seq.eventKeys.length >= 1) {
            SceneObject.playEvent(seq.eventKeys, time);
        }
    }

    /**
     * Same label, body, tag order as drawAnimation, but the body is a frame of the resolved cached
     * image, chosen by the resolved index.
     */
    private void drawImage(AdaEGL20 egl, int index, int frame,
            ObjectList list) {
        ElementRecord.resolveInto(imageNames[index], frame, list,
                frameData);
        if (frameData.label != null) {
            Renderer.renderNested(egl, frameData.label, frameData.state);
        }
        if (frameData.name != null) {
            CachedImage.load(frameData.name).drawAt(egl, frameData.index, 0.0f,
                    0.0f);
        }
        if (frameData.tag != null) {
            Renderer.renderNested(egl, frameData.tag, frameData.state);
        }
    }

    /**
     * For each axis, evaluates a cubic with no constant term from six coefficients at
     * curve[base..base+5], then adds the offset: x = c2*t³ + c1*t² + c0*t + offsetX, and y the
     * same way from c3..c5. For t = 1, c0 = 1, c1 = 2, c2 = 3 and offsetX 10, x = 3 + 2 + 1 + 10 =
     * 16.
     */
    private void evaluateCurve(float[] curve, int base, float offsetX,
            float offsetY,
            Vector2 vector, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        vector.x = curve[base + 2] * t3 + curve[base + 1]
                * t2 + curve[base + 0] * t + offsetX;
        float scaledT3 = t3 * curve[base + 5];
        vector.y = scaledT3 + t2
                * curve[base + 4] + curve[base + 3] * t + offsetY;
    }

    /**
     * Pushes a translation only for a nonzero offset. While the Renderer is deferring it queues
     * the draw, otherwise it draws at once; the push and pop wrap both paths.
     */
    public void drawAt(AdaEGL20 egl, int index, int time, float offsetX,
            float offsetY, ObjectList list) {
        boolean hasOffset = offsetX != 0.0f || offsetY != 0.0f;
        if (hasOffset) {
            egl.pushMatrix();
            egl.translate(offsetX, offsetY, 0.0f);
        }
        if (Renderer.isDeferring()) {
            Renderer.queueDrawAnimation(egl, this, index, time, list);
        } else {
            drawFrame(egl, index, time, list);
        }
        if (hasOffset) {
            egl.popMatrix();
        }
    }

    /**
     * Draws a sequence at a time in hundredths of a frame, so 250 means frame 2 and half way to
     * frame 3. Channels run from last to first, so channel 0 is drawn last, and a channel whose
     * minQuality exceeds the Quality setting is skipped. For each remaining channel,
     * SceneObject.findIndex picks the active keyframe. Its transform is advanced by the time since
     * that keyframe began, and the element is drawn through drawFrame, drawAnimation or drawImage
     * under that transform.
     */
    public void drawFrame(AdaEGL20 egl, int index, int time, ObjectList list) {
        // Turns additive blending on only if the sequence wants it and it is not already on. The
        // matching switch-off at the end therefore undoes only this call's change and leaves an
        // outer additive state alone.
        boolean addBlend = !egl.isAddBlend()
                && this.sequences[index].additive;
        if (addBlend) {
            egl.setAddBlend(true);
        }
        float seconds = time * 0.01f;
        int whole = (int) seconds;
        // The 0.0001 nudge keeps the fraction positive on exact frame boundaries: time 300 gives
        // whole 3 and fraction 0.0001, and time 250 gives fraction 0.5001.
        float fraction = seconds - (whole - 0.0001f);
        int quality = GameSettings.getInt("Quality");
        Animation.Channel[] channels = this.sequences[index].channels;
        for (int c = channels.length - 1; c >= 0; c--) {
            if (channels[c].minQuality <= quality) {
                int lastFrame = channels[c].frameCount - 1;
                int frame;
                // Looping wraps by lastFrame, not frameCount: with frameCount 10, whole 12 gives
                // frame 3. Non-looping clamps instead, so whole 12 gives frame 9. A channel with
                // one frame gets frame 0.
                if (this.sequences[index].looping && lastFrame > 0) {
                    frame = whole % lastFrame;
                } else {
                    frame = Math.min(whole, lastFrame);
                }
                // Keyframe records are 13 floats each
                int idx = SceneObject.findIndex(channels[c].keyframes, frame, 13);
                if (idx >= 0) {
                    float[] keys = channels[c].keyframes;
                    // Record layout: start frame, kind, first and second in slots 0 to 3. Slots 4
                    // to 12 hold tx, ty, sx, sy, rotation, alpha, time offset, transform index and
                    // curve index.
                    int keyStart = (int) keys[idx + 0];
                    int kind = (int) keys[idx + 1];
                    int first = (int) keys[idx + 2];
                    int second = (int) keys[idx + 3];
                    // A negative kind marks a keyframe that draws nothing.
                    if (kind >= 0) {
                        float tx = keys[idx + 4];
                        float ty = keys[idx + 5];
                        float sx = keys[idx + 6];
                        float sy = keys[idx + 7];
                        float rotation = keys[idx + 8];
                        float alpha = keys[idx + 9];
                        int offset = (int) keys[idx + 10];
                        int transformIndex = (int) keys[idx + 11];
                        idx += 12;
                        int curveIdx = (int) keys[idx];
                        // Frames elapsed since this keyframe began, fraction included; every
                        // time-varying term below uses it.
                        float dt = frame - keyStart + fraction;
                        // A negative transform index keeps the keyframe's fixed values. Otherwise
                        // transforms holds 12 floats per entry: a linear and a quadratic rate for
                        // tx, ty, sx, sy, rotation and alpha, in that order. Each rate is added as
                        // rate*dt or rate*dt²/2, so tx 10, linear 2, quadratic 4 and dt 3 give 10
                        // + 6 + 18 = 34.
                        if (transformIndex >= 0) {
                            float[] transforms = channels[c].transforms;
                            float halfDtSq = dt * dt * 0.5f;
                            // On curved channels a curve replaces the position rates.
                            // curveOffsets[curveIdx] is where this curve's samples start in
                            // curveValues; a negative start gives parameter 0. The six entries
                            // after it are the cubic coefficients passed to evaluateCurve.
                            if (channels[c].curved && curveIdx >= 0) {
                                float[] curveOffsets = channels[c].curveOffsets;
                                short[] curveValues = channels[c].curveValues;
                                int base = (int) curveOffsets[curveIdx];
                                float curveValue = 0.0f;
                                if (base >= 0) {
                                    // One sample per whole frame of dt; the next sample is blended
                                    // in by the fraction only when it exists and is larger.
                                    int pos = (int) dt + base;
                                    float curveSample = curveValues[pos];
                                    if (fraction > 0.0f && pos + 1 < curveValues.length && curveValues[pos + 1] > curveSample) {
                                        pos++;
                                        curveSample += (curveValues[pos] - curveSample) * fraction;
                                    }
                                    // Scales the 16-bit sample so that 32767 becomes about 1.0,
                                    // the curve parameter.
                                    curveValue = curveSample * 3.051851E-5f;
                                }
                                // Steps past the sample start to the first coefficient.
                                curveIdx++;
                                evaluateCurve(curveOffsets, curveIdx, tx, ty, tempPoint, curveValue);
                                tx = tempPoint.x;
                                ty = tempPoint.y;
                            } else {
                                float txLin = transforms[transformIndex + 0];
                                if (txLin != 0.0f) {
                                    tx += txLin * dt;
                                }
                                float txQuad = transforms[transformIndex + 1];
                                if (txQuad != 0.0f) {
                                    tx += txQuad * halfDtSq;
                                }
                                float tyLin = transforms[transformIndex + 2];
                                if (tyLin != 0.0f) {
                                    ty += tyLin * dt;
                                }
                                float tyQuad = transforms[transformIndex + 3];
                                if (tyQuad != 0.0f) {
                                    ty += tyQuad * halfDtSq;
                                }
                            }
                            // Rotation, scale and alpha take their rates from the transforms entry
                            // even on curved channels.
                            float rotLin = transforms[transformIndex + 8];
                            if (rotLin != 0.0f) {
                                rotation = rotLin * dt + rotation;
                            }
                            float rotQuad = transforms[transformIndex + 9];
                            if (rotQuad != 0.0f) {
                                rotation += rotQuad * halfDtSq;
                            }
                            float sxLin = transforms[transformIndex + 4];
                            if (sxLin != 0.0f) {
                                sx = sxLin * dt + sx;
                            }
                            float sxQuad = transforms[transformIndex + 5];
                            if (sxQuad != 0.0f) {
                                sx += sxQuad * halfDtSq;
                            }
                            float syLin = transforms[transformIndex + 6];
                            if (syLin != 0.0f) {
                                sy = syLin * dt + sy;
                            }
                            float syQuad = transforms[transformIndex + 7];
                            if (syQuad != 0.0f) {
                                sy += syQuad * halfDtSq;
                            }
                            float alphaLin = transforms[transformIndex + 10];
                            if (alphaLin != 0.0f) {
                                alpha = alphaLin * dt + alpha;
                            }
                            float alphaQuad = transforms[transformIndex + 11];
                            if (alphaQuad != 0.0f) {
                                alpha += alphaQuad * halfDtSq;
                            }
                        }
                        float[] color = egl.getColor();
                        float savedAlpha = color[3];
                        // If either the keyframe alpha or the current color alpha is below 0.01,
                        // the element is skipped before any matrix push, so no pop is owed.
                        if (alpha < 0.01f || savedAlpha < 0.01f) {
                            continue;
                        }
                        // The alpha is multiplied in only when below 1, and the same condition
                        // later restores savedAlpha.
                        if (alpha < 1.0f) {
                            color[3] *= alpha;
                            egl.setColor(color);
                        }
                        // Translate, then rotate about z, then scale, each only when it differs
                        // from identity.
                        egl.pushMatrix();
                        if (tx != 0.0f || ty != 0.0f) {
                            egl.translate(tx, ty, 0.0f);
                        }
                        if (rotation != 0.0f) {
                            egl.rotate(rotation, 0.0f, 0.0f, 1.0f);
                        }
                        if (sx != 1.0f || sy != 1.0f) {
                            egl.scale(sx, sy, 1.0f);
                        }
                        // Non-looping sequences hand the unclamped whole frame to the child, so
                        // its time keeps advancing past this channel's last frame.
                        if (!this.sequences[index].looping || lastFrame <= 0) {
                            frame = whole;
                        }
                        // Converts back to hundredths of a frame, measured from the keyframe start
                        // plus its offset: frame 5, start 3, offset 0 and fraction 0.5001 give
                        // 250.
                        int sampleTime = (int) ((frame - keyStart
                                + offset + fraction) * 100.0f);
                        // Kind 0 draws the sequence of this animation whose index is second. Kinds
                        // 1 and 2 take first as a slot and second as a value, looked up through
                        // the name tables.
                        switch (kind) {
                            case 0 ->
                                drawFrame(egl, second, sampleTime, list);
                            case 1 ->
                                drawAnimation(egl, first, second, sampleTime,
                                        list);
                            case 2 ->
                                drawImage(egl, first, second,
                                        list);
                        }
                        if (alpha < 1.0f) {
                            color[3] = savedAlpha;
                            egl.setColor(color);
                        }
                        egl.popMatrix();
                    }
                }
            }
        }
        if (addBlend) {
            egl.setAddBlend(false);
        }
    }

    /**
     * Preloads the sequence at index, or every sequence when index is -1. Each channel allowed at
     * the current Quality has its keyframe targets warmed, and the sequence's event sounds are
     * preloaded.
     */
    public void preload(AdaEGL20 egl, int index, ObjectList list) {
        int quality = GameSettings.getInt("Quality");
        for (int i = 0; i < sequences.length; ++i) {
            if (index == i || index == -1) {
                Animation.Channel[] channels = sequences[i].channels;
                for (int j = 0; j < channels.length; ++j) {
                    if (channels[j].minQuality <= quality) {
                        preloadKeys(egl, channels[j].keyframes, list);
                    }
                }
                preloadSounds(i);
            }
        }
    }

    /**
     * Passes the scale table to SceneObject.fillFromTable at the current frame wrapped by the
     * sequence length, in 5-entry records. Time 2150 with length 20 gives frame 21 % 20 = 1.
     */
    public void applyScale(IntStack stack, int index, int time) {
        Animation.Sequence seq = sequences[index];
        short[] scaleKeys = seq.scaleKeys;
        if (scaleKeys.length >= 1) {
            SceneObject.fillFromTable(stack, scaleKeys,
                    (int) (time * 0.01f) % seq.length,
                    5);
        }
    }

    /**
     * Looping sequences wrap the time by length*100 before filling position keys, so length 20 and
     * time 2150 give 150. Non-looping ones pass the time unchanged, and an empty table leaves the
     * stack untouched.
     */
    public void applyTranslation(IntStack stack, int index, int time,
            boolean looped) {
        Animation.Sequence seq = sequences[index];
        short[] positionKeys = seq.positionKeys;
        if (positionKeys.length >= 1) {
            SceneObject.fillAtTime(stack,
                    positionKeys,
                    seq.looping ? time % (seq.length * 100) : time, looped);
        }
    }

    /**
     * Reads every second event entry, starting at index 1, as a sound id and preloads that sound.
     */
    private void preloadSounds(int index) {
        short[] eventKeys = sequences[index].eventKeys;
        for (int i = 1; i < eventKeys.length; i += 2) {
            MusicPlayer.preload(MusicPlayer.getSoundPath(eventKeys[i]),
                    false);
        }
    }

    public boolean isLooping(int index) {
        return sequences[index].looping;
    }

    @Override
    public boolean equals(Object o) {
        String s = (String) o;
        // Compared against a path string, as the pool lookup passes the key, not another
        // Animation.
        return this.resourcePath.equals(s);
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
     * Drops the parsed tables and gives back the reserved estimate; zeroing memoryBytes stops a
     * second call from releasing it again.
     */
    @Override
    public void unload() {
        this.imageNames = null;
        this.animationNames = null;
        this.sequences = null;
        MemoryManager.release(this.memoryBytes);
        this.memoryBytes = 0;
    }

    /**
     * Inner class, so that its constructor can add to the enclosing animation's memoryBytes while
     * reading.
     */
    private final class Channel {
        public boolean curved;
        public int frameCount;
        public float[] keyframes;
        public float[] transforms;
        public float[] curveOffsets;
        public short[] curveValues;
        public int minQuality;

        /**
         * Reads, in stream order: the curved flag, frame count and keyframe record count with the
         * records, then the transform floats, curve offset floats and curve sample shorts. A byte
         * minimum quality comes last. Each array adds its byte size, 4 per float and 2 per short,
         * to the estimate.
         */
        public Channel(DataInputStream stream) throws Exception {
            this.curved = stream.readBoolean();
            this.frameCount = stream.readShort();
            // The count is in records, so 4 records allocate 52 floats.
            this.keyframes = new float[stream.readShort() * 13];
            Animation.this.memoryBytes += this.keyframes.length * 4;
            for (int ki = 0; ki < keyframes.length; ++ki) {
                this.keyframes[ki] = stream.readFloat();
            }
            this.transforms = new float[stream.readShort()];
            Animation.this.memoryBytes += this.transforms.length * 4;
            for (int ti = 0; ti < transforms.length; ++ti) {
                this.transforms[ti] = stream.readFloat();
            }
            this.curveOffsets = new float[stream.readShort()];
            Animation.this.memoryBytes += this.curveOffsets.length * 4;
            for (int oi = 0; oi < curveOffsets.length; ++oi) {
                this.curveOffsets[oi] = stream.readFloat();
            }
            this.curveValues = new short[stream.readShort()];
            Animation.this.memoryBytes += this.curveValues.length * 2;
            for (int vi = 0; vi < curveValues.length; ++vi) {
                this.curveValues[vi] = stream.readShort();
            }
            this.minQuality = stream.readByte();
        }
    }

    /**
     * One playable sequence: position, event and scale tables plus channels, with looping, length
     * and additive flags.
     */
    private final class Sequence {
        public short[] positionKeys;
        public short[] eventKeys;
        public short[] scaleKeys;
        public Animation.Channel[] channels;
        public boolean looping;
        /**
         * Length in frames; applyScale and applyTranslation wrap time by it.
         */
        public int length;
        public boolean additive;

        /**
         * Reads counted short tables for positions, events and scales, each short adding 2 bytes
         * to the estimate. Then come the channel count and the channels, and last the looping
         * flag, length and additive flag.
         */
        public Sequence(DataInputStream stream) throws Exception {
            short positionCount = stream.readShort();
            Animation.this.memoryBytes += positionCount * 2;
            this.positionKeys = new short[positionCount];
            for (int pi = 0; pi < positionCount; ++pi) {
                this.positionKeys[pi] = stream.readShort();
            }
            short eventCount = stream.readShort();
            Animation.this.memoryBytes += eventCount * 2;
            this.eventKeys = new short[eventCount];
            for (int ei = 0; ei < eventCount; ++ei) {
                this.eventKeys[ei] = stream.readShort();
            }
            short scaleCount = stream.readShort();
            Animation.this.memoryBytes += scaleCount * 2;
            this.scaleKeys = new short[scaleCount];
            for (int si = 0; si < scaleCount; ++si) {
                this.scaleKeys[si] = stream.readShort();
            }
            this.channels = new Animation.Channel[stream.readShort()];
            for (int ci = 0; ci < channels.length; ++ci) {
                this.channels[ci] = new Animation.Channel(stream);
            }
            this.looping = stream.readBoolean();
            this.length = stream.readShort();
            this.additive = stream.readBoolean();
        }
    }
}

/*
 * Collects drawing requests as pooled RenderCommand records appended to named render spaces, then
 * replays them against an AdaEGL20 context when a frame is rendered. Each queue method takes the
 * next entry of commandPool, fills its op code and arguments and appends it to currentSpace;
 * resetState rewinds the pools and creates one "default" root space per layer, and queue methods
 * need it to have run first because they read currentSpace. renderFrame walks the layers in
 * world/overlay pairs and draws each pair's root space, which runs its commands through
 * executeCommands and then draws its child spaces. The queueDraw methods instead snapshot GL state
 * into DrawCommand records on currentList, which the outermost camera space sorts and replays in
 * renderDeferred when it leaves. renderNested runs a script into a temporary child space, draws it
 * at once and then rewinds the pool counters.
 */
package engine;

import android.opengl.GLES20;

import adapter.AdaEGL20;

import common.BufferUtil;
import common.ChainedHashMap;
import common.ObjectList;
import common.Ordering;
import engine.detail.BaseRenderer;
import engine.detail.Color;
import engine.detail.Mesh;
import engine.detail.RenderCommand;
import engine.detail.ScratchBuffer;
import engine.detail.ScriptValue;
import extend.CompositeSprite;
import extend.Camera;
import extend.Bundle;
import extend.Light;
import extend.ModelObject;
import extend.NavMesh;
import extend.ShapeRenderer;
import extend.TextBlock;
import extend.Timer;
import ext.Frustum;
import ext.Matrix;
import ext.Vector3;

public final class Renderer {
    /**
     * Opaque white RGBA, reapplied by setColor at the start of each pass and after deferred
     * replay; colorState is also reset from it at the start of each frame.
     */
    private static final float[] defaultColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * commandCount indexes the next free entry; resetState rewinds it to zero and renderNested
     * restores it after a nested call, so entries are reused frame after frame.
     */
    private static final RenderCommand[] commandPool = new RenderCommand[2048];
    /**
     * The queueDraw methods stop adding once drawCount reaches 512, and renderFrame zeroes
     * drawCount at the start of each world pass, so each layer pair reuses the same 512 records.
     */
    private static final DrawCommand[] drawPool;
    /**
     * Used as a stack indexed by drawListIndex: resetFrame takes slot 0 for the root list and each
     * camera space takes the next slot in enter and releases it in leave.
     */
    private static final ObjectList[] drawLists;
    /**
     * Chunks of up to 64 commands, given to spaces by takeCommandList through commandListIndex.
     */
    private static final ObjectList[] commandListPool;
    /**
     * Given out through spacePoolIndex by initSpace and renderNested; resetState rewinds the
     * index.
     */
    private static final RenderSpace[] spacePool;
    /**
     * Handed out lazily by RenderSpace.getCamera through cameraIndex, which resetState rewinds.
     */
    private static final Camera[] cameraPool;
    /**
     * Rebuilt from the projection matrix each time a space draws, after its camera is applied;
     * isVisible tests against whichever space built it last.
     */
    private static final Frustum cullFrustum;
    /**
     * One list of spaces per layer; entry 0 is the "default" root made by resetState, and children
     * follow in creation order. Six layers make three world/overlay pairs for renderFrame.
     */
    private static final ObjectList[] layerLists;
    /**
     * Per layer, maps a space name to the view-model matrix stored by op 95; cleared at each frame
     * start, then read by RenderSpace.draw and projectVector.
     */
    private static final ChainedHashMap[] matrixMaps;
    /**
     * Backing storage for the matrixMaps values, handed out by matrixIndex and rewound by
     * resetFrame.
     */
    private static final Matrix[] matrixPool;
    /**
     * Sort-layer stack; pushSortLayer pre-increments, so after resetState sets stackDepth to 0 the
     * first push writes stack[1] and stack[0] stays the base value that peekSortLayer returns when
     * nothing is pushed.
     */
    private static final int[] stack;
    /**
     * Orders the collected DrawCommands in renderDeferred before they are replayed.
     */
    private static final Ordering drawOrder;
    /**
     * Single-element argument array reused by renderNested; the caller's value is copied into its
     * one ScriptValue on each call.
     */
    private static final ScriptValue[] scriptArgs;
    /**
     * Names "invoke0" to "invoke6"; renderNested names each temporary space by its nesting depth.
     */
    private static final String[] invokeNames;
    /**
     * Shared scratch matrix: captureMatrix fills it and sets matrixDirty so ops 50 and 65 put it
     * back as the view-model matrix; getCapturedMatrix overwrites and returns it.
     */
    private static final Matrix savedMatrix;
    private static final Color clearColor;
    /**
     * Center last set by op 91; capture copies it into each DrawCommand so deferred replay
     * restores it.
     */
    private static final Vector3 centerVector;
    /**
     * Running color for ops 27 and 28, so RGB and alpha can be changed separately while the other
     * part is kept.
     */
    private static final Color colorState;
    /**
     * x, y, width and height of the last mask in view space, written by computeBounds for op 5.
     */
    private static final float[] viewBox;
    private static int stencilDepth;
    /**
     * Set only for the duration of the outermost renderNested; captureMatrix and getCapturedMatrix
     * do nothing or return null while it is null.
     */
    private static AdaEGL20 glContext;
    /**
     * Set by setListener, captured into each DrawCommand and restored while that draw executes;
     * cleared at the end of renderFrame.
     */
    private static ScriptContext currentListener;
    /**
     * The ScriptBridge of the current frame: renderNested calls scripts on it and op 100 hands
     * custom commands to it.
     */
    private static ScriptBridge currentHandler;
    /**
     * True while a world pass collects draws, false during deferred replay and overlay passes;
     * isDeferring exposes it.
     */
    private static boolean deferPass;
    private static boolean overlayPass;
    /**
     * True while renderNested runs; RenderSpace.draw then skips its push/pop of the matrix and op
     * 6 is ignored.
     */
    private static boolean nestedRender;
    private static int commandCount;
    private static int drawCount;
    private static int drawListIndex;
    private static ObjectList currentList;
    private static int commandListIndex;
    private static int spacePoolIndex;
    private static int cameraIndex;
    /**
     * Target of every queue method; selectSpace and renderNested switch it, and resetState points
     * it at layer 0's root.
     */
    private static RenderSpace currentSpace;
    private static int matrixIndex;
    private static int stackDepth;
    private static int nestDepth;
    /**
     * Cleared before ops 50 and 65 replay; captureMatrix sets it so the view-model matrix is
     * restored from savedMatrix afterwards.
     */
    private static boolean matrixDirty;
    /**
     * Last shader chosen by op 90; capture copies it so each deferred draw switches back to the
     * shader that was active when it was queued.
     */
    private static String shaderName;
    private static String activeName;

    static {
        // All pools are filled up front, so the queue methods hand out existing objects and never
        // allocate.
        for (int i = 0; i < commandPool.length; i++) commandPool[i] = new RenderCommand();
        // Reservations are size estimates passed to the memory manager; the later ones are sized
        // from commandListPool.length, not from their own pools.
        MemoryManager.reserve(commandPool.length * 64);
        drawPool = new DrawCommand[512];
        for (int i = 0; i < drawPool.length; i++) drawPool[i] = new DrawCommand();
        MemoryManager.reserve(drawPool.length * 256);
        drawLists = new ObjectList[8];
        for (int i = 0; i < drawLists.length; i++) drawLists[i] = new ObjectList();
        MemoryManager.reserve(drawLists.length * 512);
        commandListPool = new ObjectList[64];
        for (int i = 0; i < commandListPool.length; i++) commandListPool[i] = new ObjectList();
        MemoryManager.reserve(commandListPool.length * 256);
        spacePool = new RenderSpace[64];
        for (int i = 0; i < spacePool.length; i++) spacePool[i] = new RenderSpace();
        MemoryManager.reserve(commandListPool.length * 512);
        cameraPool = new Camera[64];
        for (int i = 0; i < cameraPool.length; i++) cameraPool[i] = new Camera();
        MemoryManager.reserve(commandListPool.length * 128);
        cullFrustum = new Frustum();
        layerLists = new ObjectList[6];
        for (int i = 0; i < layerLists.length; i++) layerLists[i] = new ObjectList();
        matrixMaps = new ChainedHashMap[6];
        for (int i = 0; i < matrixMaps.length; i++) matrixMaps[i] = new ChainedHashMap();
        matrixPool = new Matrix[64];
        for (int i = 0; i < matrixPool.length; i++) matrixPool[i] = new Matrix();
        MemoryManager.reserve(matrixPool.length * 16 * 5);
        stack = new int[64];
        drawOrder = new DrawOrderComparator();
        scriptArgs = new ScriptValue[]{new ScriptValue()};
        invokeNames = new String[7];
        for (int i = 0; i < invokeNames.length; i++) invokeNames[i] = "invoke" + i;
        savedMatrix = new Matrix();
        // Only the first defaults are cleared here; ops 50 and 65 set matrixDirty to false before
        // each replay anyway.
        matrixDirty = false;
        clearColor = new Color(0, 0, 0, 1);
        centerVector = new Vector3();
        colorState = new Color();
        viewBox = new float[4];
    }

    /**
     * Takes drawLists[0] as the root draw list; camera spaces then stack further lists on top.
     */
    private static void resetFrame() {
        // storeMatrix keeps the first matrix stored under a name, so clearing here lets op 95
        // store a fresh one each frame.
        for (int i = 0; i < matrixMaps.length; i++) matrixMaps[i].clear();
        drawListIndex = 0;
        matrixIndex = 0;
        currentList = drawLists[drawListIndex++];
    }

    public static Camera currentCamera() {
        // getCamera lazily takes a pooled camera on even layers and returns null on odd layers
        // whose space has none.
        return currentSpace.getCamera();
    }

    public static void pushSortLayer(int layer) {
        // Example: after resetState, pushSortLayer(3) sets stackDepth to 1 and stack[1] to 3, so
        // peekSortLayer returns 3 until popSortLayer drops back to stack[0].
        stack[++stackDepth] = layer;
    }

    public static void queueCenter(int x, int y) {
        // Replayed as op 91, which updates centerVector and the GL center; draws captured
        // afterwards carry that center into deferred replay.
        RenderCommand command = commandPool[commandCount++];
        command.op = 91;
        command.arg1 = x;
        command.arg2 = y;
        currentSpace.add(command);
    }

    public static void queueColor(int red, int green, int blue) {
        RenderCommand command = commandPool[commandCount++];
        // Op 27 with arg1 = 3 takes the RGB branch: each channel is multiplied by 1/255, so 255
        // becomes 1.0 and 128 about 0.502, while the alpha in colorState is kept.
        command.op = 27;
        command.arg1 = 3;
        command.arg2 = red;
        command.arg3 = green;
        command.arg4 = blue;
        currentSpace.add(command);
    }

    public static void queueMask(int x, int y, int width, int height) {
        RenderCommand command = commandPool[commandCount++];
        // Op 5 records the box through computeBounds; with width and height both zero or more it
        // draws a filled rectangle as the mask and starts masking, and a negative width or height
        // stops masking.
        command.op = 5;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = width;
        command.arg4 = height;
        currentSpace.add(command);
    }

    public static void queueLightArgs(int radius, int maxRadius, int red, int green, int blue) {
        RenderCommand command = commandPool[commandCount++];
        // Op 76 passes radius and maxRadius unchanged and scales the three color channels by
        // 1/255.
        command.op = 76;
        command.arg1 = radius;
        command.arg2 = maxRadius;
        command.arg3 = red;
        command.arg4 = green;
        command.arg5 = blue;
        currentSpace.add(command);
    }

    public static void queueArc(int x, int y, int width, int height, int angle, boolean filled) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 11;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = width;
        command.arg4 = height;
        command.arg5 = angle;
        // Op 11 draws with mode 6 when filled and mode 3 otherwise.
        command.arg6 = filled ? 1 : 0;
        currentSpace.add(command);
    }

    public static void queueRotate(int angle, int axisX, int axisY, int axisZ, boolean plain) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 24;
        command.arg1 = angle;
        command.arg2 = axisX;
        command.arg3 = axisY;
        command.arg4 = axisZ;
        // With plain false, arg5 is 1 and op 24 divides the angle by 256, so 23040 becomes 90.0;
        // with plain true the angle is passed as is. The axis values are never scaled.
        command.arg5 = plain ? 0 : 1;
        currentSpace.add(command);
    }

    public static void queueTranslate(int x, int y, int z, boolean plain) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 23;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = z;
        // With plain false, op 23 divides each coordinate by 256, so 512 becomes 2.0; with plain
        // true the values are used unchanged.
        command.arg4 = plain ? 0 : 1;
        currentSpace.add(command);
    }

    /**
     * A name may be declared once per layer. A child must share its parent's layer.
     */
    private static void initSpace(int layer, RenderSpace parent, String name) {
        ObjectList spaces = layerLists[layer];

        for (int i = 0; i < spaces.size(); i++) {
            if (((RenderSpace) spaces.get(i)).name.equals(name)) {
                throw new EngineException(4, "Duplicate space name " + name);
            }
        }

        // A null parent is allowed only for the root spaces that resetState creates; a new space
        // takes the next spacePool slot and init gives it a fresh command list.
        if (parent == null || parent.layer == layer) {
            RenderSpace space = spacePool[spacePoolIndex++];
            space.init(layer, parent, name);
            spaces.add(space);
        } else {
            throw new EngineException(4, "Invalid space layer " + layer);
        }
    }

    public static void selectSpace(int layer, String name) {
        ObjectList spaces = layerLists[layer];

        for (int i = 0; i < spaces.size(); i++) {
            RenderSpace space = (RenderSpace) spaces.get(i);
            if (space.name.equals(name)) {
                currentSpace = space;
                return;
            }
        }

        // An unknown name falls back to the layer's root space, which resetState guarantees is at
        // index 0.
        currentSpace = (RenderSpace) spaces.get(0);
    }

    private static void storeMatrix(int layer, String name, Matrix source) {
        Matrix existing = (Matrix) matrixMaps[layer].get(name);
        // The first store of a frame wins; later op 95 commands with the same name leave the
        // stored matrix alone until resetFrame clears the map.
        if (existing == null) {
            Matrix stored = matrixPool[matrixIndex++];
            matrixMaps[layer].put(name, stored);
            stored.fromMatrix(source);
        }
    }

    private static void computeBounds(AdaEGL20 egl, float x, float y, float width, float height) {
        // Uses only the scale and translation terms, x' = m00 * x + m03. Example: m00 = 2, m03 =
        // 10, x = 5, width = 20 gives viewBox[0] = 20 and viewBox[2] = 40. A zero or negative size
        // zeroes only the size entries and leaves the old position.
        if (width > 0.0F && height > 0.0F) {
            Matrix viewModel = egl.getViewModelMatrix();
            viewBox[0] = viewModel.m00 * x + viewModel.m03;
            viewBox[1] = viewModel.m11 * y + viewModel.m13;
            viewBox[2] = viewModel.m00 * width;
            viewBox[3] = viewModel.m11 * height;
        } else {
            viewBox[2] = 0.0F;
            viewBox[3] = 0.0F;
        }
    }

    public static void queueDrawMesh(AdaEGL20 egl, Mesh mesh, ScratchBuffer buffer, String[] materials) {
        // When the pool is full the draw is dropped without any error.
        if (drawCount < 512) {
            DrawCommand draw = drawPool[drawCount++];
            draw.capture(egl);
            draw.kind = 2;
            draw.target = mesh;
            draw.arg1 = buffer;
            draw.arg2 = materials;
            currentList.add(draw);
        }
    }

    public static void queueDrawAnimation(AdaEGL20 egl, Animation animation, int index, int time, ObjectList list) {
        if (drawCount < 512) {
            DrawCommand draw = drawPool[drawCount++];
            draw.capture(egl);
            // The captured copy gets m01, m11 and m21 negated, so under the convention
            // computeBounds reads (m03 as x translation) the sign of the y input is flipped.
            draw.invertMatrix();
            draw.kind = 3;
            draw.target = animation;
            draw.arg1 = list;
            draw.arg3 = index;
            draw.arg4 = time;
            currentList.add(draw);
        }
    }

    public static void renderFrame(
        AdaEGL20 egl, ScriptBridge handler, float scaleX, float scaleY, boolean keepBuffer) {
        // Kept for the whole frame so renderNested and op 100 can reach the script side.
        currentHandler = handler;
        resetFrame();
        egl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
        // Depth writes are enabled before clearing, since glClear leaves the depth buffer
        // untouched while the depth mask is off.
        egl.glDepthMask(true);
        // With keepBuffer set, the previous frame's color, depth and stencil contents stay and
        // only new drawing is added.
        if (!keepBuffer) {
            egl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        }

        colorState.setFromArray(defaultColor);
        egl.setCenter(0.0F, 0.0F);

        // Layers come in pairs: an even world layer followed by its overlay layer
        for (int layer = 0; layer < layerLists.length; layer += 2) {
            // Clears only depth between pairs, so earlier pairs stay visible but do not
            // occlude later ones.
            if (layer > 0) {
                egl.glDepthMask(true);
                egl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
            }

            ShaderManager.useShader("default");
            egl.setTopRender(false);
            // World pass: depth writes on, blending off, identity matrix, and deferPass true so
            // queued draws are collected for sorting rather than drawn at once.
            egl.glDepthMask(true);
            egl.glDisable(GLES20.GL_BLEND);
            egl.setAddBlend(false);
            egl.loadIdentity();
            egl.setColor(defaultColor);
            deferPass = true;
            overlayPass = false;
            // The draw pool is reused by every layer pair, because each pair's draws are replayed
            // before the next pair starts.
            drawCount = 0;
            ObjectList worldSpaces = layerLists[layer + 0];
            ((RenderSpace) worldSpaces.get(0)).draw(egl, worldSpaces);
            ShaderManager.useShader("default");
            // Overlay pass: top render on, depth writes off, blending on, orthographic projection
            // scaled by scaleX and scaleY.
            egl.setTopRender(true);
            egl.glDepthMask(false);
            egl.glEnable(GLES20.GL_BLEND);
            egl.setAddBlend(false);
            egl.useOrthoProjection();
            egl.loadIdentity();
            egl.scale(scaleX, scaleY, 1.0F);
            egl.setColor(defaultColor);
            deferPass = false;
            overlayPass = true;
            ObjectList overlaySpaces = layerLists[layer + 1];
            ((RenderSpace) overlaySpaces.get(0)).draw(egl, overlaySpaces);
        }

        // Leaves the state as in an overlay pass and drops the frame's handler and listener.
        egl.setColor(defaultColor);
        deferPass = false;
        overlayPass = true;
        currentHandler = null;
        currentListener = null;
    }

    public static void queueDrawTile(AdaEGL20 egl, CachedImage image, int tile) {
        if (drawCount < 512) {
            DrawCommand draw = drawPool[drawCount++];
            draw.capture(egl);
            // Flips y on the captured matrix as in queueDrawAnimation; queueDrawParticles and
            // queueDrawMesh keep it unflipped.
            draw.invertMatrix();
            draw.kind = 4;
            draw.target = image;
            draw.arg3 = tile;
            currentList.add(draw);
        }
    }

    public static void queueDrawParticles(AdaEGL20 egl, ParticleEmitter emitter, int drawTime) {
        if (drawCount < 512) {
            DrawCommand draw = drawPool[drawCount++];
            draw.capture(egl);
            draw.kind = 1;
            draw.target = emitter;
            draw.arg3 = drawTime;
            currentList.add(draw);
        }
    }

    public static void queueDrawTextId(AdaEGL20 egl, TextRenderer text, int id) {
        if (drawCount < 512) {
            DrawCommand draw = drawPool[drawCount++];
            draw.capture(egl);
            draw.invertMatrix();
            draw.kind = 6;
            draw.target = text;
            // The text style is snapshotted now and restored just before drawing in
            // DrawCommand.execute, so style changes made after queuing do not affect this draw.
            draw.arg1 = text.saveState();
            draw.arg3 = id;
            currentList.add(draw);
        }
    }

    public static void queueDrawString(AdaEGL20 egl, TextRenderer text, String value) {
        if (drawCount < 512) {
            DrawCommand draw = drawPool[drawCount++];
            draw.capture(egl);
            draw.invertMatrix();
            draw.kind = 5;
            draw.target = text;
            draw.arg1 = text.saveState();
            draw.arg2 = value;
            currentList.add(draw);
        }
    }

    public static void renderNested(AdaEGL20 egl, String function, ScriptValue argument) {
        // Only the outermost call sets and clears nestedRender and glContext, so inner calls leave
        // them for the outer one.
        boolean outermost = !nestedRender;
        RenderSpace previousSpace = currentSpace;
        // These counters are restored in finally, so every command, command list and space taken
        // during the nested call is handed out again afterwards.
        int savedSpacePoolIndex = spacePoolIndex;
        int savedCommandListIndex = commandListIndex;
        int savedCommandCount = commandCount;
        scriptArgs[0].assign(argument);
        // The temporary space becomes currentSpace, so whatever the script queues goes into it
        // rather than into the caller's space.
        currentSpace = spacePool[spacePoolIndex++];
        // Each nesting depth gets its own name, invoke1 up to invoke6, so nestDepth must stay
        // below seven.
        currentSpace.init(previousSpace.layer, previousSpace, invokeNames[++nestDepth]);
        if (outermost) {
            nestedRender = true;
            glContext = egl;
        }

        try {
            currentHandler.callScript(function, scriptArgs);
            // Drawn with no space list, so only its own commands run; since nestedRender is true,
            // draw also skips its matrix push and pop.
            currentSpace.draw(egl, null);
        } finally {
            // Restored also when callScript throws.
            nestDepth--;
            if (outermost) {
                nestedRender = false;
                glContext = null;
            }

            commandCount = savedCommandCount;
            commandListIndex = savedCommandListIndex;
            spacePoolIndex = savedSpacePoolIndex;
            currentSpace = previousSpace;
        }
    }

    public static void queuePolyline(ObjectList points, boolean filled) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 13;
        // Op 13 draws the point list with mode 4 when filled and mode 2 otherwise.
        command.ref = points;
        command.arg1 = filled ? 1 : 0;
        currentSpace.add(command);
    }

    public static void queueDraw(CachedImage image, int tile, int x, int y) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 32;
        command.ref = image;
        command.arg1 = tile;
        command.arg2 = x;
        command.arg3 = y;
        currentSpace.add(command);
    }

    public static void queueImageNumber(
        CachedImage image, int number, int showSign, int spacing, int x, int y, int anchor) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 30;
        command.ref = image;
        command.arg1 = number;
        command.arg2 = showSign;
        command.arg3 = spacing;
        command.arg4 = x;
        command.arg5 = y;
        command.arg6 = anchor;
        currentSpace.add(command);
    }

    public static void queueImageText(CachedImage image, String text, int spacing, int x, int y, int anchor) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 31;
        command.ref = image;
        command.data = text;
        command.arg1 = spacing;
        command.arg2 = x;
        command.arg3 = y;
        command.arg4 = anchor;
        currentSpace.add(command);
    }

    public static void queueParticles(ParticleEmitter emitter, int time, int x, int y, int z) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 70;
        command.ref = emitter;
        command.arg1 = time;
        command.arg2 = x;
        command.arg3 = y;
        command.arg4 = z;
        currentSpace.add(command);
    }

    public static void setListener(ScriptContext context) {
        // A null context is ignored, so the listener stays set until renderFrame clears it.
        if (context != null) {
            currentListener = context;
        }
    }

    public static void queueEffectSprite(
        Bundle bundle,
        int frame,
        int time,
        int fromFrame,
        int fromTime,
        int weight,
        int x,
        int y,
        int z) {
        RenderCommand command = commandPool[commandCount++];
        // Op 60 passes all eight arguments unchanged to the bundle's draw.
        command.op = 60;
        command.ref = bundle;
        command.arg1 = frame;
        command.arg2 = time;
        command.arg3 = fromFrame;
        command.arg4 = fromTime;
        command.arg5 = weight;
        command.arg6 = x;
        command.arg7 = y;
        command.arg8 = z;
        currentSpace.add(command);
    }

    public static void queueTimer(Timer timer, int x, int y) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 51;
        command.ref = timer;
        command.arg1 = x;
        command.arg2 = y;
        currentSpace.add(command);
    }

    public static void queueLight(Light light, int x, int y, int z) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 93;
        command.ref = light;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = z;
        currentSpace.add(command);
    }

    public static void queueModel(ModelObject model, int frame, int time, int x, int y) {
        RenderCommand command = commandPool[commandCount++];
        // During replay of op 50 a model that calls captureMatrix causes the view-model matrix to
        // be restored from savedMatrix after it draws.
        command.op = 50;
        command.ref = model;
        command.arg1 = frame;
        command.arg2 = time;
        command.arg3 = x;
        command.arg4 = y;
        currentSpace.add(command);
    }

    public static void queueAnimatedSprite(CompositeSprite sprite, int frame, int time, int x, int y, int z) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 65;
        command.ref = sprite;
        command.arg1 = frame;
        command.arg2 = time;
        command.arg3 = x;
        command.arg4 = y;
        command.arg5 = z;
        currentSpace.add(command);
    }

    public static void queueTextBlock(TextBlock block, int first, int count, int x, int y) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 43;
        command.ref = block;
        command.arg1 = first;
        command.arg2 = count;
        command.arg3 = x;
        command.arg4 = y;
        currentSpace.add(command);
    }

    public static void queueSpace(String name) {
        RenderCommand command = commandPool[commandCount++];
        // Op 95 stores the view-model matrix at this point of the replay under the new name.
        // Because a space runs all its commands before drawing its children, the child created
        // below finds that matrix in RenderSpace.draw in the same frame.
        command.op = 95;
        command.ref = name;
        command.arg1 = currentSpace.layer;
        currentSpace.add(command);
        initSpace(currentSpace.layer, currentSpace, name);
    }

    public static void queueString(String text, int x, int y, int anchor) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 41;
        // Op 41 draws the string through the shared TextRenderer instance with the style last set
        // by op 40.
        command.ref = text;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = anchor;
        currentSpace.add(command);
    }

    public static void queueObject(
        String name, Object data, int x, int y, int width, int height, int flags, int color, int alpha) {
        RenderCommand command = commandPool[commandCount++];
        // Op 100 gives the whole command to the handler's drawCustom before executeCommands clears
        // its ref.
        command.op = 100;
        command.ref = name;
        command.data = data;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = width;
        command.arg4 = height;
        command.arg5 = flags;
        command.arg6 = color;
        command.arg7 = alpha;
        currentSpace.add(command);
    }

    public static void queueTopRender(boolean top) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 6;
        // arg1 is 0 for top; op 6 applies it only when neither an overlay pass nor a nested render
        // is running.
        command.arg1 = top ? 0 : 1;
        currentSpace.add(command);
    }

    public static void queueBillboard(boolean faceY, boolean faceXZ) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 92;
        // Op 92 passes both flags to BufferUtil.faceScreen.
        command.arg1 = faceY ? 1 : 0;
        command.arg2 = !faceXZ ? 0 : 1;
        currentSpace.add(command);
    }

    public static boolean projectVector(Vector3 vector) {
        // Looks up the matrix op 95 stored this frame for the current space's name; without one
        // the vector still holds the last gesture position but the method returns false.
        Matrix matrix = (Matrix) matrixMaps[currentSpace.layer].get(currentSpace.name);
        vector.set(GestureQueue.getLastX(), GestureQueue.getLastY(), 0.0F);
        boolean projected;
        if (matrix != null) {
            // The stored matrix is inverted once; m33 = 0 marks it as already inverted
            if (matrix.m33 == 1.0F) {
                matrix.invert();
                matrix.m33 = 0.0F;
            }

            matrix.transform(vector);
            projected = true;
        } else {
            projected = false;
        }

        return projected;
    }

    public static boolean isVisible(Vector3 point, float radius) {
        // Overlay content is always reported visible; otherwise the test uses the frustum of the
        // space drawn last.
        return !isOverlay() ? cullFrustum.check(point, radius) : true;
    }

    public static void queuePaletteColor(int colorIndex) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 27;
        // Op 27 with arg1 = 1 takes the palette branch: RGB comes from
        // GameSettings.getColor(colorIndex) and the alpha in colorState is kept.
        command.arg1 = 1;
        command.arg2 = colorIndex;
        currentSpace.add(command);
    }

    public static void queueTextureOffset(int u, int v) {
        RenderCommand command = commandPool[commandCount++];
        // Op 77 divides by 1000, so 500 becomes 0.5; capture copies the value into
        // DrawCommand.offset.
        command.op = 77;
        command.arg1 = u;
        command.arg2 = v;
        currentSpace.add(command);
    }

    public static void setClearColor(int red, int green, int blue) {
        clearColor.setBytes(red, green, blue, 100);
    }

    public static void queueTextStyle(int size, int colorIndex, int shadowColorIndex, int shadowStyle) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 40;
        command.arg1 = size;
        command.arg2 = colorIndex;
        command.arg3 = shadowColorIndex;
        command.arg4 = shadowStyle;
        currentSpace.add(command);
    }

    public static void queueScaleAxes(int x, int y, int z, boolean plain) {
        // With plain true, op 25 divides by 100, so 100 is 1.0; with plain false it divides by
        // 25600, so 25600 is 1.0.
        RenderCommand command = commandPool[commandCount++];
        command.op = 25;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = z;
        command.arg4 = plain ? 0 : 1;
        currentSpace.add(command);
    }

    public static void queueRect(int x, int y, int width, int height, boolean filled) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 10;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = width;
        command.arg4 = height;
        // Op 10 draws with mode 6 when filled and mode 2 otherwise.
        command.arg5 = filled ? 1 : 0;
        currentSpace.add(command);
    }

    public static void queueShader(String shader) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 90;
        // Op 90 switches shaders at once and also sets shaderName, which later captured draws
        // copy.
        command.ref = shader;
        currentSpace.add(command);
    }

    public static void queueAddBlend(boolean additive) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 7;
        command.arg1 = additive ? 1 : 0;
        currentSpace.add(command);
    }

    public static boolean isDeferring() {
        // True while a world pass collects draws; false during their replay and in overlay passes.
        return deferPass;
    }

    public static void queueAlpha(int alpha) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 28;
        // Op 28 first reads the current GL color into colorState, so only alpha changes: 50
        // becomes 0.5.
        command.arg1 = alpha;
        currentSpace.add(command);
    }

    public static void queueTextId(int id, int x, int y, int anchor) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 42;
        command.arg1 = id;
        command.arg2 = x;
        command.arg3 = y;
        command.arg4 = anchor;
        currentSpace.add(command);
    }

    /**
     * Sorts the collected draws with the comparator, then replays them with depth writes off and
     * blending on; deferPass is false during replay and is set back to true afterwards, matching
     * the world-pass state renderFrame sets.
     */
    private static void renderDeferred(AdaEGL20 egl, ObjectList draws) {
        egl.setTopRender(false);
        egl.glDepthMask(false);
        egl.glEnable(GLES20.GL_BLEND);
        egl.setAddBlend(false);
        draws.sort(0, draws.size(), drawOrder);
        // addBlendState is reset to false to match the setAddBlend(false) above, so the first
        // draw's comparison reflects the real GL state.
        DrawCommand.resetStatics();
        deferPass = false;

        for (int i = 0; i < draws.size(); i++) {
            ((DrawCommand) draws.get(i)).execute(egl);
        }

        deferPass = true;
        egl.setAddBlend(false);
        egl.setColor(defaultColor);
        egl.glDisable(GLES20.GL_BLEND);
        egl.glDepthMask(true);
        egl.setCenter(0.0F, 0.0F);
    }

    public static void queueName(String name) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 80;
        command.ref = name;
        currentSpace.add(command);
    }

    public static boolean isOverlay() {
        return overlayPass;
    }

    public static String getName() {
        return activeName;
    }

    public static void queueLayer(int depth) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 81;
        // Op 81 stores the value as stencilDepth, read back through getStencilDepth.
        command.arg1 = depth;
        currentSpace.add(command);
    }

    public static void queueFog(int density, int red, int green, int blue) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 75;
        // Op 75 divides density by 10000 and the color channels by 255.
        command.arg1 = density;
        command.arg2 = red;
        command.arg3 = green;
        command.arg4 = blue;
        currentSpace.add(command);
    }

    // Replays the queued commands of one command list against the GL context
    private static void executeCommands(AdaEGL20 egl, ObjectList commands) {
        for (int i = 0; i < commands.size(); i++) {
            RenderCommand command = (RenderCommand) commands.get(i);
            // Ops without a case are skipped without effect.
            switch (command.op) {
                case 2:
                    egl.defineMask();
                    break;
                case 3:
                    egl.startMask();
                    break;
                case 4:
                    egl.stopMask();
                    break;
                case 5:
                    computeBounds(egl, command.arg1, command.arg2, command.arg3, command.arg4);
                    if (command.arg3 >= 0 && command.arg4 >= 0) {
                        egl.defineMask();
                        ShapeRenderer.drawRect(egl, command.arg1, command.arg2, command.arg3, command.arg4, 6);
                        egl.startMask();
                    } else {
                        egl.stopMask();
                    }
                    break;
                case 6:
                    // Top-render changes apply only in world passes outside renderNested.
                    if (!isOverlay() && !isNested()) {
                        egl.setTopRender(command.arg1 == 0);
                    }
                    break;
                case 7:
                    egl.setAddBlend(command.arg1 == 1);
                    break;
                case 10:
                    ShapeRenderer.drawRect(
                        egl, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5 == 0 ? 2 : 6);
                    break;
                case 11:
                    ShapeRenderer.drawArc(
                        egl, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5, command.arg6 == 0 ? 3 : 6);
                    break;
                case 12:
                    ShapeRenderer.drawLine(egl, command.arg1, command.arg2, command.arg3, command.arg4);
                    break;
                case 13:
                    ShapeRenderer.drawPolyline(
                        egl, (ObjectList) command.ref, command.arg1 == 0 ? 2 : 4);
                    break;
                case 21:
                    egl.pushMatrix();
                    break;
                case 22:
                    egl.popMatrix();
                    break;
                case 23:
                    if (command.arg4 == 1) {
                        egl.translate(command.arg1 * 0.00390625F, command.arg2 * 0.00390625F, command.arg3 * 0.00390625F);
                    } else {
                        egl.translate(command.arg1, command.arg2, command.arg3);
                    }
                    break;
                case 24:
                    if (command.arg5 == 1) {
                        egl.rotate(command.arg1 * 0.00390625F, command.arg2, command.arg3, command.arg4);
                    } else {
                        egl.rotate(command.arg1, command.arg2, command.arg3, command.arg4);
                    }
                    break;
                case 25:
                    if (command.arg4 == 1) {
                        egl.scale(
                            command.arg1 * 3.90625E-5F, command.arg2 * 3.90625E-5F, command.arg3 * 3.90625E-5F);
                    } else {
                        egl.scale(command.arg1 * 0.01F, command.arg2 * 0.01F, command.arg3 * 0.01F);
                    }
                    break;
                case 27:
                    // arg1 = 3 comes from queueColor; any other value, such as the 1 from
                    // queuePaletteColor, takes the palette branch.
                    if (command.arg1 == 3) {
                        colorState.set(
                            command.arg2 * 0.003921569F,
                            command.arg3 * 0.003921569F,
                            command.arg4 * 0.003921569F,
                            colorState.alpha);
                        colorState.writeTo(egl);
                    } else {
                        Color paletteColor = GameSettings.getColor(command.arg2);
                        colorState.set(paletteColor.red, paletteColor.green, paletteColor.blue, colorState.alpha);
                        colorState.writeTo(egl);
                    }
                    break;
                case 28:
                    colorState.readFrom(egl);
                    colorState.alpha = command.arg1 * 0.01F;
                    colorState.writeTo(egl);
                    break;
                case 30:
                    ((CachedImage) command.ref)
                        .drawNumber(egl, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5, command.arg6);
                    break;
                case 31:
                    ((CachedImage) command.ref)
                        .drawText(egl, (String) command.data, command.arg1, command.arg2, command.arg3, command.arg4);
                    break;
                case 32:
                    ((CachedImage) command.ref).drawAt(egl, command.arg1, command.arg2, command.arg3);
                    break;
                case 40:
                    TextRenderer.getInstance()
                        .applyState(command.arg1, command.arg2, command.arg3, command.arg4);
                    break;
                case 41:
                    TextRenderer.getInstance()
                        .drawStringAt(egl, (String) command.ref, command.arg1, command.arg2, command.arg3);
                    break;
                case 42:
                    TextRenderer.getInstance().drawIdAt(egl, command.arg1, command.arg2, command.arg3, command.arg4);
                    break;
                case 43:
                    ((TextBlock) command.ref)
                        .draw(egl, command.arg1, command.arg2, command.arg3, command.arg4);
                    break;
                case 50:
                    // Cleared before the draw so only a captureMatrix call made during this
                    // model's draw triggers the restore.
                    matrixDirty = false;
                    ((ModelObject) command.ref)
                        .draw(egl, command.arg1, command.arg2, command.arg3, command.arg4);
                    if (matrixDirty) {
                        egl.setViewModelMatrix(savedMatrix);
                    }
                    break;
                case 51:
                    ((Timer) command.ref).draw(egl, command.arg1, command.arg2);
                    break;
                case 60:
                    ((Bundle) command.ref)
                        .draw(
                            egl,
                            command.arg1,
                            command.arg2,
                            command.arg3,
                            command.arg4,
                            command.arg5,
                            command.arg6,
                            command.arg7,
                            command.arg8);
                    break;
                case 65:
                    matrixDirty = false;
                    ((CompositeSprite) command.ref)
                        .draw(egl, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5);
                    if (matrixDirty) {
                        egl.setViewModelMatrix(savedMatrix);
                    }
                    break;
                case 70:
                    ((ParticleEmitter) command.ref)
                        .renderAt(egl, command.arg1, command.arg2, command.arg3, command.arg4);
                    break;
                case 75:
                    BaseRenderer.setVec4Arg(
                        egl,
                        command.arg1 * 1.0E-4F,
                        command.arg2 * 0.003921569F,
                        command.arg3 * 0.003921569F,
                        command.arg4 * 0.003921569F);
                    break;
                case 76:
                    BaseRenderer.setLightArgs(
                        egl,
                        command.arg1,
                        command.arg2,
                        0.003921569F * command.arg3,
                        0.003921569F * command.arg4,
                        0.003921569F * command.arg5);
                    break;
                case 77:
                    BaseRenderer.setVec2Arg(
                        egl, command.arg1 * 0.001F, command.arg2 * 0.001F);
                    break;
                case 80:
                    activeName = (String) command.ref;
                    break;
                case 81:
                    stencilDepth = command.arg1;
                    break;
                case 90:
                    shaderName = (String) command.ref;
                    ShaderManager.useShader(shaderName);
                    break;
                case 91:
                    centerVector.set(command.arg1, command.arg2, 0.0F);
                    egl.setCenter(command.arg1, command.arg2);
                    break;
                case 92:
                    BufferUtil.faceScreen(egl, command.arg1 == 1, command.arg2 == 1);
                    break;
                case 93:
                    ((Light) command.ref)
                        .draw(egl, command.arg1, command.arg2, command.arg3);
                    break;
                case 94:
                    NavMesh.updateMatrices(egl);
                    break;
                case 95:
                    // Stores under the layer and name recorded when queueSpace ran, using the
                    // view-model matrix at this point in the replay.
                    storeMatrix(command.arg1, (String) command.ref, egl.getViewModelMatrix());
                    break;
                case 100:
                    currentHandler.drawCustom(egl, command);
            }

            // Releases the object reference held by the pooled command once it has been replayed.
            command.ref = null;
        }
    }

    public static int getStencilDepth() {
        return stencilDepth;
    }

    public static void queueLine(int x1, int y1, int x2, int y2) {
        RenderCommand command = commandPool[commandCount++];
        command.op = 12;
        command.arg1 = x1;
        command.arg2 = y1;
        command.arg3 = x2;
        command.arg4 = y2;
        currentSpace.add(command);
    }

    public static void popSortLayer() {
        // Stack discipline is up to the caller; this decrement has no lower bound check.
        stackDepth--;
    }

    public static int peekSortLayer() {
        return stack[stackDepth];
    }

    public static void queuePushMatrix() {
        RenderCommand command = commandPool[commandCount++];
        command.op = 21;
        currentSpace.add(command);
    }

    public static void queuePopMatrix() {
        RenderCommand command = commandPool[commandCount++];
        command.op = 22;
        currentSpace.add(command);
    }

    public static void queueNavMeshMatrices() {
        RenderCommand command = commandPool[commandCount++];
        command.op = 94;
        currentSpace.add(command);
    }

    public static void queueDefineMask() {
        RenderCommand command = commandPool[commandCount++];
        command.op = 2;
        currentSpace.add(command);
    }

    public static void queueStartMask() {
        RenderCommand command = commandPool[commandCount++];
        command.op = 3;
        currentSpace.add(command);
    }

    public static void queueStopMask() {
        RenderCommand command = commandPool[commandCount++];
        command.op = 4;
        currentSpace.add(command);
    }

    public static void captureMatrix() {
        // Works only inside renderNested; elsewhere the call has no effect and matrixDirty stays
        // false.
        if (glContext != null) {
            savedMatrix.fromMatrix(glContext.getViewModelMatrix());
            matrixDirty = true;
        }
    }

    public static Matrix getCapturedMatrix() {
        Matrix captured;
        if (glContext != null) {
            // Overlay drawing returns the view-model matrix, world drawing the model matrix; the
            // result is the shared savedMatrix, so the next call overwrites it.
            savedMatrix.fromMatrix(
                isOverlay() ? glContext.getViewModelMatrix() : glContext.getModelMatrix());
            captured = savedMatrix;
        } else {
            captured = null;
        }

        return captured;
    }

    public static boolean isNested() {
        return nestedRender;
    }

    public static ScriptContext getListener() {
        return currentListener;
    }

    public static void resetState() {
        commandCount = 0;
        commandListIndex = 0;
        cameraIndex = 0;
        spacePoolIndex = 0;
        // initSpace does not read currentSpace, so the root spaces are created with a null parent.
        currentSpace = null;

        for (int layer = 0; layer < layerLists.length; layer++) {
            layerLists[layer].clear();
            initSpace(layer, null, "default");
        }

        // Later queue calls go into layer 0's root space until selectSpace or renderNested changes
        // currentSpace.
        currentSpace = (RenderSpace) layerLists[0].get(0);
        shaderName = "default";
        activeName = null;
        stencilDepth = 0;
        nestDepth = 0;
        stackDepth = 0;
    }

    public static float[] getViewBox() {
        return viewBox;
    }

    /**
     * Snapshot of GL state plus a target, taken when a draw is queued and replayed after sorting.
     * The static lastCenter and addBlendState are shared across draws so execute skips GL calls
     * whose value has not changed since the previous draw.
     */
    public static class DrawCommand {
        public static Vector3 lastCenter = new Vector3();
        public static boolean addBlendState;
        public Vector3 center = new Vector3();
        public Matrix matrix = new Matrix();
        public float[] color = new float[4];
        public float[] offset = new float[2];
        public boolean addBlend;
        /**
         * 0 when top render was on at capture, 1 otherwise.
         */
        public int topFlag;
        /**
         * Top of the sort-layer stack at capture time.
         */
        public int sortLayer;
        public int kind;
        public Object target;
        public Object arg1;
        public Object arg2;
        public int arg3;
        public int arg4;
        public ScriptContext savedListener;
        public String shaderName;

        public static void resetStatics() {
            lastCenter.set(0.0F, 0.0F, 0.0F);
            addBlendState = false;
        }

        public void capture(AdaEGL20 egl) {
            shaderName = Renderer.shaderName;
            center.set(Renderer.centerVector);
            matrix.fromMatrix(egl.getViewModelMatrix());
            // The color and offset are copied element by element into this record's own arrays, so
            // later changes to the returned arrays do not reach the snapshot.
            float[] currentColor = egl.getColor();
            color[0] = currentColor[0];
            color[1] = currentColor[1];
            color[2] = currentColor[2];
            color[3] = currentColor[3];
            topFlag = egl.isTopRender() ? 0 : 1;
            sortLayer = Renderer.peekSortLayer();
            addBlend = egl.isAddBlend();
            float[] offsetArgs = BaseRenderer.getVec2Arg(egl);
            offset[0] = offsetArgs[0];
            offset[1] = offsetArgs[1];
            // The listener active at queue time, put back while this draw executes.
            savedListener = Renderer.currentListener;
        }

        public void invertMatrix() {
            matrix.m01 = -matrix.m01;
            matrix.m11 = -matrix.m11;
            matrix.m21 = -matrix.m21;
        }

        public void execute(AdaEGL20 egl) {
            ShaderManager.useShader(shaderName);
            // The center is only sent to GL when it differs from the previous draw's, which is why
            // resetStatics runs before each replay.
            boolean centerChanged = center.x != lastCenter.x || center.y != lastCenter.y;
            if (centerChanged) {
                lastCenter.x = center.x;
                lastCenter.y = center.y;
                egl.setCenter(center.x, center.y);
            }

            egl.setViewModelMatrix(matrix);
            egl.setColor(color);
            // A nonzero offset is applied only for this draw and set back to zero after the
            // switch.
            boolean hasOffset = offset[0] != 0.0F || offset[1] != 0.0F;
            if (hasOffset) {
                BaseRenderer.setVec2Arg(egl, offset[0], offset[1]);
            }

            if (addBlend != addBlendState) {
                egl.setAddBlend(addBlend);
                addBlendState = addBlend;
            }

            // topFlag 0 means top render was on at capture; it is turned on for this draw and off
            // again afterwards, matching the off state renderDeferred sets.
            if (topFlag == 0) {
                egl.setTopRender(true);
            }

            // Restores the listener from queue time so callbacks made while drawing see the same
            // listener; Renderer keeps it after the draw ends.
            Renderer.currentListener = savedListener;
            switch (kind) {
                case 0:
                    ((Composite) target).drawSprite(egl, arg3, arg4, (ObjectList) arg1);
                    break;
                case 1:
                    ((ParticleEmitter) target).render(egl, arg3);
                    break;
                case 2:
                    // Opaque meshes write depth only for their own batches; translucent ones keep
                    // the depth mask off that renderDeferred set.
                    boolean opaque = !((Mesh) target).isTranslucent();
                    if (opaque) {
                        egl.glDepthMask(true);
                    }

                    ((Mesh) target).renderBatches(egl, (ScratchBuffer) arg1, (String[]) arg2, false);
                    if (opaque) {
                        egl.glDepthMask(false);
                    }
                    break;
                case 3:
                    // The animation draws with overlayPass true, so isVisible returns true and
                    // getCapturedMatrix uses the view-model matrix for it.
                    Renderer.overlayPass = true;
                    ((Animation) target).drawFrame(egl, arg3, arg4, (ObjectList) arg1);
                    Renderer.overlayPass = false;
                    break;
                case 4:
                    ((CachedImage) target).drawOps(egl, arg3);
                    break;
                case 5:
                    TextRenderer namedText = (TextRenderer) target;
                    // Restores the text style snapshotted by saveState when the draw was queued.
                    namedText.restoreState((byte[]) arg1);
                    namedText.drawString(egl, (String) arg2);
                    break;
                case 6:
                    TextRenderer idText = (TextRenderer) target;
                    idText.restoreState((byte[]) arg1);
                    idText.drawId(egl, arg3);
            }

            // Drops the reference held by the pooled record; Renderer.currentListener keeps the
            // value.
            savedListener = null;
            if (topFlag == 0) {
                egl.setTopRender(false);
            }

            if (hasOffset) {
                BaseRenderer.setVec2Arg(egl, 0.0F, 0.0F);
            }
        }
    }

    /**
     * A node in a per-layer tree linked by parent. Commands queued into a space live in its
     * chunked commandLists; draw runs them, then draws its children, and a space with a camera and
     * no camera above it collects and replays the subtree's deferred draws.
     */
    public static class RenderSpace {
        public RenderSpace parent;
        public Camera camera;
        public int layer;
        public String name;
        public ObjectList commandLists = new ObjectList();
        public ObjectList localList;
        public ObjectList savedList;
        public ObjectList commandList;

        // Only the outermost space with a camera collects its draws into its own list
        private void enter(AdaEGL20 egl) {
            if (camera != null && findAncestorCamera() == null) {
                // truncate empties the reused slot before the subtree's draws are collected into
                // it.
                localList = drawLists[drawListIndex++];
                localList.truncate();
                savedList = currentList;
                currentList = localList;
                // The camera is applied before draw rebuilds cullFrustum from the projection
                // matrix.
                camera.apply(egl);
            }

        }

        private void takeCommandList() {
            // commandListPool has 64 entries shared by all spaces, and commandListIndex only goes
            // back to zero in resetState or after renderNested returns.
            commandList = commandListPool[commandListIndex++];
            // The chunk is emptied before use because pool entries are reused across frames.
            commandList.clear();
            commandLists.add(commandList);
        }

        private void leave(AdaEGL20 egl) {
            // Must repeat exactly the test made in enter, or drawListIndex and currentList would be
            // popped without a matching push.
            if (camera != null && findAncestorCamera() == null) {
                if (localList.size() > 0) {
                    // The subtree's collected draws are sorted and replayed here, after all of the
                    // subtree's commands and children have run.
                    renderDeferred(egl, localList);
                }

                // Releases the slot taken in enter; drawLists acts as a stack of depth eight,
                // including the slot resetFrame takes for the root list.
                drawListIndex--;
                currentList = savedList;
            }

        }

        private Camera findAncestorCamera() {
            for (RenderSpace ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
                if (ancestor.camera != null) {
                    return ancestor.camera;
                }
            }

            return null;
        }

        public Camera getCamera() {
            // Only even (world) layers get a camera; on odd (overlay) layers this returns null
            // unless camera was already set.
            if (camera == null && layer % 2 == 0) {
                // The camera comes from cameraPool and is reset before its first use.
                camera = cameraPool[cameraIndex++];
                camera.reset();
            }

            return camera;
        }

        public void init(int layer, RenderSpace parent, String name) {
            this.parent = parent;
            this.layer = layer;
            this.name = name;
            // A pooled space may have been used before, so its chunks and camera are dropped and
            // one fresh chunk is taken.
            commandLists.clear();
            camera = null;
            takeCommandList();
        }

        public void draw(AdaEGL20 egl, ObjectList spaces) {
            // Outside renderNested each space brackets its drawing with push and pop; while nested
            // this is skipped, so matrix changes made by the nested commands are not undone here.
            if (!isNested()) {
                egl.pushMatrix();
            }

            // A matrix stored by op 95, usually from the parent's commands earlier in the same
            // frame, replaces the current view-model matrix.
            Matrix stored = (Matrix) matrixMaps[layer].get(name);
            if (stored != null) {
                egl.setViewModelMatrix(stored);
            }

            enter(egl);
            cullFrustum.fromMatrix(egl.getProjectionMatrix());

            for (int i = 0; i < commandLists.size(); i++) {
                executeCommands(egl, (ObjectList) commandLists.get(i));
            }

            // Children are found by scanning the whole layer list for entries whose parent is this
            // space, and are drawn in the order they were created.
            if (spaces != null) {
                for (int i = 0; i < spaces.size(); i++) {
                    RenderSpace child = (RenderSpace) spaces.get(i);
                    if (child.parent == this) {
                        child.draw(egl, spaces);
                    }
                }
            }

            leave(egl);
            if (!isNested()) {
                egl.popMatrix();
            }

        }

        public void add(RenderCommand command) {
            // Each command list holds at most 64 commands; when full, a fresh one is taken from
            // commandListPool and appended to commandLists, so commands keep their queue order.
            if (commandList.size() >= 64) {
                takeCommandList();
            }

            commandList.add(command);
        }
    }
}

/*
 * Abstract engine host that the platform adapter drives through frame, lifecycle, input and sensor
 * callbacks. The constructor runs the edition script, fits the screen between the configured
 * minimum and maximum logical sizes, initializes the rendering and audio subsystems, and then
 * calls reload to run the config script and enter the initial state. Script states are a current
 * ScriptBridge plus a stack of paused ones, managed by changeState, nextState and flushStates.
 * updateFrame advances the script scheduler and paintFrame renders; both are synchronized with
 * hideNotify, showNotify and destroyEGL, and they share the paused and exit flags. Networking and
 * downloading are optional, and each is inactive until connect or startDownload creates it.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL20;
import adapter.AdaManager;
import adapter.AdaResource;
import adapter.AdaSupport;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class GameCore implements AdaManager {
    /**
     * Frame-rate history for pushFrameRate: index 0 holds the rate before the current one, and
     * index 1 holds the rate before that, which is what getPreviousFrameRate reports.
     */
    private static int[] previousFrameRates = {100, 100};
    private static int frameRate = 100;
    /**
     * Counts updateFrame passes that reach the script scheduler.
     */
    private static int frameCount = 0;
    private AdaDownloader downloader;
    private network.SendBuffer sendBuffer;
    private network.ReceiveBuffer receiveBuffer;
    private network.Connection connection;
    /**
     * Set by setViewSize; the next paintFrame renders into the resized viewport, captures its
     * pixels, clears the flag and restores the viewport.
     */
    private boolean resizePending;
    private ScriptBridge currentState;
    private boolean exitRequested;
    private boolean paused;
    private long lastUpdateTime;
    private long hideTime;
    /**
     * Sensor axes scaled by 10 and truncated toward zero, so 0.98 is stored as 9.
     */
    private int[] gravity = new int[3];
    private boolean inputEnabled = true;
    /**
     * Paused states; the last element is the most recently pushed one, and nextState resumes it.
     */
    protected common.LinkedDeque stateStack = new common.LinkedDeque();
    protected AdaSupport support;
    protected AdaContext context;
    private ScriptBridge startState;
    private float scale;
    private float screenRatio;
    private int viewWidth;
    private int viewHeight;

    public GameCore(AdaSupport support, AdaContext context) {
        this.support = support;
        this.context = context;
        this.startState = new ScriptBridge(this);
        AdaResource.usePatch(true);
        loadConfig("edition.cs");
        float maxW = GameSettings.getInt("MaxScreenW");
        float maxH = GameSettings.getInt("MaxScreenH");
        float minW = GameSettings.getInt("MinScreenW");
        float minH = GameSettings.getInt("MinScreenH");
        int[] screenSize = context.getScreenSize();
        float screenW = screenSize[0];
        float screenH = screenSize[1];
        // A screen at or below the minimum aspect fits the minimum width and grows the logical
        // height; for example, a 1024x768 screen with min 800x480 and max height 720 gives scale
        // 1.28 and height 600, which is within 720, so ScreenH is 600 and zoom is 1.25.
        if (screenW / screenH <= minW / minH) {
            this.scale = screenW / minW;
            float scaled = screenH / this.scale;
            if (scaled > maxH) {
                this.screenRatio = screenH / maxH;
            } else {
                this.screenRatio = this.scale;
                maxH = scaled;
            }
            extend.Camera.setZoom(maxH / minH);
            maxW = minW;
        } else {
            this.screenRatio = screenH / minH;
            float scaled = screenW / this.screenRatio;
            if (scaled > maxW) {
                this.scale = screenW / maxW;
                maxH = minH;
            } else {
                this.scale = this.screenRatio;
                maxW = scaled;
                maxH = minH;
            }
        }
        // Written as script globals whose names start with an uppercase letter, so reload does not
        // remove them.
        GameSettings.setInt("ScreenW", (int) maxW);
        GameSettings.setInt("ScreenH", (int) maxH);
        MemoryManager.initBudget();
        engine.detail.VideoMemory.init();
        CachedImage.reserveIndexBuffer();
        MusicPlayer.initCache();
        extend.ShapeRenderer.initCircleBuffer();
        int visibleW = (int) Math.min(maxW, screenW);
        int visibleH = (int) Math.min(maxH, screenH);
        // The initial capture size is the logical size clamped to the screen and then to 1024x512;
        // setViewSize replaces it.
        this.viewWidth = Math.min(1024, visibleW);
        this.viewHeight = Math.min(512, visibleH);
        // Must run last, because config.cs and the initial state rely on the settings and
        // subsystems set up above.
        this.reload();
    }

    /**
     * Lists the current script call trace one entry per CRLF-terminated line, then appends the
     * exception's text.
     */
    private String buildStackTrace(Exception ex) {
        StringBuffer buffer = new StringBuffer("Call function stack :").append("\r\n");
        common.ObjectList trace = ScriptContext.getTrace();
        for (int i = 0; i < trace.size(); i++) {
            buffer.append(trace.get(i)).append("\r\n");
        }
        return buffer.append(ex).toString();
    }

    public static void incrementFrame() {
        frameCount++;
    }

    /**
     * Clamps the rate to 0..100. A positive rate shifts the history, resetting it to 100 if the
     * current rate is 0, and zero clears it; for example, rates 100, then 50, then 30 leave the
     * history at [50, 100].
     */
    public static void pushFrameRate(int rate) {
        int clamped = Math.max(0, Math.min(rate, 100));
        if (clamped > 0) {
            if (frameRate != 0) {
                previousFrameRates[1] = previousFrameRates[0];
                previousFrameRates[0] = frameRate;
            } else {
                previousFrameRates[1] = 100;
                previousFrameRates[0] = 100;
            }
        } else {
            previousFrameRates[1] = 0;
            previousFrameRates[0] = 0;
        }
        frameRate = clamped;
    }

    private void receiveMessage(engine.detail.ScriptValue value, network.ReceiveBuffer buffer) {
        try {
            buffer.read(value);
        } catch (Exception ex) {
            // Read failures are rethrown with code 4, quoting the buffer's sequence and code.
            throw new EngineException(4, "Rece message error " + buffer.sequence() + ":" + buffer.code());
        }
    }

    private void sendMessage(engine.detail.ScriptValue value, network.SendBuffer buffer) {
        try {
            // A type 5 value is written whole, and type 0 becomes a kind-5 marker plus end marker
            // 0; any other type adds no payload after the header.
            if (value.getType() == 5) {
                buffer.write(value);
            } else if (value.getType() == 0) {
                buffer.writeKind(5);
                buffer.writeEnd(0);
            }
        } catch (Exception ex) {
            throw new EngineException(4, "Send message error " + value);
        }
    }

    public static int getFrameCount() {
        return frameCount;
    }

    public static int getFrameRate() {
        return frameRate;
    }

    private void captureFrame(AdaEGL20 egl) {
        // Reads one row per call into this 16384-byte direct buffer, so a row of viewWidth*4 bytes
        // must fit, which allows at most 4096 pixels.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16384);
        // For example, 1024x512 needs 2,097,152 bytes, and that amount is reserved with
        // MemoryManager before allocation.
        int size = this.viewWidth * this.viewHeight * 4;
        MemoryManager.tryReserve(size);
        byte[] pixels = new byte[size];
        for (int row = 0; row < this.viewHeight; row++) {
            // GL rows start at the bottom, so reading row viewHeight-row-1 stores the image
            // top-down in pixels.
            egl.glReadPixels(0, this.viewHeight - row - 1, this.viewWidth, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            buffer.get(pixels, this.viewWidth * 4 * row, this.viewWidth * 4);
            ((Buffer) buffer).clear();
        }
        this.onFrameCaptured(this.viewWidth, this.viewHeight, pixels);
    }

    public static int getPreviousFrameRate() {
        return previousFrameRates[1];
    }

    private void loadConfig(String path) {
        // Each script runs in a throwaway context on startState: load, call Main_0, then dispose.
        // It is used for edition.cs at construction and for config.cs on every reload.
        ScriptContext script = ScriptContext.create(this.startState, 0, 0, 0, true);
        script.load(path);
        script.call("Main_0", null);
        script.dispose();
    }

    public String getProperty(String key) {
        return (String) this.context.getProperty(key);
    }

    public void setViewSize(int width, int height) {
        // The flag is picked up by the next paintFrame.
        this.context.skipSwap(2);
        this.resizePending = true;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void onFrameCaptured(int width, int height, byte[] pixels) {
    }

    public void onPrepaint(AdaEGL20 egl) {
    }

    /**
     * Fills value with an empty string when there is no connection or no message (code 0), and
     * with null when the buffer code is -1. Otherwise it builds a list of [code, 2] and reads the
     * payload into it.
     */
    public void handleMessage(engine.detail.ScriptValue value) {
        if (this.connection == null) {
            value.setString("");
        } else {
            this.connection.receive(this.receiveBuffer);
            if (this.receiveBuffer.code() == -1) {
                value.setNull();
            } else if (this.receiveBuffer.code() == 0) {
                value.setString("");
            } else {
                // Positive sequences must exceed the lastReceCode global, and repeats are dropped;
                // reload removes that global, because 'l' sorts after 'Z', so GameSettings.getInt
                // then returns 0 and any positive sequence is accepted again.
                if (this.receiveBuffer.sequence() > 0) {
                    if (this.receiveBuffer.sequence() <= GameSettings.getInt("lastReceCode")) {
                        extend.Logger.log("Duplicate server message " + this.receiveBuffer.sequence() + ":" + GameSettings.getInt("lastReceCode"));
                        value.setString("");
                        return;
                    }
                    GameSettings.setInt("lastReceCode", this.receiveBuffer.sequence());
                }
                common.ObjectList args = new common.ObjectList();
                args.add(new engine.detail.ScriptValue(this.receiveBuffer.code()));
                args.add(new engine.detail.ScriptValue(2));
                engine.detail.ScriptValue result = new engine.detail.ScriptValue(args);
                value.assign(result);
                this.receiveMessage(result, this.receiveBuffer);
            }
        }
    }

    public void connect(String host, int port, int timeoutMs, int flags) {
        // The send buffer holds 64 KiB and the receive buffer 256 KiB.
        this.connection = new network.Connection(host, port, timeoutMs, flags);
        this.sendBuffer = new network.SendBuffer(65536);
        this.receiveBuffer = new network.ReceiveBuffer(262144);
    }

    /**
     * With pushCurrent the current state is paused and kept on the stack for nextState; otherwise
     * it is stopped. The new state comes from the subclass's createState either way.
     */
    public void changeState(String name, boolean pushCurrent) {
        if (this.currentState != null) {
            if (pushCurrent) {
                this.stateStack.addLast(this.currentState);
                this.currentState.pauseRuntime();
            } else {
                this.currentState.stopRuntime();
            }
        }
        this.currentState = this.createState(name);
    }

    public void flushStates(boolean includeCurrent) {
        common.ObjectList states = new common.ObjectList();
        // Empties the stack first-to-last before stopping anything, so stopRuntime runs with the
        // stack already empty.
        while (this.stateStack.size() > 0) {
            states.add(this.stateStack.removeFirst());
        }
        if (includeCurrent && this.currentState != null) {
            states.add(this.currentState);
            this.currentState = null;
        }
        for (int i = 0; i < states.size(); i++) {
            ((ScriptBridge) states.get(i)).stopRuntime();
        }
    }

    /**
     * Writes the command, sequence and size header, then the payload. It returns true without
     * sending when no connection exists, for example after resetConnection.
     */
    public boolean sendRequest(int command, int sequence, int size, engine.detail.ScriptValue value) {
        boolean sent;
        if (this.connection == null) {
            sent = true;
        } else {
            this.sendBuffer.writeCommand(command);
            this.sendBuffer.writeSequence(sequence);
            this.sendBuffer.writeSize(size);
            this.sendMessage(value, this.sendBuffer);
            sent = this.connection.send(this.sendBuffer);
        }
        return sent;
    }

    public void onPostpaint(AdaEGL20 egl) {
    }

    /**
     * Does nothing until startDownload has created a downloader.
     */
    public void requestDownload(String url, boolean resume) {
        if (this.downloader != null) {
            this.downloader.setRequest(url, resume);
        }
    }

    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        // Clears queued gestures so input from before the toggle is not replayed.
        GestureQueue.reset();
    }

    public boolean openUrl(String url) {
        return this.context.platformRequest(url);
    }

    public abstract ScriptBridge createState(String name);

    public void startDownload(String url) {
        // The previous downloader is closed before it is replaced, so only one is open.
        if (this.downloader != null) {
            this.downloader.close();
        }
        this.downloader = new AdaDownloader(url);
    }

    @Override
    public void destroy() {
        if (this.downloader != null) {
            this.downloader.close();
        }
        if (this.connection != null) {
            this.connection.close();
        }
    }

    @Override
    public synchronized void destroyEGL(AdaEGL20 egl) {
        // Drops all GL-backed caches; being synchronized, this never overlaps paintFrame.
        Renderer.resetState();
        engine.detail.VideoMemory.clear();
        ParticleEmitter.clearCache(egl);
        CachedImage.releaseShared(egl);
        Module.flushPrimary(egl);
        TextRenderer.clearTextures(egl);
        ShaderManager.release(egl);
    }

    public void reload() {
        this.lastUpdateTime = System.currentTimeMillis();
        // Stops every stacked state and the current one before the script globals are rebuilt.
        this.flushStates(true);
        common.ChainedHashMap.EntryIterator iterator = ScriptContext.globals.keys();
        common.ObjectList names = new common.ObjectList();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Removes globals whose first character sorts after 'Z', such as lowercase names, and
            // keeps uppercase settings. Keys are collected first so that removal happens outside
            // the iteration.
            if (key.charAt(0) > 'Z') {
                names.add(key);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            ScriptContext.removeGlobal((String) names.get(i));
        }
        loadConfig("config.cs");
        this.cancelDownload();
        if (this.connection != null) {
            this.connection.close();
        }
        this.connection = null;
        // Enters the initial state without pushing, since the stack was just flushed.
        this.changeState(this.getInitialState(), false);
    }

    public void nextState() {
        // With no paused state to return to, it releases the downloader and connection, and the
        // current state is left running.
        if (this.stateStack.size() < 1) {
            this.destroy();
            return;
        }
        if (this.currentState != null) {
            this.currentState.stopRuntime();
        }
        ScriptBridge state = (ScriptBridge) this.stateStack.removeLast();
        state.resumeRuntime();
        this.currentState = state;
    }

    public ScriptBridge getState() {
        return this.currentState;
    }

    @Override
    public int getFramePerSecond() {
        return GameSettings.getInt("FramesPerSecond");
    }

    @Override
    public void gravityChanged(float x, float y, float z) {
        this.gravity[0] = (int) (x * 10.0F);
        this.gravity[1] = (int) (y * 10.0F);
        this.gravity[2] = (int) (z * 10.0F);
    }

    public float getScale() {
        return this.scale;
    }

    @Override
    public synchronized void hideNotify() {
        // hideTime is later checked by updateFrame to exit pausable games after a long time
        // hidden. Pausable games only mute music, while others pause it.
        this.hideTime = System.currentTimeMillis();
        if (this.isPausable()) {
            MusicPlayer.setMuted(true);
        } else {
            MusicPlayer.pauseAll();
        }
        GestureQueue.reset();
        Renderer.resetState();
        // Stops paintFrame; updateFrame keeps running only when isPausable is true.
        this.paused = true;
    }

    public float getScreenRatio() {
        return this.screenRatio;
    }

    public void exitApplication() {
        this.context.exitApplication();
        this.exitRequested = true;
    }

    public int getGravityX() {
        return this.gravity[0];
    }

    @Override
    public void keyPressed(int keyCode) {
    }

    @Override
    public void keyReleased(int keyCode) {
    }

    public int getGravityY() {
        return this.gravity[1];
    }

    public int getGravityZ() {
        return this.gravity[2];
    }

    public abstract boolean isPausable();

    public abstract String getInitialState();

    public void cancelDownload() {
        if (this.downloader != null) {
            this.downloader.close();
        }
        this.downloader = null;
    }

    @Override
    public synchronized void paintFrame(AdaEGL20 egl, boolean skinned) {
        // Nothing is drawn after exitApplication or while hidden.
        if (!this.exitRequested && !this.paused) {
            this.onPrepaint(egl);
            if (this.resizePending) {
                egl.changeViewPort(this.viewWidth, this.viewHeight);
            }
            // Releases queued GPU resources and polls gestures before rendering, so the frame sees
            // current input.
            ParticleEmitter.deleteBuffers(egl);
            CachedImage.releasePool(egl);
            Module.flushSecondary(egl);
            TextRenderer.checkStrings(egl);
            GestureQueue.poll();
            extend.RenderTicker.tick();
            try {
                engine.detail.BaseRenderer.setSkinned(skinned);
                egl.resetMatrixStack();
                Renderer.renderFrame(egl, this.currentState, this.scale, this.screenRatio, skinned);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                // Render failures are rethrown with code 4 and the script call trace appended.
                throw new EngineException(4, this.buildStackTrace(ex));
            }
            if (this.resizePending) {
                this.resizePending = false;
                // Captures the frame just rendered at the new view size, before the viewport is
                // restored.
                this.captureFrame(egl);
                egl.resetViewPort();
            }
            this.onPostpaint(egl);
        }
    }

    @Override
    public void pointerDragged(int x, int y) {
        if (this.inputEnabled) {
            // Gesture kinds are 2 for drag, 1 for press and 0 for release; events are dropped
            // while input is disabled.
            GestureQueue.push(x, y, 2);
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        if (this.inputEnabled) {
            GestureQueue.push(x, y, 1);
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        if (this.inputEnabled) {
            GestureQueue.push(x, y, 0);
        }
    }

    public int getContentSize() {
        // This and the other download accessors require a live downloader, which is created by
        // startDownload and set to null by cancelDownload and reload.
        return this.downloader.getContentSize();
    }

    public void download() {
        this.downloader.download();
    }

    public int getReceiveSize() {
        return this.downloader.getReceiveSize();
    }

    @Override
    public synchronized void showNotify() {
        // Mirrors hideNotify: restores music the same way it was silenced and clears stale input.
        if (this.isPausable()) {
            MusicPlayer.setMuted(false);
        } else {
            MusicPlayer.resumeAll();
        }
        GestureQueue.reset();
        Renderer.resetState();
        this.paused = false;
    }

    public byte[] getContent() {
        return this.downloader.getContent();
    }

    public void resetConnection() {
        // After this, sendRequest reports success without sending, and handleMessage yields an
        // empty string until connect is called again.
        this.sendBuffer = null;
        this.receiveBuffer = null;
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    @Override
    public synchronized void updateFrame() {
        // Runs while visible, and also while hidden for pausable games, so that the background
        // exit timer below can fire.
        if (!this.exitRequested && (!this.paused || this.isPausable())) {
            // Quit after ten minutes in the background
            if (this.paused && this.isPausable() && System.currentTimeMillis() - this.hideTime > 600000L) {
                this.exitApplication();
            } else {
                extend.UpdateTicker.tick();
                try {
                    // The frame counter increases only on passes that run the scheduler.
                    incrementFrame();
                    Renderer.resetState();
                    ScriptContext.runScheduler();
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    throw new EngineException(4, this.buildStackTrace(ex));
                }
            }
        }
    }
}

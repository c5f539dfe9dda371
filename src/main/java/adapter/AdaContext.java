/*
 * Runs a game loop on an Android surface view and manages its own EGL context instead of using a
 * GLSurfaceView renderer. Surface callbacks arrive on the view's callback thread. Each one posts a
 * numbered event and blocks on a shared lock until frameProcess, called by whichever thread drives
 * frames, creates, resizes or tears down the EGL objects and wakes it. This keeps every EGL and GL
 * call on the frame thread. frameProcess then runs the manager's update, paints and swaps, and
 * sleeps out the rest of the frame budget. Keys, touches and accelerometer readings are forwarded
 * to the manager as they arrive.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends GLSurfaceView implements SurfaceHolder.Callback {
    /**
     * Wraps one EGL display, config, context and window surface. Construction initializes the
     * display and creates an OpenGL ES 2 context. createSurface must run before any drawing or
     * swap, and it binds the context to the calling thread.
     */
    private class GLContext {
        private EGL10 egl = (EGL10)EGLContext.getEGL();
        private EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        private EGLContext context;
        private EGLConfig eglConfig;
        private EGLSurface surface;

        public GLContext(int[] configAttribs) {
            egl.eglInitialize(display, new int[2]);

            /*choose config*/
            EGLConfig[] config = new EGLConfig[1];
            int[] count = new int[1];
            // Only one config is requested, so the first match is used; count receives how many
            // matched.
            egl.eglChooseConfig(display, configAttribs, config, 1, count);
            eglConfig = config[0];

            /*create context*/
            context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE });
        }

        /**
         * Replaces any existing window surface: the old one is unbound and destroyed first, then a
         * new one is created on holder and made current on the calling thread.
         */
        public GL createSurface(SurfaceHolder holder) {
            /*delete old surface*/
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
            }

            /*create window suface*/
            surface = egl.eglCreateWindowSurface(display, eglConfig, holder, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            return context.getGL();
        }
        
        /**
         * Releases in reverse order of creation: surface, then context, then the display
         * connection. Each handle is nulled, so a repeated call does nothing.
         */
        public void destroy() {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                surface = null;
            }

            if (context != null) {
                egl.eglDestroyContext(display, context);
                context = null;
            }

            if (display != null) {
                egl.eglTerminate(display);
                display = null;
            }
        }

        /**
         * Presents the back buffer of the current surface; valid only after createSurface.
         */
        public void swap() {
            egl.eglSwapBuffers(display, surface);
        }
    }

    /**
     * Static, so every instance shares one lock; it pairs the wait in waitSurfaceEvent with the
     * notify in frameProcess.
     */
    private static final Object surfaceLock = new Object();

    private SensorEventListener listener = null;
    private SensorManager seManager = null;
    private Sensor sensor = null;

    private AdaApplication application;
    private AdaManager adaManager;
    private SurfaceHolder holder;
    private GLContext context;
    private AdaEGL20 adagl;

    /**
     * Reused by getRunInfo, so each call overwrites the array that earlier callers received.
     */
    private int[] info = new int[3];
    /**
     * frameTime is the ms the whole previous frame took, updateTime the ms spent in updateFrame,
     * fps the rate derived from frameTime.
     */
    private int frameTime, updateTime, fps;
    private int screenW, screenH;
    private int lastKeyCode;
    private boolean lastKeyDown;
    /**
     * shown follows showNotify and hideNotify; drawable is true between a changed and a destroyed
     * surface event. Painting needs both.
     */
    private boolean shown, drawable;
    /**
     * Frame counters set by skipPaint and skipSwap and counted down once per frame in
     * frameProcess.
     */
    private int skipPaint, skipSwap;
    /**
     * Pending surface event: 0 none, 1 created, 2 destroyed, 3 changed.
     */
    private int surfaceEvent;

    public AdaContext(AdaApplication app) {
        super(app);
        final AdaManager manager = app.getAdaManager(this);
        application = app;
        adaManager = manager;

        // The accelerometer is registered here and forwarded straight to the manager. destroy()
        // unregisters it.
        seManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensor = seManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
            public void onSensorChanged(SensorEvent event) {
                // Passes the raw x, y and z acceleration values unchanged.
                manager.gravityChanged(event.values[0], event.values[1], event.values[2]);
            }            
        };
        seManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);

        holder = getHolder();
        holder.addCallback(this);
        // Focus in touch mode lets the view keep receiving key events for onKeyDown and onKeyUp.
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    /**
     * Sleeps only for a positive time; an interrupted sleep simply ends early.
     */
    private void delay(long time) {
        try {
            if (time > 0) {
                Thread.sleep(time);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs once the size is known: the previous AdaEGL20 is released through the manager and a new
     * one is built for screenW by screenH. The EGL surface itself is not recreated here.
     */
    private void onSurfaceChanged() {
        System.out.println("onSurfaceChanged");
        if (adagl != null) adaManager.destroyEGL(adagl);
        adagl = new AdaEGL20(screenW, screenH);
    }

    private void onSurfaceCreated() {
        System.out.println("onSurfaceCreated");
        try {
            // Asks for an ES 2 window config with at least one stencil bit and 16 depth bits; any
            // failure is printed and frame processing continues.
            context = new GLContext(new int[] { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                                                EGL14.EGL_STENCIL_SIZE, 1, EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE });
            context.createSurface(holder);

            // These GL state calls act on the context that createSurface just made current on this
            // thread.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glEnable(GLES20.GL_DITHER);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glClearStencil(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The AdaEGL20 is released before the EGL context goes away, and the whole GLContext, display
     * included, is torn down; the next created event builds a fresh one.
     */
    private void onSurfaceDestroyed() {
        System.out.println("onSurfaceDestroyed");
        adaManager.destroyEGL(adagl);
        adagl = null;
        context.destroy();
    }

    /**
     * Runs on the surface callback thread: it stores the event and blocks until frameProcess has
     * applied it and notified, so the callback does not return before the GL side has caught up.
     * An interrupted wait returns silently.
     */
    private void waitSurfaceEvent(int event) {
        try {
            synchronized(surfaceLock) {
                surfaceEvent = event;
                surfaceLock.wait();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops accelerometer updates and shuts down the manager; GL objects are left to the
     * surface-destroyed path.
     */
    public void destroy() {
        seManager.unregisterListener(listener);
        adaManager.destroy();
    }

    public void exitApplication() {
        application.finish();
    }

    /**
     * Paints and swaps at once, outside the frame timing, ignoring skipSwap and isBufferRender,
     * and only while a surface is ready and the view is shown. Must run on the thread that holds
     * the EGL context.
     */
    public void forcePaint() {
        if (drawable && shown) {
            adaManager.paintFrame(adagl, false);
            context.swap();
        }
    }

    public void frameProcess() {
        // Frame budget in ms using integer division: 30 frames per second gives 33.
        final int MSPF = 1000/adaManager.getFramePerSecond();
        final long begin = System.currentTimeMillis();

        /*process surface event*/
        if (surfaceEvent > 0) {
            switch(surfaceEvent) {
            case 1: onSurfaceCreated(); break;
            case 2: onSurfaceDestroyed(); drawable = false; break;
            case 3: onSurfaceChanged(); drawable = true; break;
            }            
            synchronized(surfaceLock) {
                surfaceEvent = 0;
                surfaceLock.notify();
            }
        }

        /*run application*/
        final long ubegin = System.currentTimeMillis();
        adaManager.updateFrame();
        updateTime = (int) (System.currentTimeMillis() - ubegin);

        /*paint frame*/
        long delay = frameTime - MSPF;
        if (drawable && shown && skipPaint == 0) {
            // The second argument tells the manager that the previous frame overran.
            adaManager.paintFrame(adagl, delay > 0);
            if (skipSwap == 0) {
                // There is no swap after an overrun frame or when AdaEGL20 renders to a buffer;
                // skipSwap frames are painted but not swapped.
                if (!adagl.isBufferRender() && delay < 1) {
                    context.swap();
                }
            } else {
                --skipSwap;
            }
        }

        // Overrun clamped to 0..MSPF. Continuing the example, a delay of 17 gives 17, so this
        // frame's sleep is cut by 17 ms and fps is left unchanged.
        final long overrun = Math.max(0, Math.min(delay, MSPF));
        frameTime = (int) (System.currentTimeMillis() - begin);
        // fps is recomputed only after an on-time previous frame, and only for a nonzero
        // frameTime, which avoids dividing by zero; a 25 ms frame gives 40.
        if (frameTime > 0 && overrun < 1) {
            fps = 1000 / frameTime;
        }
        if (skipPaint == 0) {
            // Sleeps the rest of the frame budget minus any overrun. For example, MSPF 33 and
            // frameTime 20 sleeps 13 ms. While paint is being skipped, frames run back-to-back with
            // no sleep.
            delay(MSPF - frameTime - overrun);
        } else {
            --skipPaint;
        }
    }

    /**
     * Returns null for every key.
     */
    public Object getProperty(String key) {
        return null;
    }

    /**
     * Timing from the latest completed frameProcess: frame ms, update ms and fps, in that order.
     */
    public int[] getRunInfo() {
        info[0] = frameTime;
        info[1] = updateTime;
        info[2] = fps;
        return info;
    }

    /**
     * Reports the display size in pixels, which can differ from the surface size held in screenW
     * and screenH.
     */
    public int[] getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The manager is notified before painting stops.
     */
    public void hideNotify() {
	adaManager.hideNotify();
        shown = false;
    }

    /**
     * Auto-repeat of a held key is filtered: a second down of the same key is not forwarded. Both
     * paths still return the superclass onKeyDown result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ok;
        if (lastKeyCode == keyCode && lastKeyDown) {
            ok = super.onKeyDown(keyCode, event);
        } else {
            lastKeyCode = keyCode;
            lastKeyDown = true;
            adaManager.keyPressed(keyCode);
            ok = super.onKeyDown(keyCode, event);
        }
        return ok;
    }

    /**
     * Mirrors onKeyDown: a repeated up of the same key is not forwarded. A down of another key in
     * between changes lastKeyCode, so the first key's later up is still forwarded.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ok;
        if (lastKeyCode == keyCode && !lastKeyDown) {
            ok = super.onKeyUp(keyCode, event);
        } else {
            lastKeyCode = keyCode;
            lastKeyDown = false;
            adaManager.keyReleased(keyCode);
            ok = super.onKeyUp(keyCode, event);
        }
        return ok;
    }

    /**
     * Coordinates are truncated to ints. Only the plain DOWN, UP and MOVE actions are forwarded;
     * any other action is dropped but still reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN: adaManager.pointerPressed(x, y); break;
        case MotionEvent.ACTION_UP: adaManager.pointerReleased(x, y); break;
        case MotionEvent.ACTION_MOVE: adaManager.pointerDragged(x, y); break;
        }
        return true;
    }

    /**
     * Opens url with whatever activity handles ACTION_VIEW; returns true whenever startActivity
     * returns.
     */
    public boolean platformRequest(String url) {
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        application.startActivity(request);
        return true;
    }

    public void showNotify() {
        adaManager.showNotify();
        shown = true;
    }

    /**
     * Skips painting, and the end-of-frame sleep, for the next count frames.
     */
    public void skipPaint(int count) {
        skipPaint = count;
    }

    /**
     * Paints the next count frames without swapping them.
     */
    public void skipSwap(int count) {
        skipSwap = count;
    }

    /**
     * Stores the new surface size before posting the changed event, so onSurfaceChanged builds
     * AdaEGL20 with it.
     */
    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
        screenW = width;
        screenH = height;
        waitSurfaceEvent(3);
    }

    public void surfaceCreated(SurfaceHolder _holder) {
        waitSurfaceEvent(1);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        waitSurfaceEvent(2);
    }
}

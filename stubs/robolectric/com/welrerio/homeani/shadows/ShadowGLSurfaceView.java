/*
 * Drives the renderer from a daemon thread per view, passing null for every GL10 and EGLConfig
 * argument, where the platform passes live GL objects.
 */
package com.welrerio.homeani.shadows;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the GL surface that Robolectric lacks: Robolectric's own GLSurfaceView runs queued
 * events but never draws. Here, once the view is attached to a window, a thread of its own calls
 * the renderer's onSurfaceCreated and onSurfaceChanged (display size) once, then onDrawFrame for
 * each requestRender() (continuously in RENDERMODE_CONTINUOUSLY), and runs queueEvent runnables.
 * Nothing is drawn on a real surface. Detaching the view ends the thread, as on a device.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private static final List<ShadowGLSurfaceView> sLive = new ArrayList<ShadowGLSurfaceView>();

    @RealObject
    private GLSurfaceView mRealView;
    private GLSurfaceView.Renderer mRenderer;
    private Thread mThread;
    private final LinkedList<Runnable> mEvents = new LinkedList<Runnable>();
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean mRequestRender = true;
    private boolean mPaused;
    private boolean mAttached;
    private boolean mExit;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // A second call is not refused here, unlike the platform, which throws
        // IllegalStateException; while the thread still runs, it keeps drawing with the first
        // renderer.
        mRenderer = renderer;
        startThread();
    }

    @Implementation
    protected synchronized void setRenderMode(int renderMode) {
        // Modes other than the two constants are not rejected, unlike the platform, which throws
        // IllegalArgumentException.
        mRenderMode = renderMode;
        notifyAll();
    }

    @Implementation
    protected synchronized void requestRender() {
        mRequestRender = true;
        notifyAll();
    }

    @Implementation
    protected synchronized void queueEvent(Runnable r) {
        // A null runnable is not refused, unlike the platform, which throws
        // IllegalArgumentException.
        mEvents.add(r);
        notifyAll();
    }

    @Implementation
    protected synchronized void onPause() {
        // Returns at once; the platform's onPause waits for its GL thread to pause.
        mPaused = true;
    }

    @Implementation
    protected synchronized void onResume() {
        mPaused = false;
        mRequestRender = true;
        notifyAll();
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (this) {
            mAttached = true;
            notifyAll();
        }
        startThread();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        stopThread();
        synchronized (this) {
            mAttached = false;
        }
        reflector(GLSurfaceViewReflector.class, mRealView).onDetachedFromWindow();
    }

    /** The platform's own detach code: with no GL thread of its own it only tracks the window. */
    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    private synchronized void startThread() {
        if (mRenderer == null || (mThread != null && mThread.isAlive() && !mExit)) {
            return;
        }
        mExit = false;
        mRequestRender = true;
        final GLSurfaceView.Renderer renderer = mRenderer;
        mThread = new Thread(new Runnable() {
            public void run() {
                guardedRun(renderer);
            }
        }, "GLThread");
        mThread.setDaemon(true);
        synchronized (sLive) {
            sLive.add(this);
        }
        mThread.start();
    }

    private void stopThread() {
        Thread thread;
        synchronized (this) {
            mExit = true;
            notifyAll();
            thread = mThread;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void guardedRun(GLSurfaceView.Renderer renderer) {
        boolean created = false;
        while (true) {
            Runnable event = null;
            synchronized (this) {
                while (true) {
                    if (mExit) {
                        return;
                    }
                    if (!mEvents.isEmpty()) {
                        event = mEvents.removeFirst();
                        break;
                    }
                    if (mAttached && !mPaused
                            && (mRequestRender || mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                        mRequestRender = false;
                        break;
                    }
                    try {
                        wait(mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY ? 16 : 0);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (event != null) {
                event.run();
                continue;
            }
            if (!created) {
                created = true;
                renderer.onSurfaceCreated(null, null);
                int w = mRealView.getWidth();
                int h = mRealView.getHeight();
                if (w <= 0 || h <= 0) {
                    DisplayMetrics dm = mRealView.getResources().getDisplayMetrics();
                    w = dm.widthPixels;
                    h = dm.heightPixels;
                }
                renderer.onSurfaceChanged(null, w, h);
            }
            renderer.onDrawFrame(null);
        }
    }

    @Resetter
    public static void reset() {
        List<ShadowGLSurfaceView> live;
        synchronized (sLive) {
            live = new ArrayList<ShadowGLSurfaceView>(sLive);
            sLive.clear();
        }
        for (ShadowGLSurfaceView s : live) {
            s.stopThread();
        }
    }
}

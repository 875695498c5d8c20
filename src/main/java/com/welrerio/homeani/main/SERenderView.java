package com.welrerio.homeani.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.welrerio.homeani.scene.SESceneManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface of the 3D scene. Its renderer gives the scene manager the surface size and runs
 * one frame of the scene manager's loop per onDrawFrame. A translucent view lets the Flash
 * wallpaper behind it show through.
 */
public class SERenderView extends GLSurfaceView {

    public SERenderView(Context context, boolean translucent) {
        super(context);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                SESceneManager.getInstance().onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                SESceneManager.getInstance().onDrawFrame();
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}

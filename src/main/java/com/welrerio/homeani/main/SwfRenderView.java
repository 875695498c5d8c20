/*
 * Hosts a SWF player on an OpenGL ES 2 surface that draws only when a render is requested. The
 * constructor sets up the EGL settings, wires the renderer's frame callbacks to a
 * SwfPlayerController and creates the sound directory, all before the renderer is attached. Touch
 * input goes to static native calls on the controller. Pause and resume also stop and restart the
 * sound.
 */
package com.welrerio.homeani.main;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welrerio.flash.GLSurfaceViewHolder;
import com.welrerio.flash.OnFrameDrawListener;
import com.welrerio.flash.SwfPlayerController;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SwfRenderView extends GLSurfaceView implements GLSurfaceViewHolder,
		View.OnTouchListener {
	private SwfRender mRender;
	private SwfPlayerController mPlayController;
	private String DEFAULT_SWF = "/mnt/sdcard/swf/ok.swf";

	/**
	 * GLSurfaceView needs the client version and config chooser set before setRenderer, and the
	 * render mode after it, so these steps must keep this order.
	 */
	public SwfRenderView(Context context, boolean translucent, int playMode,
			boolean enableSwfSound) {
		super(context);
		mRender = new SwfRender();
		setEGLContextClientVersion(2);
		// Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		// The controller gets this view as its GLSurfaceViewHolder and also receives the
		// renderer's frame callbacks on the next line.
		mPlayController = new SwfPlayerController(this);
		mRender.setFrameDrawListener(mPlayController);
		mPlayController.resetSwfPlayMode(playMode);
		SwfPlayerController.isPlaySound(enableSwfSound);
		// The path is a static field, so every instance shares it and the last view built sets it.
		SwfPlayerController.mp3FilePath = context.getFilesDir()
				.getAbsolutePath()
				+ "/sound";
		File f = new File(SwfPlayerController.mp3FilePath);
		// The sound directory is created only when it is missing; mkdirs also creates any missing
		// parent directories.
		if (!f.exists()) {
			f.mkdirs();
		}
		setRenderer(mRender);
		// In this mode a frame is drawn only after requestRender or a surface create or change,
		// not in a continuous loop.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void resetSwfFile(String swfFilePahth) {
		mPlayController.resetSwfFile(swfFilePahth);
	}

	public void resetSwfPlayMode(int playMode) {
		mPlayController.resetSwfPlayMode(playMode);
	}

	public void setWallpaperOffset(float offset) {
		SwfPlayerController.nativeSetWallpaperOffset(offset);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		SwfPlayerController.nativeOnTouchEvent(1, event.getAction(),
				event.getX(), event.getY());
		// Returning false leaves the event unconsumed, so other handlers still see it.
		return false;
	}

	public static boolean queryThreadInitStatus() {
		return SwfPlayerController.queryThreadInitStatus();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Super is not called, so the view's own onTouchEvent and any listener set on this view
		// are skipped; the only handling is this native call.
		SwfPlayerController.nativeOnTouchEvent(1, ev.getAction(), ev.getX(),
				ev.getY());
		Log.i("SwfPlayer", " dispatch get event " + ev + " x=" + ev.getX()
				+ " y=" + ev.getY());
		return false;
	}

	public void setApplicationMenuState(boolean isShow) {
		// While the menu is shown, playing is turned off; hiding the menu turns it back on.
		mPlayController.controlSwfPlaying(!isShow);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sound is stopped after the GL thread has been paused by super.
		SwfPlayerController.soundStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		SwfPlayerController.soundPlay();
	}

	public void resetPlaySound(boolean enable) {
		SwfPlayerController.isPlaySound(enable);
	}

	/**
	 * Does no GL drawing itself; each frame on the GL thread is just onFrameDrawStart followed by
	 * onFrameDrawEnd on the listener.
	 */
	class SwfRender implements GLSurfaceView.Renderer {
		private OnFrameDrawListener mDrawListener;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// The listener is set in the constructor before setRenderer, so these checks only
			// matter if it is later cleared.
			if (mDrawListener != null)
				mDrawListener.onFrameDrawStart();
			if (mDrawListener != null)
				mDrawListener.onFrameDrawEnd();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Runs on each surface size change, such as a rotation, so the listener always has the
			// current width and height.
			if (mDrawListener != null)
				mDrawListener.onSetDisplaySize(width, height);
		}

		public void setFrameDrawListener(OnFrameDrawListener drawListener) {
			mDrawListener = drawListener;
		}
	}

}

/*
 * Acts as the root container of a 3D scene. It installs a RootLayer, registers itself with a home
 * scene, and forwards raw touches with fling velocities to the native scene manager. When scene
 * status 64 is set at init or on resume, it also registers as the scale listener and forwards
 * pinch phases to wallpaperScale_JNI.
 */
package com.welrerio.homeani.widget3D;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.ScaleGestureDetector;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

public class NodeRoot extends VesselObject implements ScaleGestureDetector.OnScaleGestureListener {
    private VelocityTracker mVelocityTracker;
    private SESceneManager mSceneManager;
	
	public NodeRoot(SE3DScene scene, String name, int index) {
		super(scene, name, index);	
		setPressType(SEObject.PRESS_TYPE.NONE);
	}
	@Override  
	public void initStatus(SE3DScene scene) {
		setIsEntirety_JNI(true);
		setVesselLayer(new RootLayer(scene, NodeRoot.this));
		mSceneManager = SESceneManager.getInstance();
        // Registers for scale gestures only when scene status 64 is set.
        boolean isFullScreen = getScene().getStatus(64);
        if (isFullScreen) {
            mSceneManager.setScaleListener(this);
        }
        if (scene instanceof SE3DHomeScene) {
    		SE3DHomeScene homeScene = (SE3DHomeScene) scene;
    		homeScene.setNodeRoot(this);
        }
		setHasInit(true);
	}
    @Override
    public void onActivityResume() {
        super.onActivityResume();

        // Repeats the scale-listener registration on resume as a scene command, so it reads the
        // scene status on the scene thread.
        new SECommand(getScene()) {
            @Override
            public void run() {
                boolean isFullScreen = NodeRoot.this.getScene().getStatus(64);
                if (isFullScreen) {
                    mSceneManager.setScaleListener(NodeRoot.this);
                }
            }
        }.execute();
    }

	/**
	 * Down and move events are forwarded as is. Up and cancel are both sent to native code as up,
	 * with the tracked velocity; other actions are not forwarded.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		trackVelocity(event);
		int action = event.getAction();
		int aciton_jni = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mSceneManager.dispatchMotionEvent_JNI(action, (int) event.getX(), (int) event.getY(), 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			 aciton_jni = MotionEvent.ACTION_UP;
			 mSceneManager.dispatchMotionEvent_JNI(aciton_jni, (int) event.getX(), (int) event.getY(), mVelocityTracker.getXVelocity(), 
				mVelocityTracker.getYVelocity());
			break;
		}
		return super.dispatchTouchEvent(event);
	}  
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}  
	@Override
	public TransParas getSlotTransParas(ObjectInfo.ObjectSlot objectSlot) {
		// The root has no slot layout, so it returns no transform for any slot.
		return null;
	}
	/**
	 * The tracker is created on first use and gets every event, and each velocity is recomputed in
	 * pixels per second.
	 */
	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		mVelocityTracker.computeCurrentVelocity(1000);
	}
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Phase code 1 is sent for each scale update, between 0 at begin and 2 at end.
        mSceneManager.wallpaperScale_JNI(1, detector.getScaleFactor());
        return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Checks the settings switcher instead of the scene status, and returning false declines
        // the gesture before any native call.
        boolean isFullScreen = SettingsActivity.isFullScreenSwitcherEnabled(getContext());
        if (!isFullScreen) {
            return false;
        }
        mSceneManager.wallpaperScale_JNI(0, detector.getScaleFactor());
        return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mSceneManager.wallpaperScale_JNI(2, detector.getScaleFactor());
    }
}

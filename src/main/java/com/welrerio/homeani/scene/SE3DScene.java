package com.welrerio.homeani.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;

/**
 * A named scene ("home8"): its content (root) object, camera, status bits and touch routing. The
 * scene manager creates it from its scene_info row and calls onSceneStart once; subclasses
 * (SE3DHomeScene) load their objects there. Touches arrive on the GL thread: on DOWN the nearest
 * visible object under the finger is picked, then events go from the content object down to it,
 * or all to the touch delegate while one is set.
 */
public class SE3DScene {
    protected Context mContext;
    protected SESceneManager mSESceneManager;
    public String mSceneName;

    private SECamera mCamera;
    private SEObjectGroup mContentObject;
    private volatile int mStatus;
    private volatile SEObject mTouchDelegate;
    private SEObject mTouchTarget;
    private int mDownX;
    private int mDownY;
    private boolean mBeyondTouchSlop;

    public SE3DScene(String sceneName) {
        mSceneName = sceneName;
        mSESceneManager = SESceneManager.getInstance();
        mContext = mSESceneManager.getContext();
    }

    public Context getContext() {
        return mContext;
    }

    public SECamera getCamera() {
        return mCamera;
    }

    void setCamera(SECamera camera) {
        mCamera = camera;
    }

    public SEObjectGroup getContentObject() {
        return mContentObject;
    }

    public void setContentObject(SEObjectGroup root) {
        mContentObject = root;
    }

    /**
     * The object of that name and index in the content object's tree, or null.
     */
    public SEObject findObject(String name, int index) {
        return find(mContentObject, name, index);
    }

    private static SEObject find(SEObject obj, String name, int index) {
        if (obj == null) {
            return null;
        }
        if (obj.mName.equals(name) && obj.getIndex() == index) {
            return obj;
        }
        if (obj instanceof SEObjectGroup) {
            for (SEObject child : ((SEObjectGroup) obj).mChildObjects) {
                SEObject found = find(child, name, index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- status bits

    public boolean getStatus(int status) {
        return (mStatus & status) != 0;
    }

    public int getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(int status, boolean enable) {
        mStatus = enable ? (mStatus | status) : (mStatus & ~status);
    }

    // ---- touch

    public SEObject getTouchDelegate() {
        return mTouchDelegate;
    }

    public void setTouchDelegate(SEObject delegate) {
        mTouchDelegate = delegate;
    }

    public void removeTouchDelegate() {
        mTouchDelegate = null;
    }

    /**
     * The object picked at the last DOWN, or null when nothing was under the finger.
     */
    public SEObject getTouchTarget() {
        return mTouchTarget;
    }

    /**
     * Runs on the GL thread. Moves that stay within the touch slop of the DOWN point are not
     * passed on, as a finger never rests quite still.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dispatchEventToOptionMenu(event)) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            mBeyondTouchSlop = false;
            mTouchTarget = mContentObject == null || mCamera == null ? null
                    : mContentObject.pick(mCamera.screenCoordinateToRay(x, y));
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mBeyondTouchSlop) {
                int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
                if (Math.abs(x - mDownX) <= slop && Math.abs(y - mDownY) <= slop) {
                    return true;
                }
                mBeyondTouchSlop = true;
            }
            break;
        }
        SEObject receiver = mTouchDelegate != null ? mTouchDelegate : mContentObject;
        return receiver != null && receiver.dispatchTouchEvent(event);
    }

    /**
     * A scene with an option menu of its own takes the touches it needs there.
     */
    public boolean dispatchEventToOptionMenu(MotionEvent event) {
        return false;
    }

    // ---- dialogs and messages

    public Dialog onCreateDialog(int id) {
        return null;
    }

    public void onPrepareDialog(int id, Dialog dialog) {
    }

    /**
     * Activity.removeDialog on the GL activity, on the UI thread.
     */
    public void removeDialog(final int id) {
        final Activity activity = mSESceneManager.getGLActivity();
        if (activity != null) {
            mSESceneManager.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(id);
                }
            });
        }
    }

    /**
     * A message of SESceneManager.handleMessage; runs as a command on the GL thread.
     */
    protected void handleMessage(int type, Object msg) {
    }

    // ---- lifecycle hooks, handed on to the content object

    /**
     * Called once, when the scene becomes the current one.
     */
    public void onSceneStart() {
    }

    /**
     * Reaches the objects only once the content object has initialised; objects still loading read
     * the settings themselves when they initialise.
     */
    public void onActivityResume() {
        if (mContentObject != null && mContentObject.hasInit()) {
            mContentObject.onActivityResume();
        }
    }

    /**
     * Runs on the GL thread.
     */
    public void onNewIntent(Intent intent) {
    }

    /**
     * Runs on the GL thread; true when an object took the key.
     */
    public boolean handleBackKey(SEAnimFinishListener l) {
        return mContentObject != null && mContentObject.handleBackKey(l);
    }

    public void onRelease() {
        if (mContentObject != null) {
            mContentObject.onRelease();
        }
    }

    // ---- engine switches

    public void setWallpaperFromFileSystem_JNI(String path) {
        NativeEngine.setWallpaper(path);
    }

    public void removeWallpaper_JNI() {
        NativeEngine.setWallpaper(null);
    }

    public void setEnableMirror_JNI(boolean enable) {
        NativeEngine.setMirror(enable);
    }

    public void setEnableLighting_JNI(boolean enable) {
        NativeEngine.setLighting(enable);
    }
}

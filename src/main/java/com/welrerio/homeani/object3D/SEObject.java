package com.welrerio.homeani.object3D;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

/**
 * The Java handle of an engine object, named by (name, index) in a scene. Its state is kept here:
 * the parent, the user transform (TransParas) and the local transform, visibility, alpha,
 * blending, the press feedback, listeners and the touch points. Changes are handed to the engine
 * (NativeEngine) when they are submitted. The world transform is the parent's, then the user
 * transform, then the local one. Touches come down the parent chain as in a ViewGroup
 * (dispatchTouchEvent, onInterceptTouchEvent, onTouchEvent); onTouchEvent turns them into a click
 * or a long click. Scene graph work runs on the GL thread.
 */
public class SEObject {
    public enum AXIS {
        X, Y, Z
    }

    /**
     * How a pressed object shows it: tinted, half transparent, or not at all.
     */
    public enum PRESS_TYPE {
        ALPHA, COLOR, NONE
    }

    public interface OnTouchListener {
        void run(SEObject obj);
    }

    private static final float[] PRESSED_COLOR = {0.6f, 0.6f, 0.6f};

    public String mName;
    protected int mIndex;
    protected OnTouchListener mOnClickListener;
    protected OnTouchListener mOnLongClickListener;

    private SE3DScene mScene;
    SEObjectGroup mParent;
    private TransParas mUserTransParas = new TransParas();
    private TransParas mLocalTransParas = new TransParas();
    private boolean mVisible = true;
    private float mAlpha = 1;
    private boolean mBlendingable;
    private float[] mUserColor;
    private PRESS_TYPE mPressType = PRESS_TYPE.COLOR;
    private boolean mPressed;
    private OnTouchListener mPressedListener;
    private OnTouchListener mUnpressedListener;
    private boolean mClickable;
    private boolean mHasInit;
    private volatile int mTouchX;
    private volatile int mTouchY;
    private int mPreTouchX;
    private int mPreTouchY;

    // The rectangle that SEObjectFactory.createRectangle describes; made when rendered.
    private SEVector.SERect3D mRect;
    private String mRectImageName;
    private String mRectImageKey;
    private Bitmap mRectBitmap;
    private boolean mRectBitmapType;

    // Touch handling: the child on the way to the touched object, and the click state.
    private SEObject mMotionTarget;
    private int mDownX;
    private int mDownY;
    private boolean mHasMoved;
    private boolean mHasPerformedLongClick;
    private Runnable mPendingLongClick;

    public SEObject(SE3DScene scene, String name) {
        this(scene, name, 0);
    }

    public SEObject(SE3DScene scene, String name, int index) {
        mScene = scene;
        mName = name;
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public SE3DScene getScene() {
        return mScene;
    }

    public Context getContext() {
        return SESceneManager.getInstance().getContext();
    }

    public SECamera getCamera() {
        return mScene.getCamera();
    }

    public SEObjectGroup getParent() {
        return mParent;
    }

    public boolean hasInit() {
        return mHasInit;
    }

    public void setHasInit(boolean hasInit) {
        mHasInit = hasInit;
    }

    /**
     * Creates the engine object under the parent: onRender first (a subclass may describe its
     * rectangle there), then the rectangle or a plain group, then the state set so far, then
     * onRenderFinish. A BITMAP rectangle without a bitmap takes its image from onStartLoadImage.
     */
    public void render() {
        onRender(getCamera());
        if (mRect != null) {
            Bitmap bitmap = mRectBitmap;
            if (mRectBitmapType && bitmap == null) {
                bitmap = onStartLoadImage();
            }
            NativeEngine.createRectangle(this, mRect, mRectImageName, mRectImageKey, bitmap, !mRectBitmapType);
        } else {
            NativeEngine.createObject(this);
        }
        submitState();
        onRenderFinish(getCamera());
    }

    private void submitState() {
        NativeEngine.setUserTransParas(this, mUserTransParas);
        NativeEngine.setLocalTransParas(this, mLocalTransParas);
        NativeEngine.setVisible(this, mVisible);
        NativeEngine.setAlpha(this, mAlpha);
        NativeEngine.setBlending(this, mBlendingable);
    }

    void setRectangle(SEVector.SERect3D rect, boolean bitmapType, String imageName, String imageKey, Bitmap bitmap,
            boolean blendingable) {
        mRect = rect;
        mRectBitmapType = bitmapType;
        mRectImageName = imageName;
        mRectImageKey = imageKey;
        mRectBitmap = bitmap;
        mBlendingable = blendingable;
    }

    public void onRender(SECamera camera) {
    }

    public void onRenderFinish(SECamera camera) {
    }

    public Bitmap onStartLoadImage() {
        return null;
    }

    /**
     * Only a group has children; see SEObjectGroup.
     */
    public void removeChild(SEObject child, boolean release) {
    }

    // ---- transforms

    public TransParas getUserTransParas() {
        return mUserTransParas;
    }

    /**
     * Hands the user transform, as callers edited it in place, to the engine.
     */
    public void setUserTransParas() {
        NativeEngine.setUserTransParas(this, mUserTransParas);
    }

    public SEVector.SEVector3f getUserTranslate() {
        return mUserTransParas.mTranslate;
    }

    public SEVector.SERotate getUserRotate() {
        return mUserTransParas.mRotate;
    }

    public SEVector.SEVector3f getUserScale() {
        return mUserTransParas.mScale;
    }

    public void setTranslate(SEVector.SEVector3f translate, boolean submit) {
        mUserTransParas.mTranslate = translate.clone();
        if (submit) {
            setUserTransParas();
        }
    }

    public void setRotate(SEVector.SERotate rotate, boolean submit) {
        mUserTransParas.mRotate = rotate.clone();
        if (submit) {
            setUserTransParas();
        }
    }

    public void setScale(SEVector.SEVector3f scale, boolean submit) {
        mUserTransParas.mScale = scale.clone();
        if (submit) {
            setUserTransParas();
        }
    }

    public void setLocalTranslate(SEVector.SEVector3f translate) {
        mLocalTransParas.mTranslate = translate.clone();
        NativeEngine.setLocalTransParas(this, mLocalTransParas);
    }

    public void setLocalRotate(SEVector.SERotate rotate) {
        mLocalTransParas.mRotate = rotate.clone();
        NativeEngine.setLocalTransParas(this, mLocalTransParas);
    }

    public void setLocalScale(SEVector.SEVector3f scale) {
        mLocalTransParas.mScale = scale.clone();
        NativeEngine.setLocalTransParas(this, mLocalTransParas);
    }

    public void getLocalTranslate_JNI(float[] out) {
        NativeEngine.getLocalTranslate(this, out);
    }

    private static void apply(float[] m, TransParas t) {
        Matrix.translateM(m, 0, t.mTranslate.getX(), t.mTranslate.getY(), t.mTranslate.getZ());
        float[] r = t.mRotate.mD;
        if (r[0] != 0 && (r[1] != 0 || r[2] != 0 || r[3] != 0)) {
            Matrix.rotateM(m, 0, r[0], r[1], r[2], r[3]);
        }
        Matrix.scaleM(m, 0, t.mScale.getX(), t.mScale.getY(), t.mScale.getZ());
    }

    /**
     * Local to world: the parent's matrix, then the user transform, then the local one.
     */
    float[] getWorldMatrix() {
        float[] m = new float[16];
        if (mParent != null) {
            System.arraycopy(mParent.getWorldMatrix(), 0, m, 0, 16);
        } else {
            Matrix.setIdentityM(m, 0);
        }
        apply(m, mUserTransParas);
        apply(m, mLocalTransParas);
        return m;
    }

    private static SEVector.SEVector3f transform(float[] m, float x, float y, float z, float w) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m, 0, new float[] {x, y, z, w}, 0);
        return new SEVector.SEVector3f(out[0], out[1], out[2]);
    }

    /**
     * Where this object's origin is in the world.
     */
    public SEVector.SEVector3f getAbsoluteTranslate() {
        return transform(getWorldMatrix(), 0, 0, 0, 1);
    }

    /**
     * The screen pixel {x, y} of a point given in this object's own coordinates.
     */
    public float[] localToScreenCoordinate_JNI(float[] local) {
        SEVector.SEVector2i p = getCamera().worldToScreenCoordinate(
                transform(getWorldMatrix(), local[0], local[1], local[2], 1));
        return p == null ? null : new float[] {p.getX(), p.getY()};
    }

    // ---- look and engine switches

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible, boolean submit) {
        mVisible = visible;
        if (submit) {
            NativeEngine.setVisible(this, visible);
        }
    }

    public void setAlpha(float alpha, boolean submit) {
        mAlpha = alpha;
        if (submit) {
            NativeEngine.setAlpha(this, alpha);
        }
    }

    public boolean isBlendingable() {
        return mBlendingable;
    }

    public void setBlendingable(boolean enable, boolean submit) {
        mBlendingable = enable;
        if (submit) {
            NativeEngine.setBlending(this, enable);
        }
    }

    public void setBlendSortAxis(SEObject.AXIS axis) {
        NativeEngine.setBlendSortAxis(this, axis);
    }

    public void setUseUserColor(float r, float g, float b) {
        mUserColor = new float[] {r, g, b};
        NativeEngine.setUserColor(this, mUserColor);
    }

    public void clearUserColor() {
        mUserColor = null;
        NativeEngine.setUserColor(this, null);
    }

    public void setImageSize(int width, int height) {
        NativeEngine.setImageSize(this, width, height);
    }

    public void setBitmapRecycleable(boolean recycleable) {
        NativeEngine.setBitmapRecycleable(this, recycleable);
    }

    public void setIsEntirety_JNI(boolean entirety) {
        NativeEngine.setEntirety(this, entirety);
    }

    public void setShadowObjectVisibility_JNI(boolean visible) {
        NativeEngine.setShadowVisible(this, visible);
    }

    public void cloneObject_JNI(SEObject parent, int index) {
        NativeEngine.cloneObject(this, parent, index);
    }

    public String getImageName_JNI() {
        return NativeEngine.getImageName(this);
    }

    public String getImageKey_JNI(String imageName) {
        return NativeEngine.getImageKey(imageName);
    }

    /**
     * Decodes the bitmap into engine image data; 0 when there is none.
     */
    public static int loadImageData(Bitmap bitmap) {
        return NativeEngine.loadImageData(bitmap);
    }

    /**
     * Decodes an image file ("assets/..." paths are read from the app's assets); 0 when it can't.
     */
    public static int loadImageData(String path) {
        return NativeEngine.loadImageData(path);
    }

    public static void addImageData_JNI(String imageKey, int imageData) {
        NativeEngine.addImageData(imageKey, imageData);
    }

    public static void applyImage_JNI(String imageName, String imageKey) {
        NativeEngine.applyImage(imageName, imageKey);
    }

    // ---- press and click

    public void setPressType(SEObject.PRESS_TYPE type) {
        mPressType = type;
    }

    public void setPressedListener(SEObject.OnTouchListener l) {
        mPressedListener = l;
    }

    public void setUnpressedListener(SEObject.OnTouchListener l) {
        mUnpressedListener = l;
    }

    /**
     * Shows the press as the press type says and tells the pressed or unpressed listener.
     */
    public void setPressed(boolean pressed) {
        if (mPressed == pressed) {
            return;
        }
        mPressed = pressed;
        if (mPressType == PRESS_TYPE.COLOR) {
            NativeEngine.setUserColor(this, pressed ? PRESSED_COLOR : mUserColor);
        } else if (mPressType == PRESS_TYPE.ALPHA) {
            NativeEngine.setAlpha(this, pressed ? mAlpha * 0.5f : mAlpha);
        }
        OnTouchListener l = pressed ? mPressedListener : mUnpressedListener;
        if (l != null) {
            l.run(this);
        }
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setOnClickListener(SEObject.OnTouchListener l) {
        mOnClickListener = l;
    }

    public void setOnLongClickListener(SEObject.OnTouchListener l) {
        mOnLongClickListener = l;
    }

    protected void performClick() {
        if (mOnClickListener != null) {
            mOnClickListener.run(this);
        }
    }

    protected void performLongClick() {
        if (mOnLongClickListener != null) {
            mOnLongClickListener.run(this);
        }
    }

    /**
     * The long-press timer runs on the loader thread and delivers the long click on the GL thread,
     * unless the press ended or moved meanwhile.
     */
    private void postLongClick() {
        removeLongClick();
        mPendingLongClick = new CheckForLongClick();
        LoadResThread.getInstance().process(mPendingLongClick, ViewConfiguration.getLongPressTimeout());
    }

    private class CheckForLongClick implements Runnable {
        @Override
        public void run() {
            new SECommand(mScene) {
                @Override
                public void run() {
                    if (mPendingLongClick == CheckForLongClick.this) {
                        mPendingLongClick = null;
                        mHasPerformedLongClick = true;
                        performLongClick();
                    }
                }
            }.execute();
        }
    }

    public void removeLongClick() {
        if (mPendingLongClick != null) {
            LoadResThread.getInstance().cancel(mPendingLongClick);
            mPendingLongClick = null;
        }
    }

    // ---- touch

    public void setTouch(int x, int y) {
        mTouchX = x;
        mTouchY = y;
    }

    public int getTouchX() {
        return mTouchX;
    }

    public int getTouchY() {
        return mTouchY;
    }

    public void setPreTouch() {
        mPreTouchX = mTouchX;
        mPreTouchY = mTouchY;
    }

    public int getPreTouchX() {
        return mPreTouchX;
    }

    public int getPreTouchY() {
        return mPreTouchY;
    }

    /**
     * As ViewGroup does: on DOWN the event goes towards the object the scene picked; a parent may
     * take the gesture with onInterceptTouchEvent (the child then gets CANCEL), and a DOWN that no
     * child takes comes back up through onTouchEvent. Whoever took the DOWN gets the rest.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        setTouch((int) event.getX(), (int) event.getY());
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mMotionTarget = childToward(mScene.getTouchTarget());
        }
        boolean handled;
        SEObject target = mMotionTarget;
        if (target != null && onInterceptTouchEvent(event)) {
            mMotionTarget = null;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            target.dispatchTouchEvent(cancel);
            cancel.recycle();
            handled = action == MotionEvent.ACTION_DOWN ? onTouchEvent(event) : true;
        } else if (target != null) {
            handled = target.dispatchTouchEvent(event);
            if (!handled && action == MotionEvent.ACTION_DOWN) {
                mMotionTarget = null;
                handled = onTouchEvent(event);
            }
        } else {
            handled = onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mMotionTarget = null;
        }
        return handled;
    }

    /**
     * The child of this object on the way down to target, or null.
     */
    private SEObject childToward(SEObject target) {
        for (SEObject o = target; o != null; o = o.mParent) {
            if (o.mParent == this) {
                return o;
            }
        }
        return null;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * An object that is clickable or has a click or long-click listener takes the gesture: DOWN
     * presses it and starts the long-press timer, a move beyond the touch slop cancels both, and
     * UP while still pressed, with no long click done, clicks it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!mClickable && mOnClickListener == null && mOnLongClickListener == null) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = (int) event.getX();
            mDownY = (int) event.getY();
            mHasMoved = false;
            mHasPerformedLongClick = false;
            setPressed(true);
            postLongClick();
            break;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (!mHasMoved && (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop)) {
                mHasMoved = true;
                removeLongClick();
                setPressed(false);
            }
            break;
        case MotionEvent.ACTION_UP:
            removeLongClick();
            boolean click = mPressed && !mHasMoved && !mHasPerformedLongClick;
            setPressed(false);
            if (click) {
                performClick();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            removeLongClick();
            setPressed(false);
            break;
        }
        return true;
    }

    /**
     * The nearest visible object of this subtree whose rectangle the ray crosses, taken as a whole
     * up to its nearest ancestor-or-self that is an entirety (setIsEntirety_JNI), or null.
     */
    public SEObject pick(SEVector.SERay ray) {
        Object[] hit = new Object[2];
        nearest(ray, hit);
        SEObject o = (SEObject) hit[0];
        while (o != null && o.mParent != null && !NativeEngine.isEntirety(o)) {
            o = o.mParent;
        }
        return o;
    }

    /**
     * True when the ray through the screen point (x, y) crosses nothing of this object.
     */
    public boolean checkOutside(int x, int y) {
        Object[] hit = new Object[2];
        nearest(getCamera().screenCoordinateToRay(x, y), hit);
        return hit[0] == null;
    }

    void nearest(SEVector.SERay ray, Object[] hit) {
        if (!mVisible) {
            return;
        }
        float t = distance(ray);
        if (t >= 0 && (hit[1] == null || t < (Float) hit[1])) {
            hit[0] = this;
            hit[1] = t;
        }
    }

    /**
     * Distance along the ray to this object's rectangle, or -1 when it misses or has none.
     */
    private float distance(SEVector.SERay ray) {
        float[] r = NativeEngine.getRectangle(this);
        if (r == null) {
            return -1;
        }
        float[] m = getWorldMatrix();
        SEVector.SEVector3f c = transform(m, 0, 0, 0, 1);
        SEVector.SEVector3f ex = transform(m, r[2] * r[0] / 2, r[3] * r[0] / 2, r[4] * r[0] / 2, 0);
        SEVector.SEVector3f ey = transform(m, r[5] * r[1] / 2, r[6] * r[1] / 2, r[7] * r[1] / 2, 0);
        float exx = ex.dot(ex);
        float eyy = ey.dot(ey);
        SEVector.SEVector3f n = ex.cross(ey);
        float dn = ray.getDirection().dot(n);
        if (exx == 0 || eyy == 0 || dn == 0) {
            return -1;
        }
        float t = c.subtract(ray.getLocation()).dot(n) / dn;
        if (t <= 0) {
            return -1;
        }
        SEVector.SEVector3f q = ray.getLocation().add(ray.getDirection().mul(t)).subtract(c);
        if (Math.abs(q.dot(ex) / exx) > 1 || Math.abs(q.dot(ey) / eyy) > 1) {
            return -1;
        }
        return t;
    }

    // ---- lifecycle; a group hands these on to its children

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public void onActivityRestart() {
    }

    public void onActivityDestory() {
    }

    public void onRelease() {
    }

    public void onPressHomeKey() {
    }

    public boolean handleBackKey(SEAnimFinishListener listener) {
        return false;
    }

    /**
     * Stops the queued animations that move this object, then tells the listener.
     */
    public void stopAllAnimation(SEAnimFinishListener listener) {
        SESceneManager.getInstance().stopAnimations(this);
        if (listener != null) {
            listener.onAnimationfinish();
        }
    }
}

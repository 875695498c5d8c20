package com.welrerio.homeani.widget3D;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.main.ProviderUtils;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of the home that has a record (ObjectInfo) and a slot in a vessel: app icons,
 * shortcuts, widgets, 3D objects, dock boxes, folders, walls. It loads itself (a model object
 * through the model manager) and then the objects stored in it, and turns touches into a click
 * (handOnClick), a long click that starts a drag through the layers of the content object, and
 * a long press released without moving (onPressButNotMove).
 */
public class NormalObject extends SEObjectGroup {
    private static final String TAG = "NormalObject";

    protected boolean mIsNode;
    /**
     * The object that moves during a drag. The layers read it as getOnMoveObject().mMoveObject,
     * and getOnMoveObject() is the dragged object itself, so this is always the object itself.
     */
    public NormalObject mMoveObject;

    private ObjectInfo mObjectInfo;
    private boolean mCanBeRemoved = true;
    private boolean mIsFresh;
    private boolean mOnMove;
    private TransParas mStartTranspara;

    // Where the object was when the drag began, so it goes back there when no vessel takes it.
    private SEObjectGroup mPreParent;
    private TransParas mPreTransParas;
    private ObjectInfo.ObjectSlot mPreSlot;
    private int mDownX;
    private int mDownY;
    private boolean mMoved;
    // An object that already took the scene's touches (a shortcut waiting for its picker) keeps them.
    private boolean mWasTouchDelegate;

    public NormalObject(SE3DScene scene, String name, int index) {
        super(scene, name, index);
        mMoveObject = this;
        // Objects take their own clicks; the wall overview switches this off for a while.
        setClickable(true);
    }

    public void setObjectInfo(ObjectInfo info) {
        mObjectInfo = info;
    }

    public ObjectInfo getObjectInfo() {
        return mObjectInfo;
    }

    public ObjectInfo.ObjectSlot getObjectSlot() {
        return mObjectInfo == null ? null : mObjectInfo.mObjectSlot;
    }

    /**
     * Creates the engine object (a model instance for a native object), then loads the objects
     * stored in this one, in slot order and one after the other, and runs initStatus once they
     * are all there: a house positions its walls and a desk its boxes only when they exist.
     * finish runs when all of it is done, also when the object could not be made. Returns at once.
     */
    public boolean load(final SEObject parent, final Runnable finish) {
        ObjectInfo info = getObjectInfo();
        if (info != null && info.mIsNativeObject) {
            if (info.mModelInfo == null) {
                // Its model is gone (a removed plug-in): the object leaves the scene, as an app
                // icon does when its app no longer resolves.
                HLog.e(TAG, "no model for " + info.mName);
                if (parent != null) {
                    parent.removeChild(this, true);
                }
                if (finish != null) {
                    finish.run();
                }
                return true;
            }
            SESceneManager.getInstance().getModelObjectsManager().create((SEObjectGroup) parent, this, new Runnable() {
                @Override
                public void run() {
                    loadChildren(finish);
                }
            });
        } else {
            render();
            loadChildren(finish);
        }
        return true;
    }

    private void loadChildren(final Runnable finish) {
        final List<ObjectInfo> rows = queryChildren();
        new Runnable() {
            private int mNext;

            @Override
            public void run() {
                while (mNext < rows.size()) {
                    ObjectInfo info = rows.get(mNext++);
                    NormalObject child = SEHomeUtils.getObjectByClassName(getScene(), info);
                    if (child == null) {
                        continue;
                    }
                    addChild(child, false);
                    if (NormalObject.this instanceof VesselObject) {
                        TransParas transParas = ((VesselObject) NormalObject.this).getSlotTransParas(info.mObjectSlot);
                        if (transParas != null) {
                            child.getUserTransParas().set(transParas);
                            child.setUserTransParas();
                        }
                    }
                    // The next child loads when this one is done.
                    child.load(NormalObject.this, this);
                    return;
                }
                initStatus(getScene());
                if (finish != null) {
                    finish.run();
                }
            }
        }.run();
    }

    /** The records whose slot lies in this object, in slot order. */
    private List<ObjectInfo> queryChildren() {
        List<ObjectInfo> rows = new ArrayList<ObjectInfo>();
        if (mObjectInfo == null || mObjectInfo.mID <= 0) {
            return rows;
        }
        Cursor cursor = getContext().getContentResolver().query(ProviderUtils.ObjectInfoColumns.OBJECT_LEFT_JOIN_ALL,
                null, "vesselID=?", new String[] { String.valueOf(mObjectInfo.mID) }, "slot_Index");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rows.add(ObjectInfo.CreateFromDB(cursor));
            }
            cursor.close();
        }
        return rows;
    }

    /**
     * Runs once the engine object and the stored children exist. Subclasses set their listeners
     * and layers here and call setHasInit(true).
     */
    public void initStatus(SE3DScene scene) {
        // Touches on the parts of this object (model children, textures) pick the object itself.
        setIsEntirety_JNI(true);
    }

    @Override
    protected void performClick() {
        if (mOnClickListener != null) {
            super.performClick();
        } else {
            handOnClick();
        }
    }

    /** A long click without a listener lifts the object and starts a drag. */
    @Override
    protected void performLongClick() {
        if (mOnLongClickListener != null) {
            super.performLongClick();
            return;
        }
        // The start transform is the absolute translate and the summed z rotation, as
        // WidgetObject's own long click records it.
        TransParas startTranspara = new TransParas();
        startTranspara.mTranslate = getAbsoluteTranslate();
        float degree = getUserRotate().getAngle();
        for (SEObject parent = getParent(); parent != null; parent = parent.getParent()) {
            degree += parent.getUserRotate().getAngle();
        }
        startTranspara.mRotate.set(degree, 0.0f, 0.0f, 1.0f);
        setStartTranspara(startTranspara);
        setOnMove(true);
    }

    /** Starts the app or shortcut the object holds; objects without an intent do nothing. */
    public void handOnClick() {
        Intent intent = mObjectInfo == null ? null : mObjectInfo.getIntent();
        if (intent != null) {
            if (!SESceneManager.getInstance().startActivity(intent)) {
                HLog.e(TAG, "not found bind activity");
            }
        }
    }

    /** A long press released without moving; subclasses open their dialogs. */
    public void onPressButNotMove() {
    }

    public void setStartTranspara(TransParas transParas) {
        mStartTranspara = transParas;
    }

    public boolean isOnMove() {
        return mOnMove;
    }

    /**
     * true lifts the object out of its vessel into the content object at the start transform and
     * hands it to the content object's layer; the rest of the gesture then comes to this object
     * (it is the scene's touch delegate meanwhile). false ends the drag: when no vessel took the
     * object, it goes back where it was.
     */
    public void setOnMove(boolean onMove) {
        if (onMove == mOnMove) {
            return;
        }
        SEObjectGroup root = getScene().getContentObject();
        VesselLayer rootLayer = getRootLayer();
        mOnMove = onMove;
        if (onMove) {
            mMoved = false;
            mDownX = getTouchX();
            mDownY = getTouchY();
            mPreParent = getParent();
            mPreTransParas = getUserTransParas().clone();
            mPreSlot = getObjectSlot() == null ? null : getObjectSlot().clone();
            changeParent(root);
            if (mStartTranspara != null) {
                getUserTransParas().set(mStartTranspara);
                setUserTransParas();
            }
            mWasTouchDelegate = getScene().getTouchDelegate() == this;
            getScene().setTouchDelegate(this);
            if (rootLayer != null) {
                rootLayer.setOnLayerModel(this, true);
                rootLayer.onObjectMoveEvent(VesselLayer.ACTION.BEGIN, mDownX, mDownY);
            }
        } else {
            if (rootLayer != null) {
                rootLayer.setOnLayerModel(this, false);
            }
            if (getParent() == root && mPreParent != null && mPreParent != root) {
                changeParent(mPreParent);
                getUserTransParas().set(mPreTransParas);
                setUserTransParas();
                if (mPreSlot != null) {
                    getObjectSlot().set(mPreSlot);
                }
            }
            if (!mWasTouchDelegate && getScene().getTouchDelegate() == this) {
                getScene().removeTouchDelegate();
            }
        }
    }

    private VesselLayer getRootLayer() {
        SEObjectGroup root = getScene().getContentObject();
        return root instanceof VesselObject ? ((VesselObject) root).getVesselLayer() : null;
    }

    /** During a drag the events go to the layers instead of the click machinery. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mOnMove) {
            return super.dispatchTouchEvent(event);
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        setTouch(x, y);
        VesselLayer rootLayer = getRootLayer();
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop) {
                mMoved = true;
            }
            if (rootLayer != null) {
                rootLayer.onObjectMoveEvent(VesselLayer.ACTION.MOVE, x, y);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (rootLayer != null) {
                rootLayer.onObjectMoveEvent(VesselLayer.ACTION.UP, x, y);
                rootLayer.onObjectMoveEvent(VesselLayer.ACTION.FINISH, x, y);
            }
            setPressed(false);
            setOnMove(false);
            // Still in the scene (not dropped on the recycle bin) and never moved.
            if (!mMoved && getParent() != null) {
                onPressButNotMove();
            }
            break;
        default:
            break;
        }
        return true;
    }

    /** Moves the object under another group; callers set its new transform afterwards. */
    public void changeParent(SEObjectGroup newParent) {
        SEObjectGroup parent = getParent();
        if (parent == newParent) {
            return;
        }
        if (parent != null) {
            parent.removeChild(this, false);
        }
        newParent.addChild(this, false);
    }

    /** Dropped on the recycle bin: the object, and what it holds, leave the scene and the database. */
    public void handleOutsideRoom() {
        SEObjectGroup parent = getParent();
        releaseRows(this);
        if (parent != null) {
            parent.removeChild(this, true);
        }
    }

    private static void releaseRows(NormalObject object) {
        if (object.mChildObjects != null) {
            for (SEObject child : object.mChildObjects) {
                if (child instanceof NormalObject) {
                    releaseRows((NormalObject) child);
                }
            }
        }
        if (object.getObjectInfo() != null) {
            object.getObjectInfo().releaseDB();
        }
    }

    public boolean canBeRemoved() {
        return mCanBeRemoved;
    }

    public void setCanBeRemoved(boolean canBeRemoved) {
        mCanBeRemoved = canBeRemoved;
    }

    /** Fresh: created but never placed in a slot yet. */
    public boolean isFresh() {
        return mIsFresh;
    }

    public void setIsFresh(boolean fresh) {
        mIsFresh = fresh;
    }

    /** The layer placed the dragged object and saved its slot. */
    public void handleSlotSuccess() {
        onSlotSuccess();
    }

    /** The object has settled in its slot. */
    public void onSlotSuccess() {
    }

    /** Re-reads the app behind the object after package changes; true when something changed. */
    public boolean update(SE3DScene scene) {
        return false;
    }

    public void updateComponentName(ComponentName componentName) {
        if (mObjectInfo != null) {
            mObjectInfo.updateComponentName(componentName);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // A released model instance no longer counts among its model's instances.
        if (mObjectInfo != null && mObjectInfo.mModelInfo != null && mObjectInfo.mModelInfo.mInstances != null) {
            mObjectInfo.mModelInfo.mInstances.remove(this);
        }
    }
}

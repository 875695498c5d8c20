package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.main.ModelInfo;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

/**
 * A folder on a wall (the woodfolderclose model, in the slot of the icon it replaced). It holds
 * app icons and shortcuts, shown small in a 2 by 2 grid in front of the model; a touch on one of
 * them picks the folder. A tap opens it: the woodfolderopen model over the wall's top rows, with
 * the icons full size on it, one a cell, each picked on its own (a tap starts it, a long press
 * drags it out as from a wall). Back or a tap outside closes it. It turns back into an icon when
 * only one is left.
 */
public class Folder extends NormalObject {
    // Icons inside are shown at this scale, one per quarter of the folder.
    private static final float ICON_SCALE = 0.4f;
    // The woodfolderopen model while the folder is open, else null.
    private SEObject mOpenModel;

    /** The finger leaves an icon of the open folder: a drag has ended, the folder closes. */
    private final OnTouchListener mIconReleased = new OnTouchListener() {
        @Override
        public void run(SEObject obj) {
            NormalObject icon = (NormalObject) obj;
            if (!icon.isOnMove()) {
                return;
            }
            icon.setUnpressedListener(null);
            // No vessel took it, so it stays in the folder.
            if (icon.getParent() == getScene().getContentObject()) {
                icon.changeParent(Folder.this);
            }
            close();
            if (mChildObjects.size() == 1) {
                NormalObject last = (NormalObject) mChildObjects.get(0);
                changeToAppIcon();
                last.getObjectInfo().updateSlotDB();
            }
        }
    };

    public Folder(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    @Override
    public void initStatus(SE3DScene scene) {
        super.initStatus(scene);
        // Icons loaded from the database are laid out like the ones added later.
        layoutIcons();
        setOnClickListener(new OnTouchListener() {
            @Override
            public void run(SEObject obj) {
                if (mOpenModel == null) {
                    open();
                } else if (checkOutside(getTouchX(), getTouchY())) {
                    close();
                }
            }
        });
        setHasInit(true);
    }

    /** While it is open, this folder takes the scene's touches. */
    private void open() {
        int columns = SESceneManager.getInstance().mCellCountX;
        int rows = (mChildObjects.size() + columns - 1) / columns;
        ModelInfo modelInfo = SESceneManager.getInstance().getModelObjectsManager().findModelInfo("woodfolderopen");
        new SEObject(getScene(), modelInfo.mName, 0).cloneObject_JNI(this, mIndex);
        mOpenModel = new SEObject(getScene(), modelInfo.mName, mIndex);
        addChild(mOpenModel, false);
        TransParas transParas = getWallPosition(0, 0, columns, rows, 10);
        transParas.mScale.set(columns, 1, rows);
        mOpenModel.getUserTransParas().set(transParas);
        mOpenModel.setUserTransParas();
        layoutIcons();
        getScene().setTouchDelegate(this);
    }

    private void close() {
        removeChild(mOpenModel, true);
        mOpenModel = null;
        layoutIcons();
        if (getScene().getTouchDelegate() == this) {
            getScene().removeTouchDelegate();
        }
    }

    @Override
    public boolean handleBackKey(SEAnimFinishListener listener) {
        if (mOpenModel == null) {
            return false;
        }
        close();
        return true;
    }

    /** An open folder stays where it is. */
    @Override
    protected void performLongClick() {
        if (mOpenModel == null) {
            super.performLongClick();
        }
    }

    /** The icons in their places, closed or open; only an open folder's icons are picked alone. */
    private void layoutIcons() {
        int columns = SESceneManager.getInstance().mCellCountX;
        int position = 0;
        for (SEObject child : mChildObjects) {
            if (child instanceof NormalObject) {
                child.getUserTransParas().set(mOpenModel == null ? getPosition(position)
                        : getWallPosition(position % columns, position / columns, 1, 1, 20));
                child.setUserTransParas();
                child.setIsEntirety_JNI(mOpenModel != null);
                ((NormalObject) child).setUnpressedListener(mOpenModel == null ? null : mIconReleased);
                position++;
            }
        }
    }

    /** Cells of the wall, seen from this folder and brought forward toward the camera. */
    private TransParas getWallPosition(int x, int y, int spanX, int spanY, float forward) {
        ObjectInfo.ObjectSlot slot = new ObjectInfo.ObjectSlot();
        slot.mStartX = x;
        slot.mStartY = y;
        slot.mSpanX = spanX;
        slot.mSpanY = spanY;
        TransParas transParas = ((VesselObject) getParent()).getSlotTransParas(slot);
        transParas.mTranslate = transParas.mTranslate.subtract(getUserTranslate())
                .selfAdd(new SEVector.SEVector3f(0, -forward, 0));
        return transParas;
    }

    public TransParas getFirstPosition() {
        return getPosition(0);
    }

    /** Position n in the 2 by 2 grid, row by row; past the fourth the icons stack on the last. */
    private TransParas getPosition(int n) {
        int cell = Math.min(n, 3);
        float w = SESceneManager.getInstance().mCellWidth;
        float h = SESceneManager.getInstance().mCellHeight;
        TransParas transParas = new TransParas();
        transParas.mTranslate.set((cell % 2 == 0 ? -0.2f : 0.2f) * w, -5.0f - n, (cell < 2 ? 0.2f : -0.2f) * h);
        transParas.mScale.set(ICON_SCALE, ICON_SCALE, ICON_SCALE);
        return transParas;
    }

    /** Takes an icon in as the last one; its slot is the folder and its place in it. */
    void addIcon(NormalObject icon) {
        icon.changeParent(this);
        int position = 0;
        for (SEObject child : mChildObjects) {
            if (child == icon) {
                break;
            }
            if (child instanceof NormalObject) {
                position++;
            }
        }
        icon.getUserTransParas().set(getPosition(position));
        icon.setUserTransParas();
        icon.setIsEntirety_JNI(false);
        ObjectInfo.ObjectSlot slot = icon.getObjectSlot();
        slot.mVesselID = getObjectInfo().mID;
        slot.mSlotIndex = position;
        icon.getObjectInfo().updateSlotDB();
        icon.handleSlotSuccess();
    }

    /**
     * The one icon left takes the folder's place and slot; the folder leaves the scene and the
     * database. The caller saves the icon's slot.
     */
    public void changeToAppIcon() {
        NormalObject icon = null;
        for (SEObject child : mChildObjects) {
            if (child instanceof NormalObject) {
                icon = (NormalObject) child;
                break;
            }
        }
        if (icon == null) {
            return;
        }
        SEObject parent = getParent();
        icon.changeParent(getParent());
        icon.getObjectSlot().set(getObjectSlot());
        icon.getUserTransParas().set(getUserTransParas());
        icon.setUserTransParas();
        icon.setIsEntirety_JNI(true);
        getObjectInfo().releaseDB();
        parent.removeChild(this, true);
    }
}

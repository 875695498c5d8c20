package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

/**
 * A folder on a wall (the woodfolderclose model, in the slot of the icon it replaced). It holds
 * app icons and shortcuts, shown small in a 2 by 2 grid in front of the model; a touch on one of
 * them picks the folder. It turns back into an icon when only one is left.
 */
public class Folder extends NormalObject {
    // Icons inside are shown at this scale, one per quarter of the folder.
    private static final float ICON_SCALE = 0.4f;

    public Folder(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    @Override
    public void initStatus(SE3DScene scene) {
        super.initStatus(scene);
        // Icons loaded from the database are laid out like the ones added later.
        int position = 0;
        for (SEObject child : mChildObjects) {
            if (child instanceof NormalObject) {
                child.getUserTransParas().set(getPosition(position++));
                child.setUserTransParas();
                child.setIsEntirety_JNI(false);
            }
        }
        setHasInit(true);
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

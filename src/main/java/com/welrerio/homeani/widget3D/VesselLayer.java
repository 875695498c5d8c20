package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * The drag and drop side of a vessel. A dragged object enters the layer with
 * setOnLayerModel(object, true), then gets the phases of the gesture through onObjectMoveEvent
 * (in screen coordinates from the root, as a point on the wall plane from the house to a wall)
 * and leaves with setOnLayerModel(object, false). placeObjectToVessel places a new object
 * without a drag. Subclasses decide which slot types they take.
 */
public class VesselLayer {
    /** The phases of a drag: lifted, moving, released, thrown, dropped. */
    public enum ACTION {
        BEGIN, MOVE, UP, FLY, FINISH
    }

    private SE3DScene mScene;
    private VesselObject mVesselObject;
    private NormalObject mOnMoveObject;

    public VesselLayer(SE3DScene scene, VesselObject vesselObject) {
        mScene = scene;
        mVesselObject = vesselObject;
    }

    public SE3DScene getScene() {
        return mScene;
    }

    public VesselObject getVesselObject() {
        return mVesselObject;
    }

    /**
     * The object dragged in this layer. It stays set after the drag has left the layer, because
     * the drop animations finish later and still refer to it.
     */
    public NormalObject getOnMoveObject() {
        return mOnMoveObject;
    }

    public boolean canHandleSlot(NormalObject object) {
        return false;
    }

    public boolean setOnLayerModel(NormalObject onMoveObject, boolean onLayerModel) {
        mOnMoveObject = onMoveObject;
        return true;
    }

    public boolean onObjectMoveEvent(ACTION action, float x, float y) {
        return false;
    }

    public boolean onObjectMoveEvent(ACTION action, SEVector.SEVector3f location) {
        return false;
    }

    /** Places a new object in a free slot; false when there is none. */
    public boolean placeObjectToVessel(NormalObject normalObject) {
        return false;
    }

    /**
     * The dragged object has reached its slot in this vessel: the slot is saved with this vessel
     * as its owner. The object itself is told next (DeskLayer).
     */
    public void handleSlotSuccess() {
        ObjectInfo info = mOnMoveObject.getObjectInfo();
        info.mObjectSlot.mVesselID = mVesselObject.getObjectInfo().mID;
        info.updateSlotDB();
    }
}

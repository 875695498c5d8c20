/*
 * Handles dragging an object across the walls of a rotating house. Each touch point is cast from
 * the camera as a ray and intersected with planes at wall distance. The real location on the wall
 * plane is what child layers receive. The object itself follows a slightly nearer plane that is
 * clamped to the wall bottom. While the touch stays near a screen edge, a delayed task rotates the
 * house one face at a time. Otherwise, the slot of the nearest wall is compared with the previous
 * one. If that wall holds a vessel whose layer accepts the object, events are forwarded to that
 * layer, which is switched on and off through setOnLayerModel.
 */
package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector.SERay;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.ObjectInfo.ObjectSlot;

import java.util.ArrayList;
import java.util.List;

public class HouseLayer extends VesselLayer{
    private List<ConflictObject> mExistentObjects;
    private SEVector3f mRealLocation;
    private SEVector3f mObjectLocation;
    private ObjectSlot mObjectSlot;
    private float mWallY;
    private float mVirtualWallY;
    private float mWallZ;
    private boolean mOnRotateWall;
    private SETranslateAnimation mSetToRightPositionAnimation;
    private VesselLayer mCurrentLayer = null;
    private House mHouse;
    private SECamera mCamera;

    private ACTION mPreAction;
    
    public HouseLayer(SE3DScene scene, VesselObject vesselObject) {
        super(scene, vesselObject);
        mHouse = (House) getVesselObject();
        mCamera = getScene().getCamera();
    }
   
    @Override
    public boolean canHandleSlot(NormalObject moveObject) {
        // Types 4, 3 and 1 are accepted, but only types 1 and 4 are collected as possible
        // occupants by getExistentObject.
        int slotType = moveObject.getObjectInfo().mSlotType;
        return (slotType == 4 || slotType == 3 || slotType == 1);
    }
    
    @Override
    public boolean setOnLayerModel(NormalObject onMoveObject, boolean isOnLayer) { 
        super.setOnLayerModel(onMoveObject, isOnLayer);
        if (isOnLayer) {
            // Distance at which a wall of mWallWidth exactly spans the camera's field of view:
            // width / (2 * tan(fov / 2)), where fov * PI / 360 is half the angle in radians. For
            // example, fov 90 and width 800 give tan(45°) = 1 and 400.
            mWallY = (float)(SESceneManager.getInstance().mWallWidth / (2.0 * Math.tan(mCamera.getFov() * Math.PI / 360.0)));
            mWallZ = SESceneManager.getInstance().mWallHeight / 2F + SESceneManager.getInstance().mHotSeatHeight - mCamera.getHeight()/2;
            // Objects track a plane at 90% of the wall distance, so they sit in front of the wall,
            // while mRealLocation stays on the wall plane itself.
            mVirtualWallY = mWallY * 0.9f;
            // Resetting to null means the first non-null slot counts as a change and triggers
            // switchLayer.
            mObjectSlot = null;
            // Occupants are captured once per drag, and every later conflict lookup reads this
            // snapshot.
            mExistentObjects = getExistentObject();
        }else {
            // On leaving, the child layer is turned off first, then any pending rotation is
            // dropped and the house snaps to its nearest face.
            disableCurrentLayer();
            cancelRotation();
            mHouse.toNearestFace(null, 4f);
        }
        return true;
    }
    private List<ConflictObject> getExistentObject() {
        List<ConflictObject> fillSlots = new ArrayList<ConflictObject>();
        for (SEObject wo : mHouse.mChildObjects) {
            if (wo instanceof NormalObject) {
                NormalObject normalObject = (NormalObject) wo;
                ObjectInfo iot = normalObject.getObjectInfo();
                if (iot.mSlotType == 1 || iot.mSlotType == 4) {
                    // The dragged object is skipped so it never conflicts with its own wall.
                    if (!wo.equals(getOnMoveObject())) {
                        ConflictObject co = new ConflictObject();
                        co.mConflictObject = normalObject;
                        fillSlots.add(co);
                    }
                }
            }
        }
        return fillSlots;
    }


    /**
     * Wraps an occupant, and equality delegates to the wrapped object.
     */
    private class ConflictObject {
        public NormalObject mConflictObject;
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else {
                ConflictObject co = (ConflictObject)o;
                return this.mConflictObject.equals(co.mConflictObject);
            }
        }
    }
    
    @Override
    public boolean onObjectMoveEvent(ACTION action, float x, float y) {
        // A running snap animation would otherwise keep overwriting the position set below.
        stopMoveAnimation();
        setMovePoint((int)x, (int)y);
        ObjectSlot conflictSlot;
        // FINISH computes a slot even at a screen edge, so a drop always resolves against the
        // nearest wall.
        if (action == ACTION.FINISH) {
            conflictSlot = calculateSlot(true);
        } else {
            conflictSlot = calculateSlot(false);
        }
        // Layers are switched only when the slot changes, and two nulls count as equal, so nothing
        // happens then.
        if (!cmpSlot(conflictSlot, mObjectSlot)) {
            mObjectSlot = conflictSlot;
            switchLayer(conflictSlot);
        }
        switch (action) {
        case BEGIN:
        {
            mPreAction = ACTION.BEGIN;
            mOnRotateWall = false;
            SEVector3f srcLocation = getOnMoveObject().mMoveObject.getUserTranslate().clone();
            SEVector3f desLocation = mObjectLocation.clone();
            // The frame count is the distance divided by 20, clamped to 1..20. A distance of 130
            // gives 6 frames, 500 gives 25 and then 20, and 10 gives 0 and then 1.
            int animationFrames = (int) (desLocation.subtract(srcLocation).getLength()/20f);
            if (animationFrames == 0) {
                animationFrames = 1;
            }else if (animationFrames > 20) {
                 animationFrames = 20;
            }
            mSetToRightPositionAnimation = new SETranslateAnimation(getScene(), getOnMoveObject().mMoveObject, srcLocation, desLocation, animationFrames);
            mSetToRightPositionAnimation.setAnimFinishListener(new SEAnimFinishListener() {
                @Override
                public void onAnimationfinish() {
                    // Once the object has been snapped into place, edge rotation is checked,
                    // unless a rotation is already scheduled.
                    if(!mOnRotateWall){
                        calculationWallRotation(800);
                    }
                }
            });
            mSetToRightPositionAnimation.execute();
            // The child receives the point on the wall plane, not the object's offset position.
            if (mCurrentLayer != null) {//child will deal with onObjectMoveEvent. 
                return mCurrentLayer.onObjectMoveEvent(action, mRealLocation);
            }
            break;
        }
        case MOVE:
            mPreAction = ACTION.MOVE;
            // The object follows the finger directly. While a child layer is active, the event
            // returns before any rotation check.
            getOnMoveObject().mMoveObject.setTranslate(mObjectLocation, true);
            if (mCurrentLayer != null) {
                return mCurrentLayer.onObjectMoveEvent(action, mRealLocation);
            }
            // Only one rotation is scheduled at a time, so repeated moves at the edge do not
            // restart the delay.
            if(!mOnRotateWall){
                calculationWallRotation(500);
            }
            break;
        case UP:
        {
            mPreAction = ACTION.UP;
            getOnMoveObject().mMoveObject.setTranslate(mObjectLocation, true);
            if (mCurrentLayer != null) {
                return mCurrentLayer.onObjectMoveEvent(action, mRealLocation);
            }
            // On release, a pending rotation is cancelled and the house settles on the face
            // nearest the view.
            cancelRotation();
            mHouse.toNearestFace(null, 4f);
            break;
        }
        case FLY:
        // FLY and FINISH leave mPreAction unchanged.
        case FINISH:
            getOnMoveObject().mMoveObject.setTranslate(mObjectLocation, true);
            if (mCurrentLayer != null) {
                return mCurrentLayer.onObjectMoveEvent(action, mRealLocation);
            }
            break;
        }
        return true;
    }
    
    /**
     * A child layer is used only when the wall's occupant is a VesselObject whose layer accepts
     * the dragged object. A newly chosen layer is enabled and sent BEGIN. If the layer is the same
     * as before, it is left running, and every other case disables the active child.
     */
    private void switchLayer(ObjectSlot conflictSlot) {
        ConflictObject co = calculateConflictObjects(conflictSlot);
        if (conflictSlot == null || co == null) {
            disableCurrentLayer();
        } else {
            if (co.mConflictObject instanceof VesselObject) {
                VesselObject vesselObject = ((VesselObject) co.mConflictObject);
                VesselLayer nextLayer = vesselObject.getVesselLayer();
                if (nextLayer.canHandleSlot(getOnMoveObject().mMoveObject)) {
                    if (nextLayer != mCurrentLayer) {
                        disableCurrentLayer();
                        nextLayer.setOnLayerModel(getOnMoveObject().mMoveObject, true);
                        nextLayer.onObjectMoveEvent(ACTION.BEGIN, mRealLocation);
                        mCurrentLayer = nextLayer;
                    }
                } else {
                    disableCurrentLayer();
                }
            } else {
                disableCurrentLayer();
            }
        }
    }
    private void disableCurrentLayer() {
        if (mCurrentLayer != null) {
            // The child is told it is no longer active before the reference is dropped, so it can
            // undo its own state.
            mCurrentLayer.setOnLayerModel(getOnMoveObject().mMoveObject, false);
            mCurrentLayer = null;
        }
    }
    public void stopMoveAnimation(){
        if(mSetToRightPositionAnimation != null){
            mSetToRightPositionAnimation.stop();
        }
    }
    public void setMovePoint(int x, int y) {
        SERay ray = mCamera.screenCoordinateToRay(x, y);
        // Both locations come from the same ray, one on the wall plane and one on the virtual
        // plane.
        mRealLocation = rayCrossWall(ray, mWallY);
        mObjectLocation = getObjectLocation(ray);
    }

    /**
     * The task runs from LoadResThread and wraps the rotation in an SECommand on the scene. It
     * rechecks the edge at run time, since the touch may have moved during the delay. After each
     * face turn, it schedules another check with a delay of 800, unless the last action was UP. If
     * neither edge is touched, it only clears the flag.
     */
    private Runnable mRotateToNextFace = new Runnable() {
        @Override
        public void run() {
            new SECommand(getScene()) {
                @Override
                public void run() {
                    if (onLeft()) {
                        HouseLayer.this.mHouse.toLeftFace(new SEAnimFinishListener() {
                            @Override
                            public void onAnimationfinish() {
                                if(HouseLayer.this.mPreAction == ACTION.UP){
                                    cancelRotation();
                                }else{
                                    calculationWallRotation(800);
                                }
                            }
                        }, 4f);
                    } else if (onRight()) {
                        HouseLayer.this.mHouse.toRightFace(new SEAnimFinishListener() {
                            @Override
                            public void onAnimationfinish() {
                                if(HouseLayer.this.mPreAction == ACTION.UP){
                                    cancelRotation();
                                }else{
                                    calculationWallRotation(800);
                                }
                            }
                        }, 4f);
                    } else {
                        mOnRotateWall = false;
                    }
                }
            }.execute();
        }
    };
    private void calculationWallRotation(long delay){
        if(onLeft() || onRight()){
            mOnRotateWall = true;
            // The flag is set before scheduling, which blocks duplicate scheduling from MOVE and
            // the snap listener.
            LoadResThread.getInstance().process(mRotateToNextFace, delay);
        }else{
            cancelRotation();
        }
    }
    private boolean onLeft(){
        // The edge bands are 10% of the camera width. At width 1080, left means touch x below 108
        // and right means above 972.
        int screenW = mCamera.getWidth();
        return getOnMoveObject().mMoveObject.getTouchX()<screenW*0.1f;
    }
    private boolean onRight(){
        int screenW = mCamera.getWidth();
        return getOnMoveObject().mMoveObject.getTouchX()>screenW*0.9f;
    }
    private void cancelRotation(){
        mOnRotateWall = false;
        LoadResThread.getInstance().cancel(mRotateToNextFace);
        // Clearing the flag, removing the queued task and stopping house animations together end a
        // rotation in any state.
        mHouse.stopAllAnimation(null);
    }

    private ObjectSlot calculateSlot(boolean isFinish) {
        ObjectSlot conflictSlot;
        // While the touch is at an edge the slot is null, so no child layer is chosen during
        // rotation.
        if(isFinish || (!onRight() && !onLeft())){
            conflictSlot = getOnMoveObject().getObjectSlot().clone();
            // The slot is a clone of the dragged object's slot with its index moved to the wall
            // nearest the view.
            conflictSlot.mSlotIndex = mHouse.getWallNearestIndex();
        }else{
            conflictSlot = null;
        }
        return conflictSlot;

    }
    
    private ConflictObject calculateConflictObjects(ObjectSlot conflictSlot) {
        if (conflictSlot == null) {
            return null;
        }
        // Only the nearest wall index is used, and other slot fields are ignored.
        return getExistentObject(mHouse.getWallNearestIndex());
    }
    private boolean cmpSlot(ObjectSlot s1, ObjectSlot s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if (s1 != null && s2 == null) {
            return false;
        } else if (s1 == null && s2 != null) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }
    /**
     * Returns the first snapshot occupant on that wall, or null when the wall is empty.
     */
    private ConflictObject getExistentObject(int index) {
        for (ConflictObject co : mExistentObjects) {
            ObjectSlot objectSlot = co.mConflictObject.getObjectInfo().mObjectSlot;
            if (objectSlot.mSlotIndex == index) {
                return co;
            }
        }
        return null;
    }

    private SEVector3f getObjectLocation(SERay ray){
        SEVector3f locationOnWall = rayCrossWall(ray, mVirtualWallY);
        // With mWallZ 300 and wall height 400, the bottom is 100, so a hit at z 60 is raised to
        // 100.
        float wallBottomZ = mWallZ - SESceneManager.getInstance().mWallHeight/2f;
        if (locationOnWall.getZ() < wallBottomZ) {
            locationOnWall.mD[2] = wallBottomZ;
        }
        return locationOnWall;
    }
    
    private SEVector3f rayCrossWall(SERay ray, float wallY){
        // The intersection of the ray with the plane y = wallY is t = (wallY - originY) /
        // directionY. An origin y of 0, direction y of 2 and wallY of 400 give t = 200.
        float t = (wallY - ray.getLocation().getY())/ray.getDirection().getY();
        SEVector3f cross = ray.getLocation().add(ray.getDirection().mul(t));
        return cross;
    }
    
    @Override
    public boolean placeObjectToVessel(NormalObject normalObject) {
        // The snapshot is refreshed after the base placement, then placement is delegated to a
        // vessel on the nearest wall. The method returns false when there is none, whatever the
        // base call did.
        super.placeObjectToVessel(normalObject);
        mExistentObjects = getExistentObject();
        ConflictObject co = getExistentObject(mHouse.getWallNearestIndex());
        if (co != null && co.mConflictObject instanceof VesselObject) {
            VesselObject vesselObject = (VesselObject)co.mConflictObject;
            VesselLayer nextLayer = vesselObject.getVesselLayer();
            return nextLayer.placeObjectToVessel(normalObject);
        }
        return false;
    }
}

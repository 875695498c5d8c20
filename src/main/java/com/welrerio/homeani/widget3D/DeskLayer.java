/*
 * Drives dragging an object onto a desk that holds a fixed row of slots, previewing where it will
 * land and moving any occupant out of the way. Each touch event casts a camera ray through the
 * finger and intersects it with planes just above the desk. This gives a display position for the
 * dragged object and a slightly lower point used to pick a slot. When the picked slot changes, the
 * object already in it is given the nearest empty slot, and its move is posted on LoadResThread
 * after a delay. On FINISH the dragged object is re-parented to the desk, animated into its slot
 * and reported as placed. The occupied-slot list is a snapshot taken in setOnLayerModel(true), so
 * that call must come before move events.
 */
package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector.SERay;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.event.SEMoveAnimation;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObject.AXIS;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.ObjectInfo.ObjectSlot;

import java.util.ArrayList;
import java.util.List;

public class DeskLayer extends VesselLayer {

    /**
     * Frame-counting command: each run() is one frame that calls runPatch with a 1-based frame
     * number until the frame limit is reached or a subclass calls stop().
     */
    public abstract static class CountAnimation extends SECommand {

        /**
         * Frames run since the last start; zero means not running, and execute() only starts the
         * command while it is zero.
         */
        private int mCount;
        /**
         * Frame limit; Integer.MAX_VALUE by default, so a command that never calls
         * setAnimationTimes ends only through stop().
         */
        private int mAnimationTimes;
        private SEAnimFinishListener mListener;
        private boolean mIsFinished;
        private boolean mHasBeenExecuted;
        /**
         * Wraps execute() so that executeDelayed can post it and stop() can cancel the same
         * instance on LoadResThread.
         */
        private Runnable mExecuteTask;

        public CountAnimation(SE3DScene scene) {
            super(scene);
            mCount = 0;
            mAnimationTimes = Integer.MAX_VALUE;
            mIsFinished = false;
            mHasBeenExecuted = false;
            mExecuteTask = new Runnable() {

                @Override
                public void run() {
                    CountAnimation.this.execute();
                }
            };
        }

        // delta time
        public void setAnimationTimes(int times) {
            // Scales the time value by 20 / TIME_ONE_FRAME; a result that truncates to 0 is raised
            // to 1 so at least one frame runs.
            mAnimationTimes = (int) (times * 20.0f / SESceneManager.getInstance().TIME_ONE_FRAME);
            if (mAnimationTimes == 0) {
                mAnimationTimes = 1;
            }
        }
        
        public void setAnimFinishListener(SEAnimFinishListener listener) {
            mListener = listener;
        }
        
        public SEAnimFinishListener getAnimFinishListener() {
            return mListener;
        }

        @Override
        public boolean isFinish() {
            return mIsFinished;
        }

        /**
         * Cancels any delayed start and runs onFinish at most once per run. It does not call the
         * finish listener, so only a run that ends inside run() notifies it.
         */
        @Override
        public void stop() {
            LoadResThread.getInstance().cancel(mExecuteTask);

            if (!isFinish()) {
                mIsFinished = true;
                // Resetting the count lets a later execute() start the command again.
                mCount = 0;
                onFinish();
            }
        }

        /**
         * Ignored while a run is in progress (count above zero), so repeated calls do not restart
         * it.
         */
        @Override
        public void execute() {
            if (mCount == 0) {
                mHasBeenExecuted = true;
                mIsFinished = false;
                super.execute();
            }
        }

        public boolean hasBeenExecuted() {
            return mHasBeenExecuted;
        }

        /**
         * Any earlier pending start is cancelled first, so only the latest delay takes effect.
         */
        public void executeDelayed(long delay) {
            LoadResThread.getInstance().cancel(mExecuteTask);
            LoadResThread.getInstance().process(mExecuteTask, delay);
        }

        public void onFinish() {

        }

        public int getAnimationTimes() {
            return mAnimationTimes;
        }

        public void onFirstly(int count) {

        }

        /**
         * The outer isFinish check keeps a stopped command from running further frames. Finish is
         * checked again after onFirstly and runPatch, because either may call stop().
         */
        @Override
        public void run() {

            if (!isFinish()) {
                mCount++;

                if (mCount == 1) {
                    onFirstly(mCount);
                }

                if (!isFinish()) {
                    runPatch(mCount);
                }

                if (mCount >= getAnimationTimes()) {
                    stop();
                }

                // The listener fires once, on the frame in which the command finished, whether
                // runPatch stopped it or the frame limit was reached.
                if (isFinish() && mListener != null) {
                    mListener.onAnimationfinish();
                }
            }
        }

        public abstract void runPatch(int count);
    }
    
    /**
     * Pairs an object already on the desk with the slot it must move to and the animation that
     * moves it there; mMoveSlot is null when no empty slot exists.
     */
    private class ConflictObject {

        public NormalObject mConflictObject;
        public ConflictAnimation mConflictAnimation;
        public ObjectInfo.ObjectSlot mMoveSlot;

        /**
         * Eases the displaced object from its captured transform to its slot's transform and shows
         * it semi-transparent while it moves.
         */
        private class ConflictAnimation extends CountAnimation {

            private TransParas mDesTransParas; // conflict object need move the
                                               // position.
            private TransParas mSrcTransParas;
            private float mStep;
            /**
             * Progress in percent, from 0 to 100.
             */
            private float mCurProcess;
            private boolean mHasGetBlending;
            /**
             * Blending state saved before the first frame so onFinish can restore it;
             * mHasGetBlending keeps a second first frame from overwriting the saved value.
             */
            private boolean mIsEnbaleBlending;

            /**
             * Source and destination transforms are captured once here, so a running animation
             * ignores later changes to the object's slot.
             */
            public ConflictAnimation(SE3DScene scene, float step) {
                super(scene);
                mDesTransParas = mDesk.getSlotTransParas(mConflictObject.getObjectInfo().mObjectSlot);
                mSrcTransParas = mConflictObject.getUserTransParas().clone();
                mStep = step;
                mCurProcess = 0.0f;
            }

            @Override
            public void runPatch(int count) {

                // Each step is mStep times the square root of the remaining distance, truncated,
                // so the motion slows near the end. With mStep 3, progress goes 0→30→55→75→90→99,
                // and then the remaining 1 is at most 3, which snaps it to 100 and stops.
                float needTranslate = 100 - mCurProcess;
                float absNTX = Math.abs(needTranslate);
                if (absNTX <= mStep) {
                    mCurProcess = 100;
                    stop();
                } else {
                    int step = (int) (mStep * Math.sqrt(absNTX));
                    if (needTranslate < 0) {
                        step = -step;
                    }
                    mCurProcess += step;
                }

                // Progress as a 0–1 fraction for interpolating translate and scale linearly.
                float step = mCurProcess / 100f;
                mConflictObject.getUserTransParas().mTranslate = mSrcTransParas.mTranslate
                        .add(mDesTransParas.mTranslate.subtract(mSrcTransParas.mTranslate).mul(step));
                mConflictObject.getUserTransParas().mScale = mSrcTransParas.mScale
                        .add(mDesTransParas.mScale.subtract(mSrcTransParas.mScale).mul(step));

                float desAngle = mDesTransParas.mRotate.getAngle();
                float srcAngle = mSrcTransParas.mRotate.getAngle();
                // Takes the shorter way around. For example, from 10 to 350 degrees the target
                // becomes −10, so the object turns 20 degrees rather than 340.
                if (desAngle - srcAngle > 180) {
                    desAngle -= 360;
                } else if (desAngle - srcAngle < -180) {
                    desAngle += 360;
                }
                float curAngle = srcAngle + (desAngle - srcAngle) * step;
                // Rotation is rebuilt about the Z axis only, from the interpolated angle.
                mConflictObject.getUserTransParas().mRotate.set(curAngle, 0, 0, 1);
                mConflictObject.setUserTransParas();
            }

            @Override
            public void onFirstly(int count) {
                // The original blending flag is read only once, so re-running the animation does
                // not record the forced-on state as the original.
                if (!mHasGetBlending) {
                    mIsEnbaleBlending = mConflictObject.isBlendingable();
                    mHasGetBlending = true;
                }

                if (!mIsEnbaleBlending) {
                    mConflictObject.setBlendingable(true, true);
                }

                mConflictObject.setAlpha(0.1f, true);
            }

            @Override
            public void onFinish() {
                // Snaps exactly to the destination, which also covers a stop() that comes before
                // progress reaches 100.
                mConflictObject.getUserTransParas().set(mDesTransParas);
                mConflictObject.setUserTransParas();
                // Alpha and blending are restored only if onFirstly ran, because a stop before the
                // first frame changed neither.
                if (mHasGetBlending) {
                    mConflictObject.setAlpha(1.0f, true);
                    if (!mIsEnbaleBlending) {
                        mConflictObject.setBlendingable(false, true);
                    } else {
                        mConflictObject.setBlendingable(true, true);
                    }
                }
            }
        }

        /**
         * Stops this object's previous move before starting a new one. When mMoveSlot is null (no
         * empty slot), the object stays where it is.
         */
        private void playConflictAnimation() {

            if (mConflictAnimation != null) {
                mConflictAnimation.stop();
            }

            if (mMoveSlot != null) {
                mConflictObject.getObjectSlot().set(mMoveSlot);

                mConflictAnimation = new ConflictAnimation(getScene(), 3f);
                // The slot is saved to the database and reported only when the move completes
                // inside run(), not when it is stopped from outside.
                mConflictAnimation.setAnimFinishListener(new SEAnimFinishListener() {

                    @Override
                    public void onAnimationfinish() {
                        mConflictObject.getObjectInfo().updateSlotDB();
                        mConflictObject.onSlotSuccess();
                    }
                });
                mConflictAnimation.execute();
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            ConflictObject cmp = (ConflictObject) obj;
            // Two entries are equal when they wrap the same desk object.
            return this.mConflictObject.equals(cmp.mConflictObject);
        }
    }

    private Desk mDesk;
    /**
     * Display transform for the dragged object; setMovePoint rebuilds it with only the translation
     * set, 35 above the desk.
     */
    private TransParas mObjectTransParas;
    /**
     * Touch point 30 above the desk, used for choosing a slot.
     */
    private SEVector3f mRealLocation;
    /**
     * Snapshot of slot-type-2 desk children that hold a slot, excluding the dragged object, so the
     * slot it came from counts as empty.
     */
    private List<ConflictObject> mExistentSlot;
    private SETranslateAnimation mMoveObjectAnimation;
    /**
     * Pending delayed conflict move; at most one exists, because each new one cancels the
     * previous.
     */
    private ConflictAnimationTask mPlayConflictAnimationTask;
    private SEMoveAnimation mSetToRightPositionAnimation;
    private SECamera mCamera;
    /**
     * Slot currently previewed for the dragged object; null means none, as when the desk is full
     * or the touch is past the desk's back edge.
     */
    private ObjectInfo.ObjectSlot mObjectSlot;

    public DeskLayer(SE3DScene scene, VesselObject vesselObject) {
        super(scene, vesselObject);
        mDesk = (Desk) vesselObject;
        mCamera = this.getScene().getCamera();
    }

    @Override
    public boolean canHandleSlot(NormalObject object) {
        // This layer accepts only objects with slot type 2.
        return object.getObjectInfo().mSlotType == 2;
    }

    @Override
    public boolean setOnLayerModel(NormalObject onMoveObject, boolean onLayerModel) {
        super.setOnLayerModel(onMoveObject, onLayerModel);

        // Entering layer mode resets the preview slot and re-takes the occupancy snapshot that
        // calculateNearestSlot and getConflictSlot read. The method returns false in every case.
        if (onLayerModel) {
            mObjectSlot = null;
            mExistentSlot = getExistentSlot();
        }

        return false;
    }

    @Override
    public boolean onObjectMoveEvent(ACTION event, float x, float y) {

        // Any running move animation is stopped first, so a new touch position is never overridden
        // by an older animation.
        stopMoveAnimation();

        setMovePoint((int) x, (int) y);
        ObjectSlot objectSlot = calculateSlot();

        ConflictObject conflictSlot = null; // 与mObjectSlot发生冲突的槽
        // A conflict is looked up only when the picked slot differs from the one already
        // previewed, so the same occupant is not rescheduled on every MOVE.
        if (!cmpSlot(objectSlot, mObjectSlot)) {
            conflictSlot = getConflictSlot(objectSlot);
        }

        switch (event) {
            case BEGIN:
                TransParas srcTransParas = getOnMoveObject().mMoveObject.getUserTransParas().clone();
                TransParas desTransParas = mObjectTransParas.clone();
                // Frames equal the distance divided by 20, truncated, with a minimum of 1; for
                // example, 90 units gives 4 frames and 15 units gives 1.
                int animationFrames = (int) (desTransParas.mTranslate.subtract(srcTransParas.mTranslate).getLength() / 20f);
                if (animationFrames == 0) {
                    animationFrames = 1;
                }
                mSetToRightPositionAnimation = new SEMoveAnimation(getScene(), getOnMoveObject().mMoveObject, AXIS.Z, srcTransParas,
                        desTransParas, animationFrames);
                mSetToRightPositionAnimation.execute();

                if (!cmpSlot(objectSlot, mObjectSlot)) {
                    mObjectSlot = objectSlot;
                    // The longer 1000 ms delay on BEGIN and 400 ms on MOVE mean the occupant moves
                    // only if the finger stays over its slot. Each slot change cancels the pending
                    // move.
                    playConflictAnimationTask(conflictSlot, 1000);
                }
                break;

            case MOVE:
                getOnMoveObject().mMoveObject.getUserTransParas().set(mObjectTransParas);
                getOnMoveObject().mMoveObject.setUserTransParas();

                if (!cmpSlot(objectSlot, mObjectSlot)) {
                    mObjectSlot = objectSlot;
                    playConflictAnimationTask(conflictSlot, 400);
                }
                break;

            case UP: {
                // Releasing or flinging drops any pending conflict move, but the preview slot is
                // still updated so FINISH has a current value.
                cancelConflictAnimationTask();
                getOnMoveObject().mMoveObject.getUserTransParas().set(mObjectTransParas);
                getOnMoveObject().mMoveObject.setUserTransParas();

                if (!cmpSlot(objectSlot, mObjectSlot)) {
                    mObjectSlot = objectSlot;
                }
            }
                break;

            case FLY: {
                cancelConflictAnimationTask();
                getOnMoveObject().mMoveObject.getUserTransParas().set(mObjectTransParas);
                getOnMoveObject().mMoveObject.setUserTransParas();

                if (!cmpSlot(objectSlot, mObjectSlot)) {
                    mObjectSlot = objectSlot;
                }
            }
                break;

            case FINISH: {
                cancelConflictAnimationTask();

                // handup set to true skips the back-edge check, so any drop position on a desk
                // that is not full maps to a slot.
                mObjectSlot = calculateNearestSlot(mRealLocation, true);

                // When the desk is full, the slot is null and the object is neither re-parented
                // nor animated here.
                if (mObjectSlot != null) {

                    conflictSlot = getConflictSlot(mObjectSlot);

                    if (conflictSlot == null) {
                        cancelConflictAnimationTask();
                    } else {
                        // A delay of 0 makes the occupant start moving synchronously, on this same
                        // event.
                        playConflictAnimationTask(conflictSlot, 0);
                    }

                    SEVector3f desLocation = getSlotPosition(mObjectSlot);

                    getOnMoveObject().getObjectInfo().mObjectSlot.mSlotIndex = mObjectSlot.mSlotIndex;
                    // 更新移动桌面的拖动对象为桌面的子
                    SEVector3f srcLocation = worldLocationToDesk(getOnMoveObject().mMoveObject.getUserTransParas().mTranslate); // 本是世界坐标，转为相对桌面坐标
                    getOnMoveObject().mMoveObject.changeParent(mDesk);
                    getOnMoveObject().mMoveObject.getUserTransParas().mTranslate = srcLocation;
                    getOnMoveObject().mMoveObject.getUserTransParas().mRotate.set(0, 0, 0, 1);
                    getOnMoveObject().mMoveObject.setUserTransParas();

                    // Drops within 1 unit finish immediately; otherwise the object slides at 20
                    // units per frame (minimum 1) and reports success when the slide ends.
                    if (srcLocation.subtract(desLocation).getLength() > 1) {
                        int animationTimes = (int) (desLocation.subtract(srcLocation).getLength() / 20f);
                        if (animationTimes == 0) {
                            animationTimes = 1;
                        }
                        mMoveObjectAnimation = new SETranslateAnimation(getScene(), getOnMoveObject().mMoveObject, srcLocation, desLocation,
                                animationTimes);

                        mMoveObjectAnimation.setAnimFinishListener(new SEAnimFinishListener() {
                            @Override
                            public void onAnimationfinish() {
                                handleSlotSuccess();
                            }
                        });

                        mMoveObjectAnimation.execute();
                    } else {
                        handleSlotSuccess();
                    }
                }

            }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Null-safe slot equality: two nulls are equal, and one null with one non-null is not.
     */
    private boolean cmpSlot(ObjectSlot objectSlot1, ObjectSlot objectSlot2) {

        if (objectSlot1 == null && objectSlot2 == null) {
            return true;
        }

        if (objectSlot1 != null && objectSlot2 == null) {
            return false;
        }

        if (objectSlot1 == null && objectSlot2 != null) {
            return false;
        }

        return objectSlot1.equals(objectSlot2);
    }

    /**
     * Runnable wrapper so a conflict move can be posted on LoadResThread and later cancelled by
     * instance.
     */
    private class ConflictAnimationTask implements Runnable {

        private ConflictObject mMyConflictObject;

        public ConflictAnimationTask(ConflictObject conflictObject) {
            mMyConflictObject = conflictObject;
        }

        @Override
        public void run() {
            mMyConflictObject.playConflictAnimation();
        }
    }

    /**
     * Always cancels the pending task first. A null conflict therefore only cancels, and a delay
     * of 0 runs the move at once on the caller's thread.
     */
    private void playConflictAnimationTask(ConflictObject conflictObject, long delay) {
        cancelConflictAnimationTask();

        if (conflictObject != null) {
            mPlayConflictAnimationTask = new ConflictAnimationTask(conflictObject);

            if (delay == 0) {
                mPlayConflictAnimationTask.run();
            } else {
                LoadResThread.getInstance().process(mPlayConflictAnimationTask, delay);
            }
        }
    }

    /**
     * Only a move that has not started yet is cancelled; a ConflictAnimation that is already
     * running keeps going.
     */
    private void cancelConflictAnimationTask() {

        if (mPlayConflictAnimationTask != null) {
            LoadResThread.getInstance().cancel(mPlayConflictAnimationTask);
            mPlayConflictAnimationTask = null;
        }
    }

    public void stopMoveAnimation() {

        if (mMoveObjectAnimation != null) {
            mMoveObjectAnimation.stop();
        }

        if (mSetToRightPositionAnimation != null) {
            mSetToRightPositionAnimation.stop();
        }
    }

    /**
     * The same camera ray is intersected at two heights: 30 above the desk for picking a slot and
     * 35 for where the dragged object is drawn.
     */
    public void setMovePoint(int touchX, int touchY) {

        // touch point to 3d ray
        SERay ray = mCamera.screenCoordinateToRay(touchX, touchY);
        // set z axis location
        mRealLocation = getTouchLocation(ray, mDesk.getUserTranslate().getZ() + 30.0f);

        SEVector3f touchLocation = getTouchLocation(ray, mDesk.getUserTranslate().getZ() + 35.0f);
        mObjectTransParas = new TransParas();
        mObjectTransParas.mTranslate = touchLocation;
    }

    private SEVector3f getTouchLocation(SERay ray, float z) {

        // The ray is first intersected with the horizontal plane at the requested height.
        SEVector3f touchLocZ = rayCrossZFace(ray, z);

        // if touch location is top face of desktop, just set the desktop top
        // face
        float distanceY = touchLocZ.getY() - mDesk.getUserTranslate().getY();

        // If that point lies more than the scaled desk depth plus 30 beyond the desk's Y, the ray
        // is instead intersected with the vertical plane at that limit. distanceY is reused to
        // hold that absolute Y.
        if (distanceY > Desk.sDeskWidth * Desk.sScaleY + 30.0f) {
            distanceY = mDesk.getUserTranslate().getY() + Desk.sDeskWidth * Desk.sScaleY + 30.0f;
            touchLocZ = rayCrossYFace(ray, distanceY);
        }

        return touchLocZ;
    }

    // Z face is the face parallel X-Y plane in Z axis

    private SEVector3f rayCrossZFace(SERay ray, float z) {
        // Ray parameter t = (z − origin.z) / direction.z, giving the point origin + t·direction.
        // When the plane is behind the ray, t is negative, and the code then flips the signs of X
        // and Y.
        float para = (z - ray.getLocation().getZ()) / ray.getDirection().getZ();

        SEVector3f touchLoc = ray.getLocation().add(ray.getDirection().mul(para));

        // when z > ray.getLocation().z, that point's location is larger than
        // normal location
        if ((z < ray.getLocation().getZ() && ray.getDirection().getZ() > 0)
                || (z > ray.getLocation().getZ() && ray.getDirection().getZ() < 0)) {

            touchLoc.mD[0] = -touchLoc.getX();
            touchLoc.mD[1] = -touchLoc.getY();
        }
        return touchLoc;
    }

    /**
     * 获得与给定Y面的相交点
     * 
     * @param ray
     * @param y
     */
    private SEVector3f rayCrossYFace(SERay ray, float y) {
        // Same parametric intersection against a plane of constant Y.
        float para = (y - ray.getLocation().getY()) / ray.getDirection().getY();
        SEVector3f crossPoint = ray.getLocation().add(ray.getDirection().mul(para));
        // 获得拖动目标距离桌面的最大值,并对交点做限制
        float maxZ = mDesk.getUserTranslate().getZ() + 35.0f;
        // Height is capped at 35 above the desk, the same height setMovePoint uses for the drawn
        // object.
        if (crossPoint.getZ() > maxZ) {
            crossPoint.mD[2] = maxZ;
        }
        return crossPoint;
    }

    private SEVector3f worldLocationToDesk(SEVector3f worldLocation) {
        // Only the desk's absolute translation is subtracted; its rotation and scale are not
        // applied.
        SEVector3f deskLocation = worldLocation.subtract(mDesk.getAbsoluteTranslate());
        return deskLocation;
    }

    // the location is relative to the desktop
    private SEVector3f getSlotPosition(ObjectSlot objectSlot) {

        // A negative index leaves x at 0, the desk's centre.
        float x = 0;
        if (objectSlot.mSlotIndex >= 0) {
            int position = objectSlot.mSlotIndex;
            // Indexes at or past the midpoint shift up by one, which leaves the centre position
            // empty. With sDeskNum of 4, indexes 0–3 map to positions 0, 1, 3 and 4.
            int midPosition = Desk.sDeskNum / 2;
            if (position >= midPosition) {
                position = position + 1;
            }

            // The usable length (desk length minus box size minus 20) is split into sDeskNum
            // intervals starting at its left end, so positions 0 and sDeskNum fall at its two
            // ends.
            x = -(Desk.sDeskLength - DockBox.sBoxSize - 20) / 2f + position * (Desk.sDeskLength - DockBox.sBoxSize - 20) / Desk.sDeskNum;
        }

        // Y is half the scaled desk depth; Z puts the box centre half a box above the scaled desk
        // height.
        float z = 0.5f * DockBox.sBoxSize + Desk.sDeskHeight * Desk.sScaleZ;
        return new SEVector3f(x, Desk.sDeskWidth * Desk.sScaleY / 2f, z);
    }

    // record the every existent view's slot for current desktop
    private List<ConflictObject> getExistentSlot() {

        List<ConflictObject> fillSlots = new ArrayList<ConflictObject>();
        for (SEObject object : mDesk.mChildObjects) {
            if (object instanceof NormalObject) {

                NormalObject desktopObject = (NormalObject) object;
                ObjectInfo objInfo = desktopObject.getObjectInfo();

                if (objInfo.mSlotType != 2) {
                    continue;
                }

                // Objects without a slot (negative index) and the dragged object itself are left
                // out.
                if (!object.equals(getOnMoveObject()) && objInfo.getSlotIndex() >= 0) {
                    ConflictObject conflictObject = new ConflictObject();
                    conflictObject.mConflictObject = desktopObject;
                    fillSlots.add(conflictObject);
                }
            }
        }
        return fillSlots;
    }

    private ObjectSlot calculateSlot() {

        return calculateNearestSlot(mRealLocation, false);
    }

    /**
     * Returns null when every slot is taken, or when the point is beyond the desk's back edge and
     * handup is false.
     */
    private ObjectSlot calculateNearestSlot(SEVector3f location, boolean handup) {

        ObjectSlot slot = null;

        if (mExistentSlot.size() == Desk.sDeskNum) {
            // the desktop has been full
            slot = null;
        } else {
            float locationX = location.getX();
            float locationY = location.getY();
            // This edge uses the unscaled desk width plus 30, unlike the scaled width in
            // getTouchLocation.
            float deskY = mDesk.getUserTransParas().mTranslate.getY() + Desk.sDeskWidth + 30.0f;
            if (locationY <= deskY || handup) {
                // Calculate the distance between between two widget in
                // general case, right middle side is default blank box when
                // it is larger than widget.
                float distanceBetweenTwoBox = (Desk.sDeskLength * 0.5f - (Desk.sDeskNum + 1) * 0.5f * DockBox.sBoxSize) / (Desk.sDeskNum * 0.5f);

                // The gap value equals (length − (sDeskNum + 1)·boxSize) / sDeskNum, that is, the
                // spare length after sDeskNum + 1 boxes spread over sDeskNum gaps. The bands below
                // split X into four ranges: the far left gives 0, the far right gives sDeskNum −
                // 1, the inner left gives 1, and anything else gives 2.
                slot = new ObjectInfo.ObjectSlot();
                if (locationX <= -Desk.sDeskLength * 0.5f + DockBox.sBoxSize + distanceBetweenTwoBox * 0.5f) {
                    slot.mSlotIndex = 0;
                } else if (locationX > Desk.sDeskLength * 0.5f - DockBox.sBoxSize - distanceBetweenTwoBox * 0.5f) {
                    slot.mSlotIndex = Desk.sDeskNum - 1;
                } else if (locationX <= 0 && locationX > -Desk.sDeskLength * 0.5f + DockBox.sBoxSize + distanceBetweenTwoBox * 0.5f) {
                    slot.mSlotIndex = 1;
                } else {
                    slot.mSlotIndex = 2;
                }
            }
        }

        return slot;
    }

    /**
     * @param existentSlot
     *            临时列表
     */
    private List<ObjectSlot> searchEmptySlot(List<ConflictObject> existentSlot) {
        // Starts with every slot free and then clears each occupied index from the snapshot.
        boolean[] slot = new boolean[Desk.sDeskNum];
        int i = 0;
        for (i = 0; i < Desk.sDeskNum; ++i) {
            slot[i] = true;
        }

        for (ConflictObject desktopObject : existentSlot) {
            slot[desktopObject.mConflictObject.getObjectInfo().getSlotIndex()] = false;
        }

        List<ObjectInfo.ObjectSlot> objectSlots = null;
        for (i = 0; i < Desk.sDeskNum; ++i) {
            if (slot[i]) {

                if (objectSlots == null) {
                    objectSlots = new ArrayList<ObjectSlot>();
                }

                ObjectInfo.ObjectSlot objectSlot = new ObjectInfo.ObjectSlot();
                objectSlot.mSlotIndex = i;
                objectSlots.add(objectSlot);
            }
        }

        // Null, rather than an empty list, when no slot is free.
        return objectSlots;
    }

    /**
     * Returns the first snapshot entry whose index matches, after storing its move target. The
     * target is the empty slot whose position is closest, and on equal distance the lower index
     * wins because the comparison is strict.
     */
    private ConflictObject getConflictSlot(ObjectSlot cmpSlot) {
        if (cmpSlot != null) {
            for (ConflictObject conflictObject : mExistentSlot) {
                if (conflictObject.mConflictObject.getObjectInfo().getSlotIndex() == cmpSlot.mSlotIndex) {
                    // 找到了冲突槽
                    // 查找最近的空槽
                    conflictObject.mMoveSlot = conflictObject.mConflictObject.getObjectInfo().mObjectSlot.clone(); // 原始槽
                    // Because the dragged object is not in the snapshot, its original slot is a
                    // candidate, so the two objects can swap places.
                    List<ObjectSlot> emptySlots = searchEmptySlot(mExistentSlot);

                    if (emptySlots != null) {
                        float minDistance = Float.MAX_VALUE;
                        for (ObjectSlot emptySlot : emptySlots) {
                            float distance = getSlotPosition(conflictObject.mConflictObject.getObjectInfo().mObjectSlot)
                                    .subtract(getSlotPosition(emptySlot)).getLength();
                            if (distance < minDistance) {
                                minDistance = distance;
                                conflictObject.mMoveSlot.mSlotIndex = emptySlot.mSlotIndex;
                            }
                        }
                        return conflictObject;
                    } else {
                        // With no free slot, the entry is still returned so callers can tell the
                        // slot is taken, but the null target makes playConflictAnimation do
                        // nothing.
                        conflictObject.mMoveSlot = null;
                        return conflictObject;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void handleSlotSuccess() {
        // Runs the layer's own success handling and then the dragged object's.
        super.handleSlotSuccess();
        getOnMoveObject().mMoveObject.handleSlotSuccess();
    }
}

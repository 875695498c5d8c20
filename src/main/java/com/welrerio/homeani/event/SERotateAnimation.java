package com.welrerio.homeani.event;

import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * Turns an object about an axis from fromAngle to toAngle (degrees) over times frames, as given:
 * callers pick the way round. onAnimationRun sets each frame's angle on the object's rotation,
 * or on its local rotation after setIsLocal(true); subclasses that override it call super.
 */
public class SERotateAnimation extends SEAnimation {
    private SEObject.AXIS mAxis;
    private float mFrom;
    private float mTo;
    private boolean mIsLocal;

    public SERotateAnimation(SE3DScene scene, SEObject obj, SEObject.AXIS axis, float fromAngle, float toAngle,
            int times) {
        super(scene, obj, times);
        mAxis = axis;
        mFrom = fromAngle;
        mTo = toAngle;
    }

    public void setIsLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }

    @Override
    public void runPatch(int count) {
        onAnimationRun(interpolate(mFrom, mTo, getProgress(count)));
    }

    public void onAnimationRun(float value) {
        if (mIsLocal) {
            getObject().setLocalRotate(createRotate(mAxis, value));
        } else {
            getObject().setRotate(createRotate(mAxis, value), true);
        }
    }
}

package com.welrerio.homeani.event;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * Moves an object from one transform to another over times frames: translate and scale run
 * straight, the angle turns about the given axis the shorter way round (350 to 10 turns +20).
 * The last frame sets the target transform itself.
 */
public class SEMoveAnimation extends SEAnimation {
    private SEObject.AXIS mAxis;
    private TransParas mFrom;
    private TransParas mTo;
    private float mToAngle;

    public SEMoveAnimation(SE3DScene scene, SEObject obj, SEObject.AXIS axis, TransParas from, TransParas to,
            int times) {
        super(scene, obj, times);
        mAxis = axis;
        mFrom = from.clone();
        mTo = to.clone();
        float fromAngle = mFrom.mRotate.getAngle();
        mToAngle = mTo.mRotate.getAngle();
        if (mToAngle - fromAngle > 180) {
            mToAngle -= 360;
        } else if (mToAngle - fromAngle < -180) {
            mToAngle += 360;
        }
    }

    @Override
    public void runPatch(int count) {
        float progress = getProgress(count);
        SEVector.SEVector3f translate = interpolate(mFrom.mTranslate, mTo.mTranslate, progress);
        SEVector.SEVector3f scale = interpolate(mFrom.mScale, mTo.mScale, progress);
        float angle = progress == 1 ? mTo.mRotate.getAngle() : interpolate(mFrom.mRotate.getAngle(), mToAngle, progress);
        getObject().setTranslate(translate, true);
        getObject().setRotate(createRotate(mAxis, angle), true);
        getObject().setScale(scale, true);
    }
}

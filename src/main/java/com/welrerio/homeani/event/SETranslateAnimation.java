/*
 * Moves an object between two positions, one step per runPatch call: the base class turns the step
 * count into a progress, interpolate blends the two endpoints by it, and the result goes to the
 * object's translate or local translate.
 */
package com.welrerio.homeani.event;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * Moves an object from from to to over times frames, through its translate or, after
 * setIsLocal(true), its local translate.
 */
public class SETranslateAnimation extends SEAnimation {
    private SEVector.SEVector3f mFrom;
    private SEVector.SEVector3f mTo;
    private boolean mIsLocal;

    public SETranslateAnimation(SE3DScene scene, SEObject obj, SEVector.SEVector3f from, SEVector.SEVector3f to,
            int times) {
        super(scene, obj, times);
        mFrom = from.clone();
        mTo = to.clone();
    }

    public void setIsLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }

    @Override
    public void runPatch(int count) {
        SEVector.SEVector3f translate = interpolate(mFrom, mTo, getProgress(count));
        // mIsLocal is read on each step, so setIsLocal takes effect from the next step onward.
        if (mIsLocal) {
            getObject().setLocalTranslate(translate);
        } else {
            getObject().setTranslate(translate, true);
        }
    }
}

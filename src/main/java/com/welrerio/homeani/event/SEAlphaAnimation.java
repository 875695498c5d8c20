package com.welrerio.homeani.event;

import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * Fades an object's alpha from from to to over times frames. onBegin runs before the first
 * frame and onAnimationRun sets each frame's alpha; subclasses that override them call super.
 */
public class SEAlphaAnimation extends SEAnimation {
    private float mFrom;
    private float mTo;

    public SEAlphaAnimation(SE3DScene scene, SEObject obj, float from, float to, int times) {
        super(scene, obj, times);
        mFrom = from;
        mTo = to;
    }

    @Override
    public void onFirstly(int count) {
        onBegin();
    }

    public void onBegin() {
    }

    @Override
    public void runPatch(int count) {
        onAnimationRun(interpolate(mFrom, mTo, getProgress(count)));
    }

    public void onAnimationRun(float value) {
        getObject().setAlpha(value, true);
    }
}

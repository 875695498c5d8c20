package com.welrerio.homeani.event;

import com.welrerio.homeani.scene.SE3DScene;

/**
 * Runs a value from from to to over times frames and hands it to onAnimationRun, which
 * subclasses override to move whatever they like.
 */
public class SEEmptyAnimation extends SEAnimation {
    private float mFrom;
    private float mTo;

    public SEEmptyAnimation(SE3DScene scene, float from, float to, int times) {
        super(scene, null, times);
        mFrom = from;
        mTo = to;
    }

    @Override
    public void runPatch(int count) {
        onAnimationRun(interpolate(mFrom, mTo, getProgress(count)));
    }

    public void onAnimationRun(float value) {
    }
}

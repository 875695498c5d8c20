/*
 * Scales an object between two scale vectors, one step a frame, using SEAnimation's frame counting
 * and progress.
 */
package com.welrerio.homeani.event;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * Scales an object from fromScale to toScale over times frames.
 */
public class SEScaleAnimation extends SEAnimation {
    private SEVector.SEVector3f mFrom;
    private SEVector.SEVector3f mTo;

    public SEScaleAnimation(SE3DScene scene, SEObject obj, SEVector.SEVector3f fromScale, SEVector.SEVector3f toScale,
            int times) {
        super(scene, obj, times);
        // Keeps copies, so later changes to the caller's vectors don't alter the animation.
        mFrom = fromScale.clone();
        mTo = toScale.clone();
    }

    @Override
    public void runPatch(int count) {
        // On the last frame the progress is exactly 1, so the scale lands on mTo.
        getObject().setScale(interpolate(mFrom, mTo, getProgress(count)), true);
    }
}

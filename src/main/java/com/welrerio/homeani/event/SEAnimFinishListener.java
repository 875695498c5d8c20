package com.welrerio.homeani.event;

public interface SEAnimFinishListener {

    /**
     * Called when the animation has finished.
     */
    public void onAnimationfinish();
}

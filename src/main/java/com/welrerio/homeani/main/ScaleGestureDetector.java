/*
 * Wraps the platform pinch detector so the rest of the home deals only with this class. Each
 * platform callback goes to the listener with this wrapper in place of the platform detector,
 * while touch events and the scale factor pass straight through.
 */
package com.welrerio.homeani.main;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The home's pinch detector: Android's ScaleGestureDetector, reporting to a listener that gets
 * this detector.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        /**
         * False declines the gesture.
         */
        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    private final android.view.ScaleGestureDetector mDetector;

    public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
        mDetector = new android.view.ScaleGestureDetector(context,
                new android.view.ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(android.view.ScaleGestureDetector detector) {
                        // ScaleGestureDetector.this is the wrapper, so a listener can read
                        // getScaleFactor from it; the platform detector argument is dropped.
                        return listener.onScale(ScaleGestureDetector.this);
                    }

                    @Override
                    public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
                        return listener.onScaleBegin(ScaleGestureDetector.this);
                    }

                    @Override
                    public void onScaleEnd(android.view.ScaleGestureDetector detector) {
                        listener.onScaleEnd(ScaleGestureDetector.this);
                    }
                });
    }

    /**
     * Feed it the gesture's events in order from DOWN on, since the detector tracks pointers
     * across calls; the listener's callbacks run inside this call.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    /**
     * The span's change since the last report: above 1 when the fingers spread.
     */
    public float getScaleFactor() {
        return mDetector.getScaleFactor();
    }
}

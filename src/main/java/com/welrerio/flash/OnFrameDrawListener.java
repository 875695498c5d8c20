/*
 * Callbacks a GL renderer invokes at size changes and around each frame.
 */
package com.welrerio.flash;

public interface OnFrameDrawListener {
    public void onSetDisplaySize(int w, int h);
    public void onFrameDrawStart();
    public void onFrameDrawEnd();
}

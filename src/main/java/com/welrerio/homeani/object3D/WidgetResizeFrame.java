package com.welrerio.homeani.object3D;

import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * The frame drawn around a widget while it is resized. Its image is a nine-patch whose corners
 * keep the size given with setSize; reSize changes the extent of the frame.
 */
public class WidgetResizeFrame extends SEImageView {
    private float mFrameWidth;
    private float mFrameHeight;

    public WidgetResizeFrame(SE3DScene scene, String name) {
        super(scene, name);
    }

    public void reSize(float width, float height) {
        mFrameWidth = width;
        mFrameHeight = height;
        NativeEngine.setRectangleSize(this, width, height);
    }

    @Override
    public float getWidth() {
        return mFrameWidth;
    }

    @Override
    public float getHeight() {
        return mFrameHeight;
    }
}

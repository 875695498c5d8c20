package com.welrerio.homeani.object3D;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * A flat rectangle (icons, buttons) of a given size, showing a drawable resource or an image file.
 */
public class SEImageView extends SEObject {
    private float mWidth;
    private float mHeight;
    private int mResId;
    private String mImagePath;
    private int mImageWidth;
    private int mImageHeight;

    public SEImageView(SE3DScene scene, String name) {
        super(scene, name);
    }

    public SEImageView(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
        NativeEngine.setRectangleSize(this, width, height);
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setBackground(int resId) {
        mResId = resId;
        mImagePath = null;
    }

    /**
     * The image is imageWidth by imageHeight pixels; path may start with "assets/".
     */
    public void setBackgroundImage(String imagePath, int imageWidth, int imageHeight) {
        mImagePath = imagePath;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mResId = 0;
    }

    /**
     * The engine object of this view's name with another index, a copy of this one under the same
     * parent.
     */
    public void cloneObject(int index) {
        cloneObject_JNI(getParent(), index);
    }

    @Override
    public void render() {
        SEVector.SERect3D rect = new SEVector.SERect3D(getWidth(), getHeight());
        String imageName = mName + "_image";
        if (mImagePath != null) {
            SEObjectFactory.createRectangle(this, rect, SEObjectData.IMAGE_TYPE.IMAGE, imageName, mImagePath, null,
                    null, true);
            super.render();
            setImageSize(mImageWidth, mImageHeight);
        } else {
            Bitmap bitmap = mResId == 0 ? null : BitmapFactory.decodeResource(getContext().getResources(), mResId);
            SEObjectFactory.createRectangle(this, rect, SEObjectData.IMAGE_TYPE.BITMAP, imageName,
                    mName + "_image_key", bitmap, null, true);
            super.render();
            if (bitmap != null) {
                setImageSize(bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }
}

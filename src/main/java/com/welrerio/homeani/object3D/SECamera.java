package com.welrerio.homeani.object3D;

import com.welrerio.homeani.SEVector;

/**
 * The scene camera, a pinhole at a location. Its z axis points back, out of the screen, so it
 * looks along minus z axis; its y axis is the screen's up and its x axis the screen's right. The
 * field of view, in degrees, spans the viewport's width. At the screen distance
 * {@code width / (2 * tan(fov * PI / 360))} one world unit covers one pixel, which is how the
 * walls and the desk are placed; screen coordinates are pixels with y growing downward.
 */
public class SECamera {
    private SEVector.SEVector3f mLocation;
    private SEVector.SEVector3f mAxisX;
    private SEVector.SEVector3f mAxisY;
    private SEVector.SEVector3f mAxisZ;
    private float mFov;
    private int mWidth;
    private int mHeight;

    /**
     * up need not be at a right angle to axisZ: the camera's y axis is the part of it that is.
     * near and far are not kept: nothing is drawn, so nothing is clipped.
     */
    public SECamera(SEVector.SEVector3f location, SEVector.SEVector3f axisZ, SEVector.SEVector3f up, float fov,
            float near, float far) {
        mLocation = location.clone();
        mAxisZ = axisZ.normalize();
        mAxisX = up.cross(mAxisZ).normalize();
        mAxisY = mAxisZ.cross(mAxisX);
        mFov = fov;
    }

    public void setViewport(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public SEVector.SEVector3f getLocation() {
        return mLocation.clone();
    }

    public SEVector.SEVector3f getAxisX() {
        return mAxisX.clone();
    }

    public SEVector.SEVector3f getAxisY() {
        return mAxisY.clone();
    }

    public SEVector.SEVector3f getAxisZ() {
        return mAxisZ.clone();
    }

    public float getFov() {
        return mFov;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Distance in front of the camera at which one world unit covers one pixel.
     */
    private float getScreenDistance() {
        return (float) (mWidth / (2 * Math.tan(mFov * Math.PI / 360)));
    }

    /**
     * The point on the view axis at scale times the screen distance. An object placed there with
     * the same scale keeps its size in pixels.
     */
    public SEVector.SEVector3f getScreenLocation(float scale) {
        return mLocation.subtract(mAxisZ.mul(getScreenDistance() * scale));
    }

    /**
     * The ray from the camera through the pixel (x, y); its direction has length 1.
     */
    public SEVector.SERay screenCoordinateToRay(int x, int y) {
        SEVector.SEVector3f direction = mAxisX.mul(x - mWidth / 2f).selfAdd(mAxisY.mul(mHeight / 2f - y))
                .selfAdd(mAxisZ.mul(-getScreenDistance()));
        return new SEVector.SERay(mLocation.clone(), direction.normalize());
    }

    /**
     * The pixel that location projects to, the inverse of screenCoordinateToRay. A point behind
     * the camera has no pixel and yields null.
     */
    public SEVector.SEVector2i worldToScreenCoordinate(SEVector.SEVector3f location) {
        SEVector.SEVector3f d = location.subtract(mLocation);
        float depth = -d.dot(mAxisZ);
        if (depth <= 0) {
            return null;
        }
        float f = getScreenDistance() / depth;
        return new SEVector.SEVector2i(Math.round(mWidth / 2f + d.dot(mAxisX) * f),
                Math.round(mHeight / 2f - d.dot(mAxisY) * f));
    }
}

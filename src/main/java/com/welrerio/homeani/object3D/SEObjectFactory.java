package com.welrerio.homeani.object3D;

import android.graphics.Bitmap;

import com.welrerio.homeani.SEVector;

/**
 * Builds the geometry of engine objects.
 */
public class SEObjectFactory {
    /**
     * Makes obj a rectangle of rect's size, centred on its origin, that shows the image bound to
     * imageName (bound to imageKey unless bound already). It may be called on any thread before
     * the object is rendered; the engine object is made when it is. color is unused: no caller
     * passes one.
     */
    public static void createRectangle(SEObject obj, SEVector.SERect3D rect, SEObjectData.IMAGE_TYPE imageType,
            String imageName, String imageKey, Bitmap bitmap, Object color, boolean blendingable) {
        obj.setRectangle(rect, imageType == SEObjectData.IMAGE_TYPE.BITMAP, imageName, imageKey, bitmap,
                blendingable);
    }
}

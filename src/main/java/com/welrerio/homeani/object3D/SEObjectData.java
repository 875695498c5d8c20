package com.welrerio.homeani.object3D;

/**
 * Kinds of data an engine object is made of.
 */
public class SEObjectData {
    /**
     * Where a rectangle's image comes from: IMAGE reads the file its image key names ("assets/..."
     * or a file path), BITMAP takes a bitmap (or, without one, the object's onStartLoadImage).
     */
    public enum IMAGE_TYPE {
        BITMAP, IMAGE
    }
}

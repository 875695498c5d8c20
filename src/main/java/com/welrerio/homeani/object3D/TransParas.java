package com.welrerio.homeani.object3D;

import com.welrerio.homeani.SEVector;

/**
 * The transform of an object: translate, then rotate (angle in degrees about an axis), then
 * scale. A new one is the identity, with every part present, so callers can set the parts in
 * place right away.
 */
public class TransParas {
    public SEVector.SEVector3f mTranslate;
    public SEVector.SERotate mRotate;
    public SEVector.SEVector3f mScale;

    public TransParas() {
        mTranslate = new SEVector.SEVector3f(0, 0, 0);
        mRotate = new SEVector.SERotate(0, 0, 0, 1);
        mScale = new SEVector.SEVector3f(1, 1, 1);
    }

    /**
     * Copies the values of other; afterwards this shares no vector with it.
     */
    public void set(TransParas other) {
        mTranslate = other.mTranslate.clone();
        mRotate = other.mRotate.clone();
        mScale = other.mScale.clone();
    }

    @Override
    public TransParas clone() {
        TransParas copy = new TransParas();
        copy.set(this);
        return copy;
    }
}

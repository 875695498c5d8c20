package com.welrerio.homeani.object3D;

import android.content.Intent;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.scene.SE3DScene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object with children, in the order they were added. Lifecycle calls and activity results
 * are handed on to every child; the back key stops at the first child that takes it. The list
 * may be read on any thread while the GL thread changes it.
 */
public class SEObjectGroup extends SEObject {
    public List<SEObject> mChildObjects = new CopyOnWriteArrayList<SEObject>();

    public SEObjectGroup(SE3DScene scene, String name) {
        super(scene, name);
    }

    public SEObjectGroup(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    /**
     * With create the child's engine object is made now (render); otherwise an engine object
     * that already exists moves under this one.
     */
    public void addChild(SEObject child, boolean create) {
        if (child.mParent != null && child.mParent != this) {
            child.mParent.mChildObjects.remove(child);
        }
        child.mParent = this;
        if (!mChildObjects.contains(child)) {
            mChildObjects.add(child);
        }
        if (create) {
            child.render();
        } else {
            NativeEngine.setParent(child);
        }
    }

    /**
     * With release the child and everything below it is released (onRelease) and its engine
     * object dropped; otherwise it only leaves this group, to be added elsewhere.
     */
    @Override
    public void removeChild(SEObject child, boolean release) {
        if (mChildObjects.remove(child)) {
            child.mParent = null;
            if (release) {
                child.onRelease();
                NativeEngine.releaseObject(child);
            }
        }
    }

    @Override
    void nearest(SEVector.SERay ray, Object[] hit) {
        if (!isVisible()) {
            return;
        }
        super.nearest(ray, hit);
        for (SEObject child : mChildObjects) {
            child.nearest(ray, hit);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SEObject child : mChildObjects) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityResume() {
        for (SEObject child : mChildObjects) {
            child.onActivityResume();
        }
    }

    @Override
    public void onActivityRestart() {
        for (SEObject child : mChildObjects) {
            child.onActivityRestart();
        }
    }

    @Override
    public void onActivityDestory() {
        for (SEObject child : mChildObjects) {
            child.onActivityDestory();
        }
    }

    @Override
    public void onRelease() {
        for (SEObject child : mChildObjects) {
            child.onRelease();
        }
    }

    @Override
    public void onPressHomeKey() {
        for (SEObject child : mChildObjects) {
            child.onPressHomeKey();
        }
    }

    @Override
    public boolean handleBackKey(SEAnimFinishListener listener) {
        for (SEObject child : mChildObjects) {
            if (child.handleBackKey(listener)) {
                return true;
            }
        }
        return false;
    }
}

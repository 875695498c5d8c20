package com.welrerio.homeani.widget3D;

import android.content.ComponentName;

import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.shortcut.ItemInfo;
import com.welrerio.homeani.shortcut.LauncherModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A NormalObject that holds other objects in slots (the root, the house, its walls, the desk).
 * Its VesselLayer places objects in it and takes dragged objects; as an app callback it keeps
 * the objects it holds in step with installed and removed packages.
 */
public class VesselObject extends NormalObject implements LauncherModel.AppCallBack {
    private VesselLayer mVesselLayer;

    public VesselObject(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    public VesselLayer getVesselLayer() {
        return mVesselLayer;
    }

    public void setVesselLayer(VesselLayer layer) {
        mVesselLayer = layer;
    }

    /** The transform of a child in the given slot; subclasses lay their slots out. */
    public TransParas getSlotTransParas(ObjectInfo.ObjectSlot objectSlot) {
        return null;
    }

    /** A vessel stays where it is: only a long-click listener (a wall's, the overview's) acts. */
    @Override
    protected void performLongClick() {
        if (mOnLongClickListener != null) {
            super.performLongClick();
        }
    }

    /**
     * The objects held here whose component is componentName (null: any) and whose type is type
     * (null: any).
     */
    public List<NormalObject> findAPP(ComponentName componentName, String type) {
        List<NormalObject> found = new ArrayList<NormalObject>();
        for (SEObject child : mChildObjects) {
            if (child instanceof NormalObject) {
                ObjectInfo info = ((NormalObject) child).getObjectInfo();
                if (info != null && (componentName == null || componentName.equals(info.mComponentName))
                        && (type == null || type.equals(info.mType))) {
                    found.add((NormalObject) child);
                }
            }
        }
        return found;
    }

    /** The list of apps was (re)loaded; the objects here are already built from their records. */
    public void bindAllPackages() {
    }

    /** Packages were updated: each object held here re-reads its app. */
    public void bindAllPackagesUpdated() {
        new SECommand(getScene()) {
            @Override
            public void run() {
                for (SEObject child : new ArrayList<SEObject>(mChildObjects)) {
                    if (child instanceof NormalObject) {
                        ((NormalObject) child).update(getScene());
                    }
                }
            }
        }.execute();
    }

    /** The icons of removed apps leave the scene, as they do at load when their app is gone. */
    public void bindAppsRemoved(List<ItemInfo> apps) {
        final List<ItemInfo> removed = new ArrayList<ItemInfo>(apps);
        new SECommand(getScene()) {
            @Override
            public void run() {
                for (ItemInfo app : removed) {
                    for (NormalObject object : findAPP(app.getComponentName(), null)) {
                        removeChild(object, true);
                    }
                }
            }
        }.execute();
    }
}

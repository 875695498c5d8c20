/*
 * Acts as the home scene's dock: a container placed just in front of the camera that holds DockBox
 * children at fixed slot positions. initStatus sets the layer, registers with LauncherModel for
 * app callbacks, positions the desk from the camera's field of view and picks a texture from the
 * animation-effects setting. onActivityResume reapplies that setting. Package callbacks refresh
 * DockBoxes: after a bind, boxes without a component are updated, and boxes of removed apps are
 * cleared.
 */
package com.welrerio.homeani.widget3D;

import android.content.ComponentName;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.shortcut.ItemInfo;
import com.welrerio.homeani.shortcut.LauncherModel;

import java.util.ArrayList;
import java.util.List;

public class Desk extends VesselObject {
    /**
     * Size and scale values are static, shared by every Desk and read by initStatus and
     * getSlotPosition. Changing one moves the desk and all dock slots.
     */
    public static float sDeskLength = 500f;
    public static float sDeskWidth = 162f;
    public static float sDeskHeight = 14f;
    public static float sScaleX = 1.0f;
    public static float sScaleY = 1.0f;
    public static float sScaleZ = 0.5f;

    /**
     * The usable length is divided into steps of this count. Indexes at or above half of it shift
     * one step right, which leaves the centre position empty.
     */
    public static int sDeskNum = 4;
    private SEObject mDesk;
    private String mImageKey;

    public Desk(SE3DScene scene, String className, int index) {
        super(scene, className, index);
        setClickable(true);
        // Only a home scene takes this desk as its dock.
        if (scene instanceof SE3DHomeScene) {
            SE3DHomeScene homeScene = (SE3DHomeScene) scene;
            homeScene.setDock(this);
        }
    }

    public void initStatus(SE3DScene scene) {
        setIsEntirety_JNI(true);
        setOnClickListener(null);
        setOnLongClickListener(null);
        setVesselLayer(new DeskLayer(getScene(), this));
        LauncherModel.getInstance().addAppCallBack(this);

        // mDesk is the model object named mName + "_model"; getDeskLocation returns its translate.
        mDesk = new SEObject(getScene(), mName + "_model", mIndex);
        mDesk.setBlendSortAxis(SEObject.AXIS.Z);
        mDesk.setScale(new SEVector.SEVector3f(sScaleX, sScaleY, sScaleZ), true);
        setPressedListener(null);
        setUnpressedListener(null);

        SECamera camera = getCamera();
        // Gives the distance at which a span of sDeskLength fills the camera's field of view: L /
        // (2·tan(fov/2)), where fov is in degrees and fov·π/360 is the half-angle in radians. For
        // fov 90 this is 500 / (2·1) = 250.
        float deadHeight = (float) (sDeskLength / (2 * Math.tan(camera.getFov() * Math.PI / 360)));
        float y = getCamera().getLocation().getY() + deadHeight;
        // z is lowered by half the desk length scaled by the camera's height/width ratio; for
        // 800x480 that is 800·500/960 ≈ 416.7.
        float z = getCamera().getLocation().getZ()
                - camera.getHeight() * sDeskLength / (2 * camera.getWidth());
        getUserTransParas().mTranslate.set(0, y, z);
        setUserTransParas();
        // The desk is hidden while full screen is enabled.
        setVisible(!SettingsActivity.isEnableFullScreen(getContext()), true);
        setHasInit(true);
        setPressType(SEObject.PRESS_TYPE.NONE);

        String imageName = "box02_fhq.png@alphadesk_basedata.cbf";
        // changeImage does nothing while this key is null.
        mImageKey = getImageKey_JNI(imageName);
        changeImage(SettingsActivity.isAnimationEffectsEnabled(getContext()));
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        changeImage(SettingsActivity.isAnimationEffectsEnabled(getContext()));
    }

    @Override
    public TransParas getSlotTransParas(ObjectInfo.ObjectSlot objectSlot) {
        TransParas transParas = new TransParas();
        transParas.mTranslate = getSlotPosition(objectSlot);
        return transParas;
    }

    /**
     * With U = sDeskLength − DockBox.sBoxSize − 20 and sDeskNum 4, x = −U/2 + position·U/4. Index
     * 0 gives −U/2 and index 1 gives −U/4. Index 2 becomes position 3 (+U/4) and index 3 becomes
     * position 4 (+U/2), so x = 0 is skipped. A negative index gives x = 0. z lifts the box centre
     * half a box above the scaled desk top (14·0.5 = 7), and y is 162/2 = 81.
     */
    private SEVector.SEVector3f getSlotPosition(ObjectInfo.ObjectSlot objectSlot) {
        float x, y, z;
        x = 0;
        if (objectSlot.mSlotIndex >= 0) {
            int position = objectSlot.mSlotIndex;
            int midPosition = sDeskNum / 2;
            if (position >= midPosition) {
                position += 1;
            }
            x = -(sDeskLength - DockBox.sBoxSize - 20) / 2 + position * (sDeskLength - DockBox.sBoxSize - 20) / (sDeskNum);
        }

        z = DockBox.sBoxSize * 0.5f + sDeskHeight * sScaleZ;
        y = (sDeskWidth * sScaleY) / 2;
        return new SEVector.SEVector3f(x, y, z);
    }

    public SEVector.SEVector3f getDeskLocation() {
        return mDesk.getUserTransParas().mTranslate;
    }

    /**
     * Runs inside a scene command and updates only DockBoxes with no component name; boxes already
     * bound to an app are left as they are.
     */
    @Override
    public void bindAllPackages() {
        new SECommand(getScene()) {
            @Override
            public void run() {
                for (SEObject object : mChildObjects) {
                    if (object instanceof DockBox) {
                        DockBox dockBox = (DockBox) object;
                        ObjectInfo objectInfo = dockBox.getObjectInfo();
                        if (objectInfo.mComponentName == null) {
                            dockBox.update(getScene());
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public void bindAllPackagesUpdated() {
        bindAllPackages();
    }

    @Override
    public void bindAppsRemoved(List<ItemInfo> apps) {
        // The loop runs over a copy of the list. Matches are found on the calling thread, but each
        // removed app's boxes are cleared later in a command of their own.
        List<ItemInfo> myApps = new ArrayList<ItemInfo>();
        myApps.addAll(apps);
        for (ItemInfo info : myApps) {
            final List<DockBox> matchApps = findDockBox(info.getComponentName());
            new SECommand(getScene()) {
                @Override
                public void run() {
                    for (DockBox dockBox : matchApps) {
                        ObjectInfo objectInfo = dockBox.getObjectInfo();
                        // Each matching box loses its stored icon, in-memory icon and component
                        // before update, so it is redrawn as empty.
                        objectInfo.removeIconFromDB();
                        objectInfo.mShortcutIcon = null;
                        objectInfo.updateComponentName(null);
                        dockBox.update(getScene());
                    }
                }
            }.execute();
        }
    }

    /**
     * A null componentName returns every DockBox; otherwise only boxes whose component equals it
     * are returned. No match gives an empty list.
     */
    public List<DockBox> findDockBox(ComponentName componentName) {
        List<DockBox> newItems = new ArrayList<DockBox>();
        for (SEObject item : mChildObjects) {
            if (item instanceof DockBox) {
                DockBox appObject = (DockBox) item;
                if (componentName != null) {
                    if (componentName.equals(appObject.getObjectInfo().mComponentName)) {
                        newItems.add(appObject);
                    }
                } else {
                    newItems.add(appObject);
                }
            }
        }
        return newItems;
    }

    /**
     * Effects enabled selects the PNG, disabled selects the JPG. The image is loaded on the
     * resource thread, and its data replaces what is stored under mImageKey inside a scene
     * command.
     */
    private void changeImage(final boolean enableEffect) {
        if (mImageKey != null) {
            LoadResThread.getInstance().process(new Runnable() {
                @Override
                public void run() {
                    String key = enableEffect ? "assets/base/desk/box02_fhq.png" : "assets/base/desk/box02.jpg";
                    final int imageData = SEObject.loadImageData(key);
                    new SECommand(getScene()) {
                        @Override
                        public void run() {
                            SEObject.addImageData_JNI(mImageKey, imageData);
                        }
                    }.execute();
                }
            });
        }
    }
}

/*
 * Wall is one wall page of the 3D home scene. It holds placed objects in a grid, a wall-sized
 * backing rectangle, a camera-sized background that fades in and out, and delete, home and add
 * buttons that are built on first request and then only shown or hidden. initStatus must run
 * first, because it sets the child index that names every child and registers the app callback
 * that onRelease removes. Slot positions are computed from the scene manager's cell sizes, gaps
 * and paddings. The home icon can be swapped later by loading the image on a loader thread and
 * applying it in a scene command.
 */
package com.welrerio.homeani.widget3D;

import android.content.Intent;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAlphaAnimation;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.object3D.SEImageView;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.LauncherModel;

import java.util.List;

public class Wall extends VesselObject {
    private static final String DEFAULT_PATH = "assets/home01.png";
    private static final String NORMAL_PATH = "assets/home.png";
    private float mWallColor;
    private SEAlphaAnimation mShowAnimation;
    private SEImageView mAdd;
    /**
     * Only initStatus changes this counter, incrementing it once per call, so the indexes run 0,
     * 1, 2 and so on for the life of the process.
     */
    private static int sChildIndexes;
    private int mChildIndex;
    private SEObject mDel;
    private SEObject mHome;
    /**
     * This records the isDefault flag last passed to showHome or changeHomeButtonStatus, and
     * isDefault() returns it.
     */
    private boolean mIsDefault;

    private SEObject mWallBackground;

    public Wall(final SE3DScene scene, final String name, final int index) {
        super(scene, name, index);
        // A fresh wall starts with no press effect and is not marked as the default page until
        // showHome or changeHomeButtonStatus says so.
        setPressType(PRESS_TYPE.NONE);
        mIsDefault = false;
    }

    @Override
    public void initStatus(final SE3DScene scene) {
        super.initStatus(scene);
        // Each wall takes the process's next number as the suffix of its children's names, so that
        // child objects of different walls get different names.
        mChildIndex = sChildIndexes++;
        setVesselLayer(new WallLayer(scene, this));
        LauncherModel.getInstance().addAppCallBack(this);
        setOnClickListener(null);
        // A long press clears the pressed state and then broadcasts the SELECT_OBJECT action
        // through the GL activity, instead of starting any action inside the wall.
        setOnLongClickListener(new SEObject.OnTouchListener() {
            @Override
            public void run(final SEObject obj) {
                setPressed(false);
                final Intent intent = new Intent("android.intent.action.SELECT_OBJECT");
                SESceneManager.getInstance().getGLActivity().sendBroadcast(intent);
            }
        });
        setHasInit(true);

        // This rectangle is sized to the wall area. It is not kept in a field, so
        // showObjectsOnWall toggles it along with the placed items.
        final SEObject wall = new SEObject(getScene(), "wallBackground" + mChildIndex);
        SEVector.SERect3D rect = new SEVector.SERect3D();
        rect.setSize(SESceneManager.getInstance().mWallWidth, SESceneManager.getInstance().mWallHeight, 1.0f);
        SEObjectFactory.createRectangle(wall, rect, SEObjectData.IMAGE_TYPE.IMAGE, wall.mName, wall.mName, null, null, false);
        addChild(wall, true);

        wall.setIsEntirety_JNI(false);
        mWallBackground = new SEObject(getScene(), "wallBackground_A" + mChildIndex);
        // The second background is sized to the whole camera view rather than to the wall, and it
        // starts hidden.
        rect.setSize(getCamera().getWidth(), getCamera().getHeight(), 1.0f);
        SEObjectFactory.createRectangle(mWallBackground, rect, SEObjectData.IMAGE_TYPE.IMAGE, mWallBackground.mName,
                "assets/background.png", null, null, true);
        // The offset moves the camera-sized background so that it lines up with the wall above the
        // hot seat. For example, a wall height of 800, a hot seat height of 160 and a camera
        // height of 1280 give 400 + 160 - 640 = -80, so the translate z is 80.
        final float z = SESceneManager.getInstance().mWallHeight / 2.0f + SESceneManager.getInstance().mHotSeatHeight
                - getCamera().getHeight() / 2;
        mWallBackground.getUserTransParas().mTranslate.set(0, 0, -z);

        mWallBackground.setUserTransParas();
        mWallBackground.setBlendSortAxis(AXIS.Y);
        mWallBackground.setVisible(false, true);
        addChild(mWallBackground, true);
        // Alpha 0 matches the hidden background, so the first showBackground(true) fades it in
        // from fully transparent.
        mWallColor = 0;
    }

    public void showDel(final OnTouchListener listener) {
        // Once the add button has been created on this wall, this method neither creates nor shows
        // the delete button.
        if (mAdd == null) {
            if (mDel == null) {
                mDel = new SEObject(getScene(), "del_" + mChildIndex);
                final SEVector.SERect3D rect = new SEVector.SERect3D();
                rect.setSize(256, 256, 1.0f);
                SEObjectFactory.createRectangle(mDel, rect, SEObjectData.IMAGE_TYPE.IMAGE, mDel.mName,
                        "assets/preview_delete.png", null, null, true);
                final float z = SESceneManager.getInstance().mWallHeight / 2.0f + SESceneManager.getInstance().mHotSeatHeight
                        - getCamera().getHeight() / 2;
                // The button is placed at the top-right corner of the camera view. With a camera
                // of 720 by 1280, x = (720 - 256) / 2 = 232 and y = 512, and the z translate is y
                // minus the wall offset used for the background.
                final float x = (getCamera().getWidth() - 256) / 2;
                final float y = (getCamera().getHeight() - 256) / 2;
                mDel.getUserTransParas().mTranslate.set(x, -10, y - z);
                mDel.setUserTransParas();
                mDel.setBlendSortAxis(AXIS.Y);
                addChild(mDel, true);
                mDel.setIsEntirety_JNI(true);
                mDel.setPressType(PRESS_TYPE.COLOR);
                mDel.setBlendSortAxis(AXIS.Y);
            } else {
                mDel.setVisible(true, true);
            }
            // Clickability and the listener are reset on every call, so a later call replaces the
            // earlier listener even when the button already exists.
            mDel.setClickable(true);
            mDel.setOnClickListener(listener);
        }
    }

    public void hideDel() {
        if (mDel != null) {
            mDel.setVisible(false, true);
        }
    }

    public void showHome(final OnTouchListener listener, final boolean isDefault) {
        // The flag is stored on every call, but the icon image is chosen only when mHome is first
        // created. A change on an existing button has to go through changeHomeButtonStatus.
        if (mAdd == null) {
            mIsDefault = isDefault;
            if (mHome == null) {
                final float size = getContext().getResources().getDimensionPixelSize(R.dimen.home_icon_size);
                mHome = new SEObject(getScene(), "home_" + mChildIndex);
                final SEVector.SERect3D rect = new SEVector.SERect3D();
                rect.setSize(size, size, 1.0f);
                final String imagePath = isDefault ? DEFAULT_PATH : NORMAL_PATH;
                SEObjectFactory.createRectangle(mHome, rect, SEObjectData.IMAGE_TYPE.IMAGE, mHome.mName, imagePath, null, null, true);
                final float z = SESceneManager.getInstance().mWallHeight / 2.0f + SESceneManager.getInstance().mHotSeatHeight
                        - getCamera().getHeight() / 2;
                // This places the icon's bottom edge at the bottom of the camera view. For
                // example, a size of 96 with a camera height of 1280 gives y = (96 - 1280) / 2 =
                // -592.
                final float y = (size - getCamera().getHeight()) / 2.0f;
                mHome.getUserTransParas().mTranslate.set(0, -10, y - z);
                mHome.setUserTransParas();
                mHome.setBlendSortAxis(AXIS.Y);
                addChild(mHome, true);
                mHome.setIsEntirety_JNI(true);
                mHome.setPressType(PRESS_TYPE.COLOR);
                mHome.setBlendSortAxis(AXIS.Y);
            } else {
                mHome.setVisible(true, true);
            }
            mHome.setClickable(true);
            mHome.setOnClickListener(listener);
        }
    }

    public void hideHome() {
        if (mHome != null) {
            mHome.setVisible(false, true);
        }
    }

    public void showAdd(final OnTouchListener listener) {
        if (mAdd == null) {
            // The texture is loaded at 128 by 128, while the on-screen size comes from the
            // add_face_icon_size dimension.
            final float size = getContext().getResources().getDimensionPixelSize(R.dimen.add_face_icon_size);
            mAdd = new SEImageView(getScene(), "add" + mChildIndex);
            mAdd.setBackgroundImage("assets/preview_add.png", 128, 128);
            mAdd.setSize(size, size);
            addChild(mAdd, true);
            final float z = SESceneManager.getInstance().mWallHeight / 2.0f + SESceneManager.getInstance().mHotSeatHeight
                    - getCamera().getHeight() / 2;
            // The add button sits centred at the wall offset, using y -20 rather than the -10
            // given to the other buttons and to the slots.
            mAdd.setTranslate(new SEVector.SEVector3f(0, -20, -z), true);
            mAdd.setBlendSortAxis(AXIS.Y);
            addChild(mAdd, true);
            mAdd.setIsEntirety_JNI(true);
            mAdd.setPressType(PRESS_TYPE.COLOR);
            mAdd.setBlendSortAxis(AXIS.Y);
        } else {
            mAdd.setVisible(true, true);
        }
        mAdd.setClickable(true);
        mAdd.setOnClickListener(listener);
    }

    public void hideAdd() {
        if (mAdd != null) {
            mAdd.setVisible(false, true);
        }
    }

    public void showBackground(final boolean show) {
        if (mWallBackground != null) {
            // Any running fade is stopped first, so the new fade starts from whatever alpha the
            // old one reached in mWallColor.
            if (mShowAnimation != null) {
                mShowAnimation.stop();
            }
            if (show) {
                if (mWallColor != 1.0f) {
                    // The frame count scales with the distance still to cover, at 20 for a full
                    // fade. From an alpha of 0.25 that gives (int)(0.75 * 20) = 15, and the later
                    // fade-out from 0.25 gives 5.
                    final int times = (int) ((1.0f - mWallColor) * 20.0f);
                    mShowAnimation = new SEAlphaAnimation(getScene(), mWallBackground, mWallColor, 1.0f, times) {
                        @Override
                        public void onBegin() {
                            super.onBegin();
                            // The background is made visible only when the fade-in actually
                            // begins.
                            mWallBackground.setVisible(true, true);
                            mWallBackground.setBlendSortAxis(AXIS.Y);
                        }

                        @Override
                        public void onAnimationRun(final float value) {
                            super.onAnimationRun(value);
                            mWallColor = value;
                        }

                    };
                    mShowAnimation.execute();
                }
            } else {
                if (mWallColor != 0.0f) {
                    final int times = (int) (mWallColor * 20.0f);
                    mShowAnimation = new SEAlphaAnimation(getScene(), mWallBackground, mWallColor, 0.0f, times) {
                        @Override
                        public void onBegin() {
                            super.onBegin();
                            mWallBackground.setBlendSortAxis(AXIS.Y);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // The background is hidden only once the fade-out finishes, so it
                            // stays drawn while it fades.
                            mWallBackground.setVisible(false, true);
                        }

                        @Override
                        public void onAnimationRun(final float value) {
                            super.onAnimationRun(value);
                            mWallColor = value;
                        }

                    };
                    mShowAnimation.execute();
                }
            }
        }
    }

    @Override
    public void onSlotSuccess() {
        // The fresh flag is cleared before the superclass handles the successful slot.
        setIsFresh(false);
        super.onSlotSuccess();
    }

    @Override
    public TransParas getSlotTransParas(final ObjectInfo.ObjectSlot objectSlot) {
        final TransParas transparas = new TransParas();
        final SESceneManager sm = SESceneManager.getInstance();

        // One grid step is a cell plus its gap, and the wall centre is the origin. For example,
        // with a step of 120 and 4 columns, a slot with startX 1 and spanX 2 gets (1 + 1) * 120 -
        // 240 = 0 before the padding term.
        final float gridSizeX = sm.mCellWidth + sm.mWidthGap;
        final float gridSizeY = sm.mCellHeight + sm.mHeightGap;

        final float offsetX = (objectSlot.mStartX + (objectSlot.mSpanX / 2.0f)) * gridSizeX - (sm.mCellCountX * gridSizeX / 2.0f)
                + (sm.mWallPaddingLeft - sm.mWallPaddingRight) / 2.0f;
        // The z axis runs upward, so row 0 is at the top. With 4 rows and a step of 120, a slot
        // with startY 0 and spanY 1 gets 240 - 60 = 180, plus half the bottom padding minus the
        // top padding.
        final float offsetZ = (sm.mCellCountY * gridSizeY / 2.0f) - ((objectSlot.mStartY + (objectSlot.mSpanY / 2.0f)) * gridSizeY)
                + (sm.mWallPaddingBottom - sm.mWallPaddingTop) / 2.0f;

        transparas.mTranslate.set(offsetX, -10.0f, offsetZ);
        return transparas;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // This undoes the registration made in initStatus, so a released wall no longer receives
        // app callbacks.
        LauncherModel.getInstance().removeAppCallBack(this);
    }

    @Override
    public void onActivityRestart() {
        super.onActivityRestart();
        forceReloadWidget();
    }

    private void forceReloadWidget() {
        (new SECommand(getScene()) {
            @Override
            public void run() {
                // The rebinding runs as a scene command. Every match for "Widget" must be a
                // WidgetObject, because the cast throws a ClassCastException on anything else.
                final List<NormalObject> matchApps = findAPP(null, "Widget");
                for (final NormalObject widget : matchApps) {
                    final WidgetObject myWidget = (WidgetObject) widget;
                    myWidget.bind();
                }
            }
        }).execute();
    }

    public void showObjectsOnWall(final boolean show) {
        for (final SEObject child : mChildObjects) {
            // The delete, add and home buttons and the camera-sized background are left as they
            // are, so only the other children change visibility. Null entries are skipped.
            if ((child != null) && !child.equals(mDel) && !child.equals(mAdd) && !child.equals(mWallBackground)
                    && !child.equals(mHome)) {
                child.setVisible(show, true);
            }
        }
    }

    public void changeHomeButtonStatus(final boolean isDefault) {
        // Without a home button nothing happens, and the default flag stays unchanged too.
        if (mHome != null) {
            mIsDefault = isDefault;
            final String imageKey = mIsDefault ? DEFAULT_PATH : NORMAL_PATH;
            LoadResThread.getInstance().process(new Runnable() {
                @Override
                public void run() {
                    // The image is decoded on the loader thread. Registering and applying it to
                    // the home button then happens inside a scene command.
                    final int imageData = SEObject.loadImageData(imageKey);
                    (new SECommand(getScene()) {
                        @Override
                        public void run() {
                            SEObject.addImageData_JNI(imageKey, imageData);
                            SEObject.applyImage_JNI(mHome.mName, imageKey);
                        }
                    }).execute();
                }
            });
        }
    }

    public boolean isDefault() {
        return mIsDefault;
    }
}

/*
 * Shows an installed app as a textured rectangle in the 3D scene, launches the app's intent on
 * click and opens an option dialog on a press without movement. Bitmap and label work runs on
 * LoadResThread, and each change to the scene or native image data is handed back inside an
 * SECommand. create builds a new "fresh" object and saves its info to the DB. load, update and
 * loadCustomIcon later fill or replace its texture under keys derived from a name. The option
 * dialog returns its edits through onFinish and onActivityResult, which share the appOptiondialog
 * field.
 */
package com.welrerio.homeani.widget3D;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.welrerio.homeani.AppOptionDialog;
import com.welrerio.homeani.HLog;
import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.ModelInfo;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.ItemInfo;

public class AppObject extends NormalObject {
    /**
     * Set each time createAppOptionDialog runs and read by onActivityResult to push a picked image
     * into the open dialog; stays null until a dialog has been built.
     */
    private AppOptionDialog appOptiondialog;
    private String mImageName;

    public AppObject(SE3DScene scene, String className, int index) {
        super(scene, className, index);
        mIsNode = false;
        // Derived from the constructor's className, not from ObjectInfo.mName; loadCustomIcon uses
        // this one string as both image name and image key.
        mImageName = className + "_imageName";
    }

    public void initStatus(SE3DScene scene) {
        super.initStatus(scene);
    }

    /**
     * Puts a new "woodfolderclose" folder into this icon's slot under the same parent, then moves
     * this object inside it. The folder is added to the parent, registered, cloned natively from
     * the model's first instance and initialized before changeParent runs. After the move, this
     * object takes the folder's first position as its transform.
     */
    public Folder changeToFolder() {
        ModelInfo modelInfo = SESceneManager.getInstance().getModelObjectsManager().findModelInfo("woodfolderclose");
        ObjectInfo objInfo = new ObjectInfo();
        objInfo.setModelInfo(modelInfo);
        // The index is the low 32 bits of the current time in milliseconds, so it can be negative;
        // the same value names the native clone below.
        objInfo.mIndex = (int) System.currentTimeMillis();
        objInfo.mSceneName = getScene().mSceneName;
        NormalObject parent = (NormalObject) getParent();
        // The folder takes over the slot this icon occupied.
        objInfo.mObjectSlot.set(getObjectSlot());
        Folder folder = (Folder) SEHomeUtils.getObjectByClassName(getScene(), objInfo);
        parent.addChild(folder, false);
        modelInfo.register(folder);
        modelInfo.mInstances.get(0).cloneObject_JNI(parent, objInfo.mIndex);
        folder.initStatus(getScene());
        changeParent(folder);
        TransParas transParas = folder.getFirstPosition();
        getUserTransParas().set(transParas);
        setUserTransParas();
        setIsEntirety_JNI(false);
        return folder;
    }

    @Override
    public boolean load(final SEObject parent, final Runnable finish) {
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                final ResolveInfo resolveInfo = getObjectInfo().getResolveInfo();
                if (resolveInfo == null) {
                    new SECommand(getScene()) {
                        @Override
                        public void run() {
                            parent.removeChild(AppObject.this, true);
                            if (finish != null)
                                finish.run();
                        }
                    }.execute();
                } else {
                    final int w = (int) SESceneManager.getInstance().mCellWidth;
                    final int h = (int) SESceneManager.getInstance().mCellHeight;
                    Drawable icon = null;
                    if (getObjectInfo().mShortcutIcon == null) {
                        // The package icon is fetched only when no shortcut icon is stored, so
                        // icon stays null whenever mShortcutIcon is set.
                        icon = SEHomeUtils.getAppIcon(getContext(), resolveInfo);
                    }
                    if (getObjectInfo().mCustomLabel == null) {
                        // The package label is fetched only when no custom label exists and is
                        // then cached in ObjectInfo, so a label set earlier is kept.
                        getObjectInfo().mCustomLabel = SEHomeUtils.getAppLable(getContext(), resolveInfo);
                    }
                    final Bitmap bmp = SESceneManager.getInstance().getAppIconBitmap(
                            getObjectInfo().mShortcutIcon,
                            icon,
                            getObjectInfo().mCustomLabel);
                    // Neither a stored shortcut icon nor a package icon exists, so the object is
                    // removed just as for an unresolved app.
                    if (getObjectInfo().mShortcutIcon == null && icon == null) {
                        new SECommand(getScene()) {
                            @Override
                            public void run() {
                                parent.removeChild(AppObject.this, true);
                                if (finish != null)
                                    finish.run();
                            }
                        }.execute();
                    } else {
                        // These names come from ObjectInfo.mName; update() rebuilds the same
                        // "_imageKey" string to replace this texture later.
                        String imageName = getObjectInfo().mName + "_imageName";
                        final String imageKey = getObjectInfo().mName + "_imageKey";
                        SEVector.SERect3D rect = new SEVector.SERect3D(w, h);
                        SEObjectFactory.createRectangle(AppObject.this, rect, SEObjectData.IMAGE_TYPE.BITMAP, imageName, imageKey,
                                bmp, null, true);
                        setImageSize(w, h);
                        new SECommand(getScene()) {
                            @Override
                            public void run() {
                                render();
                                initStatus(getScene());
                                setHasInit(true);
                                if (finish != null)
                                    finish.run();
                            }
                        }.execute();
                    }
                }
            }
        });
        return true;
    }

    /**
     * Builds a new 1x1 app object of slot type 4 for an ItemInfo and returns null when itemInfo is
     * null. The name is "app_" plus the current milliseconds. Its texture is built synchronously
     * on the calling thread from the ResolveInfo icon, and the info is saved to the DB. The object
     * starts fresh, which handleOutsideRoom uses to offer an uninstall.
     */
    public static AppObject create(SE3DScene scene, ItemInfo itemInfo) {
        AppObject appObject = null;
        if (itemInfo != null) {
            ObjectInfo info = new ObjectInfo();
            info.mName = "app_" + System.currentTimeMillis();
            info.mSceneName = scene.mSceneName;
            info.mSlotType = 4;
            info.mObjectSlot.mSpanX = 1;
            info.mObjectSlot.mSpanY = 1;

            info.mComponentName = itemInfo.getComponentName();
            info.mClassName = AppObject.class.getName();
            info.mType = "App";

            // The constructor gets info.mIndex before any index is assigned here, so it receives
            // ObjectInfo's default value.
            appObject = new AppObject(scene, info.mName, info.mIndex);
            appObject.setIsFresh(true);
            int w = (int) SESceneManager.getInstance().mCellWidth;
            int h = (int) SESceneManager.getInstance().mCellHeight;
            Bitmap display = SESceneManager.getInstance().getAppIconBitmap(itemInfo.getResolveInfo());
            String imageName = info.mName + "_imageName";
            String imageKey = info.mName + "_imageKey";
            SEVector.SERect3D rect = new SEVector.SERect3D(w, h);
            SEObjectFactory.createRectangle(appObject, rect, SEObjectData.IMAGE_TYPE.BITMAP, imageName, imageKey,
                    display, null, true);
            appObject.setImageSize(w, h);
            appObject.setObjectInfo(info);
            appObject.setBitmapRecycleable(false);
            info.saveToDB();
        }
        return appObject;
    }

    /**
     * Does nothing when ObjectInfo has no intent; a start that fails is only logged.
     */
    public void handOnClick() {
        final Intent intent = getObjectInfo().getIntent();

        if (intent != null) {
            if (!SESceneManager.getInstance().startActivity(intent)) {
                HLog.e("SEHome", "not found bind activity");
            }
        }
    }

    @Override
    public void handleOutsideRoom() {
        // Only a fresh object, one made by create and not yet placed by onSlotSuccess, asks to
        // uninstall when dropped outside. Clearing the flag keeps the request from repeating.
        if (isFresh()) {
            if (getObjectInfo().mComponentName != null)
                startApplicationUninstallActivity(getObjectInfo().mComponentName);
            setIsFresh(false);
        }
        super.handleOutsideRoom();
    }

    @Override
    public void onSlotSuccess() {
        // Once the object is placed in a slot it is no longer fresh, so later drops outside no
        // longer offer an uninstall.
        setIsFresh(false);
        super.onSlotSuccess();
    }

    /**
     * Returns true as soon as the reload is queued, which does not mean the image is already
     * replaced. Returns false when the component no longer resolves or no icon bitmap comes back.
     * Decoding runs on the resource thread, and the native image data under the "_imageKey" key is
     * replaced inside a scene command.
     */
    public boolean update(SE3DScene scene) {
        boolean result = false;
        ObjectInfo info = getObjectInfo();
        ResolveInfo resolveInfo = SEHomeUtils.findResolveInfoByComponent(scene.getContext(), info.mComponentName);
        if (resolveInfo != null) {
            final Bitmap icon = SESceneManager.getInstance().getAppIconBitmap(resolveInfo);
            if (icon != null) {
                final String imageKey = getObjectInfo().mName + "_imageKey";
                LoadResThread.getInstance().process(new Runnable() {
                    @Override
                    public void run() {
                        final int imageData = SEObject.loadImageData(icon);
                        new SECommand(getScene()) {
                            @Override
                            public void run() {
                                SEObject.addImageData_JNI(imageKey, imageData);
                            }
                        }.execute();
                    }
                });
                result = true;
            }
        }
        return result;
    }

    /**
     * Apps flagged as system or updated-system only get a toast, posted on the UI thread. Other
     * apps get an ACTION_DELETE intent. A package that cannot be found is only logged.
     */
    private void startApplicationUninstallActivity(ComponentName componentName) {
        // Create new intent to start the uninstall activity for the application
        String packageName = componentName.getPackageName();
        String className = componentName.getClassName();

        PackageManager pm = SESceneManager.getInstance().getContext().getPackageManager();

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
            // System apps and updated system apps should not be uninstalled.
            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    ) {
                // Show a toast to explain that system apps cannot be uninstalled and return;
                SESceneManager.getInstance().runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SESceneManager.getInstance().getContext(),
                                R.string.uninstall_system_app_text,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Uri.fromParts yields "package:<packageName>#<className>", with the class name as
                // the URI fragment.
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, className));
                // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context, and
                // EXCLUDE_FROM_RECENTS keeps the uninstall screen out of the recent-tasks list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                SESceneManager.getInstance().startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            HLog.d("SEHome", "uninstall : " + e.getMessage());
        }
    }

    @Override
    public void onPressButNotMove() {
        showDialog();
    }

    public void showDialog() {
        // The dialog is built on a new thread that gets its own Looper. The thread stays in
        // Looper.loop() until the dialog is dismissed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Each call starts another thread, so repeated presses build separate dialogs and
                // appOptiondialog points at the most recent one.
                createAppOptionDialog(getObjectInfo());
                Looper.loop();
            }
        }).start();
    }

    /**
     * The dialog edits a copy of the ObjectInfo; the object's own info changes only when onFinish
     * copies the result back. The dialog is shown only when the component still resolves;
     * otherwise it is built and assigned but never shown. A custom label takes precedence over the
     * package label.
     */
    private void createAppOptionDialog(ObjectInfo appInfo) {
        if (appInfo != null) {
            ObjectInfo mInfo = new ObjectInfo();
            mInfo.mComponentName = appInfo.mComponentName;
            mInfo.mName = appInfo.mName;
            mInfo.mShortcutIcon = appInfo.mShortcutIcon;
            mInfo.mCustomLabel = appInfo.mCustomLabel;
            mInfo.mType = appInfo.mType;

            appOptiondialog = new AppOptionDialog(SESceneManager.getInstance().getGLActivity(), mInfo);
            appOptiondialog.setOptionItemList(AppOptionDialog.generateOptionContent(getContext()));
            ResolveInfo resolveInfo = SEHomeUtils.findResolveInfoByComponent(getContext(), getObjectInfo().mComponentName);
            if (resolveInfo != null) {
                // The dialog's icon is the 128x128 render from getBitmap, replacing the shortcut
                // icon copied above.
                mInfo.mShortcutIcon = getBitmap(resolveInfo);
                String label = resolveInfo.loadLabel(getContext().getPackageManager()).toString();
                appOptiondialog.setAppIcon(mInfo.mShortcutIcon);
                if (mInfo.mCustomLabel != null) {
                    appOptiondialog.setCustomName(mInfo.mCustomLabel);
                } else {
                    appOptiondialog.setCustomName(label);
                }
                appOptiondialog.setPositiveButtonText(getContext().getString(R.string.confirm));
                appOptiondialog.setNagetiveButtonText(getContext().getString(R.string.cancel));
                appOptiondialog.setOnDialogFinished(new AppOptionDialog.OnDialogFinished() {
                    @Override
                    public void onFinish(ObjectInfo appInfo, int changeType) {
                        // Every field is copied back whatever changeType is. 1 writes icon and
                        // label to the DB, 2 writes the component name, and any value except -1
                        // reloads the texture. For example, with -1 the in-memory info changes but
                        // neither the DB nor the texture does.
                        if (appInfo != null) {
                            ObjectInfo mInfo = getObjectInfo();
                            mInfo.mComponentName = appInfo.mComponentName;
                            mInfo.mName = appInfo.mName;
                            mInfo.mCustomLabel = appInfo.mCustomLabel;
                            mInfo.mShortcutIcon = appInfo.mShortcutIcon;
                            mInfo.mType = appInfo.mType;
                            mInfo.mShortcutUrl = appInfo.mShortcutUrl;
                            setObjectInfo(mInfo);
                            switch (changeType) {
                                case 1:
                                    mInfo.updateDisplayInfoToDB(mInfo.mShortcutIcon, mInfo.mCustomLabel);
                                    break;
                                case 2:
                                    mInfo.updateDisplayInfoWithCpNameToDB(mInfo.mComponentName);
                                    break;
                            }
                            if (changeType != -1) {
                                loadCustomIcon(mInfo.getResolveInfo());
                            }
                        }
                    }
                });
                appOptiondialog.show();
            }
        }
    }

    /**
     * Draws the first icon found into a new 128x128 ARGB bitmap. The order is the custom image
     * from the DB, then the package's application icon, then the stored shortcut bitmap, then the
     * icon from resolveInfo. Returns null when the object has no ObjectInfo.
     */
    public Bitmap getBitmap(ResolveInfo resolveInfo) {
        Bitmap returnBitmap = null;
        int iconWidth = 128;
        int iconHeight = 128;
        Bitmap temp = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(temp);
        if (getObjectInfo() != null) {
            Drawable icon = getObjectInfo().getCustomImageFromDB();
            if (icon == null) {
                try {
                    icon = getContext().getPackageManager().getApplicationIcon(getObjectInfo().mComponentName.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (icon == null) {
                if (getObjectInfo().mShortcutIcon != null) {
                    icon = new BitmapDrawable(getObjectInfo().mShortcutIcon);
                }
            }

            if (icon == null) {
                icon = SEHomeUtils.getAppIcon(getContext(), resolveInfo);
            }

            // The drawable's bounds are saved and restored so any other holder of the same
            // Drawable still sees its earlier bounds.
            Rect oldBounds = icon.copyBounds();
            icon.setBounds(0, 0, iconWidth, iconHeight);
            icon.draw(c);
            icon.setBounds(oldBounds);
            returnBitmap = temp;
        }

        return returnBitmap;
    }

    /**
     * Rebuilds the texture from the stored shortcut icon and label, passing null for the first
     * argument of getAppIconBitmap. The work is decoded on the resource thread. In a scene command
     * the image is then applied and its data replaced under mImageName, and the bitmap is recycled
     * only after its data has been handed over.
     */
    public void loadCustomIcon(final ResolveInfo ri) {
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drw = null;
                if (getObjectInfo().mShortcutIcon != null) {
                    drw = new BitmapDrawable(getObjectInfo().mShortcutIcon);
                }
                final Bitmap background = SESceneManager.getInstance().getAppIconBitmap(null, drw, getObjectInfo().mCustomLabel);

                final int imageData = SEObject.loadImageData(background);
                new SECommand(getScene()) {
                    public void run() {
                        SEObject.applyImage_JNI(mImageName, mImageName);
                        SEObject.addImageData_JNI(mImageName, imageData);
                        background.recycle();
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AppOptionDialog.REQUESTCODE_APPOPTION_GETIMAGE:
            case AppOptionDialog.REQUESTCODE_APPOPTION_GETIMAGE2:
                Uri imageUri;
                Bitmap bitmap;
                if (data != null && appOptiondialog != null) {
                    if (requestCode == AppOptionDialog.REQUESTCODE_APPOPTION_GETIMAGE2) {
                        bitmap = SEHomeUtils.decodeSampledBitmapFromResource(SEHomeUtils.TMPDATA_PATH + "/" + "tmp_icon.png",
                                48, 48);
                        if (bitmap != null) {
                            appOptiondialog.setAppIcon(bitmap);
                        }
                    } else {
                        imageUri = data.getData();
                        if (imageUri != null) {
                            bitmap = SEHomeUtils.decodeSampledBitmapFromResource(
                                    getContext(),
                                    imageUri, 48, 48);

                            if (bitmap != null) {
                                appOptiondialog.setAppIcon(bitmap);
                            }
                        }
                    }
                }
                break;
        }
    }
}

package com.welrerio.homeani.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.SortAppListDialog;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEImageView;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.object3D.SETextView;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.AppItemInfo;
import com.welrerio.homeani.shortcut.LauncherModel;
import com.welrerio.homeani.widget3D.AppObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app drawer, opened from the dock's middle box (show) and closed by Back and Home. It is a
 * screen-sized panel just in front of the camera, so it covers the house and, while it is open,
 * takes every touch (it is the scene's touch delegate) and sets scene status 4, which keeps the
 * option menu, pinches and the full-screen button away. It shows the launchable apps of
 * LauncherModel as icons with SETextView labels, a page of cells at a time (a horizontal swipe
 * turns the page), in the order chosen with SortAppListDialog: by name, by install time (newest
 * first) or by launch count (the appdrawer table, which every launch from the drawer counts up).
 * A tap on an icon launches its app; a long press closes the drawer and drags a new icon of the app
 * into the house (dropped on the recycle bin, it offers to uninstall the app). The bottom panel's buttons open the recent tasks and the
 * running apps (RunningTaskDialog), the sort dialog and the system's list of applications.
 * SESceneManager's AppMenuChangeListener hears the drawer open and close (the SWF wallpaper pauses
 * meanwhile).
 */
public class ApplicationMenu extends SEObjectGroup {
    private static final String TAG = "ApplicationMenu";

    /** The sort orders, in the order SortAppListDialog lists them. */
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_INSTALL_TIME = 1;
    public static final int SORT_BY_FREQUENCY = 2;
    private static final String KEY_SORT = "app_drawer_sort";

    private static final int STATUS_APP_MENU = 4;

    /**
     * The drawer lies at this fraction of the screen distance and is scaled by it, so that one unit
     * of its own is one pixel. It is nearer than the full-screen button (a tenth).
     */
    private static final float SCALE = 0.05f;

    /** The dim backdrop over the house. */
    private static final int BACKDROP_COLOR = 0xCC000000;

    private final List<SEObjectGroup> mAppItems = new ArrayList<SEObjectGroup>();
    private float mWidth;
    private float mHeight;
    private float mCellWidth;
    private float mCellHeight;
    private float mIconSize;
    private float mLabelHeight;
    private float mPanelHeight;
    private int mColumns;
    private int mRows;
    private int mPage;
    private int mPageCount = 1;
    private boolean mShowing;
    private int mDownX;

    public ApplicationMenu(SE3DScene scene, String name) {
        super(scene, name);
    }

    @Override
    public void onRender(SECamera camera) {
        Resources res = getContext().getResources();
        mWidth = camera.getWidth();
        mHeight = camera.getHeight();
        mCellWidth = res.getDimension(R.dimen.apps_customize_cell_width);
        mCellHeight = res.getDimension(R.dimen.apps_customize_cell_height);
        mIconSize = res.getDimension(R.dimen.app_customize_icon_size);
        mPanelHeight = res.getDimension(R.dimen.apps_customize_dock_size);
        // One line of an SETextView label, whose text is 14 scaled by the screen density.
        Paint paint = new Paint();
        paint.setTextSize(14f * SESceneManager.getInstance().getScreenDensity());
        mLabelHeight = (float) Math.ceil(paint.getFontSpacing());
        mColumns = Math.max(1, (int) (mWidth / mCellWidth));
        mRows = Math.max(1, (int) ((mHeight - mPanelHeight) / mCellHeight));

        Bitmap backdrop = Bitmap.createBitmap(new int[] {BACKDROP_COLOR}, 1, 1, Bitmap.Config.ARGB_8888);
        SEObjectFactory.createRectangle(this, new SEVector.SERect3D(mWidth, mHeight), SEObjectData.IMAGE_TYPE.BITMAP,
                mName + "_image", mName + "_image_key", backdrop, null, true);
    }

    @Override
    public void onRenderFinish(SECamera camera) {
        getUserTransParas().mTranslate = camera.getScreenLocation(SCALE);
        getUserTransParas().mScale.set(SCALE, SCALE, SCALE);
        setUserTransParas();
        setBlendSortAxis(SEObject.AXIS.Y);

        SEImageView panel = new SEImageView(getScene(), mName + "_panel");
        panel.setBackground(R.drawable.application_bottom_panel);
        panel.setSize(mWidth, mPanelHeight);
        panel.setTranslate(at(0, (mPanelHeight - mHeight) / 2, 1), false);
        addChild(panel, true);
        // A touch on the panel between the buttons is a touch on the drawer.
        panel.setIsEntirety_JNI(false);

        final int[] icons = {R.drawable.dock_history_normal, R.drawable.dock_run_normal, R.drawable.dock_sort_normal,
                R.drawable.dock_manageapp_normal};
        final int[] labels = {R.string.bottommenu_drawer_history, R.string.bottommenu_drawer_run,
                R.string.bottommenu_drawer_sort, R.string.menu_manage_apps};
        float margin = 4 * SESceneManager.getInstance().getScreenDensity();
        float buttonWidth = mWidth / icons.length;
        float iconSize = mPanelHeight - mLabelHeight - 2 * margin;
        for (int i = 0; i < icons.length; i++) {
            Bitmap icon = iconBitmap(getContext().getResources().getDrawable(icons[i]), (int) iconSize);
            SEObjectGroup button = addItem(mName + "_button", i, icon, iconSize, buttonWidth,
                    getContext().getString(labels[i]), -mWidth / 2 + buttonWidth * (i + 0.5f),
                    -mHeight / 2 + mPanelHeight - margin - iconSize / 2);
            final int which = i;
            button.setOnClickListener(new SEObject.OnTouchListener() {
                @Override
                public void run(SEObject obj) {
                    switch (which) {
                    case 0:
                        AppsUtils.showRecentApplications();
                        break;
                    case 1:
                        AppsUtils.showRunningApplications();
                        break;
                    case 2:
                        showSortDialog();
                        break;
                    default:
                        AppsUtils.startApplicationManager();
                        break;
                    }
                }
            });
        }
        setVisible(false, true);
    }

    /**
     * Opens the drawer at the given page (the dock passes 0), with the apps as they are now, in the
     * chosen order. GL thread.
     */
    public void show(int page) {
        loadApps();
        showPage(page);
        if (!mShowing) {
            mShowing = true;
            setVisible(true, true);
            getScene().setTouchDelegate(this);
            getScene().setStatus(STATUS_APP_MENU, true);
            SESceneManager.getInstance().notifyAppMenuChange(true);
        }
    }

    private void hide() {
        mShowing = false;
        setVisible(false, true);
        getScene().removeTouchDelegate();
        getScene().setStatus(STATUS_APP_MENU, false);
        SESceneManager.getInstance().notifyAppMenuChange(false);
    }

    /**
     * Back closes the open drawer; the Home key comes here first too (SE3DHomeScene.onNewIntent).
     */
    @Override
    public boolean handleBackKey(SEAnimFinishListener listener) {
        if (mShowing) {
            hide();
            return true;
        }
        return false;
    }

    /**
     * Makes an icon of every app, in the chosen order, cell after cell and page after page.
     */
    private void loadApps() {
        for (SEObjectGroup item : mAppItems) {
            removeChild(item, true);
        }
        mAppItems.clear();
        List<AppItemInfo> apps = sortApps(getContext(), LauncherModel.getInstance().getApps(),
                getSortOrder(getContext()));
        int perPage = mColumns * mRows;
        float left = -mColumns * mCellWidth / 2;
        float pad = (mCellHeight - mIconSize - mLabelHeight) / 2;
        for (int i = 0; i < apps.size(); i++) {
            final AppItemInfo app = apps.get(i);
            int cell = i % perPage;
            Drawable drawable = app.getIcon() != null ? app.getIcon()
                    : getContext().getResources().getDrawable(R.drawable.unknow_icon);
            SEObjectGroup item = addItem(mName + "_app", i, iconBitmap(drawable, (int) mIconSize), mIconSize,
                    mCellWidth, String.valueOf(app.getLabel()), left + mCellWidth * (cell % mColumns + 0.5f),
                    mHeight / 2 - mCellHeight * (cell / mColumns) - pad - mIconSize / 2);
            item.setOnClickListener(new SEObject.OnTouchListener() {
                @Override
                public void run(SEObject obj) {
                    launch(app);
                }
            });
            item.setOnLongClickListener(new SEObject.OnTouchListener() {
                @Override
                public void run(SEObject obj) {
                    dragOut(app, obj);
                }
            });
            mAppItems.add(item);
        }
        mPageCount = Math.max(1, (apps.size() + perPage - 1) / perPage);
    }

    /** Shows the icons of one page (clamped to the pages there are) and hides the others. */
    private void showPage(int page) {
        mPage = Math.max(0, Math.min(page, mPageCount - 1));
        int perPage = mColumns * mRows;
        for (int i = 0; i < mAppItems.size(); i++) {
            mAppItems.get(i).setVisible(i / perPage == mPage, true);
        }
    }

    /**
     * An icon with its label below, centred at (x, y) of the drawer, in front of the backdrop. A
     * touch on either part is a touch on the item.
     */
    private SEObjectGroup addItem(String name, int index, Bitmap icon, float iconSize, float labelWidth, String label,
            float x, float y) {
        SEObjectGroup item = new SEObjectGroup(getScene(), name, index);
        item.setTranslate(at(x, y, 2), false);
        addChild(item, true);

        SEObject image = new SEObject(getScene(), name + "_icon", index);
        SEObjectFactory.createRectangle(image, new SEVector.SERect3D(iconSize, iconSize),
                SEObjectData.IMAGE_TYPE.BITMAP, name + "_icon_image#" + index, name + "_icon_key#" + index, icon, null,
                true);
        item.addChild(image, true);
        image.setImageSize(icon.getWidth(), icon.getHeight());
        image.setIsEntirety_JNI(false);

        // A text view's image is named after it, so each label needs a name of its own.
        SETextView text = new SETextView(getScene(), name + "_label_" + index);
        text.setSize((int) labelWidth, (int) mLabelHeight);
        text.setText(label);
        text.setTranslate(at(0, -(iconSize + mLabelHeight) / 2, 0), false);
        item.addChild(text, true);
        text.setIsEntirety_JNI(false);
        return item;
    }

    /** A point of the drawer: x to the right, y up, z towards the camera, in pixels. */
    private SEVector.SEVector3f at(float x, float y, float z) {
        SECamera camera = getCamera();
        return camera.getAxisX().mul(x).selfAdd(camera.getAxisY().mul(y)).selfAdd(camera.getAxisZ().mul(z));
    }

    private static Bitmap iconBitmap(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- touches: an icon takes a tap; a swipe across the drawer turns the page

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) event.getX();
        }
        // The scene passes on no move within the touch slop, so any move is a swipe.
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = (int) event.getX();
            break;
        case MotionEvent.ACTION_UP:
            int dx = (int) event.getX() - mDownX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                showPage(dx < 0 ? mPage + 1 : mPage - 1);
            }
            break;
        }
        return true;
    }

    /**
     * Closes the drawer and lifts a new, fresh icon of the app where its drawer icon showed, at
     * the wall's distance, into the house's drag, as a long press on a wall icon does. The rest
     * of the gesture goes to the new icon.
     */
    private void dragOut(AppItemInfo app, SEObject item) {
        hide();
        AppObject object = AppObject.create(getScene(), app);
        getScene().getContentObject().addChild(object, true);
        object.initStatus(getScene());
        object.setTouch(getTouchX(), getTouchY());
        SEVector.SEVector3f eye = getCamera().getLocation();
        TransParas start = new TransParas();
        start.mTranslate = item.getAbsoluteTranslate().subtract(eye).selfMul(1 / SCALE).selfAdd(eye);
        object.setStartTranspara(start);
        object.setOnMove(true);
    }

    // ---- launching and the launch counts

    private void launch(AppItemInfo app) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(app.getComponentName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (SESceneManager.getInstance().startActivity(intent)) {
            addLaunchCount(app.getComponentName());
        } else {
            HLog.e(TAG, "cannot start " + app.getComponentName());
        }
    }

    private static void addLaunchCount(ComponentName component) {
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e(TAG, "addLaunchCount, failed to get writable db.");
            return;
        }
        String name = component.flattenToString();
        ContentValues values = new ContentValues();
        values.put("componentName", name);
        db.insertWithOnConflict("appdrawer", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.execSQL("UPDATE appdrawer SET launchercount = launchercount + 1 WHERE componentName = ?",
                new Object[] {name});
    }

    /** The launch count of every component launched from the drawer, by flattened name. */
    private static Map<String, Integer> queryLaunchCounts() {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e(TAG, "queryLaunchCounts, failed to get writable db.");
            return counts;
        }
        Cursor cursor = db.query("appdrawer", new String[] {"componentName", "launchercount"}, null, null, null, null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                counts.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
        }
        return counts;
    }

    // ---- the sort order

    private static int getSortOrder(Context context) {
        return context.getSharedPreferences(SettingsActivity.PREFS_SETTING_NAME, Context.MODE_PRIVATE).getInt(KEY_SORT, SORT_BY_NAME);
    }

    private static void setSortOrder(Context context, int order) {
        context.getSharedPreferences(SettingsActivity.PREFS_SETTING_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SORT, order).commit();
    }

    /**
     * The dialog runs on the UI thread; the chosen order is kept and the open drawer shows it from
     * its first page.
     */
    private void showSortDialog() {
        final Activity activity = SESceneManager.getInstance().getGLActivity();
        SESceneManager.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                new SortAppListDialog(activity, getSortOrder(activity), new SortAppListDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelectedListener(int position, String item) {
                        setSortOrder(activity, position);
                        new SECommand(getScene()) {
                            @Override
                            public void run() {
                                if (mShowing) {
                                    loadApps();
                                    showPage(0);
                                }
                            }
                        }.execute();
                    }
                }).show();
            }
        });
    }

    /**
     * The apps by label; by install time, newest first, or by launch count, most launched first,
     * with apps alike in that kept in label order.
     */
    private static List<AppItemInfo> sortApps(Context context, List<AppItemInfo> apps, int order) {
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<AppItemInfo>() {
            @Override
            public int compare(AppItemInfo a, AppItemInfo b) {
                return collator.compare(String.valueOf(a.getLabel()), String.valueOf(b.getLabel()));
            }
        });
        final Map<AppItemInfo, Long> keys = new HashMap<AppItemInfo, Long>();
        if (order == SORT_BY_INSTALL_TIME) {
            PackageManager pm = context.getPackageManager();
            for (AppItemInfo app : apps) {
                long time = 0;
                try {
                    time = pm.getPackageInfo(app.getComponentName().getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    HLog.e(TAG, "no package " + app.getComponentName());
                }
                keys.put(app, time);
            }
        } else if (order == SORT_BY_FREQUENCY) {
            Map<String, Integer> counts = queryLaunchCounts();
            for (AppItemInfo app : apps) {
                Integer count = counts.get(app.getComponentName().flattenToString());
                keys.put(app, count == null ? 0L : count);
            }
        } else {
            return apps;
        }
        Collections.sort(apps, new Comparator<AppItemInfo>() {
            @Override
            public int compare(AppItemInfo a, AppItemInfo b) {
                return keys.get(b).compareTo(keys.get(a));
            }
        });
        return apps;
    }
}

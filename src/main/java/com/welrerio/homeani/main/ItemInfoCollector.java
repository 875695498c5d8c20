/*
 * Builds lists of launchable apps, shortcut-creating activities and installed widget providers
 * from the package and widget managers, and drives the "add to desk" dialogs that let the user
 * pick among them. startOptionChooser shows a category list whose row position is passed through
 * startDesktopComponentMenu as a type code to startChooser, which opens the multi-select app grid,
 * the single-select shortcut grid, the system widget picker, the 3D widget list or the wallpaper
 * chooser. Grid selections are packed into Bundles of item type plus ComponentName and handed to
 * placeObjInfo, which re-resolves each entry and adds the resulting object to the scene and its
 * vessel layer. The curDialog and curGV fields carry the dialog and grid currently open, so the
 * anonymous listeners read them rather than local copies.
 */
package com.welrerio.homeani.main;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrerio.homeani.BaseDialog;
import com.welrerio.homeani.BaseGridView;
import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SingleSelectListDialog;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.AppItemInfo;
import com.welrerio.homeani.shortcut.ItemInfo;
import com.welrerio.homeani.shortcut.ShortcutItemInfo;
import com.welrerio.homeani.shortcut.Widget2ItemInfo;
import com.welrerio.homeani.shortcut.WidgetItemInfo;
import com.welrerio.homeani.widget3D.AppObject;
import com.welrerio.homeani.widget3D.House;
import com.welrerio.homeani.widget3D.NormalObject;
import com.welrerio.homeani.widget3D.ObjectInfo;
import com.welrerio.homeani.widget3D.ShortcutObject;
import com.welrerio.homeani.widget3D.VesselLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ItemInfoCollector {
    private final static String TAG = "ItemInfoCollector";

    /**
     * Row positions in the category dialog, in the order loadOptionList adds them;
     * startOptionChooser's click handler receives these positions as "which".
     */
    private static final int OPTION_INDEX_WIDGET2 = 0;
    private static final int OPTION_INDEX_APP = 1;
    private static final int OPTION_INDEX_SHORTCUT = 2;
    private static final int OPTION_INDEX_WIDGET = 3;
    private static final int OPTION_INDEX_WALLPAPER = 4;

    /**
     * The only "from" value startChooser acts on; any other value makes it do nothing.
     */
    private static final int MESSAGE_NOTIFY_STARTCHOOSER = 1;

    private SE3DScene scene;
    private VesselLayer vesselLayer;
    /**
     * Set only by the constructor from a non-null context; init replaces the context but leaves
     * this package manager unchanged, so the get*Data methods keep querying the constructor's
     * context.
     */
    private PackageManager mPackageManager;
    private Context context;

    /**
     * A row in the category dialog; loadOptionList builds every option with a null icon.
     */
    class Option {
        String title;
        Drawable icon;

        public Option(String title, Drawable icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * Latest lists fetched by startChooser for the app and shortcut grids; each call replaces
     * them.
     */
    private List<ItemInfo> mAppList = null;
    private List<ItemInfo> mShortCutList = null;

    public void setScene(SE3DScene scene) {
        this.scene = scene;
    }

    public SE3DScene getScene() {
        return this.scene;
    }

    public VesselLayer getVesselLayer() {
        return vesselLayer;
    }

    public void setVesselLayer(VesselLayer vesselLayer) {
        this.vesselLayer = vesselLayer;
    }

    /**
     * A null context leaves mPackageManager null.
     */
    public ItemInfoCollector(Context context) {
        this.context = context;
        if(context != null){
            mPackageManager = context.getPackageManager();
        }
    }

    /**
     * Only swaps the context used for dialogs, strings and item construction.
     */
    public void init(Context context) {
        this.context = context;
    }

    public ArrayList<ItemInfo> getAllItemInfos() {
        return getAllData();
    }

    public ArrayList<ItemInfo> getApps() {
        return getAppData();
    }

    public ArrayList<WidgetItemInfo> getWidgets() {
        return getWidgetData();
    }

    public ArrayList<ItemInfo> getShortCuts() {
        return getShortCutData();
    }

    /**
     * Collects everything into one list in a fixed order: launcher apps (type 0) first, then
     * widget providers (type 2), then shortcut activities (type 1).
     */
    private ArrayList<ItemInfo> getAllData() {

        ArrayList<ItemInfo> allData = new ArrayList<ItemInfo>();

        // 获取所有程序相关信息

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Activities declaring MAIN plus LAUNCHER, i.e. the entries that appear in an app drawer.
        List<ResolveInfo> apps = mPackageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : apps) {
            ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name);
            // Entries from the com.welrerio.homeani package are left out, so the launcher does not
            // list itself.
            if ("com.welrerio.homeani".equals(name.getPackageName())) {
                continue;
            }
            AppItemInfo appInfo = new AppItemInfo(context, info, name);
            appInfo.mItemType = 0;
            allData.add(appInfo);
        }

        // 获取所有widget类相关信息
        List<AppWidgetProviderInfo> widgets = AppWidgetManager.getInstance(context)
                .getInstalledProviders();
        // One WidgetItemInfo per installed provider, keyed by the provider's component.
        for (AppWidgetProviderInfo info : widgets) {
            WidgetItemInfo wInfo = new WidgetItemInfo(context, info, info.provider);
            wInfo.mItemType = 2;
            allData.add(wInfo);
        }

        // 获取所有快捷方式信息
        Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // Activities that handle ACTION_CREATE_SHORTCUT; their component name uses
        // activityInfo.packageName, unlike apps, which use applicationInfo.packageName.
        List<ResolveInfo> shortcuts = mPackageManager.queryIntentActivities(shortcutsIntent, 0);

        for (ResolveInfo info : shortcuts) {
            ComponentName name = new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name);
            ShortcutItemInfo shortcurtInfo = new ShortcutItemInfo(context, info, name);
            shortcurtInfo.mItemType = 1;
            allData.add(shortcurtInfo);
        }

        return allData;
    }

    /**
     * Same query and package filter as the app part of getAllData, but it wraps results in plain
     * ItemInfo; placeObjInfo later rebuilds an AppItemInfo from the component name via
     * getItemInfo.
     */
    private ArrayList<ItemInfo> getAppData() {
        ArrayList<ItemInfo> apps = new ArrayList<ItemInfo>();

        // 获取所有程序相关信息

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> appsRsl = mPackageManager.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo info : appsRsl) {
            ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name);
            if ("com.welrerio.homeani".equals(name.getPackageName())) {
                continue;
            }
            ItemInfo appInfo = new ItemInfo(context, info, name);
            appInfo.mItemType = 0;
            apps.add(appInfo);
        }
        return apps;
    }

    /**
     * Plain ItemInfo entries with type 1; like apps, they are re-resolved into ShortcutItemInfo
     * only when placed.
     */
    private ArrayList<ItemInfo> getShortCutData() {
        ArrayList<ItemInfo> shortcuts = new ArrayList<ItemInfo>();

        // 获取所有快捷方式信息
        Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
        List<ResolveInfo> scRsl = mPackageManager.queryIntentActivities(shortcutsIntent, 0);
        for (ResolveInfo info : scRsl) {
            ComponentName name = new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name);
            ItemInfo shortcurtInfo = new ItemInfo(context, info, name);
            shortcurtInfo.mItemType = 1;
            shortcuts.add(shortcurtInfo);
        }
        return shortcuts;
    }

    /**
     * Widget providers only, each tagged with type 2.
     */
    private ArrayList<WidgetItemInfo> getWidgetData() {
        ArrayList<WidgetItemInfo> widgets = new ArrayList<WidgetItemInfo>();
        List<AppWidgetProviderInfo> winfo = AppWidgetManager.getInstance(context)
                .getInstalledProviders();
        for (AppWidgetProviderInfo info : winfo) {
            WidgetItemInfo wInfo = new WidgetItemInfo(context, info, info.provider);
            wInfo.mItemType = 2;
            widgets.add(wInfo);
        }
        return widgets;
    }

    /**
     * @param index (0 for app 1 for shortcut 2 for widget)
     */
    public void startDesktopComponentMenu(int index) {
        // The index is passed through unchanged as startChooser's type, so 0 opens apps, 1
        // shortcuts, 2 the widget picker, 3 the 3D widget list and 4 the wallpaper chooser;
        // nothing happens while the context is null.
        if(context != null){
            switch (index) {
                case OPTION_INDEX_APP:
                    startChooser(MESSAGE_NOTIFY_STARTCHOOSER, OPTION_INDEX_APP);
                    break;
                case OPTION_INDEX_SHORTCUT:
                    startChooser(MESSAGE_NOTIFY_STARTCHOOSER, OPTION_INDEX_SHORTCUT);
                    break;
                case OPTION_INDEX_WIDGET:
                    startChooser(MESSAGE_NOTIFY_STARTCHOOSER, OPTION_INDEX_WIDGET);
                    break;
                case OPTION_INDEX_WIDGET2:
                    startChooser(MESSAGE_NOTIFY_STARTCHOOSER, OPTION_INDEX_WIDGET2);
                    break;
                case OPTION_INDEX_WALLPAPER:
                    startChooser(MESSAGE_NOTIFY_STARTCHOOSER, OPTION_INDEX_WALLPAPER);
                    break;
                // Any index outside 0..4, for example -1, falls back to the category dialog.
                default:
                    startOptionChooser();
            }
        }
    }

    /**
     * Returns null for a null context; otherwise four or five rows whose positions must line up
     * with the OPTION_INDEX constants.
     */
    private ArrayList<Option> loadOptionList(Context context) {
        if(context == null){
            return null;
        }
        ArrayList<Option> options = new ArrayList<Option>();

        Option widget3dOption = new Option(
                context.getString(R.string.widget3d), null);
        options.add(widget3dOption);

        Option appOption = new Option(
                context.getString(R.string.app), null);
        options.add(appOption);

        Option shortcutOption = new Option(
                context.getString(R.string.shortcut), null);
        options.add(shortcutOption);

        Option widgetOption = new Option(
                context.getString(R.string.widget), null);
        options.add(widgetOption);

        // The wallpaper row is appended last and only when the setting allows it, so with it
        // disabled the list has four rows and position 4 can never be clicked.
        if (SettingsActivity.isSysWallpaperEnabled(context)) {
            Option wallpaperOption = new Option(
                    context.getString(R.string.wallpaper), null);
            options.add(wallpaperOption);
        }
        return options;
    }

    /**
     * Shows the category list as a single-choice dialog with no preselected row (checked item -1)
     * and a custom white title.
     */
    public void startOptionChooser() {
        if(context != null){
            final ArrayList<Option> options = loadOptionList(context);

            ArrayAdapter<Option> adapter = new ArrayAdapter<Option>(context, R.layout.select_dialog_addtodesk, R.id.dialog_addtodesk,
                    options) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(R.id.dialog_addtodesk);

                    // Every option is built with a null icon, so the bounds branch is skipped and
                    // no compound drawable is shown.
                    if (options.get(position) != null) {
                        tv.setText(options.get(position).title);
                        Drawable icon = options.get(position).icon;
                        if (icon != null) {
                            icon.setBounds(0, 0, 48, 48);
                        }
                        tv.setCompoundDrawables(icon, null, null, null);

                        // 设置mDrawablePadding
                        final float scale = context.getResources().getDisplayMetrics().density;
                        // Converts 20dp to pixels, rounding to nearest: at density 1.5 this is
                        // 20*1.5+0.5 = 30.5, cast to 30 px; at density 3 it is 60.5, cast to 60.
                        int padding = (int) (20 * scale + 0.5f);
                        tv.setCompoundDrawablePadding(padding);
                    }
                    return v;
                }
            };

            // Row positions are translated into startDesktopComponentMenu indices: row 1 (apps)
            // gives 0, row 2 (shortcuts) gives 1, row 3 (widgets) gives 2, row 0 (3D widgets)
            // gives 3 and row 4 (wallpaper) gives 4.
            AlertDialog dialog = new AlertDialog.Builder(context).setSingleChoiceItems(adapter, -1,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // maps the option row to the item type handled by startChooser
                            switch (which) {
                                case OPTION_INDEX_APP:
                                    startDesktopComponentMenu(0);
                                    break;
                                case OPTION_INDEX_SHORTCUT:
                                    startDesktopComponentMenu(1);
                                    break;
                                case OPTION_INDEX_WIDGET:
                                    startDesktopComponentMenu(2);
                                    break;
                                case OPTION_INDEX_WIDGET2:
                                    startDesktopComponentMenu(3);
                                    break;
                                case OPTION_INDEX_WALLPAPER:
                                    startDesktopComponentMenu(4);
                                    break;
                            }
                            // Dismissed after dispatching, so the next dialog is opened while this
                            // one is still showing and then this one closes.
                            dialog.dismiss();
                        }
                    }).create();
            // The dialog must be created before getListView returns the list whose divider is
            // replaced.
            dialog.getListView().setDivider(
                    context.getResources().getDrawable(R.drawable.general_dialog_list_divider));

            View v = LayoutInflater.from(context).inflate(R.layout.select_dialog_title, null);
            TextView titleV = (TextView) v.findViewById(R.id.dialog_title);
            titleV.setText(context.getString(R.string.add_to_desk));
            titleV.setTextSize(20);
            titleV.setTextColor(Color.WHITE);
            dialog.setCustomTitle(v);
            // A touch outside cancels the dialog without any selection being dispatched.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Wraps ACTION_SET_WALLPAPER in a system chooser and launches it for a result through the
     * scene manager.
     */
    private void startWallpaperChooser() {
        Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
        Intent chooser = Intent.createChooser(pickWallpaper,
                context.getString(R.string.wallpaper));

        SESceneManager.getInstance().startActivityForResult(chooser, SE3DHomeScene.REQUEST_CODE_SELECT_WALLPAPER);
    }

    /**
     * Allocates a widget id from the shared host before picking, so the picker and the later bind
     * step refer to the same id.
     */
    private void startWidgetChooser() {
        final int id = SESceneManager.getInstance().getAppWidgetHost().allocateAppWidgetId();
        Intent selectIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        selectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        // Empty custom-info and custom-extras lists mean the picker shows only the installed
        // providers and adds no custom entries.
        selectIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);

        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        selectIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS,
                customExtras);

        // Request code 2 identifies this pick among the results the scene manager receives.
        SESceneManager.getInstance().startActivityForResult(selectIntent, 2);
    }

    /**
     * Shows a single-select list of 3D widget types; choosing one creates the matching model
     * object, records it in the database and places it into the house's vessel layer.
     */
    private void startWidget2Chooser(Context context) {
        if(context == null){
            return;
        }
        SingleSelectListDialog sslistdlg = new SingleSelectListDialog(context, new SingleSelectListDialog.OnItemSelectedListener() {
            public void onItemSelectedListener(int pos, final Widget2ItemInfo w2) {
                HLog.i("TAG", "====================> onItemSelectedListener pos = " + pos + ", .type = " + w2.mType);
                // The house is looked up by name in the current scene and cast to House inside the
                // creation callback.
                final SEObject house = SESceneManager.getInstance().getCurrentScene()
                        .findObject("group_house8", 0);

                // A null result, meaning no loaded model has this type, makes the selection do
                // nothing.
                ModelInfo modelInfo = getW2ModelInfo(w2.mType);
                if(modelInfo != null){
                    ObjectInfo objInfo = new ObjectInfo();
                    objInfo.setModelInfo(modelInfo);
                    final SE3DScene scene = SESceneManager.getInstance().getCurrentScene();
                    objInfo.mSceneName = scene.mSceneName;
                    // Takes the next free index for this model name in this scene; if the highest
                    // stored index is 3, the new object gets 4.
                    objInfo.mIndex = ProviderUtils.searchMaxIndex(scene, "object_info", modelInfo.mName) + 1;

                    final NormalObject normalObject = SEHomeUtils.getObjectByClassName(scene, objInfo);

                    // Attached to the content object before the model objects manager is asked to
                    // create it.
                    scene.getContentObject().addChild(normalObject, false);


                    objInfo.saveToDB();

                    // Initialisation and vessel placement are deferred to the Runnable handed to
                    // create, so they happen only when the manager invokes it.
                    SESceneManager.getInstance().getModelObjectsManager()
                    .create(scene.getContentObject(), normalObject, new Runnable() {
                        @Override
                        public void run() {
                            // Marks the object initialised before placing it, then the house's
                            // vessel layer picks a slot for it.
                            normalObject.initStatus(scene);
                            normalObject.setHasInit(true);
                            ((House) house).getVesselLayer()
                            .placeObjectToVessel(normalObject);
                        }
                    });

                }


            }
        });
        sslistdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface drlg) {
            }
        });
        sslistdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface drlg) {
            }
        });
        sslistdlg.show();
    }

    /**
     * Scans every loaded model and returns the first whose mType equals the requested type, or
     * null for an empty or null type or no match. HashMap order is unspecified, so when several
     * models share a type which one is returned is not fixed.
     */
    private ModelInfo getW2ModelInfo(String w2Type) {
        if(!TextUtils.isEmpty(w2Type)){
            HashMap<String, ModelInfo> models = SESceneManager.getInstance().getModelObjectsManager().mModels;
            Iterator<Map.Entry<String, ModelInfo>> iterator = models.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, ModelInfo> entry = iterator.next();
                ModelInfo value = entry.getValue();
                if(value.mType.equals(w2Type)){
                    return value;
                }
            }
        }
        return null;
    }
    /**
     * @param type 0 app, 1 shortcut, 2 widget, 3 3D widget, 4 wallpaper
     */
    private void startChooser(int from, int type) {
        // Works only with a non-null context and from equal to MESSAGE_NOTIFY_STARTCHOOSER.
        if(context != null){
            LayoutInflater inflater = LayoutInflater.from(context);
            if (from == MESSAGE_NOTIFY_STARTCHOOSER) {
                switch (type) {
                    // Type 3 is the 3D widget list, reached from row 0 of the category dialog.
                    case 3:
                        startWidget2Chooser(context);
                        break;
                    // Type 0 is the multi-select app grid; an empty app list returns without
                    // showing anything.
                    case 0:
                        mAppList = getApps();
                        if (mAppList == null || mAppList.size() <= 0) {
                            return;
                        }
                        View v = inflater.inflate(R.layout.select_dialog_multicheck, null);

                        // Stored in a field so the check, confirm and cancel listeners all reach
                        // the grid and dialog created here.
                        curGV = (BaseGridView) v.findViewById(R.id.dialog_check_gv);

                        TextView btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
                        TextView btnConfirm = (TextView) v.findViewById(R.id.btn_confirm);
                        btnCancel.setTextColor(Color.WHITE);
                        btnConfirm.setTextColor(Color.WHITE);
                        btnCancel.setTextSize(17);
                        btnConfirm.setTextSize(17);

                        curGV.setItemList(mAppList);
                        // Shows "N item selected" while at least one app is checked and hides the
                        // info line when the count drops to 0.
                        curGV.setOnItemCheckListener(new BaseGridView.OnItemCheckListener() {
                            public void onCheck(ItemInfo info, int position, boolean checked,
                                    int checkedNum) {
                                if (curDialog != null) {
                                    if (checkedNum > 0) {
                                        curDialog.setInfoVisible(true);
                                        curDialog.setInfo(checkedNum + " "
                                                + context.getString(R.string.item_selected));
                                    } else {
                                        curDialog.setInfoVisible(false);
                                    }
                                }
                            }
                        });

                        DisplayMetrics dm = context.getResources().getDisplayMetrics();

                        ViewGroup.LayoutParams dialogParams = curGV.getLayoutParams();
                        // The grid takes the full screen width minus 40 px and two thirds of the
                        // height: on 1080x1920 that is 1040 by 1280 px.
                        dialogParams.width = dm.widthPixels - 40;
                        dialogParams.height = dm.heightPixels * 2 / 3;

                        curDialog = new BaseDialog(context);
                        curDialog.setView(v, 0, 0, 0, 0);
                        curDialog.setTitle(context.getString(R.string.app));
                        curDialog.setTitleTextSize(20);
                        curDialog.setCanceledOnTouchOutside(true);
                        // Confirm does nothing when no app is checked; otherwise it packs each
                        // selection as a Bundle of item type and component name, closes the dialog
                        // and places them all.
                        btnConfirm.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                List<ItemInfo> items = curGV.getSelectedItems();
                                if (items != null && items.size() > 0) {
                                    // Sized to the selection count, but count advances only for
                                    // non-null items, so a null selection leaves a trailing null
                                    // slot: three selected with one null gives [bundle, bundle,
                                    // null], and placeObjInfo skips the null.
                                    Parcelable[] pcii = new Parcelable[items.size()];
                                    int count = 0;

                                    for (ItemInfo ii : items) {
                                        if (ii != null) {
                                            Bundle bd = new Bundle();
                                            bd.putInt("iteminfotype", ii.mItemType);
                                            bd.putParcelable("parcelable", ii.getComponentName());
                                            pcii[count] = bd;
                                            count++;
                                        }
                                    }
                                    curDialog.dismiss();
                                    // The target scene and vessel layer come from the house object
                                    // found by name, not from the scene and vesselLayer fields.
                                    final SEObject house = SESceneManager.getInstance()
                                            .getCurrentScene()
                                            .findObject("group_house8", 0);
                                    placeObjInfo(context, pcii, ((House) house).getScene(),
                                            ((House) house).getVesselLayer());
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                curDialog.dismiss();
                            }
                        });

                        curDialog.show();
                        break;
                    // Type 1 is the single-select shortcut grid: tapping an entry places it at
                    // once, so this dialog has no confirm handler.
                    case 1:
                        mShortCutList = getShortCuts();
                        if (mShortCutList == null || mShortCutList.size() <= 0) {
                            return;
                        }
                        // v, btnCancel, dm and dialogParams are declared in case 0 but scoped to
                        // the whole switch, so they are reassigned here before use.
                        v = inflater.inflate(R.layout.select_dialog_singlecheck, null);

                        curGV = (BaseGridView) v.findViewById(R.id.dialog_check_gv);
                        curGV.setItemList(mShortCutList);
                        // Single-choice mode, so each tap reports one item rather than a running
                        // count.
                        curGV.setChoiceMode(false);
                        curGV.setOnItemCheckListener(new BaseGridView.OnItemCheckListener() {

                            public void onCheck(ItemInfo info, int position, boolean checked,
                                    int checkedNum) {
                                // Builds a one-element Bundle array in the same format as the app
                                // confirm path, so placeObjInfo handles both the same way.
                                if (info != null) {
                                    curDialog.setInfoVisible(false);
                                    Parcelable[] pcii = new Parcelable[1];

                                    Bundle bd = new Bundle();
                                    bd.putInt("iteminfotype", info.mItemType);
                                    bd.putParcelable("parcelable", info.getComponentName());
                                    pcii[0] = bd;

                                    curDialog.dismiss();
                                    final SEObject house = SESceneManager.getInstance()
                                            .getCurrentScene()
                                            .findObject("group_house8", 0);
                                    placeObjInfo(context, pcii, ((House) house).getScene(),
                                            ((House) house).getVesselLayer());
                                }
                            }
                        });
                        btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
                        btnCancel.setTextColor(Color.WHITE);
                        btnCancel.setTextSize(17);

                        dm = context.getResources().getDisplayMetrics();

                        dialogParams = curGV.getLayoutParams();
                        dialogParams.width = dm.widthPixels - 40;
                        dialogParams.height = dm.heightPixels * 2 / 3;

                        curDialog = new BaseDialog(context);
                        curDialog.setView(v, 0, 0, 0, 0);
                        curDialog.setTitle(context.getString(R.string.shortcut));
                        curDialog.setTitleTextSize(20);
                        curDialog.setCanceledOnTouchOutside(true);
                        // Releases the grid's memory whenever this dialog closes, whether by a
                        // pick, cancel or an outside touch.
                        curDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            public void onDismiss(DialogInterface drlg) {
                                if (curGV != null) {
                                    curGV.recycleMemory();
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                curDialog.dismiss();
                            }
                        });

                        curDialog.show();
                        break;
                    // Types 2 and 4 hand off to system activities instead of an in-app dialog.
                    case 2:
                        startWidgetChooser();
                        break;
                    case 4:
                        startWallpaperChooser();
                        break;
                }
            }
        }
    }

    /**
     * Overwritten on each startChooser call; listeners always see the dialog and grid opened most
     * recently.
     */
    private BaseDialog curDialog = null;
    private BaseGridView curGV = null;

    /**
     * Expects each element to be a Bundle holding an int "iteminfotype" and a ComponentName under
     * "parcelable". Each entry is re-resolved through getItemInfo, turned into an AppObject or
     * ShortcutObject, added to the scene's content object, initialised, and then given a slot by
     * the vessel layer.
     */
    public void placeObjInfo(Context context, Parcelable[] bds, SE3DScene scene,
            VesselLayer vesselLayer) {
        if(context == null ){
            return;
        }
        if (bds != null) {
            HLog.d(TAG, "=====================> onActivityResult bds.l = " + (bds == null ? -1 : bds.length));
            if (bds != null && bds.length > 0) {
                for (int i = 0; i < bds.length; i++) {
                    Parcelable parcelable = bds[i];
                    // Elements are cast to Bundle; null slots, as the app confirm path can
                    // produce, are skipped.
                    Bundle bd = (Bundle) parcelable;

                    if(bd != null){
                        // A missing type reads as -1, which getItemInfo treats as neither app nor
                        // shortcut and answers with null.
                        int type = bd.getInt("iteminfotype", -1);
                        ComponentName componentName = (ComponentName) bd.getParcelable("parcelable");
                        HLog.d(TAG, "=====================> onActivityResult type = " + type + ", cpn = " + componentName);
                        // Resolving again means an entry that no longer matches any installed
                        // component yields null and is skipped.
                        ItemInfo item = getItemInfo(context, type, componentName);
                        HLog.d(TAG, "=====================> onActivityResult get item = " + item);
                        if (item != null) {
                            if (!checkValid(item)) {
                                HLog.d(TAG, "=====================> onActivityResult invalid item!");
                            }

                            // checkDuplicated always returns false, so this log line never fires.
                            if (checkDuplicated(item)) {
                                HLog.d(TAG, "=====================> onActivityResult duplicated item!");
                            }

                            AppObject itemObject = null;
                            // Only types 0 and 1 reach here, because getItemInfo returns null for
                            // any other type.
                            if (type == 0) {
                                itemObject = AppObject.create(scene, (AppItemInfo) item);
                            } else if (type == 1) {
                                itemObject = ShortcutObject
                                        .create(scene, (ShortcutItemInfo) item);
                            }

                            scene.getContentObject().addChild(itemObject, true);

                            itemObject.initStatus(scene);

                            // With a null vessel layer the object is still added to the scene but
                            // no slot is chosen.
                            if (vesselLayer != null) {
                                boolean placed = vesselLayer.placeObjectToVessel(itemObject);
                                if (!placed) {
                                    HLog.d(TAG, "=====================> onActivityResult adding failed! (" + i + "/"
                                            + bds.length + ")");
                                    // Stops at the first object the vessel layer cannot place:
                                    // with five bundles, a failure at i = 2 logs "(2/5)" and
                                    // entries 3 and 4 are not processed, while the object that
                                    // failed stays in the scene.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        } else {
            HLog.d(TAG, "=====================> onActivityResult data = null!");
        }
    }

    /**
     * Returns false only for a null item; every non-null item counts as valid.
     */
    private boolean checkValid(ItemInfo item) {
        boolean valid = true;

        if (item == null) {
            valid = false;
        } else {
            if (item.mItemType == 1) {
            }
        }
        return valid;
    }

    private boolean checkDuplicated(ItemInfo item) {
        return false;
    }

    /**
     * Re-runs the app or shortcut query for the given type and returns a freshly built AppItemInfo
     * or ShortcutItemInfo for the entry whose component equals cpn, or null.
     */
    private ItemInfo getItemInfo(Context context, int type, ComponentName cpn) {
        ItemInfo item = null;
        // A null component or context returns null before any query runs.
        if (cpn == null || context == null) {
            return null;
        }

        if (type == 0) {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> appsRsl = context.getPackageManager().queryIntentActivities(mainIntent,
                    0);

            for (ResolveInfo info : appsRsl) {
                ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName,
                        info.activityInfo.name);

                // ComponentName equality compares both the package and the class, so an activity
                // with the same class name in another package does not match.
                if (cpn.equals(name)) {

                    AppItemInfo appInfo = new AppItemInfo(context, info, name);
                    item = appInfo;
                    appInfo.mItemType = 0;
                    break;
                }
            }

        } else if (type == 1) {
            // Shortcut components use activityInfo.packageName, matching how getShortCutData and
            // getAllData build them.
            Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);

            List<ResolveInfo> scRsl = context.getPackageManager().queryIntentActivities(shortcutsIntent,
                    0);
            for (ResolveInfo info : scRsl) {
                ComponentName name = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);

                if (cpn.equals(name)) {
                    ShortcutItemInfo shortcurtInfo = new ShortcutItemInfo(context, info, name);
                    item = shortcurtInfo;
                    shortcurtInfo.mItemType = 1;
                    break;
                }
            }
        }

        // Null when the type is neither 0 nor 1 or when no resolved activity matches.
        return item;
    }

}

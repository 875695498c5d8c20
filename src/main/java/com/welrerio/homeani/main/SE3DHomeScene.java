/*
 * Builds and runs the home 3D scene. onSceneStart sets the status flags and applies the theme
 * wallpaper. It then loads the root object in three chained callbacks: pre-load models, the root's
 * own load, then after-load models. Only at the end of that chain are the menu, screen indicator
 * and full-screen button created, the theme caches cleaned, launcher data loaded and an update
 * check started. Later Boolean messages toggle those parts, and an app-binding dialog edits the
 * component of mSetBindObject. The ModelChangeCallBack methods keep the model manager's mModels
 * entries in step with the scene.
 */
package com.welrerio.homeani.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.homeani.FileUtils;
import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.market.ThemeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.AppItemInfo;
import com.welrerio.homeani.shortcut.LauncherModel;
import com.welrerio.homeani.widget3D.Desk;
import com.welrerio.homeani.widget3D.FullScreenButton;
import com.welrerio.homeani.widget3D.House;
import com.welrerio.homeani.widget3D.NodeRoot;
import com.welrerio.homeani.widget3D.NormalObject;
import com.welrerio.homeani.widget3D.ObjectInfo;
import com.welrerio.homeani.widget3D.ScreenIndicator;
import com.welrerio.homeani.widget3D.Wall;

import java.util.ArrayList;
import java.util.List;

public class SE3DHomeScene extends SE3DScene implements SESceneManager.ModelChangeCallBack{
    private static final String TAG = "SE3DHomeScene";
    public static final int REQUEST_CODE_SELECT_WIDGET = 0;
    public static final int REQUEST_CODE_SELECT_SHORTCUT = 1;
    public static final int REQUEST_CODE_BIND_WIDGET = 2;
    public static final int REQUEST_CODE_SELECT_OBJECT = 3;
    public static final int REQUEST_CODE_SELECT_WALLPAPER = 4;
    public static final int REQUEST_CODE_MENU_PREFERENCES = 5;
    
    /**
     * Message types handled by handleMessage; each one carries a Boolean payload that is unboxed
     * there.
     */
    public static final int MSG_TYPE_SHOW_FULLSCREEN_BUTTON = 0;
    public static final int MSG_TYPE_ENABLE_FULLSCREEN = 1;
    public static final int MSG_TYPE_ENABLE_SYS_WALLPAPER = 2;
    public static final int MSG_TYPE_SHOW_SCREEN_INDICATOR = 3;

    /**
     * False from onSceneStart until the end of the load chain. The wallpaper commands check it so
     * they only create a full-screen button once the chain has run its own initFullScreenButton.
     */
    private boolean mLoadCompleted;
    
    private ScreenIndicator mScreenIndicator;
    
    private Desk mDock;
    private House mHouse;
    private ApplicationMenu mApplicationMenu;
    private FullScreenButton mFullScreenButton;
    private NodeRoot mRoot;
    /**
     * Object whose app binding the select-app dialog edits; the dialog, its listeners and
     * updateComponentInDB all check it for null before use.
     */
    private NormalObject mSetBindObject;
    /**
     * Rebuilt each time the select-app dialog is created or prepared. The adapter and the click
     * handler both index into it, so it must be the list the adapter currently shows.
     */
    private List<Item> mAppList;
    /**
     * Snapshot of the resource configuration taken at scene start; setTo copies the values, so
     * later configuration changes do not alter it.
     */
    private Configuration mPreviousConfig;
    /**
     * Set when getBindingAppDialog builds a fresh dialog, so the onPrepareDialog call that follows
     * skips rebuilding the adapter just made.
     */
    private boolean mHadInitedDialog = false;
    /**
     * Mirror and lighting state last applied; onActivityResume compares the setting against it.
     */
    private boolean mEffectsEnabled;
    public SE3DHomeScene(String sceneName) {
        super(sceneName);
        mEffectsEnabled = SettingsActivity.isAnimationEffectsEnabled(mContext);
    }

    /**
     * Dialog ids used by onCreateDialog, onPrepareDialog and the removeDialog calls.
     */
    private static final int DIALOG_SELECT_APP = 0;
    public static final int DIALOG_CHECKUPDATE = 1;
    
    @Override
    public void onSceneStart() {
        // Status 1 stays set from here until the load chain finishes. Flag 64 follows the
        // full-screen setting and drives every later show or hide of the dock, indicator and wall
        // objects.
        mLoadCompleted = false;
        setStatus(1, true);
        if(SettingsActivity.isEnableFullScreen(getContext())){
            setStatus(64, true);
        }
        
        ThemeUtils themeUtils = new ThemeUtils(getContext());
        
        // Only when the default theme data is ready and the system wallpaper is off is the theme
        // wallpaper applied here. With now = false, the work is queued as an SECommand rather than
        // run on a new thread.
        if (themeUtils.isDefaultThemeDataReady()) {
            String path = themeUtils.getWallpaperConfigFileFullPath(null);
            boolean ifSysWallpaper = SettingsActivity.isSysWallpaperEnabled(getContext());
            if (!ifSysWallpaper) {
                setWallpaper(path, false);
                String id = SettingsActivity.getCurrentThemeId(getContext());
                // A null or empty theme id is replaced by the default id and saved, so later reads
                // of the current theme id find a value.
                if (TextUtils.isEmpty(id)) {
                    HLog.e(TAG, "=============================> none current theme id!");
                    id = "com.welrerio.homeani.theme.default";
                    SettingsActivity.setCurrentThemeId(getContext(), id);
                }
                HLog.i(TAG, "set wallpaper !!!!!");
            }
        }
        else {
            HLog.e(TAG, "=============================> fatal error (no dir), continue!");
            // No wallpaper is set on this path; applyDefaultTheme is called instead.
            themeUtils.applyDefaultTheme(false);
        }
        
        mPreviousConfig = new Configuration();
        mPreviousConfig.setTo(mContext.getResources().getConfiguration());
        // The scene name is registered on the native side before loading starts.
        SESceneManager.setMainScene_JNI(mSceneName);
        loading();
    }
    
    /**
     * Each stage starts only in the previous stage's callback, so the parts created at the end see
     * a fully loaded root. When findRootVessel finds no row, nothing loads: mLoadCompleted stays
     * false and status 1 stays set.
     */
    private void loading() {
        final ObjectInfo rootVesselInfo = findRootVessel();
        if (rootVesselInfo != null) {
            final NormalObject root = SEHomeUtils.getObjectByClassName(this, rootVesselInfo);
            // The root becomes the content object before loading, so every later
            // getContentObject().addChild goes under it.
            setContentObject(root);
            mSESceneManager.getModelObjectsManager().loadPreLoadModel(this, new Runnable() {
                @Override
                public void run() {
                    root.load(null,  new Runnable() {
                        @Override
                        public void run() {
                            mSESceneManager.getModelObjectsManager().loadAfterLoadModel(SE3DHomeScene.this, new Runnable() {
                                @Override
                                public void run() {
                                    // Order matters here: the menu, indicator and button must
                                    // exist before initFullScreenStatus, which applies flag 64 to
                                    // them.
                                    setStatus(1, false);
                                    initApplicationMenu();
                                    initScreenIndicator();
                                    initFullScreenButton();
                                    initFullScreenStatus();
                                    initThemeData();

                                    LauncherModel.getInstance().loadAllData();
                                    // From here on, the wallpaper commands may create a missing
                                    // full-screen button themselves.
                                    mLoadCompleted = true;
                                    
                                    //for check update
                                    checkUpdate();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns at once on a null or empty path. Otherwise it saves the path as the current theme
     * path and turns the system wallpaper setting off before any wallpaper work starts.
     */
    public void setWallpaper (final String configPath, final boolean now) {
            if (configPath == null || configPath.equals("")) {
                return;
            }
            SettingsActivity.setCurrentThemePath(mContext, configPath);
            SettingsActivity.setSysWallpaperEnabled(mContext, false);
            HLog.i(TAG, "================================> setWallpaper sys-config = [" + configPath + "][" + now + "]");
            FileUtils.debugListAllFilesByDetail(FileUtils.getDirPath(configPath));
            
            // The mode is chosen by whether a wallpaper.swf file exists in the directory
            // FileUtils.getDirPath gives for configPath: present means f-mode, absent means
            // x-mode.
            final String flashfile = FileUtils.getDirPath(configPath) + "/wallpaper.swf";
            if (FileUtils.isFileOrDirExists(flashfile)) {
                HLog.i(TAG, "================================> setWallpaper it is f-mode!");
                // With now = false the work is queued as an SECommand through execute; with now =
                // true it runs right away on a new plain thread.
                if (!now) {
                    new SECommand(this) {

                        @Override
                        public void run() {
                            HLog.i(TAG, "================================> setWallpaper doing... [f-mode][now = false]");
                            ((SEHomeActivity)mSESceneManager.getGLActivity()).flushWorkSpace(
                                flashfile,
                                SettingsActivity.getSWFPlayStyleSetting(mContext));
                            // In f-mode, the workspace is flushed with the swf file and play
                            // style, and the native wallpaper is removed before the type is set to
                            // FLASHWALLPAPER.
                            removeWallpaper_JNI();
                            ((SEHomeActivity)mSESceneManager.getGLActivity()).setWallpaperType(SEHomeActivity.FLASHWALLPAPER);
                            
                            // A button is added only if none exists and loading has finished.
                            // initFullScreenButton still returns early when the switcher setting
                            // is off.
                            if (mFullScreenButton == null && mLoadCompleted) {
                                initFullScreenButton();
                            }
                            HLog.i(TAG, "================================> setWallpaper with sys-config [f][false] completed!");
                        }
                        
                    }.execute();
                }
                else {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HLog.i(TAG, "================================> setWallpaper doing... [f-mode][now = true]");
                            ((SEHomeActivity)mSESceneManager.getGLActivity()).flushWorkSpace(
                                    flashfile,
                                    SettingsActivity.getSWFPlayStyleSetting(mContext));
                            removeWallpaper_JNI();
                            ((SEHomeActivity)mSESceneManager.getGLActivity()).setWallpaperType(SEHomeActivity.FLASHWALLPAPER);
                            
                            if (mFullScreenButton == null && mLoadCompleted) {
                                initFullScreenButton();
                            }
                            HLog.i(TAG, "================================> setWallpaper with sys-config [f][true] completed!");
                        }})
                    ).start();
                }
            }
            else {
                HLog.i(TAG, "================================> setWallpaper it is x-mode!");
                if (!now) {
                    new SECommand(this) {
                        @Override
                        public void run() {
                            HLog.i(TAG, "================================> setWallpaper doing... [x-mode][now = false]");
                            ((SEHomeActivity)mSESceneManager.getGLActivity()).setWallpaperType(SEHomeActivity.XMLWALLPAPER);
                            setWallpaperFromFileSystem_JNI(configPath);
                            
                            if (mFullScreenButton == null && mLoadCompleted) {
                                initFullScreenButton();
                            }
                            HLog.i(TAG, "================================> setWallpaper with sys-config [x][false] completed!");
                        }

                        
                    }.execute();
                }
                else {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HLog.i(TAG, "================================> setWallpaper doing... [x-mode][now = true]");
                            ((SEHomeActivity)mSESceneManager.getGLActivity()).setWallpaperType(SEHomeActivity.XMLWALLPAPER);
                            setWallpaperFromFileSystem_JNI(configPath);
                            
                            if (mFullScreenButton == null && mLoadCompleted) {
                                initFullScreenButton();
                            }
                            HLog.i(TAG, "================================> setWallpaper with sys-config [x][true] completed!");
                        }})
                    ).start();
                }
            }
    }
    
    /**
     * Looks up this scene's object row whose vesselID is -1 and builds an ObjectInfo from the
     * first row only. The result is null when the query gives no cursor or no rows, and the cursor
     * is closed whenever one is returned.
     */
    private ObjectInfo findRootVessel(){
        String selection = "sceneName='" + mSceneName + "' AND vesselID=-1";
        ObjectInfo ret = null;
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(ProviderUtils.ObjectInfoColumns.OBJECT_LEFT_JOIN_ALL, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = ObjectInfo.CreateFromDB(cursor);
            }
            cursor.close();
        }
        return ret;
    }
    
    @Override
    protected void handleMessage(int type, Object msg) {
        // Every case casts msg to Boolean, so each sender must pass a non-null Boolean.
        switch (type) {
        case MSG_TYPE_SHOW_FULLSCREEN_BUTTON://show fullscreen btn
            boolean is_show_fullscreen_btn = (Boolean)msg;
            // A hide removes the button and nulls the field. A show creates one only while the
            // field is null, so repeated show messages never add a second button.
            if(mFullScreenButton != null && !is_show_fullscreen_btn){
                mFullScreenButton.getParent().removeChild(mFullScreenButton, true);
                mFullScreenButton = null;
            }
            if(mFullScreenButton == null && is_show_fullscreen_btn){
                initFullScreenButton();
            }
            break;
        case MSG_TYPE_ENABLE_FULLSCREEN:
            boolean isEnalbe = (Boolean)msg;
            SettingsActivity.setFullScreen(mContext, isEnalbe);
            // The setting is saved and flag 64 updated before initFullScreenStatus reapplies
            // visibility from that flag.
            setStatus(64, isEnalbe);
            initFullScreenStatus();
            break;
        case MSG_TYPE_ENABLE_SYS_WALLPAPER:
            boolean wallpaper_can_move = (Boolean) msg;
            // The payload is inverted. For example, true gives enableAnimationWallpaper(false),
            // which removes the full-screen button and the native wallpaper.
            enableAnimationWallpaper(!wallpaper_can_move);
            break;
        case MSG_TYPE_SHOW_SCREEN_INDICATOR:// show screen indicator
            boolean isShow = (Boolean) msg;
            // Same hide/show pattern as the full-screen button. initScreenIndicator still does
            // nothing when the indicator setting is off.
            if (mScreenIndicator != null && !isShow) {
                mScreenIndicator.getParent().removeChild(mScreenIndicator, true);
                mScreenIndicator = null;
            }
            if (mScreenIndicator == null && isShow) {
                initScreenIndicator();
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onRelease() {
        super.onRelease();
    }
    
	/**
	 * Must run after setContentObject, because the menu is added under the content object.
	 */
	private void initApplicationMenu() {
        mApplicationMenu = new ApplicationMenu(this, "WidgetsPreview");
		getContentObject().addChild(mApplicationMenu, true);
	}
	
	/**
	 * This returns without creating a button while the switcher is off or the system wallpaper is
	 * on. mFullScreenButton is then left as it was. A new button opens for the current mode.
	 */
	private void initFullScreenButton() {
	    if (!SettingsActivity.isFullScreenSwitcherEnabled(mContext) || 
	            SettingsActivity.isSysWallpaperEnabled(mContext)) {
	       return;
	    }
        mFullScreenButton = new FullScreenButton(this, "FullScreenBtn");
        int size = (int) mContext.getResources().getDimension(R.dimen.full_screen_button_size);
        mFullScreenButton.setSize(size, size);
        getContentObject().addChild(mFullScreenButton, true);
        mFullScreenButton.open(getStatus(64));
        // A click flips flag 64 and saves it. The scale listener moves to the NodeRoot in
        // full-screen mode and back to the House otherwise, then visibility is reapplied.
        mFullScreenButton.setOnClickListener(new SEObject.OnTouchListener() {
        
            @Override
            public void run(SEObject obj) {
                boolean isEnalbe = !getStatus(64);
                SettingsActivity.setFullScreen(mContext, isEnalbe);
                setStatus(64, isEnalbe);
                //some objects'(house with components) listener will change base on this status
                if (isEnalbe) {
                    mSESceneManager.setScaleListener(getNodeRoot());
                }
                else {
                    mSESceneManager.setScaleListener(getHouse());
                }
                initFullScreenStatus();
            }
        });

        // The new button is hidden at once when status 4 or status 128 is set.
        if (getStatus(4) || 
                getStatus(128)) {
            mFullScreenButton.setVisible(false, true);
        }
	}
	
	/**
	 * With flag 64 set, each Wall child of the house hides its objects, and the dock and indicator
	 * are hidden; with it cleared they are shown. The null checks let this run before the house,
	 * dock, button or indicator exist.
	 */
	private void initFullScreenStatus() {
        final boolean isEnable = getStatus(64);
        if (mFullScreenButton != null) {
            mFullScreenButton.open(isEnable);
        }
        if (mHouse != null) {
            // Only children that are Walls are changed; other house children are left alone.
            for (SEObject obj : mHouse.mChildObjects) {
                if (obj != null && obj instanceof Wall) {
                    Wall wall = (Wall) obj;
                    wall.showObjectsOnWall(!isEnable);
                }
            }
        }
        if (mDock != null) {
            mDock.setVisible(!isEnable, true);
        }
        if(mScreenIndicator!= null) {
            mScreenIndicator.setVisible(!isEnable, true);
        }
    }
	
	/**
	 * When the indicator setting is off, nothing is created and mScreenIndicator keeps its
	 * previous value.
	 */
	private void initScreenIndicator() {
	    if (!SettingsActivity.isScreenIndicatorEnabled(getContext())) {
	        return;
	    }
	    
	    mScreenIndicator = new ScreenIndicator(this);
	    getContentObject().addChild(mScreenIndicator, true);
	}
	
	private void initThemeData() {
	    // The apk files in the theme cache are removed first, then all files under that directory,
	    // then the obsolete cache directory. The returned counts and flag are only logged.
	    int c = FileUtils.removeFilesSuffixedBy(SEHomeUtils.THEMEFILE_CACHE_PATH, "apk");
	    HLog.i(TAG, "================================> initThemeData deleted unused files-1: " + c);
	    c = FileUtils.removeFilesUnderDir(SEHomeUtils.THEMEFILE_CACHE_PATH);
        HLog.i(TAG, "================================> initThemeData deleted unused files-2: " + c);

        boolean b = FileUtils.deleteDir(SEHomeUtils.THEMEFILE_CACHE_PATH_OBSOLETE);
        HLog.i(TAG, "================================> initThemeData deleted obsolete dir: " + b);
        

        final ThemeUtils themeUtils = new ThemeUtils(getContext());
        // Theme verification and the default-theme upgrade run only after the cache cleanup above.
        c = themeUtils.verifyAndInsertToThemePlugin();
        HLog.i(TAG, "================================> initThemeData verified & inserted c = " + c);
        
        c = themeUtils.defThemeUpgrading();
        HLog.i(TAG, "================================> initThemeData def-theme upgrading: " + c);
	}
	
	private void checkUpdate() {
	    // Any earlier update dialog and stored update info are cleared first, so a previous result
	    // cannot be shown again.
	    removeDialogCheckUpdateDlg();

	    HLog.i(TAG, "================================> checkUpdate...");
        if (SettingsActivity.ifNetworkAvailable(getContext())) {
            // Detection starts only when the network is available; the scene manager's handler is
            // passed in to receive the result.
            SettingsActivity.startDetectNewVersion(getContext(), mSESceneManager.getHandler());
        }
        else {
            HLog.i(TAG, "================================> checkUpdate... network unavailable!");
        }
	}
	
	private void removeDialogCheckUpdateDlg() {
	    removeDialog(DIALOG_CHECKUPDATE);
        ((SEHomeActivity)mSESceneManager.getGLActivity()).cleanCheckedUpdateInfo();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Returns null for an unknown id, and for DIALOG_CHECKUPDATE when the update info is null
		// or its version code is not above zero.
		Dialog dialog = null;
		switch (id) {
        case DIALOG_SELECT_APP:
            dialog = getBindingAppDialog();
            break;
        case DIALOG_CHECKUPDATE:
            final SEHomeActivity.CheckedUpdateInfo updateInfo = ((SEHomeActivity)mSESceneManager.getGLActivity()).getCheckedUpdateInfo();
            if (updateInfo != null && updateInfo.mVersionCode > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(mSESceneManager.getGLActivity(), R.style.DialogStyle)
                .setTitle(R.string.upgrade_dialog_title)
                .setPositiveButton(R.string.upgrade_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // With a null URL the OK button only dismisses. A parse or launch failure,
                        // such as no activity able to view the URI, is caught and shown as a
                        // toast.
                        if(updateInfo.mUpgradeUrl != null){
                            try {
                                Uri uri = Uri.parse(updateInfo.mUpgradeUrl);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                mSESceneManager.getGLActivity().startActivity(it);
                            }
                            catch (Exception e) {
                                Toast.makeText(
                                        SESceneManager.getInstance().getContext(),
                                        R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.upgrade_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
                dialog = alertDialog;
                // The message is set only when release text is present; otherwise the dialog shows
                // just the title and buttons.
                if (updateInfo.mReleaseNode != null) {
                    alertDialog.setMessage(updateInfo.mReleaseNode);
                }
            }
            else {
                HLog.e(TAG, "================================> onCreateDialog invalid checkupdate info!");
            }
            break;
        default:
            break;
		}

		return dialog;
	}
	
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// The mirror and lighting state is reapplied only when the setting changed since it was
		// last applied. mEffectsEnabled is updated inside the command, after the native calls.
		boolean isEffectsEnabled = SettingsActivity.isAnimationEffectsEnabled(mContext);
		if (mEffectsEnabled != isEffectsEnabled) {
            new SECommand(this) {
                
                @Override
                public void run() {
                    setEnableMirror_JNI(isEffectsEnabled);
                    setEnableLighting_JNI(isEffectsEnabled);
                    mEffectsEnabled = isEffectsEnabled;
                }
            }.execute();
        }
		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When handleBackKey(null) returns false, the content object gets a home-key press
        // instead. Either way, both dialogs are removed afterwards.
        if(!handleBackKey(null)){
            getContentObject().onPressHomeKey();
        }
        removeDialog(DIALOG_SELECT_APP);
        removeDialogCheckUpdateDlg();
    }
	
	/*binding*/
    private Dialog getBindingAppDialog() {
        // Marks the dialog as freshly built, so the onPrepareDialog call that follows returns
        // without redoing this setup.
        mHadInitedDialog = true;
        final Activity activity = mSESceneManager.getGLActivity();
        String current = null;
        if(mSetBindObject != null && mSetBindObject.getObjectInfo() != null 
                && mSetBindObject.getObjectInfo().getCategoryComponentName() != null){
            current = mSetBindObject.getObjectInfo().getCategoryComponentName().getClassName();
        }
        // The preselected row is the first item whose class name equals the bound object's
        // category class. For example, if the list is A, B, C and the current class equals B's,
        // selectIndex is 1; with no match it stays -1 and no row is checked.
        mAppList = getAppListSortByName();
        int selectIndex = -1;
        for(int i = 0, n = mAppList.size();i < n;i++){
            final Item item = mAppList.get(i);
            final String clsName = item.mClsName;
            if (!TextUtils.isEmpty(clsName) && clsName.equals(current)) {
                selectIndex = i;
                break;
            }
        }
        
        final ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(activity, 
                R.layout.select_dialog_single_holo, android.R.id.text1, mAppList){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View v = super.getView(position, convertView, parent);
        		TextView tv = (TextView) v.findViewById(android.R.id.text1);
        		
        		Drawable dr = mAppList.get(position).mIcon;
        		// Icons get fixed 48 by 48 pixel bounds. The 20 dp padding is rounded to pixels:
        		// at density 2.0, 20 * 2.0 + 0.5 = 40.5, which truncates to 40.
        		dr.setBounds(0, 0, 48 ,48);
        		tv.setCompoundDrawables(dr, null, null, null);
        		int dp = (int) (20 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        		tv.setCompoundDrawablePadding(dp);
        		
				return v;
        	}
        };
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(mContext.getString(R.string.select_app))
        .setSingleChoiceItems(adapter, selectIndex, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The index is applied to mAppList, the list the adapter shows.
            	Item item = mAppList.get(whichButton);
                updateComponentInDB(item);
                dialog.dismiss();
            }

        }).create();
        // Touching outside the dialog does not close it; only a choice, a cancel or the back key
        // does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                // A cancel puts back the component name already stored in the object's info.
                if(mSetBindObject != null && mSetBindObject.getObjectInfo().mComponentName != null){
                    mSetBindObject.updateComponentName(mSetBindObject.getObjectInfo().mComponentName);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This runs on every dismiss, whether from a pick or a cancel. If the object's
                // info still has no stored component name, its DB record is released and the
                // object is removed from its parent on a queued SECommand.
                if(mSetBindObject != null && mSetBindObject.getObjectInfo().mComponentName == null){
                    mSetBindObject.getObjectInfo().releaseDB();
                    new SECommand(SE3DHomeScene.this) {
                        
                        @Override
                        public void run() {
                            // This is checked again because the command runs later, after the
                            // field may have changed.
                            if (mSetBindObject != null) {
                                mSetBindObject.getParent().removeChild(mSetBindObject, true);
                            }
                        }
                    }.execute();
                }
            }
        });
        return dialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
		// Skips once, straight after getBindingAppDialog, which has already built the list and
		// adapter for this showing.
		if(mHadInitedDialog){
			mHadInitedDialog = false;
			return;
		}
		switch (id) {
		case DIALOG_SELECT_APP:
			AlertDialog alertDialog = (AlertDialog) dialog;
			final Activity activity = mSESceneManager.getGLActivity();
			String current = null;
			if (mSetBindObject != null && mSetBindObject.getObjectInfo() != null && mSetBindObject.getObjectInfo().getCategoryComponentName() != null) {
				current = mSetBindObject.getObjectInfo().getCategoryComponentName().getClassName();
			}
			// When a dialog is reused, the app list and adapter are rebuilt so newly installed or
			// removed apps appear and the check follows the object's current binding.
			mAppList = getAppListSortByName();
			int selectIndex = -1;
			for (int i = 0, n = mAppList.size(); i < n; i++) {
				final Item item = mAppList.get(i);
				final String clsName = item.mClsName;
				if (!TextUtils.isEmpty(clsName) && clsName.equals(current)) {
					selectIndex = i;
					break;
				}
			}

			final ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(activity, R.layout.select_dialog_single_holo, android.R.id.text1, mAppList) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);

					Drawable dr = mAppList.get(position).mIcon;
					dr.setBounds(0, 0, 48, 48);
					tv.setCompoundDrawables(dr, null, null, null);
					int dp = (int) (20 * mContext.getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp);

					return v;
				}
			};
			// The click listener set at creation indexes mAppList, which was just reassigned, so
			// its positions match this new adapter.
			alertDialog.getListView().setAdapter(adapter);
            alertDialog.getListView().setItemChecked(selectIndex, true);
			alertDialog.getListView().setSelection(selectIndex);
			break;
		default:
			break;
		}
    }
        
    /**
     * Apps without a ResolveInfo are skipped, so the list can be shorter than the one getApps
     * returns. Items stay in the order getApps returns them.
     */
    private List<Item> getAppListSortByName() {
        List<AppItemInfo> vistList = null;
        List<Item> tempList = new ArrayList<Item>();
        vistList = LauncherModel.getInstance().getApps();
        for (AppItemInfo info : vistList) {
            ResolveInfo resInfo = info.getResolveInfo();
            if(resInfo != null){
                String pkgName = resInfo.activityInfo.packageName;
                String clsName = resInfo.activityInfo.name;
                Item item = new Item(info.getLabel(), info.getIcon(), pkgName, clsName);
                tempList.add(item);
            }
         }
        return tempList;
    }
    
    /**
     * One row of the select-app dialog; ArrayAdapter puts the toString result, the label, into the
     * text1 view.
     */
    public class Item {
        public CharSequence mLabel;
        public Drawable mIcon;
        public String mPkgName;
        public String mClsName;

        public Item(CharSequence label, Drawable icon, String pkgName,String clsName) {
            mLabel = label;
            mIcon = icon;
            mPkgName = pkgName;
            mClsName = clsName;
        }

        public String toString() {
            return mLabel.toString();
        }
    }
    
    /**
     * Does nothing when the package or class name is empty or no object is being bound.
     */
    public void updateComponentInDB(Item item){
        String pkgName = item.mPkgName;
        String clsName = item.mClsName;
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(clsName)  && mSetBindObject != null) {
            mSetBindObject.updateComponentName(new ComponentName(pkgName, clsName));                                                   
        }
    }
    
    @Override
    public void onAddModelToDB(ModelInfo modelInfo) {
        // The model is registered in the manager's mModels, keyed by its name.
        mSESceneManager.getModelObjectsManager().mModels.put(modelInfo.mName, modelInfo);
    }

    @Override
    public void onRemoveModelToDB(String modelName) {
        // The mModels entry is dropped immediately, while the scene instances are removed later on
        // a queued SECommand. For example, with 3 instances the loop runs 3 times, each time
        // removing whatever is at index 0.
        final ModelInfo modelInfo = mSESceneManager.getModelObjectsManager().mModels.get(modelName);
        if (modelInfo != null) {
            mSESceneManager.getModelObjectsManager().mModels.remove(modelName);
            new SECommand(this) {
                
                @Override
                public void run() {
                    // always take the first instance, once per instance counted at start
                    int n = modelInfo.mInstances.size();
                    while (n > 0) {
                        NormalObject delObj = (NormalObject) modelInfo.mInstances.get(0);
                        delObj.getParent().removeChild(delObj, true);
                        n--;
                    }
                }
            }.execute();
        }
        
    }
    
    public ScreenIndicator getScreenIndicator() {
        return mScreenIndicator;
    }
    
    /**
     * Read by initFullScreenStatus and the full-screen click listener; until it is set, the wall
     * pass is skipped.
     */
    public void setHouse(House house) {
        mHouse = house;
    }
    
    public House getHouse() {
        return mHouse;
    }
    
    /**
     * Read by initFullScreenStatus; until it is set, the dock's visibility is left as it is.
     */
    public void setDock(Desk dock) {
        mDock = dock;
    }
    
    public Desk getDock() {
        return mDock;
    }
    
    public ApplicationMenu getApplicationMenu() {
        return mApplicationMenu;
    }
    
    public FullScreenButton getFullScreenButton() {
        return mFullScreenButton;
    }
    
    /**
     * Given the scale listener when a full-screen button click turns full-screen mode on.
     */
    public void setNodeRoot(NodeRoot rootNode) {
        mRoot = rootNode;
    }
    
    public NodeRoot getNodeRoot() {
        return mRoot;
    }
    
	private void enableAnimationWallpaper(boolean enable) {
	    // Enabling reapplies the saved theme path through a queued setWallpaper, which can also
	    // recreate the button after loading; an empty path does nothing. Disabling removes the
	    // button and the native wallpaper.
	    if (enable) {
	        String currentPath = SettingsActivity.getCurrentThemePath(mContext);
	        if (!TextUtils.isEmpty(currentPath)) {
	            setWallpaper(currentPath, false);
	        }
	    }
        else{
            if(mFullScreenButton != null){
                mFullScreenButton.getParent().removeChild(mFullScreenButton, true);
                mFullScreenButton = null;
            }
            removeWallpaper_JNI();
        }
    }
	
	@Override
	public boolean dispatchEventToOptionMenu(MotionEvent event) {
		/**not implement**/
		return false;
	}
}

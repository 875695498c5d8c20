/*
 * Runs the 3D home screen: it builds a workspace with a Flash wallpaper view under a GL render
 * view and hands both, with itself and a message handler, to the shared SESceneManager singleton,
 * which it then drives from each lifecycle callback. onPause decides whether the user really left
 * and stores that in mHasLeave3DHome, and onResume resumes the surfaces, or rebuilds the views
 * after a wallpaper setting change, only when that flag is set. A broadcast receiver passes clock
 * changes to the manager's time callbacks and opens the component chooser on a custom action. A
 * popup built in onCreate stands in for the options menu, and update results arrive as handler
 * messages kept in checkedUpdateInfo.
 */
package com.welrerio.homeani.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welrerio.homeani.CustomMenu;
import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.market.LocalTabActivity;
import com.welrerio.homeani.market.ThemeUtils;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.scene.SESceneManager.AppMenuChangeListener;
import com.welrerio.homeani.scene.SESceneManager.TimeChangeCallBack;
import com.welrerio.market.utils.MarketConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class SEHomeActivity extends Activity implements OnCreateContextMenuListener {

	private static String TAG = "SEHomeActivity";

	/**
	 * Values for mWallpaperType; the code only ever tests it against FLASHWALLPAPER, so any other
	 * value hides the Flash view.
	 */
	public static final int SYSWALLPAPER = 0;
	public static final int FLASHWALLPAPER = 1;
	public static final int XMLWALLPAPER = 2;

	private SERenderView mRenderView;
	private WorkSpace mWorkSpace;
	private SwfRenderView mSwfRenderView;
	private SESceneManager mSESceneManager;
	private Handler mHandler;

	private boolean mIsSysWallpaperEnabled;
	/**
	 * Set to true in onCreate so the first onResume resumes both surfaces; after that, onPause
	 * recomputes it on every pause.
	 */
	private boolean mHasLeave3DHome;
	/**
	 * Set by onUserLeaveHint, which the platform calls before onPause when the user navigates
	 * away, for example with the Home key; onPause reads it and clears it.
	 */
	private boolean mUserLeaveHint;

	private HomeReceiver mHomeReceiver;

	private PowerManager mPowerManager;
	
	private PopupWindow popMenu;
	
	private int mWallpaperType = SYSWALLPAPER;

	/**
	 * Holds the last update found by the handler; reset fills the same instance again, so any
	 * holder of the reference sees the new values, and clean zeroes it without dropping the
	 * object.
	 */
	class CheckedUpdateInfo {
		public int mVersionCode = 0;
		public String mUpgradeUrl;
		public String mReleaseNode;

		public CheckedUpdateInfo(int vc, String url, String note) {
			mVersionCode = vc;
			mUpgradeUrl = url;
			mReleaseNode = note;
		}

		public void reset(int vc, String url, String note) {
			mVersionCode = vc;
			mUpgradeUrl = url;
			mReleaseNode = note;
		}

		public void clean() {
			mVersionCode = 0;
			mUpgradeUrl = null;
			mReleaseNode = null;
		}
	}

	/**
	 * Stays null until the first update message (what == 100) arrives, so getCheckedUpdateInfo can
	 * return null.
	 */
	public CheckedUpdateInfo checkedUpdateInfo = null;

	/**
	 * Relays scene manager events to the Flash view; the null checks drop events that arrive
	 * before initView has created mSwfRenderView.
	 */
	class ApplicationMenuChangeListener implements AppMenuChangeListener {

		@Override
		public void onAppMenuChange(boolean state) {
			if (mSwfRenderView != null) {
				mSwfRenderView.setApplicationMenuState(state);
			}
		}

		@Override
		public void onWallpaperOffset(float xOffset) {
			if (mSwfRenderView != null) {
				mSwfRenderView.setWallpaperOffset(xOffset);
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {

		// Read before super.onCreate and setContentView so the wallpaper window flag is settled
		// before any content is attached.
		mIsSysWallpaperEnabled = SettingsActivity.isSysWallpaperEnabled(this);
		if (!mIsSysWallpaperEnabled) {
			// Do not show the system wallpaper behind the window.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		}

		// The directories are created before MarketConfiguration is initialised, because it is
		// given SDCARD_PATH as its external files directory.
		File file = new File("/data/data/com.welrerio.homeani/files");
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(SEHomeUtils.SDCARD_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(SEHomeUtils.THUMB_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		MarketConfiguration.init(this);
		MarketConfiguration.setExternalFilesDir(new File(SEHomeUtils.SDCARD_PATH));
		HLog.d(TAG, "SEHomeActivity onCreate time : " + System.currentTimeMillis());
		super.onCreate(icicle);

		MobclickAgent.updateOnlineConfig(this);

		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);

		getWindow().addFlags(134217728);

		mSESceneManager = SESceneManager.getInstance();
		mSESceneManager.setGLActivity(this);
		mSESceneManager.setApplicationMenuListener(new ApplicationMenuChangeListener());

		// Codes 102 and 103 only log; code 100 carries the update data bundle, builds the dialog
		// text and opens the update dialog.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 102: {
					HLog.i(TAG, "================================> checkUpdate... none!");
					break;
				}
				case 103: {
					HLog.i(TAG, "================================> checkUpdate... none!");
					break;
				}
				case 100: {
					final Bundle data = msg.getData();
					final int curVersion = data.getInt("cur_version");
					final int latestVersion = data.getInt("latest_version");
					final long size = data.getLong("size");
					// The size in bytes is divided by 1,048,576 and floored to two decimals, so
					// 1,500,000 bytes gives 1.4305… and prints as "1.43MB".
					DecimalFormat formater = new DecimalFormat();
					formater.setMaximumFractionDigits(2);
					formater.setGroupingSize(0);
					formater.setRoundingMode(RoundingMode.FLOOR);
					String fileSize = formater.format(size / (1024 * 1024f)) + "MB";
					String mUpgradeUrl = data.getString("url");
					String releaseNotes = data.getString("release_note");
					StringBuilder mReleaseNode = new StringBuilder();
					Resources res = getResources();
					mReleaseNode.append(res.getString(R.string.upgrade_dialog_msg));
					mReleaseNode.append("\r\n\r\n");
					mReleaseNode.append(res.getString(R.string.upgrade_dialog_current_version));
					mReleaseNode.append(curVersion);
					mReleaseNode.append("\r\n");
					mReleaseNode.append(res.getString(R.string.upgrade_dialog_latest_version));
					mReleaseNode.append(latestVersion);
					mReleaseNode.append("\r\n");
					mReleaseNode.append(res.getString(R.string.upgrade_dialog_file_size));
					mReleaseNode.append(fileSize);
					mReleaseNode.append("\r\n");
					mReleaseNode.append(res.getString(R.string.upgrade_dialog_update_changes));
					mReleaseNode.append("\r\n");
					mReleaseNode.append(releaseNotes);
					// The instance is created once and later reused through reset, so the dialog
					// always reads the newest result.
					if (checkedUpdateInfo == null) {
						checkedUpdateInfo = new CheckedUpdateInfo(latestVersion, mUpgradeUrl, mReleaseNode.toString());
					} else {
						checkedUpdateInfo.reset(latestVersion, mUpgradeUrl, mReleaseNode.toString());
					}
					HLog.i(TAG, "================================> checkUpdate... get new! (" + curVersion + "->" + latestVersion + ")");
					// The dialog itself is created and prepared by the scene manager through
					// onCreateDialog and onPrepareDialog below.
					showDialog(SE3DHomeScene.DIALOG_CHECKUPDATE);
					break;
				}
				default:
					break;
				}

			}
		};

		// The handler and scene are set before initView, which reads the current scene to decide
		// whether the manager is restarting.
		mSESceneManager.setHandler(mHandler);
		mSESceneManager.setCurrentScene("home8");
		mSESceneManager.startVideoThumbnailsService();

		initView();
		mHomeReceiver = new HomeReceiver();
		// Registered once for the activity's life, as onDestroy unregisters it once.
		IntentFilter intent = new IntentFilter(Intent.ACTION_USER_PRESENT);
		intent.addAction(Intent.ACTION_TIME_CHANGED);
		intent.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intent.addAction(Intent.ACTION_TIME_TICK);
		intent.addAction("android.intent.action.SELECT_OBJECT");
		registerReceiver(mHomeReceiver, intent);

		mHasLeave3DHome = true;
		mUserLeaveHint = false;
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// The three listener fields are initialised when the object is constructed, so they are
		// already non-null when the popup is built here.
		popMenu = CustomMenu.getMenu(this, clickListener, touchListener, keyListener);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return mSESceneManager.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		mSESceneManager.onPrepareDialog(id, dialog);
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		mUserLeaveHint = true;
	}

	private void initView() {
		// A current scene already present in the singleton means the manager outlived an earlier
		// activity instance, so onActivityRestart is called once the new views are attached.
		boolean keepContext = mSESceneManager.getCurrentScene() != null;
		mWorkSpace = (WorkSpace)findViewById(R.id.workspace);
		mSESceneManager.setWorkSpace(mWorkSpace);

		boolean forceSwfReplay = false;
		// When the Flash thread is already initialised and the theme renders as Flash, the current
		// theme wallpaper is set again at the end so that the newly created SwfRenderView plays
		// it.
		if (SwfRenderView.queryThreadInitStatus() && (ThemeUtils.getCurrentThemeRenderingFormat(this) == ThemeUtils.THEME_RENDERINGFORMAT_FLASH)) {
			forceSwfReplay = true;
		}

		SharedPreferences shstatus = getSharedPreferences("mode", Context.MODE_PRIVATE);
		// The play mode comes from the "mode" preferences key modeIndex, falling back to the
		// settings value when that key is absent.
		mSwfRenderView = new SwfRenderView(this, mIsSysWallpaperEnabled, shstatus.getInt("modeIndex", SettingsActivity.getSWFPlayStyleSetting(this)), SettingsActivity.getPlaySoundSetting(this));
		mWorkSpace.addView(mSwfRenderView);
		
		// Touches reach the Flash view only when it is the background; with the system wallpaper
		// it is hidden and gets no touch listener.
		if (!mIsSysWallpaperEnabled) {
			// Custom Flash as background.
			mWorkSpace.setTouchListener(mSwfRenderView);
		} else {
			mSwfRenderView.setVisibility(View.GONE);
			mWorkSpace.setTouchListener(null);
		}

		// The GL view is added after the Flash view, the same order onResume uses when it rebuilds
		// the workspace.
		mRenderView = new SERenderView(this, true);

		mWorkSpace.addView(mRenderView);
		mSESceneManager.setGLSurfaceView(mRenderView);
		mSESceneManager.setGLActivity(this);

		// With the FPS display on, the GL view redraws continuously; otherwise it draws only when
		// a render is requested.
		if (SettingsActivity.getFPSSetting(this)) {
			mSESceneManager.showFPSView();
			mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} else {
			mSESceneManager.clearFPSView();
			mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		if (keepContext) {
			mSESceneManager.onActivityRestart();
		}
		HLog.i(TAG, "================================> forceSwfReplay = " + forceSwfReplay);
		if (forceSwfReplay) {
			((SE3DHomeScene) (mSESceneManager.getCurrentScene()))
					.setWallpaper(SettingsActivity.getCurrentThemePath(this), false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSESceneManager.setHandler(mHandler);
		mSESceneManager.setCurrentScene("home8");
		mSESceneManager.setGLSurfaceView(mRenderView);
		mSESceneManager.setGLActivity(this);
		MobclickAgent.onResume(this);
		mSESceneManager.onActivityResume();
		mSESceneManager.stopLocalService();
		// Skipped after a pause that did not leave the home screen, since onPause then left the
		// surfaces running.
		if (mHasLeave3DHome) {
			if (mRenderView != null) {
				HLog.i(TAG, "########## surface onResume");
				mRenderView.onResume();
			}
			if (mSwfRenderView != null) {
				mSwfRenderView.onResume();
			}
			mHasLeave3DHome = false;
			
			// Rebuild the views if the system wallpaper setting changed.
			boolean changeOldFlash = SettingsActivity.isSysWallpaperEnabled(this);
			// Example: if the system wallpaper was on and is now off, the wallpaper flag is
			// cleared and the Flash view is shown only when mWallpaperType is FLASHWALLPAPER;
			// otherwise it is hidden and its file cleared.
			if (changeOldFlash != mIsSysWallpaperEnabled) {
				mIsSysWallpaperEnabled = changeOldFlash;
				if (!mIsSysWallpaperEnabled) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
				}else{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
				}
				// Removing all views drops both children; the Flash view instance is added back,
				// while the GL view is replaced by a new one and handed to the manager.
				mWorkSpace.removeAllViews();
				mWorkSpace.addView(mSwfRenderView);
				if (!changeOldFlash && mWallpaperType == FLASHWALLPAPER) {
					mSwfRenderView.setVisibility(View.VISIBLE);
					mWorkSpace.setTouchListener(mSwfRenderView);
				}else{
					mSwfRenderView.setVisibility(View.GONE);
					mWorkSpace.setTouchListener(null);
					mSwfRenderView.resetSwfFile(null);
				}
				
				mRenderView = new SERenderView(this, true);
				mWorkSpace.addView(mRenderView);
				mSESceneManager.setGLSurfaceView(mRenderView);

				if (SettingsActivity.getFPSSetting(this)) {
					mSESceneManager.showFPSView();
					mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				} else {
					mSESceneManager.clearFPSView();
					mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				}

				// Called after the new GL view is registered, as initView does for a restart.
				mSESceneManager.onActivityRestart();
			}
		}
		HLog.d(TAG, "SEHomeActivity onResume time : " + System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		super.onPause();
		HLog.d(TAG, "SEHomeActivity onPause time : " + System.currentTimeMillis());
		MobclickAgent.onPause(this);
		mSESceneManager.onActivityPause();
		mSESceneManager.startLocalService();

		// A pause counts as leaving when the user asked to leave, when another activity is now on
		// top, or when the screen is off; a pause with none of these keeps the GL and Flash
		// surfaces running.
		mHasLeave3DHome = mUserLeaveHint || !isTopActivity() || !mPowerManager.isScreenOn();
		// Cleared so that each pause is judged only on its own leave hint.
		mUserLeaveHint = false;

		if (mHasLeave3DHome) {
			if (mRenderView != null) {
				HLog.i(TAG, "########## surface onPause");
				mRenderView.onPause();
			}
			if (mSwfRenderView != null) {
				mSwfRenderView.onPause();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		HLog.d(TAG, "SEHomeActivity onStop time : " + System.currentTimeMillis());
		System.gc();
	}

	@Override
	public void onStart() {
		super.onStart();
		HLog.d(TAG, "SEHomeActivity onStart time : " + System.currentTimeMillis());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example if onCreate ended before registering it.
			unregisterReceiver(mHomeReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Runs after the receiver is removed, so no time callback or chooser request reaches the
		// manager during its teardown.
		mSESceneManager.onActivityDestroy();

	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so the default back behaviour of finishing the activity never runs;
		// the scene manager decides what back does.
		mSESceneManager.handleBackKey();
	}
	
	/**
	 * Each option starts its screen and then dismisses the popup; any other view id only dismisses
	 * it.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.custom_option_add:
				startOptionChooser();
				break;
				
			case R.id.custom_option_theme:
				Intent intent = new Intent(SEHomeActivity.this, LocalTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SESceneManager.getInstance().startActivity(intent);
				break;
				
			case R.id.custom_option_setting:
				AppsUtils.startSystemSetting();
				break;
				
			case R.id.custom_option_preferences:
				Intent intentPre = new Intent("com.welrerio.homeani.main.settings");
				SESceneManager.getInstance().startActivityForResult(intentPre, SE3DHomeScene.REQUEST_CODE_MENU_PREFERENCES);
				break;
			default:
				break;
			}
			if(popMenu != null)
				popMenu.dismiss();
		}
	};
	
	/**
	 * A touch outside the popup dismisses it; returning false leaves the event to the popup's own
	 * handling.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			HLog.i(TAG, "=======================> touchListener event.getAction()" + event.getAction());
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE ) {
				popMenu.dismiss();
			}
			return false;
		}
	};
	
	/**
	 * A menu key-down or any back key event closes an open popup; returning false lets the key
	 * continue on to other handlers.
	 */
	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
			}else{
				if (keyCode == KeyEvent.KEYCODE_BACK && popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
			}
			return false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		HLog.d("WELRERIO", "keyCode = " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (popMenu.isShowing()) {
				popMenu.dismiss();
			}else{
				if ((mSESceneManager.getCurrentScene() != null) && (mSESceneManager.getCurrentScene().getStatus(128) || mSESceneManager.getCurrentScene().getStatus(32) || mSESceneManager.getCurrentScene().getStatus(1) || mSESceneManager.getCurrentScene().getStatus(4) || mSESceneManager.getCurrentScene().getStatus(8) || mSESceneManager.getCurrentScene().getStatus(256))) {
					return super.onKeyDown(keyCode, event);
				}
				
				if (mSESceneManager.getCurrentScene() != null && mSESceneManager.getCurrentScene().getStatus(64)) {
					popMenu.getContentView().findViewById(R.id.custom_option_add).setVisibility(View.GONE);
					popMenu.getContentView().findViewById(R.id.custom_divider_y_1).setVisibility(View.GONE);
				}else{
					popMenu.getContentView().findViewById(R.id.custom_option_add).setVisibility(View.VISIBLE);
					popMenu.getContentView().findViewById(R.id.custom_divider_y_1).setVisibility(View.VISIBLE);
				}
				popMenu.showAtLocation((View) findViewById(R.id.workspace), Gravity.BOTTOM, 0, 0);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		mSESceneManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only MAIN intents without FLAG_ACTIVITY_BROUGHT_TO_FRONT reach the manager, so a Home
		// press while this activity is already in front is forwarded, while the task being brought
		// forward from elsewhere is not.
		if (Intent.ACTION_MAIN.equals(intent.getAction())
				&& ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) {
			mSESceneManager.onNewIntent(intent);
		}
	}

	/**
	 * Handles the broadcasts registered in onCreate: unlock is ignored, clock events reach the
	 * scene manager, and the custom action opens the chooser.
	 */
	private class HomeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				// Nothing to do on unlock.
			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
				// Every registered callback runs on each tick (about once a minute) and on any
				// time or time zone change; null entries in the list are skipped.
				for (TimeChangeCallBack callBack : mSESceneManager.mTimeCallBacks) {
					if (callBack != null) {
						callBack.onTimeChanged();
					}
				}
			} else if ("android.intent.action.SELECT_OBJECT".equals(intent.getAction())) {
				HLog.i(TAG, "==========================> start option dialog");
				startOptionChooser();
			}
		}
	}

	/**
	 * A mode of -1 keeps the current play mode and a null swfFile keeps the current file, so
	 * callers can change either one alone; nothing happens while the workspace has no children.
	 */
	public void flushWorkSpace(String swfFile, int mode){
		HLog.i(TAG, "===============> flushWorkSpace: " + swfFile + ", .getChildCount(): " + mWorkSpace.getChildCount() + ", mode = " + mode);
		if (mWorkSpace.getChildCount() > 0) {
			if (mSwfRenderView != null) {
				if (mode != -1) {
					mSwfRenderView.resetSwfPlayMode(mode);
				}
				if(swfFile != null){
					mSwfRenderView.resetSwfFile(swfFile);
				}
			}
		}
	}


	public void setPlayStyle(int modeId) {
		HLog.i(TAG, "===============> setPlayStyle: " + modeId);
		// Only modes 0, 1 and 2 are passed on; any other value is ignored.
		if ((modeId == 0 || modeId==1 || modeId==2) && mSwfRenderView != null) {
			mSwfRenderView.resetSwfPlayMode(modeId);
		}
	}
	
	public void setPlaySound(boolean on) {
		HLog.i(TAG, "===============> setPlaySound: " + on);
		if (mSwfRenderView != null) {
			mSwfRenderView.resetPlaySound(on);
		}
	}
	
	private void startOptionChooser() {
		new ItemInfoCollector(SEHomeActivity.this).startDesktopComponentMenu(-1);				
	}
	
	/**
	 * The type is stored at once while the visibility change is posted to the UI thread; the
	 * Runnable reads mWallpaperType when it runs, so a later call made before it runs decides the
	 * outcome. Leaving Flash clears the file before hiding the view.
	 */
	public void setWallpaperType(int type){
		mWallpaperType = type;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mWallpaperType == FLASHWALLPAPER) {
					mSwfRenderView.setVisibility(View.VISIBLE);
				}else{
					mSwfRenderView.resetSwfFile(null);
					try {
						Thread.sleep(60);
					} catch (Exception e) {
					}
					mSwfRenderView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Keeps the instance and only empties its fields, so getCheckedUpdateInfo still returns a
	 * non-null object afterwards.
	 */
	public void cleanCheckedUpdateInfo() {
		if (checkedUpdateInfo != null) {
			checkedUpdateInfo.clean();
		}
	}

	public CheckedUpdateInfo getCheckedUpdateInfo() {
		return checkedUpdateInfo;
	}

	/**
	 * True while this activity is the top activity of the front task.
	 */
	private boolean isTopActivity() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is requested; when the list is null or empty the method returns
		// false, which onPause counts as having left.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName top = tasks.get(0).topActivity;
			return getComponentName().equals(top);
		}
		return false;
	}
}

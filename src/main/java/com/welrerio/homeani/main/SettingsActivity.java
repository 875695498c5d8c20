/*
 * Shows the launcher's preference screen, saves its choices, and offers a manual check for a newer
 * version; its static helpers act as the preference store for the rest of the program. onCreate
 * loads the layout from XML, and initSetting then fills each preference from stored values and
 * registers this activity as the change or click listener. onPreferenceChange writes the new value
 * and pushes it to the running scene or home activity. The update check runs only through
 * mHandler: a click queues MSG_START_UPGRADE, which shows a progress dialog and starts an
 * UpgradeTest with that handler. The result messages then replace the progress dialog with an
 * alert or a toast. Most static getters and setters use the file named by PREFS_SETTING_NAME,
 * while the fullscreen switcher, screen indicator and system wallpaper switches use
 * PreferenceManager's default file.
 */
package com.welrerio.homeani.main;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.welrerio.homeani.R;
import com.welrerio.homeani.Tools;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.upgrade.UpgradeTest;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * One object is both the change listener for most preferences and the click listener for the
 * upgrade entry, so both callbacks branch on the preference key.
 */
public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Identifiers for option menu items.
     */

    public static final String OPTIONMENU_KEY_PREFERENCES_FULLSCREEN_SWITCHER = "preferences_fullscreen_switcher";
    /**
     * The fullscreen switcher, screen indicator and system wallpaper keys are read through
     * PreferenceManager's default file, but the effects key is read and written through the
     * PREFS_SETTING_NAME file.
     */
    public static final String OPTIONMENU_KEY_PREFERENCES_SCREENINDICATOR = "preferences_screenindicator";
    public static final String OPTIONMENU_KEY_PREFERENCES_WALLCOUNT = "preferences_wallcount";
    public static final String OPTIONMENU_KEY_PREFERENCES_SYS_WALLPAPER = "preferences_sys_wallpaper";

    public static final String OPTIONMENU_KEY_PREFERENCES_EFFECTS = "preferences_effects";

    /** preferences name */
    public static final String PREFS_SETTING_NAME = "com.welrerio.homeani_preferences";

    public static final int WALLCOUNT_DEFAULT = 8;

    /**
     * preference keys
     */
    private static final String KEY_THEME_PATH = "theme_path";
    /**
     * Saved together with the theme name in one commit by saveThemeName.
     */
    private static final String KEY_THEME_CONFIG = "theme_config";

    private static final String KEY_DEFAULT_SCREEN_INDEX = "default_screen_index";
    private static final String KEY_CURRENT_THEME_ID = "current_theme_id";

    private static final String TAG = "SettingsActivity";

    /**
     * Holds the current theme name, and getThemeName falls back to "default" when it is absent.
     */
    private static final String KEY_THEME_SETTING = "switch_theme_key_8";
    private static final String KEY_FPS = "fps_key";
    private static final String KEY_SELECT_SWFFILE = "swffile_key";
    private static final String KEY_SELECT_SWFFILE_LIST = "swffile_list_key";
    private static final String KEY_SWF_PLAYSTYLE_LIST = "playstyle_list_key";
    private static final String KEY_DISPLAYSETTING = "DisplaySetting";
    private static final String FULL_SCREEN_KEY = "full_screen_key";

    private static final String KEY_UPGRADE_VIEW = "upgrade_key";
    private static final String KEY_ANIMATION_SOUND = "playsound_key";

    /**
     * Dialog ids go through showDialog and removeDialog and are matched in onCreateDialog and
     * onPrepareDialog; the MSG_ constants below are the what values mHandler switches on.
     */
    public static final int ALERT_DIALOG_UPDATE_SW = 0;
    public static final int PROGRESS_DIALOG_UPDATE_SW = 1;
    public static final int MSG_SHOW_DIALOG_UPGRADE = 100;
    public static final int MSG_START_UPGRADE = 101;
    public static final int MSG_ERROR_REMOVE_UPGRADE_PD = 102;
    public static final int MSG_LATEST_REMOVE_UPGRADE_PD = 103;
    /**
     * Boolean flag read by getIsTestOrRelease, which returns false until saveIsTestOrRelease
     * stores a value.
     */
    private static final String KEY_TEST_OR_RELEASE = "key_test_or_release";
    private SharedPreferences sp = null;
    /**
     * Built once and kept in this field, so later calls to onCreateDialog reuse the same
     * ProgressDialog even after removeDialog drops it from the managed set.
     */
    private ProgressDialog mUpdateSwPD;
    private PreferenceScreen mPrefUpgrade;
    private CheckBoxPreference mPrefFPS;
    /**
     * Set from the "url" bundle entry in MSG_SHOW_DIALOG_UPGRADE and opened by the alert's
     * positive button; while null, that button only dismisses.
     */
    private String mUpgradeUrl;
    /**
     * Holds the full alert text built by the handler; onCreateDialog and onPrepareDialog copy it
     * into the alert.
     */
    private StringBuilder mReleaseNode;
    /**
     * The detector from the latest MSG_START_UPGRADE. onPause, the progress dialog's dismiss
     * listener and the next start all stop it.
     */
    private UpgradeTest mUpgradeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_preference);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // Must come before initSetting, because initSetting finds every preference by key in the
        // tree this call inflates.
        addPreferencesFromResource(R.xml.settings);
        initSetting();
    }

    @Override
    protected void onPause() {
        // Drops a queued start and a queued result, closes both update dialogs and stops the
        // detector, so a delayed check cannot begin or show a dialog after the screen has paused.
        mHandler.removeMessages(MSG_START_UPGRADE);
        mHandler.removeMessages(MSG_SHOW_DIALOG_UPGRADE);
        removeDialog(ALERT_DIALOG_UPDATE_SW);
        removeDialog(PROGRESS_DIALOG_UPDATE_SW);

        if (mUpgradeDetector != null) {
            mUpgradeDetector.stopUpgrade();
        }
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Unknown ids leave dialog null, and the activity then has no managed dialog for that id.
        switch (id) {
            case ALERT_DIALOG_UPDATE_SW:
                AlertDialog ad;
                dialog = ad = new AlertDialog.Builder(this)
                        .setTitle(R.string.upgrade_dialog_title)
                        .setPositiveButton(R.string.upgrade_dialog_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The URL comes only from the last upgrade result, and a missing
                                // URL makes the OK button behave like cancel.
                                if (mUpgradeUrl != null) {
                                    try {
                                        Uri uri = Uri.parse(mUpgradeUrl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                    } catch (ActivityNotFoundException e) {
                                        // A toast, not a crash, is shown when no installed app can
                                        // handle an ACTION_VIEW intent for this URI.
                                        Toast.makeText(SESceneManager.getInstance()
                                                .getContext(), R.string.activity_not_found,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.upgrade_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                // Sets the text when the alert is first built; onPrepareDialog sets it again on
                // each later show, because a managed dialog is only created once.
                if (mReleaseNode != null) {
                    ad.setMessage(mReleaseNode);
                }
                break;

            case PROGRESS_DIALOG_UPDATE_SW:
                if (mUpdateSwPD == null) {
                    mUpdateSwPD = new ProgressDialog(this);
                    mUpdateSwPD.setTitle(R.string.wait_dialog_title);
                    mUpdateSwPD.setMessage(getString(R.string.wait_dialog_msg_sw));
                    // removeDialog on a showing dialog dismisses it, so this listener runs when
                    // the user closes the wait box and also when the handler's result cases remove
                    // it. Either way it cancels queued messages and stops the detector.
                    mUpdateSwPD.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            mHandler.removeMessages(MSG_START_UPGRADE);
                            mHandler.removeMessages(MSG_SHOW_DIALOG_UPGRADE);
                            if (mUpgradeDetector != null) {
                                mUpgradeDetector.stopUpgrade();
                            }
                        }
                    });
                }
                // Returning null while the cached dialog is still on screen prevents the same
                // instance from being registered a second time.
                if (!mUpdateSwPD.isShowing()) {
                    dialog = mUpdateSwPD;
                }
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case ALERT_DIALOG_UPDATE_SW:
                AlertDialog ad = (AlertDialog) dialog;
                // Refreshes the alert with the text of the most recent result, since showDialog
                // reuses an alert built for an earlier check.
                if (mReleaseNode != null) {
                    ad.setMessage(mReleaseNode.toString());
                }
                break;
        }
    }

    /**
     * Runs on the thread that created the activity, so results that UpgradeTest posts to it can
     * touch dialogs and views here. Only MSG_START_UPGRADE is sent from this class; the other
     * cases expect the bundle keys read below.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DIALOG_UPGRADE:
                    // Closing the wait dialog also triggers its dismiss listener, which stops
                    // mUpgradeDetector before the alert is shown.
                    removeDialog(PROGRESS_DIALOG_UPDATE_SW);
                    Bundle data = msg.getData();
                    int curVersion = data.getInt("cur_version");
                    int latestVersion = data.getInt("latest_version");
                    long size = data.getLong("size");
                    // Size is shown in megabytes, rounded down to at most two decimals. For
                    // example, 5,500,000 bytes / 1,048,576 = 5.245…, which becomes "5.24MB". A
                    // grouping size of 0 stops separators from being inserted into the integer
                    // part.
                    DecimalFormat formater = new DecimalFormat();
                    formater.setMaximumFractionDigits(2);
                    formater.setGroupingSize(0);
                    formater.setRoundingMode(RoundingMode.FLOOR);
                    // The float constants force a float division of the long byte count, so sizes
                    // under one megabyte keep their fraction instead of becoming 0.
                    String fileSize = formater.format(size / (1024.0f * 1024.0f)) + "MB";
                    mUpgradeUrl = data.getString("url");
                    String releaseNotes = data.getString("release_note");
                    // Rebuilt from scratch for each result: a header, a blank line, current
                    // version, latest version, size, then the release notes under their own
                    // heading, separated by CRLF.
                    mReleaseNode = new StringBuilder();
                    final Resources res = getResources();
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
                    // Shows the alert, which onPrepareDialog fills with the text built above.
                    showDialog(ALERT_DIALOG_UPDATE_SW);
                    break;

                // The check failed: close the wait dialog and report the error in a toast.
                case MSG_ERROR_REMOVE_UPGRADE_PD:
                    removeDialog(PROGRESS_DIALOG_UPDATE_SW);
                    Toast.makeText(SESceneManager.getInstance().getContext(),
                            R.string.check_update_error, Toast.LENGTH_SHORT).show();
                    break;
                // No newer version was found: close the wait dialog and tell the user.
                case MSG_LATEST_REMOVE_UPGRADE_PD:
                    removeDialog(PROGRESS_DIALOG_UPDATE_SW);
                    Toast.makeText(SESceneManager.getInstance().getContext(), R.string.no_update,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_START_UPGRADE:
                    // The progress dialog is shown before the detector starts, so that a result
                    // message arriving quickly has a dialog to remove.
                    showDialog(PROGRESS_DIALOG_UPDATE_SW);
                    if (mUpgradeDetector != null) {
                        mUpgradeDetector.stopUpgrade();
                    }
                    // A new detector is made for every check after stopping the previous one, so
                    // at most one detector is tracked at a time. It gets this handler for its
                    // replies.
                    mUpgradeDetector = new UpgradeTest(SettingsActivity.this, this);
                    mUpgradeDetector.start();
                    break;
            }
        }
    };

    /**
     * Expects the settings XML to contain the DisplaySetting group, fps_key and upgrade_key, which
     * are used without null checks; the other preferences are skipped when absent.
     */
    private void initSetting() {
        PreferenceGroup display = (PreferenceGroup) getPreferenceScreen().findPreference(
                KEY_DISPLAYSETTING);
        // The enabled state of the display group is changed only when a scene exists; otherwise it
        // keeps the state given in the XML.
        if (SESceneManager.getInstance().getCurrentScene() != null) {
            // status flag 64: the display settings are disabled while it is set
            if (SESceneManager.getInstance().getCurrentScene().getStatus(64)) {
                display.setEnabled(false);
            } else {
                display.setEnabled(true);
            }
        }

        mPrefFPS = (CheckBoxPreference) findPreference(KEY_FPS);
        // The checkbox is synced from the PREFS_SETTING_NAME file, not from the default file that
        // the checkbox itself persists to.
        mPrefFPS.setChecked(getFPSSetting(this));
        mPrefFPS.setOnPreferenceChangeListener(this);
        // Outside debug builds the FPS, SWF toggle and SWF list entries are taken out of the
        // display group, so users never see them.
        if (!SEHomeUtils.DEBUG) {
            display.removePreference(mPrefFPS);
        }

        CheckBoxPreference pref_swffile = (CheckBoxPreference) findPreference(KEY_SELECT_SWFFILE);
        if (pref_swffile != null) {
            if (!SEHomeUtils.DEBUG) {
                display.removePreference(pref_swffile);
            } else {
                pref_swffile.setChecked(getSWFFileStatusSetting(this));
                pref_swffile.setOnPreferenceChangeListener(this);
            }
        }

        ListPreference pref_swffile_list = (ListPreference) findPreference(KEY_SELECT_SWFFILE_LIST);
        if (pref_swffile_list != null) {
            if (!SEHomeUtils.DEBUG) {
                display.removePreference(pref_swffile_list);
            } else {
                // Lists the names in /sdcard/swf/; any exception, a missing directory or a plain
                // file leaves evs null, and the list is then disabled.
                String[] evs = null;
                try {
                    File swfDir = new File("/sdcard/swf/");
                    if (swfDir != null && swfDir.exists() && swfDir.isDirectory()) {
                        evs = swfDir.list();
                    }
                } catch (Exception e) {
                }

                if (evs != null && evs.length > 0) {
                    // File names serve as both labels and stored values, so the saved selection is
                    // the bare file name.
                    pref_swffile_list.setEntries(evs);
                    pref_swffile_list.setEntryValues(evs);
                    pref_swffile_list.setSummary(getString(R.string.select_swffile_summary) + " ("
                            + getSWFFileSetting(this) + ")");
                    pref_swffile_list.setValue(getSWFFileSetting(this));
                    pref_swffile_list.setOnPreferenceChangeListener(this);
                } else {
                    pref_swffile_list.setEnabled(false);
                }
            }
        }

        CheckBoxPreference pref_fullscreen_switcher = (CheckBoxPreference) findPreference(OPTIONMENU_KEY_PREFERENCES_FULLSCREEN_SWITCHER);
        if (pref_fullscreen_switcher != null)
            pref_fullscreen_switcher.setOnPreferenceChangeListener(this);

        CheckBoxPreference pref_screenindicator = (CheckBoxPreference) findPreference(OPTIONMENU_KEY_PREFERENCES_SCREENINDICATOR);
        if (pref_screenindicator != null)
            pref_screenindicator.setOnPreferenceChangeListener(this);

        CheckBoxPreference pref_sys_wallpaper = (CheckBoxPreference) findPreference(OPTIONMENU_KEY_PREFERENCES_SYS_WALLPAPER);
        if (pref_sys_wallpaper != null)
            pref_sys_wallpaper.setOnPreferenceChangeListener(this);

        CheckBoxPreference pref_effects = (CheckBoxPreference) findPreference(OPTIONMENU_KEY_PREFERENCES_EFFECTS);
        if (pref_effects != null) {
            pref_effects.setOnPreferenceChangeListener(this);
            // Overrides the checkbox with isAnimationEffectsEnabled, whose default depends on
            // screen size when nothing is stored yet.
            pref_effects.setChecked(SettingsActivity.isAnimationEffectsEnabled(this));
        }

        ListPreference pref_playstyle_list = (ListPreference) findPreference(KEY_SWF_PLAYSTYLE_LIST);
        if (pref_playstyle_list != null) {
            int v = getSWFPlayStyleSetting(this);
            // ListPreference values are strings, so the stored int is turned back into text, for
            // example 2 becomes "2".
            pref_playstyle_list.setValue(v + "");
            pref_playstyle_list.setSummary(getString(R.string.options_menu_preferences_playstyle_summary) + getSWFPlayStyleDisplayString(this, v));
            pref_playstyle_list.setOnPreferenceChangeListener(this);
        }

        CheckBoxPreference pref_playsound = (CheckBoxPreference) findPreference(KEY_ANIMATION_SOUND);
        if (pref_playsound != null) {
            pref_playsound.setChecked(getPlaySoundSetting(this));
            pref_playsound.setOnPreferenceChangeListener(this);
        }

        mPrefUpgrade = (PreferenceScreen) findPreference(KEY_UPGRADE_VIEW);
        final Resources res = getResources();
        String summary = res.getString(R.string.upgrade_dialog_current_version);
        String packageName = getPackageName();
        // Stays empty if the package lookup fails, and the summary then shows only the label and
        // channel text.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mPrefUpgrade.setSummary(summary + version + Tools.getDisplayableChannel(this));
        mPrefUpgrade.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean ret = false;
        // Only the upgrade entry is handled here; returning true marks the click as consumed, even
        // when the network is unavailable.
        if (preference.getKey().equals(KEY_UPGRADE_VIEW)) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                // Removing a queued start before posting a new one with a 500 ms delay merges
                // rapid repeated taps into a single check.
                mHandler.removeMessages(MSG_START_UPGRADE);
                mHandler.sendEmptyMessageDelayed(MSG_START_UPGRADE, 500);
            } else {
                Toast.makeText(SESceneManager.getInstance().getContext(), R.string.network_error,
                        Toast.LENGTH_SHORT).show();
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        String key = preference.getKey();
        // Preferences without a key fall through, and true is still returned, so the framework
        // accepts and persists the new value.
        if (key != null) {
            if (key.equals(OPTIONMENU_KEY_PREFERENCES_SCREENINDICATOR)) { // screen
                                                                          // indicator
                SettingsActivity.updateScreenIndicatorStatus(objValue);
            } else if (key.equals(OPTIONMENU_KEY_PREFERENCES_FULLSCREEN_SWITCHER)) { // fullscreen
                                                                                     // switcher
                SettingsActivity.updateFullScreenSwitcherStatus(objValue);
            } else if (OPTIONMENU_KEY_PREFERENCES_SYS_WALLPAPER.equals(key)) { // use
                                                                               // system
                                                                               // wallpaper
                SettingsActivity.updateSysWallpaperStatus(this, objValue);
            } else if (OPTIONMENU_KEY_PREFERENCES_EFFECTS.equals(key)) {
                // The checkbox delivers a Boolean; the value is saved in the PREFS_SETTING_NAME
                // file, where isAnimationEffectsEnabled reads it.
                boolean enable = (Boolean) objValue;
                SettingsActivity.setAnimationEffectsEnabled(this, enable);
            } else if (preference.getKey().equals(KEY_FPS)) {
                boolean enableFPS = (Boolean) objValue;
                // Saved in the PREFS_SETTING_NAME file that getFPSSetting reads; the framework
                // separately persists the checkbox's own value when this method returns true.
                SharedPreferences settings = getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_FPS, enableFPS);
                editor.commit();
                SettingsActivity.getFPSSetting(this);
                // Continuous rendering keeps the FPS view updating every frame; turning it off
                // goes back to redrawing only on request.
                if (enableFPS) {
                    SESceneManager.getInstance().showFPSView();
                    SESceneManager.getInstance().getGLSurfaceView()
                            .setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                } else {
                    SESceneManager.getInstance().clearFPSView();
                    SESceneManager.getInstance().getGLSurfaceView()
                            .setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
            } else if (preference.getKey().equals(KEY_SELECT_SWFFILE)) {
                boolean enableSetting = (Boolean) objValue;
                SharedPreferences settings = getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_SELECT_SWFFILE, enableSetting);
                editor.commit();
            } else if (key.equals(KEY_SELECT_SWFFILE_LIST)) {
                // For example, choosing "intro.swf" sets the summary to the summary text followed
                // by " (intro.swf)".
                preference.setSummary(getString(R.string.select_swffile_summary) + " (" + objValue
                        + ")");

                String s0 = ((ListPreference) preference).getValue();

                String s1 = (String) objValue;

                SettingsActivity.setSWFFileSetting(this, (String) objValue);

                boolean bchanged = false;

                if (s1 != null) {
                    if (s0 != null) {
                        if (!s1.equals(s0)) {
                            bchanged = true;
                        }
                    } else {
                        bchanged = true;
                    }
                }
            } else if (key.equals(KEY_SWF_PLAYSTYLE_LIST)) {
                // Saves the string, updates the list and its label, then sends the parsed number
                // to the running home activity.
                if (objValue != null) {
                    SettingsActivity.setPlayStyleSetting(this, (String) objValue);
                    ((ListPreference) preference).setValue((String) objValue);
                    ((ListPreference) preference).setSummary(getString(R.string.options_menu_preferences_playstyle_summary)
                                                            + getSWFPlayStyleDisplayString(this, (String) objValue));
                    // The activity receives the number, with unparsable text turned into 0.
                    SettingsActivity.setRealPlayStyle(getSWFPlayStyleIdByString((String) objValue));
                }
            } else if (preference.getKey().equals(KEY_ANIMATION_SOUND)) {
                boolean enableSound = (Boolean) objValue;
                SharedPreferences settings = getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_ANIMATION_SOUND, enableSound);
                editor.commit();
                // Pushes the new sound setting straight to the running home activity after saving
                // it.
                SettingsActivity.setRealPlaySoundOnoff(enableSound);
            }
        }
        // Always accepting lets the framework store each new value in the default preferences as
        // well.
        return true;
    }

    /**
     * Reads false until the FPS switch has been turned on once.
     */
    public static boolean getFPSSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_FPS, false);
    }

    public static boolean getSWFFileStatusSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_SELECT_SWFFILE, false);
    }

    /**
     * Returns null when no SWF file has ever been picked.
     */
    public static String getSWFFileSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return settings.getString(KEY_SELECT_SWFFILE_LIST, null);
    }

    public static void setSWFFileStatusSetting(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SELECT_SWFFILE, enabled);
        editor.commit();
    }

    public static void setSWFFileSetting(Context context, String selected) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_SELECT_SWFFILE_LIST, selected);
        editor.commit();
    }

    /**
     * Returns 0 when nothing is stored or the text is not an integer; for example, "2" gives 2 and
     * "abc" gives 0.
     */
    public static int getSWFPlayStyleSetting(Context context) {
        int r = 0;
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        String s = settings.getString(KEY_SWF_PLAYSTYLE_LIST, null);
        if (s != null) {
            try {
                r = Integer.parseInt(s);
            } catch (Exception e) {
            }
        }
        return r;
    }

    /**
     * Same parsing rule as getSWFPlayStyleSetting: any parse failure, including null, yields 0.
     */
    private static int getSWFPlayStyleIdByString(String s) {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * 1 maps to scale and 2 to widescreen; every other id, including 0, maps to the fullscreen
     * label.
     */
    private static String getSWFPlayStyleDisplayString(Context context, int id) {
        String ret = null;
        if (id == 1) {
            ret = context.getString(
                    R.string.options_menu_preferences_playstyle_scale);
        } else if (id == 2) {
            ret = context.getString(
                    R.string.options_menu_preferences_playstyle_widescreen);
        } else {
            ret = context.getString(
                    R.string.options_menu_preferences_playstyle_fullscreen);
        }
        return ret;
    }

    /**
     * Parses first and applies the same mapping, so "abc" and null both fall back to the
     * fullscreen label.
     */
    private static String getSWFPlayStyleDisplayString(Context context, String playStyle) {
        int r = 0;
        String ret = null;
        try {
            r = Integer.parseInt(playStyle);
        } catch (Exception e) {
        }

        if (r == 1) {
            ret = context.getString(R.string.options_menu_preferences_playstyle_scale);
        } else if (r == 2) {
            ret = context.getString(R.string.options_menu_preferences_playstyle_widescreen);
        } else {
            ret = context.getString(R.string.options_menu_preferences_playstyle_fullscreen);
        }

        return ret;
    }

    public static void setPlayStyleSetting(Context context, String style) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_SWF_PLAYSTYLE_LIST, style);
        editor.commit();
    }

    /**
     * Sound is on by default when the key has never been written.
     */
    public static boolean getPlaySoundSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_ANIMATION_SOUND, true);
    }

    public static boolean getIsTestOrRelease(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_TEST_OR_RELEASE, false);
    }

    public static void saveIsTestOrRelease(Context context, boolean isTest) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_TEST_OR_RELEASE, isTest);
        editor.commit();
    }

    /**
     * Stored under the literal key "version_code"; returns 0 if nothing has been saved.
     */
    public static int getVersionCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getInt("version_code", 0);
    }

    public static void saveVersionCode(Context context, int versionCode) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putInt("version_code", versionCode);
        editor.commit();
    }

    public static String getThemeName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_THEME_SETTING, "default");
    }

    /**
     * Theme name and theme config are written in a single commit, so they are saved together.
     */
    public static void saveThemeName(Context context, String themeName, String themeConfig) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_THEME_SETTING, themeName);
        editor.putString(KEY_THEME_CONFIG, themeConfig);
        editor.commit();
    }

    /**
     * A null context yields null instead of throwing, as does a missing id.
     */
    public static String getCurrentThemeId(Context context) {
        String currentThemeId = null;

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                currentThemeId = sp.getString(KEY_CURRENT_THEME_ID, null);
            }

        }
        return currentThemeId;
    }

    /**
     * Off until setFullScreen stores true.
     */
    public static boolean isEnableFullScreen(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(FULL_SCREEN_KEY, false);
    }

    public static void setFullScreen(Context context, boolean isFullScreen) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FULL_SCREEN_KEY, isFullScreen);
        editor.commit();
    }

    public static void setCurrentThemePath(Context context, String path) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_THEME_PATH, path);
        editor.commit();
    }

    public static void setCurrentThemeId(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_CURRENT_THEME_ID, id);
        editor.commit();
    }

    public static String getCurrentThemePath(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_THEME_PATH, null);
    }

    /**
     * A null context gives false; with a context, the switcher counts as on until the user clears
     * it.
     */
    public static boolean isFullScreenSwitcherEnabled(Context context) {
        boolean enable = false;
        if (context != null) {
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
            enable = defaultSP.getBoolean(OPTIONMENU_KEY_PREFERENCES_FULLSCREEN_SWITCHER, true);
        }
        return enable;
    }

    /**
     * Same rule as the fullscreen switcher: false for a null context, true when never set.
     */
    public static boolean isScreenIndicatorEnabled(Context context) {
        boolean enable = false;
        if (context != null) {
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
            enable = defaultSP.getBoolean(OPTIONMENU_KEY_PREFERENCES_SCREENINDICATOR, true);
        }
        return enable;
    }

    /**
     * Unlike the two switches above, this one defaults to off.
     */
    public static boolean isSysWallpaperEnabled(Context context) {
        boolean enable = false;
        if (context != null) {
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
            enable = defaultSP.getBoolean(OPTIONMENU_KEY_PREFERENCES_SYS_WALLPAPER, false);
        }
        return enable;
    }

    public static void setSysWallpaperEnabled(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
            android.content.SharedPreferences.Editor editor = defaultSP.edit();
            editor.putBoolean(OPTIONMENU_KEY_PREFERENCES_SYS_WALLPAPER, enable);
            editor.commit();
        }
    }

    /**
     * For this message type, removeMessage is called before handleMessage passes on the new
     * checkbox value.
     */
    public static void updateScreenIndicatorStatus(Object v) {
        SESceneManager.getInstance().removeMessage(SE3DHomeScene.MSG_TYPE_SHOW_SCREEN_INDICATOR);
        SESceneManager.getInstance().handleMessage(SE3DHomeScene.MSG_TYPE_SHOW_SCREEN_INDICATOR, v);
    }

    public static void updateFullScreenSwitcherStatus(Object v) {
        SESceneManager.getInstance().removeMessage(SE3DHomeScene.MSG_TYPE_SHOW_FULLSCREEN_BUTTON);
        SESceneManager.getInstance().handleMessage(SE3DHomeScene.MSG_TYPE_SHOW_FULLSCREEN_BUTTON, v);
    }

    public static void updateSysWallpaperStatus(Context context, Object v) {
        SESceneManager.getInstance().removeMessage(SE3DHomeScene.MSG_TYPE_ENABLE_SYS_WALLPAPER);
        SESceneManager.getInstance().handleMessage(SE3DHomeScene.MSG_TYPE_ENABLE_SYS_WALLPAPER, v);
    }

    /**
     * When the user has never chosen, effects start on for screens whose longer side is at least
     * 800 pixels.
     */
    public static boolean isAnimationEffectsEnabled(Context context) {
        int screenW = context.getResources().getDisplayMetrics().widthPixels;
        int screenH = context.getResources().getDisplayMetrics().heightPixels;
        int largeScreenSide = 800;
        // For example, 480x854 gives max 854 ≥ 800, so true; 320x480 gives 480, so false. A stored
        // value always overrides this default.
        boolean defaultValue = Math.max(screenW, screenH) >= largeScreenSide;

        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(OPTIONMENU_KEY_PREFERENCES_EFFECTS, defaultValue);
    }

    public static void setAnimationEffectsEnabled(Context context, boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(OPTIONMENU_KEY_PREFERENCES_EFFECTS, enable);
        editor.commit();
    }

    public static void setDefaultScreenIndex(Context context, int index) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_DEFAULT_SCREEN_INDEX, index);
        editor.commit();
    }

    /**
     * Returns 0 when no default screen has been saved.
     */
    public static int getDefaultScreenIndex(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_SETTING_NAME, Context.MODE_PRIVATE);
        return sp.getInt(KEY_DEFAULT_SCREEN_INDEX, 0);
    }

    public static void setRealPlayStyle(int style) {
        // Expects the scene manager's GL activity to be a SEHomeActivity; the cast throws for any
        // other type.
        SEHomeActivity shct = (SEHomeActivity) SESceneManager.getInstance().getGLActivity();
        shct.setPlayStyle(style);
    }

    public static void setRealPlaySoundOnoff(boolean onOff) {
        SEHomeActivity shct = (SEHomeActivity) SESceneManager.getInstance().getGLActivity();
        shct.setPlaySound(onOff);
    }

    /**
     * Treats the network as usable only when there is an active network and it reports itself
     * available, the same test that onPreferenceClick applies.
     */
    public static boolean ifNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {
            result = true;
        }
        return result;
    }

    public static void startDetectNewVersion(Context context, Handler handler) {
        // The UpgradeTest started here is not kept in a field, so nothing in this class can stop
        // it later. Its results go only to the handler the caller passes in.
        new UpgradeTest(context, handler).start();
    }

}

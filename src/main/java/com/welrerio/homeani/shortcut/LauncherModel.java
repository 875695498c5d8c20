/*
 * A single shared instance keeps the app list and the theme-package set under its own lock.
 * Callbacks sit in a copy-on-write list, so they can be added or removed during a notification.
 * loadAllData must run first, because it sets mContext, which loadApps, addThemePackage and the
 * receiver depend on. On each package broadcast the receiver updates the lists first and only then
 * notifies the callbacks and ThemeUtils.
 */
package com.welrerio.homeani.shortcut;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.welrerio.homeani.market.ThemeUtils;
import com.welrerio.homeani.scene.SESceneManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher's model of the installed apps. It keeps the launchable activities (loadAllData,
 * getApps) and a receiver that hands package changes to the app callbacks (the desk and the
 * walls) and shortcut install requests to the shortcut callback (the house). Theme
 * packages that are added or removed also go to ThemeUtils.themesApkUpdate.
 */
public class LauncherModel {
    /**
     * Only senders holding PERMISSION_INSTALL_SHORTCUT reach the receiver with this action, as
     * registered in loadAllData.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String PERMISSION_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
    /**
     * A package with an activity for this action counts as a theme package.
     */
    private static final String ACTION_THEME = "com.welrerio.homeani.theme";

    private static LauncherModel sInstance;

    /**
     * Guarded by this object's monitor; getApps hands out copies, so callers never iterate while
     * it is rebuilt.
     */
    private final List<AppItemInfo> mApps = new ArrayList<AppItemInfo>();
    /**
     * Copy-on-write, so a callback may add or remove callbacks while a notification loop runs over
     * the list.
     */
    private final List<AppCallBack> mAppCallBacks = new CopyOnWriteArrayList<AppCallBack>();
    /**
     * Remembered so that a removal broadcast can tell whether the package that went away was a
     * theme.
     */
    private final Set<String> mThemePackages = new HashSet<String>();
    /**
     * Setting another callback replaces this one; with none set, install requests are dropped.
     */
    private ShortcutCallBack mShortcutCallBack;
    /**
     * Null until loadAllData runs; it also marks that the receiver is registered.
     */
    private Context mContext;

    /** Told when the installed apps change. */
    public interface AppCallBack {
        void bindAllPackages();

        void bindAllPackagesUpdated();

        void bindAppsRemoved(List<ItemInfo> apps);
    }

    /** Told when another app asks to install a shortcut. */
    public interface ShortcutCallBack {
        void shortcutAction(Context ctx, Intent shortcutIntent);
    }

    public static synchronized LauncherModel getInstance() {
        if (sInstance == null) {
            sInstance = new LauncherModel();
        }
        return sInstance;
    }

    /**
     * A callback that is already registered is ignored, so it is notified once per event.
     */
    public void addAppCallBack(AppCallBack callBack) {
        if (!mAppCallBacks.contains(callBack)) {
            mAppCallBacks.add(callBack);
        }
    }

    public void removeAppCallBack(AppCallBack callBack) {
        mAppCallBacks.remove(callBack);
    }

    public void setShortcutCallBack(ShortcutCallBack callBack) {
        mShortcutCallBack = callBack;
    }

    /** A copy of the launchable apps. */
    public synchronized List<AppItemInfo> getApps() {
        return new ArrayList<AppItemInfo>(mApps);
    }

    /**
     * Loads the launchable apps and the theme packages, starts listening for package changes and
     * shortcut requests (once), and tells the app callbacks.
     */
    public void loadAllData() {
        // Registers on the first call only, with the application context rather than an
        // activity's.
        if (mContext == null) {
            mContext = SESceneManager.getInstance().getContext().getApplicationContext();
            IntentFilter packages = new IntentFilter();
            packages.addAction(Intent.ACTION_PACKAGE_ADDED);
            packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packages.addDataScheme("package");
            mContext.registerReceiver(mReceiver, packages);
            // No scheduler is given, so onReceive runs on the main thread.
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_INSTALL_SHORTCUT), PERMISSION_INSTALL_SHORTCUT,
                    null);
        }
        loadApps();
        synchronized (this) {
            mThemePackages.clear();
            for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(new Intent(ACTION_THEME), 0)) {
                mThemePackages.add(info.activityInfo.packageName);
            }
        }
        // Notifies outside the lock, after both lists are rebuilt.
        for (AppCallBack callBack : mAppCallBacks) {
            callBack.bindAllPackages();
        }
    }

    /** The launcher activities of the other packages. */
    private synchronized void loadApps() {
        // Rebuilt from scratch on every call, including on each package add or change broadcast.
        mApps.clear();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(mainIntent, 0)) {
            ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            // Drops this launcher's own activities, so the home never lists itself.
            if (!mContext.getPackageName().equals(name.getPackageName())) {
                AppItemInfo app = new AppItemInfo(mContext, info, name);
                app.mItemType = 0;
                mApps.add(app);
            }
        }
    }

    /**
     * Collects first and removes afterwards, because removing inside the loop would throw
     * ConcurrentModificationException. The result is empty when the package had no launcher
     * activity.
     */
    private synchronized List<ItemInfo> removeApps(String packageName) {
        List<ItemInfo> removed = new ArrayList<ItemInfo>();
        for (AppItemInfo app : mApps) {
            if (packageName.equals(app.getComponentName().getPackageName())) {
                removed.add(app);
            }
        }
        mApps.removeAll(removed);
        return removed;
    }

    /** True when the package was a theme package. */
    private synchronized boolean forgetThemePackage(String packageName) {
        return mThemePackages.remove(packageName);
    }

    /** True when the package has a theme activity; it is then remembered as a theme package. */
    private synchronized boolean addThemePackage(String packageName) {
        Intent theme = new Intent(ACTION_THEME);
        theme.setPackage(packageName);
        if (mContext.getPackageManager().queryIntentActivities(theme, 0).isEmpty()) {
            return false;
        }
        mThemePackages.add(packageName);
        return true;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returns before the package parsing, which does not apply to these requests.
            if (ACTION_INSTALL_SHORTCUT.equals(action)) {
                if (mShortcutCallBack != null) {
                    mShortcutCallBack.shortcutAction(context, intent);
                }
                return;
            }
            // The package name is the URI's scheme-specific part: package:com.example.app gives
            // com.example.app.
            String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
            if (packageName == null) {
                return;
            }
            // An update comes as removed and added with EXTRA_REPLACING: only the added counts.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            boolean theme = false;
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (replacing) {
                    return;
                }
                List<ItemInfo> removed = removeApps(packageName);
                // Callbacks hear of a removal only when some launcher activity actually went away.
                if (!removed.isEmpty()) {
                    for (AppCallBack callBack : mAppCallBacks) {
                        callBack.bindAppsRemoved(removed);
                    }
                }
                // Checked even when no app was removed, since a theme package need not have a
                // launcher activity.
                theme = forgetThemePackage(packageName);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                // Reloads all apps, because a change can add or drop launcher activities of this
                // package.
                loadApps();
                // An upgrade sends REMOVED with replacing, which is ignored, then ADDED with
                // replacing, so added is false and callbacks get bindAllPackagesUpdated; only a
                // fresh install gets bindAllPackages.
                boolean added = Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing;
                for (AppCallBack callBack : mAppCallBacks) {
                    if (added) {
                        callBack.bindAllPackages();
                    } else {
                        callBack.bindAllPackagesUpdated();
                    }
                }
                // Only ADDED broadcasts, updates included, are checked for a theme activity;
                // CHANGED never is.
                theme = Intent.ACTION_PACKAGE_ADDED.equals(action) && addThemePackage(packageName);
            }
            if (theme) {
                // Passes the broadcast action, added or removed, along with the package.
                new ThemeUtils(context).themesApkUpdate(packageName, action);
            }
        }
    };
}

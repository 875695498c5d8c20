/*
 * Collects running processes and recent tasks as ProcessInfo lists, kills background processes by
 * package, and keeps an ignore list of package names in the ignore_tasks table of the database
 * that SESceneManager provides. getRecentTasks reads that table once per call through
 * queryIgnoreRecentTaskSet and drops the listed packages. ignoreIgnoreRecentTask and
 * addIgnoreInfoList add names to the table, and removeIgnoreRecentTask removes one. As a broadcast
 * receiver it empties the table on ACTION_BOOT_COMPLETED, so ignored entries last only until the
 * next boot. Each database helper logs an error and does nothing when no writable database is
 * returned.
 */
package com.welrerio.homeani.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.scene.SESceneManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationUtils extends BroadcastReceiver {

    public static final String APP_ICON = "APP_ICON";
    public static final String APP_NAME = "APP_NAME";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    
    private static final String table = "ignore_tasks";
    
    /**
     * Upper bound passed to getRecentTasks. Entries skipped afterwards are not replaced, so the
     * returned list can hold fewer than 16.
     */
    private static int MAX_RECENT_TASKS = 16;
    
    /**
     * Matched exactly against processName in getProcessInfos, so a process whose name differs at
     * all from an entry, such as one with a suffix, is not ignored.
     */
    private static final Set<String> IGNORE_PKGS = new HashSet<String>();
    static {
        IGNORE_PKGS.add("system");
        IGNORE_PKGS.add("com.android.phone");
        IGNORE_PKGS.add("com.android.email");
        IGNORE_PKGS.add("com.android.systemui");
        IGNORE_PKGS.add("com.welrerio.homeani"); // Launcher
    }
    
    /**
     * Returns null after printing the stack trace when the package is not found.
     * GET_UNINSTALLED_PACKAGES also lets it find packages that were uninstalled but kept their
     * data.
     */
    private static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Fills only package_name, name and icon for each running process that is not in IGNORE_PKGS.
     * A process whose name does not resolve as a package makes getApplicationInfo return null, and
     * that process is dropped.
     */
    public static ArrayList<ProcessInfo> getProcessInfos(Context context) {
        ArrayList<ProcessInfo> processList = new ArrayList<ProcessInfo>();

        List<ActivityManager.RunningAppProcessInfo> runList = getActivityManager(context)
                .getRunningAppProcesses();
        if (runList != null && (runList.size() > 0)) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runList) {
                // The process name is used as the package name, so a process only resolves when
                // its name equals its package name.
                String packageName = runningAppProcessInfo.processName;

                if (IGNORE_PKGS.contains(packageName))
                    continue;
                
                ApplicationInfo appInfo = getApplicationInfo(context, packageName);
                ProcessInfo processInfo = new ProcessInfo();
                processInfo.package_name = packageName;

                if (appInfo != null) {
                    processInfo.name = appInfo.loadLabel(context.getPackageManager()).toString();
                    processInfo.icon = appInfo.loadIcon(context.getPackageManager());

                    processList.add(processInfo);
                }
            }
        }
        
        return processList;
    }
    
    /**
     * Turns up to MAX_RECENT_TASKS recent tasks into ProcessInfo entries. It leaves out the home
     * activity, this app, ignored packages, and any task whose intent no longer resolves to an
     * activity.
     */
    public static ArrayList<ProcessInfo> getRecentTasks(Context context) {
        ArrayList<ProcessInfo> processList = new ArrayList<ProcessInfo>();
        
        PackageManager pm = context.getPackageManager();

        List<ActivityManager.RecentTaskInfo> taskList = getActivityManager(context)
                .getRecentTasks(MAX_RECENT_TASKS, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        // Finds the activity that currently handles the HOME intent so that exact component can be
        // skipped. It may be null when nothing resolves.
        ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .resolveActivityInfo(pm, 0);

        if (taskList != null && (taskList.size() > 0)) {
            Set<String> ignoreSet = queryIgnoreRecentTaskSet();
            for (ActivityManager.RecentTaskInfo info : taskList) {
                // Copied so the component and flag changes below do not alter info.baseIntent,
                // which is stored unchanged below.
                Intent intent = new Intent(info.baseIntent);
                // When origActivity is set, it replaces the component on the copy, so both the
                // skip checks and the resolve use that activity.
                if (info.origActivity != null) {
                    intent.setComponent(info.origActivity);
                }

                // Skip the home activity, this app and ignored apps
                String baseIntentPkg = intent.getComponent().getPackageName();
                // Home is skipped only when both package and class match, but this app and ignored
                // packages are skipped by package alone. For example, any task from this app's own
                // package is dropped, whatever its activity.
                if ((homeInfo != null
                        && homeInfo.packageName.equals(baseIntentPkg)
                        && homeInfo.name.equals(intent.getComponent().getClassName()))
                        || context.getPackageName().equals(baseIntentPkg)
                        || (ignoreSet != null && ignoreSet.contains(baseIntentPkg)))
                    continue;

                // Clears RESET_TASK_IF_NEEDED and adds NEW_TASK on the copy before resolving,
                // while the stored baseIntent keeps its own flags.
                intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null result means no activity handles the intent any more, so the task is left
                // out.
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    final ActivityInfo activityInfo = resolveInfo.activityInfo;

                    ProcessInfo processInfo = new ProcessInfo();
                    processInfo.name = activityInfo.loadLabel(pm).toString();
                    processInfo.icon = activityInfo.loadIcon(pm);
                    // Keep the original base intent of the task
                    processInfo.baseIntent = info.baseIntent;
                    // The package is read from the stored base intent, not from the copy that
                    // origActivity may have changed.
                    processInfo.package_name = info.baseIntent.getComponent().getPackageName();
                    processInfo.id = info.id;

                    processList.add(processInfo);
                }
            }

            // The set belongs to this call only, so clearing it just releases its entries early.
            if (ignoreSet != null)
                ignoreSet.clear();
        }
        
        return processList;
    }

    /**
     * Calls killBackgroundProcesses for each entry's package, and processList must not be null.
     * The system kills only background processes, so a foreground app keeps running.
     */
    public static void killAllProcess(Context context, ArrayList<ProcessInfo> processList) {
        ActivityManager am = getActivityManager(context);
        for (ProcessInfo p : processList) {
            am.killBackgroundProcesses(p.package_name);
        }
    }

    public static void killProcess(Context context, ProcessInfo process) {
        ActivityManager am = getActivityManager(context);
        am.killBackgroundProcesses(process.package_name);
    }

    /**
     * The only column that the queries below read and that the inserts write.
     */
    private static final String[] projects = {"packageName"};
    
    /**
     * Deletes every row of ignore_tasks inside a transaction. If an exception is thrown,
     * setTransactionSuccessful is skipped and endTransaction rolls the delete back.
     */
    private void removeIgnoreRecentTaskSet() {
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e("SEHomeUtils", "addLaunchCount, failed to get writable db.");
        } else {
            try {
                db.beginTransaction();
                db.delete(table, null, null);
                
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                
            } finally {
                db.endTransaction();
            }
        }
    }
    /**
     * Looks for a matching row first and deletes only when one exists. The cursor is closed on
     * both branches.
     */
    public static void removeIgnoreRecentTask(String packageName) {
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e("SEHomeUtils", "addLaunchCount, failed to get writable db.");
        } else {
            String[] whereArgs = {packageName};
            Cursor cursor = db.query(table, projects, "packageName=?", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                
                try {
                    db.beginTransaction();
                    db.delete(table, "packageName=?", whereArgs);
                    
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    
                } finally {
                    db.endTransaction();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Returns null both when the database is missing and when the table is empty, so callers must
     * test for null rather than for an empty set.
     */
    private static Set<String> queryIgnoreRecentTaskSet() {
        Set<String> set = null;
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e("SEHomeUtils", "addLaunchCount, failed to get writable db.");
        } else {
            Cursor cursor = db.query(table, projects, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                set = new HashSet<String>();
                while (cursor.moveToNext()) {
                    String packageName = cursor.getString(cursor
                            .getColumnIndexOrThrow("packageName"));
                    set.add(packageName);
                }
            }
            
            if (cursor != null)
                cursor.close();
        }
        
        return set;
    }
    /**
     * Inserts the package only when no row holds it yet, which keeps at most one row per name.
     */
    public static void ignoreIgnoreRecentTask(String packageName) {
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e("SEHomeUtils", "addLaunchCount, failed to get writable db.");
        } else {
            String[] whereArgs = {packageName};
            Cursor cursor = db.query(table, projects, "packageName=?", whereArgs, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("packageName", packageName);
                db.insert(table, null, cv);
            } 
            
            if (cursor != null)
                cursor.close();
        }
    }
    /**
     * Adds each entry's package_name the same way as ignoreIgnoreRecentTask, but all in one
     * transaction, so an exception part way rolls back every insert. A package repeated in
     * processList is stored once, because each query sees the rows inserted earlier in the same
     * transaction.
     */
    public static void addIgnoreInfoList(ArrayList<ProcessInfo> processList) {
        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        if (db == null) {
            HLog.e("SEHomeUtils", "addLaunchCount, failed to get writable db.");
        } else {
            try {
                db.beginTransaction();
                
                for (ProcessInfo p : processList) {
                    String[] whereArgs = {p.package_name};
                    Cursor cursor = db.query(table, projects, "packageName=?", whereArgs, null, null, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("packageName", p.package_name);
                        db.insert(table, null, cv);
                    } 
                    
                    if (cursor != null)
                        cursor.close();
                }
                
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                
            } finally {
                db.endTransaction();
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Remove all ignored tasks after boot
            removeIgnoreRecentTaskSet();
        }
    }
}

/*
 * Static helpers that open system settings screens and show task dialogs or toasts over the
 * launcher's GL activity. Settings screens are started through SESceneManager with NEW_TASK set.
 * Dialogs and toasts are posted with runOnUiThread, so callers on any thread can use them, because
 * views must be created on the UI thread.
 */
package com.welrerio.homeani.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.welrerio.homeani.scene.SESceneManager;

public class AppsUtils {

    private AppsUtils() {
    };

    public static void startSystemSetting() {
        Intent intentSetting = new Intent();
        intentSetting.setAction(android.provider.Settings.ACTION_SETTINGS);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SESceneManager.getInstance().startActivity(intentSetting);
    }

    public static void startApplicationManager() {
        Intent intentAppMgr = new Intent();
        // Targets the manage-applications activity of the Settings app by its explicit package and
        // class name.
        intentAppMgr.setClassName("com.android.settings",
                "com.android.settings.Settings$ManageApplicationsActivity");
        intentAppMgr.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SESceneManager.getInstance().startActivity(intentAppMgr);
    }

    public static void showRecentApplications() {

        final Activity activity = SESceneManager.getInstance().getGLActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The type constant decides which list the dialog shows: recent tasks here,
                // running apps in showRunningApplications. A touch outside the dialog cancels it.
                final RunningTaskDialog taskDialog = new RunningTaskDialog(activity, RunningTaskDialog.TYPE_RECENT_TASK);
                taskDialog.setCanceledOnTouchOutside(true);
                taskDialog.show();
            }
        });
    }

    public static void showRunningApplications() {

        final Activity activity = SESceneManager.getInstance().getGLActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RunningTaskDialog taskDialog = new RunningTaskDialog(activity, RunningTaskDialog.TYPE_RUNNING_APP);
                taskDialog.setCanceledOnTouchOutside(true);
                taskDialog.show();
            }
        });
    }

    private static void showShortToast(final String text) {
        final Activity activity = SESceneManager.getInstance().getGLActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

}

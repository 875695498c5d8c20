package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no package
 * registry serves. It only records the analytics session: the screen that resumed it and
 * whether it is running. Nothing is sent anywhere, and there is no online configuration.
 */
public class MobclickAgent {
    private static String sSessionScreen;
    private static boolean sSessionRunning;

    /** The online configuration lives on Umeng's server; there is none here. */
    public static void updateOnlineConfig(Context context) {
    }

    public static synchronized void onResume(Context context) {
        sSessionScreen = context.getClass().getName();
        sSessionRunning = true;
    }

    public static synchronized void onPause(Context context) {
        sSessionRunning = false;
    }
}

/*
 * Wraps a launcher activity found by LauncherModel.loadApps and exposes the label and icon that
 * the ItemInfo constructor loaded from its ResolveInfo.
 */
package com.welrerio.homeani.shortcut;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * A launchable app: an activity of MAIN/LAUNCHER.
 */
public class AppItemInfo extends ItemInfo {
    public AppItemInfo(Context context, ResolveInfo resolveInfo, ComponentName componentName) {
        super(context, resolveInfo, componentName);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public CharSequence getLabel() {
        return mLabel;
    }
}

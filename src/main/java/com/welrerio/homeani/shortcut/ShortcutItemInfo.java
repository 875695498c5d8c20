/*
 * Wraps a shortcut-creating activity; ItemInfo loads its label and icon from the ResolveInfo, and
 * the caller sets mItemType.
 */
package com.welrerio.homeani.shortcut;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;

/**
 * An activity that creates shortcuts (ACTION_CREATE_SHORTCUT).
 */
public class ShortcutItemInfo extends ItemInfo {
    public ShortcutItemInfo(Context context, ResolveInfo resolveInfo, ComponentName componentName) {
        super(context, resolveInfo, componentName);
    }
}

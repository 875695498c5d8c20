package com.welrerio.homeani.shortcut;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * Something that can be put on the home: an app, a shortcut (mItemType 0, 1) or a widget (2),
 * with the activity it resolves to, its component, and the label and icon the pickers show.
 */
public class ItemInfo {
    public Drawable mIcon;
    public int mItemType;
    public String mLabel;
    private ResolveInfo mResolveInfo;
    private ComponentName mComponentName;

    /** resolveInfo may be null (widgets); label and icon then stay null. */
    public ItemInfo(Context context, ResolveInfo resolveInfo, ComponentName componentName) {
        mResolveInfo = resolveInfo;
        mComponentName = componentName;
        if (resolveInfo != null) {
            PackageManager pm = context.getPackageManager();
            mLabel = String.valueOf(resolveInfo.loadLabel(pm));
            mIcon = resolveInfo.loadIcon(pm);
        }
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }
}

/*
 * Presents an app widget's component name as an ItemInfo, tagged with item type 2.
 */
package com.welrerio.homeani.shortcut;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;

/**
 * Represents an widget in ItemInfo.
 */
public class WidgetItemInfo extends ItemInfo
{
    public WidgetItemInfo(Context context, AppWidgetProviderInfo info,
            ComponentName componentName)
    {
        super(context, null, componentName);

        // Set after the super call so it replaces any item type set by ItemInfo's constructor.
        mItemType = 2;
    }

}

package com.welrerio.market.utils;

import android.content.Context;

import com.welrerio.market.db.MarketDatabaseHelper;

import java.io.File;

/**
 * Set up by SEHomeActivity before the home starts: the market's database is opened, so the theme
 * housekeeping of the start finds its tables, and the folder for market files is kept for the
 * store.
 */
public class MarketConfiguration {
    private static File sExternalFilesDir;

    public static void init(Context context) {
        MarketDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public static void setExternalFilesDir(File dir) {
        sExternalFilesDir = dir;
    }

    static File getExternalFilesDir() {
        return sExternalFilesDir;
    }
}

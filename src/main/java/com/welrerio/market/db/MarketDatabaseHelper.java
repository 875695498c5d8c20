/*
 * Creates market.db at version 1 with two tables, plugin and download, the download columns named
 * by DownloadInfoColumns. getInstance builds the helper once, on first call, and the first
 * getReadableDatabase or getWritableDatabase call creates the file and runs onCreate.
 */
package com.welrerio.market.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The market's own database, apart from the home's 3DHome.db: the plugin table of installed
 * themes (MarketUtils) and the download table (MarketProvider). One instance serves the whole
 * process, so every thread shares its connection.
 */
public class MarketDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "market.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, not onCreate, on a database that already
     * exists.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_PLUGIN = "plugin";

    private static MarketDatabaseHelper sInstance;

    /**
     * Synchronized so that two threads calling at the same time still get one helper.
     */
    public static synchronized MarketDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept because the helper lives as long as the process; a
            // screen's context would outlive its screen.
            sInstance = new MarketDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private MarketDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column names are written out here and must match the keys MarketUtils uses; because
        // product_id is NOT NULL, an insert without it fails.
        db.execSQL("CREATE TABLE " + TABLE_PLUGIN + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "product_id TEXT NOT NULL,"
                + "version_name TEXT,"
                + "version_code INTEGER DEFAULT 0,"
                + "type TEXT,"
                + "is_apply INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + DownloadInfoColumns.TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DownloadInfoColumns.PRODUCT_ID + " TEXT NOT NULL,"
                + DownloadInfoColumns.DOWNLOAD_STATUS + " INTEGER DEFAULT 0,"
                + DownloadInfoColumns.NAME + " TEXT,"
                + DownloadInfoColumns.VERSION_NAME + " TEXT,"
                + DownloadInfoColumns.VERSION_CODE + " INTEGER DEFAULT 0,"
                + DownloadInfoColumns.LOCAL_PATH + " TEXT,"
                + DownloadInfoColumns.TYPE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

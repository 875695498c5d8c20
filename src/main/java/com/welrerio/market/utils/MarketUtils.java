package com.welrerio.market.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.market.db.MarketDatabaseHelper;
import com.welrerio.market.db.PlugInInfo;

import java.io.File;

/**
 * The plugin table of installed themes (columns name, product_id, version_name, version_code,
 * type, is_apply), and the way into the theme store, which is another app.
 */
public class MarketUtils {
    /**
     * The objects tab of the local list: off, because no object market stands behind it (its
     * list stays empty and its button does nothing).
     */
    public static boolean IS_3DOBJECT_ON = false;

    /**
     * Opens the store's product list; the store app answers this action.
     */
    public static final String ACTION_MARKET = "com.welrerio.market.intent.action.MARKET";

    private static final String WHERE_PRODUCT_ID = "product_id = ?";

    private static SQLiteDatabase db(Context context) {
        return MarketDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public static void deletePlugIn(Context context, String productId) {
        db(context).delete(MarketDatabaseHelper.TABLE_PLUGIN, WHERE_PRODUCT_ID,
                new String[] { productId });
    }

    public static void insertPlugIn(Context context, PlugInInfo plugin) {
        ContentValues values = new ContentValues();
        values.put("name", plugin.name);
        values.put("product_id", plugin.product_id);
        values.put("version_name", plugin.version_name);
        values.put("version_code", plugin.version_code);
        values.put("type", plugin.type);
        values.put("is_apply", plugin.is_apply ? 1 : 0);
        db(context).insert(MarketDatabaseHelper.TABLE_PLUGIN, null, values);
    }

    public static Cursor queryAllPlugIns(Context context) {
        return db(context).query(MarketDatabaseHelper.TABLE_PLUGIN, null, null, null, null, null,
                "_id");
    }

    public static Cursor queryPlugIn(Context context, String productId) {
        return db(context).query(MarketDatabaseHelper.TABLE_PLUGIN, null, WHERE_PRODUCT_ID,
                new String[] { productId }, null, null, null);
    }

    /**
     * Opens the store on its online list of the given type ("theme" or "object") for this app
     * (local false) or on its local list (local true). Throws ActivityNotFoundException when no
     * store is installed; the callers catch it.
     */
    public static void startMarketIntent(Context context, String packageName, String type, boolean local) {
        Intent intent = new Intent(ACTION_MARKET);
        intent.putExtra("package_name", packageName);
        intent.putExtra("type", type);
        intent.putExtra("local", local);
        // The store is told where this app keeps market files (SEHomeActivity sets it).
        File dir = MarketConfiguration.getExternalFilesDir();
        if (dir != null) {
            intent.putExtra("download_dir", dir.getAbsolutePath());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void updatePlugIn(Context context, String productId, boolean apply) {
        ContentValues values = new ContentValues();
        values.put("is_apply", apply ? 1 : 0);
        db(context).update(MarketDatabaseHelper.TABLE_PLUGIN, values, WHERE_PRODUCT_ID,
                new String[] { productId });
    }

    /**
     * Sets is_apply of every row.
     */
    public static void updatePlugInApplies(Context context, boolean apply) {
        ContentValues values = new ContentValues();
        values.put("is_apply", apply ? 1 : 0);
        db(context).update(MarketDatabaseHelper.TABLE_PLUGIN, values, null, null);
    }

    public static void updatePlugInVersion(Context context, String productId, int versionCode, String versionName) {
        ContentValues values = new ContentValues();
        values.put("version_code", versionCode);
        values.put("version_name", versionName);
        db(context).update(MarketDatabaseHelper.TABLE_PLUGIN, values, WHERE_PRODUCT_ID,
                new String[] { productId });
    }
}

package com.welrerio.homeani.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welrerio.homeani.scene.SESceneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's content provider over 3DHome.db (SEHomeDataBaseHelper): object_info, model_info
 * and theme by selection, and the object_info-vessel join that the scene loads its objects from.
 * The first access creates or upgrades the database with the default scene.
 */
public class SEHomeProvider extends ContentProvider {
    private static final int OBJECT_INFO = 1;
    private static final int OBJECT_LEFT_JOIN_ALL = 2;
    private static final int MODEL_INFO = 3;
    private static final int THEME = 4;

    /** Every object row with its slot; objects without a vessel row get null slot columns. */
    private static final String JOIN_OBJECT_VESSEL =
            "object_info LEFT JOIN vessel ON object_info._id=vessel.objectID";

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = ProviderUtils.AUTHORITY;
        sMatcher.addURI(authority, ProviderUtils.ObjectInfoColumns.TABLE, OBJECT_INFO);
        sMatcher.addURI(authority, ProviderUtils.ObjectInfoColumns.OBJECT_LEFT_JOIN_ALL.getLastPathSegment(),
                OBJECT_LEFT_JOIN_ALL);
        sMatcher.addURI(authority, ProviderUtils.ModelColumns.TABLE, MODEL_INFO);
        sMatcher.addURI(authority, ProviderUtils.ThemeColumns.TABLE, THEME);
    }

    @Override
    public boolean onCreate() {
        // Android creates the provider as the process starts, so the helper has the app's context
        // before any receiver reaches it without one; the database is opened on first use.
        SEHomeDataBaseHelper.getInstance(getContext());
        return true;
    }

    private SQLiteDatabase getDatabase() {
        return SEHomeDataBaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    /** The table a uri writes to; the join is read-only. */
    private static String tableOf(Uri uri) {
        switch (sMatcher.match(uri)) {
        case OBJECT_INFO:
            return ProviderUtils.ObjectInfoColumns.TABLE;
        case MODEL_INFO:
            return ProviderUtils.ModelColumns.TABLE;
        case THEME:
            return ProviderUtils.ThemeColumns.TABLE;
        case OBJECT_LEFT_JOIN_ALL:
            throw new UnsupportedOperationException("Read-only uri: " + uri);
        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = sMatcher.match(uri) == OBJECT_LEFT_JOIN_ALL ? JOIN_OBJECT_VESSEL : tableOf(uri);
        return getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A model row added here (a model plug-in) also reaches the scene manager.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insert(tableOf(uri), null, values);
        if (id >= 0 && sMatcher.match(uri) == MODEL_INFO) {
            Cursor cursor = getDatabase().query(ProviderUtils.ModelColumns.TABLE, null, "_id=?",
                    new String[] {String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                SESceneManager.getInstance().onModelAdded(ModelInfo.CreateFromDB(cursor, getDatabase()));
            }
            cursor.close();
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(tableOf(uri), values, selection, selectionArgs);
    }

    /**
     * Model rows removed here also reach the scene manager, by name.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> models = new ArrayList<String>();
        if (sMatcher.match(uri) == MODEL_INFO) {
            Cursor cursor = getDatabase().query(ProviderUtils.ModelColumns.TABLE, new String[] {"name"},
                    selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                models.add(cursor.getString(0));
            }
            cursor.close();
        }
        int count = getDatabase().delete(tableOf(uri), selection, selectionArgs);
        for (String name : models) {
            SESceneManager.getInstance().onModelRemoved(name);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String table = sMatcher.match(uri) == OBJECT_LEFT_JOIN_ALL ? uri.getLastPathSegment() : tableOf(uri);
        return "vnd.android.cursor.dir/vnd.com.welrerio.homeani." + table;
    }
}

/*
 * Exposes one table at one URI. Every call first passes through checkUri, which throws
 * IllegalArgumentException for any other URI before the database is touched. query and insert go
 * straight to the shared MarketDatabaseHelper, and update and delete always throw.
 */
package com.welrerio.market.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the market's download table at DownloadInfoColumns.CONTENT_URI: the market adds a row
 * for each finished download, and the home queries it by product id.
 */
public class MarketProvider extends ContentProvider {
    private static final int DOWNLOADS = 1;
    /**
     * Only the exact table path matches; a row URI such as .../download/7 returns NO_MATCH, so
     * checkUri rejects it.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(DownloadInfoColumns.AUTHORITY, DownloadInfoColumns.TABLE_NAME, DOWNLOADS);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here: the database opens on the first query or insert.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        return MarketDatabaseHelper.getInstance(getContext()).getReadableDatabase().query(
                DownloadInfoColumns.TABLE_NAME, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = MarketDatabaseHelper.getInstance(getContext()).getWritableDatabase().insert(
                DownloadInfoColumns.TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("download rows are only added: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("download rows are only added: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        // A dir type, because the only URI served names the whole table.
        return "vnd.android.cursor.dir/vnd.welrerio.download";
    }

    private static void checkUri(Uri uri) {
        if (sMatcher.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
    }
}

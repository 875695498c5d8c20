package com.welrerio.market.db;

import android.net.Uri;

/**
 * The market's download table: one row per product the market has downloaded, with the local
 * file it wrote (a theme .zip or .apk). MarketProvider serves it under CONTENT_URI, and
 * MarketChangerReceiver reads the row of a product when the market reports a download.
 */
public class DownloadInfoColumns {
    public static final String AUTHORITY = "com.welrerio.market.provider";
    public static final String TABLE_NAME = "download";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    public static final String PRODUCT_ID = "product_id";
    // 1 once the file is complete
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String NAME = "name";
    public static final String VERSION_NAME = "version_name";
    public static final String VERSION_CODE = "version_code";
    // may be given as a file:// URI
    public static final String LOCAL_PATH = "local_path";
    // "theme" or "object"
    public static final String TYPE = "type";
}

/*
 * Handles theme broadcasts by action. On a finished download or an install request, it launches
 * the system package installer for APK themes or installs a ZIP theme in the background. It also
 * applies or uninstalls a downloaded theme, and applies an APK theme named by package. Actions
 * carrying a product id first fetch the download record from a content provider using the
 * EXTRA_PRODUCT_ID extra, and stop silently when no row matches. ThemeUtils work runs on a new
 * thread, and failure toasts are posted to the main looper because that thread has no looper of
 * its own.
 */
package com.welrerio.homeani.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.Tools;
import com.welrerio.market.db.DownloadInfoColumns;

import java.io.File;

public class MarketChangerReceiver extends BroadcastReceiver {
    private static final String TAG = "MarketChangerReceiver";

    public void onReceive(final Context context, Intent intent) {
        // May be null when the sender omits it. It is only used by the three actions that look up
        // a download record.
        final String productId = intent.getStringExtra("EXTRA_PRODUCT_ID");
        HLog.i(TAG, "=================> received: " + intent.getAction());

        // DOWNLOAD_COMPLETE and INSTALL share one path, so a finished download is handled like an
        // explicit install request.
        if (intent.getAction().equals("com.welrerio.homeani.market.intent.action.DOWNLOAD_COMPLETE")
                || intent.getAction().equals("com.welrerio.homeani.market.intent.action.INSTALL")) {

            final DownloadInfo info = getDownloadInfoByProductId(context, productId);
            if (info == null) {
                return;
            }
            info.dump();
            // The package type is derived from the file at mLocalPath, not from the record. Only
            // "theme" records are acted on; "object" records are matched but nothing is done.
            if ("theme".equals(info.mType)) {
                int ret = ThemeUtils.getPkgType(info.mLocalPath);
                if (ret == ThemeUtils.THEME_PKG_TYPE_APK) {
                    // When APK themes are not supported, the user only gets a toast and nothing is
                    // installed.
                    if (!Tools.ifSupportPkgApkMode()) {
                        Toast.makeText(context, R.string.theme_notsupported_theme_type, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.fromFile(new File(info.mLocalPath));
                        it.setDataAndType(uri, "application/vnd.android.package-archive");
                        // NEW_TASK is needed because the receiver's context may not be an
                        // activity.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                    }
                } else if (ret == ThemeUtils.THEME_PKG_TYPE_ZIP) {
                    // ZIP installation runs on its own thread. Success is silent; only a
                    // non-success return code produces a toast and a log line.
                    new Thread() {
                        public void run() {

                            ThemeUtils themeUtils = new ThemeUtils(context);
                            int result = themeUtils.installTheme(info, ThemeUtils.THEME_PKG_TYPE_ZIP);
                            if (result != ThemeUtils.THEME_RETURNCODE_SUCCESS) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context,
                                                R.string.theme_install_failed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                HLog.i(TAG, "====================> install theme (2) failed!");
                            }
                        }

                    }.start();
                }
            } else if ("object".equals(info.mType)) {
            }

        } else if (intent.getAction().equals(
                "com.welrerio.homeani.market.intent.action.APPLY")) {
            HLog.i(TAG, "====================> it is ACTION_MARKET_THEME_APPLY!");

            final DownloadInfo info = getDownloadInfoByProductId(context, productId);
            if (info == null) {
                return;
            }
            info.dump();
            new Thread() {
                public void run() {
                    ThemeUtils themeUtils = new ThemeUtils(context);
                    // Looks up the installed theme by product id and by the package type read from
                    // the local file. If it is not found, nothing happens.
                    ThemeUtils.Theme thm = themeUtils.loadInstalledTheme(
                            productId,
                            ThemeUtils.getPkgType(info.mLocalPath));
                    if (thm != null) {
                        int res = themeUtils.apply(thm);
                        if (res != ThemeUtils.THEME_RETURNCODE_SUCCESS) {
                            // Only the invalid-resource failure is shown to the user; every other
                            // failure code is silent.
                            if (res == ThemeUtils.THEME_RETURNCODE_FAIL_INVALID_RESOURCE) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.theme_detail_apply_failed) + " ("+ context.getString(R.string.theme_applying_failed_invalid_resource) + ")", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        } else if (intent.getAction().equals(
                "com.welrerio.homeani.market.intent.action.DELETE")) {
            final DownloadInfo info = getDownloadInfoByProductId(context, productId);
            if (info == null) {
                return;
            }
            info.dump();
            new Thread() {
                public void run() {
                    ThemeUtils themeUtils = new ThemeUtils(context);
                    // The uninstall result is not checked here, so nothing is reported either way.
                    themeUtils.uninstall(
                            productId,
                            ThemeUtils.getPkgType(info.mLocalPath));
                }
            }.start();

        } else if (intent.getAction().equals(
                "welrerio.market.intent.action.THEME_APK_APPLY")) {
            // This action carries a package name directly rather than a product id, so no download
            // record is consulted. Null or empty names are ignored.
            final String package_name = intent.getStringExtra("package_name");
            if (package_name == null || package_name.equals("")) {
                return;
            }

            if (!Tools.ifSupportPkgApkMode()) {
                Toast.makeText(context, R.string.theme_notsupported_theme_type,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            new Thread() {
                public void run() {
                    ThemeUtils themeUtils = new ThemeUtils(context);
                    ThemeUtils.Theme thm = themeUtils.loadInstalledTheme(package_name, ThemeUtils.THEME_PKG_TYPE_APK);
                    if (thm != null) {
                        int res = themeUtils.apply(thm);
                        if (res != ThemeUtils.THEME_RETURNCODE_SUCCESS) {
                            if (res == ThemeUtils.THEME_RETURNCODE_FAIL_INVALID_RESOURCE) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.theme_detail_apply_failed) + " ("+ context.getString(R.string.theme_applying_failed_invalid_resource) + ")", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Queries the download table for rows whose product_id equals the given id and maps the first
     * match to a DownloadInfo. Returns null when the cursor is null or empty. A null id becomes
     * the text "null" through String.valueOf.
     */
    public DownloadInfo getDownloadInfoByProductId(Context context,
                                                   String productId) {
        Cursor cursor = null;
        DownloadInfo info = null;

        try {
            String selection = "product_id = ?";
            String[] selectionArgs = new String[] { String.valueOf(productId) };
            cursor = context.getContentResolver().query(
                    DownloadInfoColumns.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = new DownloadInfo();

                info.mProductId = productId;
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
                // and the finally block still closes the cursor. Only a stored download_status of
                // 1 counts as downloaded.
                info.isDownload = cursor.getInt(cursor
                        .getColumnIndexOrThrow("download_status")) == 1;
                info.mName = cursor.getString(cursor
                        .getColumnIndexOrThrow("name"));
                info.mVersionName = cursor.getString(cursor
                        .getColumnIndexOrThrow("version_name"));
                info.mVersionCode = cursor.getInt(cursor
                        .getColumnIndexOrThrow("version_code"));
                info.mLocalPath = cursor.getString(cursor
                        .getColumnIndexOrThrow("local_path"));
                info.mType = cursor.getString(cursor
                        .getColumnIndexOrThrow("type"));

                //ensure localPath contains no "file://"
                if (info.mLocalPath.contains("file://")) {
                    info.mLocalPath = info.mLocalPath.replace("file://", "");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Plain record of one download row, filled by getDownloadInfoByProductId. dump writes each
     * field to the log.
     */
    public class DownloadInfo {
        private static final String TAG = "DownloadInfo";

        public String mProductId;
        public String mName;
        public String mType;
        public String mVersionName;
        public int mVersionCode;
        public String mLocalPath;
        public boolean isDownload;

        public void dump() {
            HLog.i(TAG, " ");
            HLog.i(TAG, "============ DownloadInfo dump =====================");
            HLog.i(TAG, "       mName: " + mName);
            HLog.i(TAG, "       mProductId : " + mProductId);
            HLog.i(TAG, "       mLocalPath: " + mLocalPath);
            HLog.i(TAG, "       mType: " + mType);
            HLog.i(TAG, "       mVersionName: " + mVersionName);
            HLog.i(TAG, "       mVersionCode: " + mVersionCode);
            HLog.i(TAG, "       isDownload: " + isDownload);
            HLog.i(TAG, "====================================================");

        }
    }
}

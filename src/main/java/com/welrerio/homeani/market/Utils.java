/*
 * Static helpers for the theme market: percentage formatting for progress, bitmap loading from
 * files, assets or a theme's depot directory, recursive file deletion, and updates to the theme
 * table through the content resolver. They also cover a network check and a background report of
 * which apps from a fixed list are installed. The methods share no state. Only the report keeps a
 * flag in shared preferences, so it is sent again on each call until one request succeeds.
 */
package com.welrerio.homeani.market;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.main.ProviderUtils;
import com.welrerio.homeani.main.SEHomeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Formats a fraction as a whole-number percentage: 0.25f gives 25% and 1.0f gives 100%.
     */
    public static String converPercentage(final float percentage) {
        DecimalFormat df = new DecimalFormat("##%");
        return df.format(percentage);
    }

    /**
     * Returns complete / total, clamped to at most 1. Total 200 with complete 50 gives 0.25, and
     * total 100 with complete 150 gives 1.0. A zero or negative total or complete yields 0, which
     * also avoids dividing by zero.
     */
    public static float percentage(final long total,final long complete) {
        float pel =0.0f;
        if(total > 0 && complete > 0) {
            pel = (float) (complete > total ? total : complete) / total;
        }
        return pel;
    }

    /**
     * 从本地外部存储读取背景
     */
    public static Bitmap getLocalDrawable(String mImagePath) {
        // Decodes the file at the given path. Returns null when the file cannot be opened or
        // decoded, and closes any stream it opened.
        FileInputStream fis = null;
        Bitmap gen = null;
        try {
            fis = new FileInputStream(mImagePath);
            gen = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return gen;
    }

    /**
     * 从asset中读取背景
     */
    public static Bitmap getAssetBitmap(Context context,String path, int width , int height) {

        InputStream ins = null;
        Bitmap bp = null;
        // Decodes in two passes. The first reads only the image bounds, which go to
        // SEHomeUtils.calculateInSampleSize together with the requested width and height; the
        // second decodes the pixels with that sample size.
        try {
            ins = context.getAssets().open(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Rect outPadding = new Rect();
            BitmapFactory.decodeStream(ins, outPadding, options);

            options.inSampleSize = SEHomeUtils.calculateInSampleSize(options, width, height);

            options.inJustDecodeBounds = false;
            // The bounds pass consumed the stream, so it is closed and the asset opened again
            // before the real decode.
            ins.close();
            ins = context.getAssets().open(path);
            bp = BitmapFactory.decodeStream(ins, outPadding,options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ins != null)
                    ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bp;
    }


    public static  Bitmap getZipPkgTypeBitmap(Context context, String id, String path, int width, int height) {

        InputStream ins = null;
        Bitmap bitmap = null;
        try {
            // The file is found by joining the theme's depot directory for this id, a slash and
            // the relative path.
            ThemeUtils themeUtils = new ThemeUtils(context);
            String dirPath = themeUtils.getAThemeDepoDirPath(id);
            String bitmapPath = dirPath + "/" + path;
            ins = new FileInputStream(new File(bitmapPath));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Rect outPadding = new Rect();
            BitmapFactory.decodeStream(ins, outPadding, options);

            options.inSampleSize = SEHomeUtils.calculateInSampleSize(options, width, height);

            options.inJustDecodeBounds = false;

            // The full decode uses a fresh Options object carrying only the sample size and the
            // bounds from the first pass. Any exception, not only an I/O one, ends in a null
            // result.
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = false;
            options2.inSampleSize = options.inSampleSize;
            options2.outWidth = options.outWidth;
            options2.outHeight = options.outHeight;
            ins.close();
            ins = new FileInputStream(new File(bitmapPath));
            bitmap = BitmapFactory.decodeStream(ins, outPadding, options2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ins != null)
                    ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static void deleteAll(String path) {
        File f = new File(path);
        if(!f.exists()) return;
        // Tries a plain delete first. Only if that fails on a directory are its entries removed,
        // subdirectories recursively, before the directory is deleted again. A missing path does
        // nothing, and a file that cannot be deleted is left in place without an error.
        if(!f.delete() && f.isDirectory()) {//只能删除空文件夹
            File[] files = f.listFiles();
            for(int i=0;i<=files.length-1;i++) {
                if(files[i].isDirectory()) {
                    deleteAll(files[i].getAbsolutePath());
                }
                files[i].delete();
            }
            f.delete();
        }
    }

    public static void insertThemeTable(Context context, ContentValues values ) {
        context.getContentResolver().insert(ProviderUtils.ThemeColumns.CONTENT_URI,  values);
    }

    //delete a theme
    public static void deleteThemes(Context context, String localPath) {
        // Removes every theme row whose file_path equals the given path.
        context.getContentResolver().delete(ProviderUtils.ThemeColumns.CONTENT_URI,
                "file_path = ?", new String[] { localPath });
    }


    public static void update(Context context, ContentValues values, String selection) {
        // Updates the model table, not the theme table, with a caller-built selection and no
        // selection arguments.
        context.getContentResolver().update(ProviderUtils.ModelColumns.CONTENT_URI, values, selection, null);
    }

    public static Cursor query(Context context, String selection) {
        return null;
    }


    public static void markAsApply(Context context, String localPath) {
        //get current theme cursor
        ContentValues values = new ContentValues();
        // Two updates on the theme table: rows with this file_path get is_apply 1, then the same
        // values object, with is_apply overwritten to 0, goes to every other row. Afterwards only
        // rows with this path remain marked as applied.
        String selection = "file_path=?";
        values.put("is_apply", 1);
        context.getContentResolver().update(ProviderUtils.ThemeColumns.CONTENT_URI, values, selection,
                new String[] { localPath });

        String selection2 = "file_path!=?";

        values.put("is_apply", 0);
        context.getContentResolver().update(ProviderUtils.ThemeColumns.CONTENT_URI, values, selection2,
                new String[] { localPath });
    }

    public static int queryApplyStatus(Context c, String name) {
        // -1 means no theme row has this file_path; otherwise the first matching row's is_apply
        // value is returned. The cursor is closed either way.
        int result = -1;
        final String selection = "file_path=?";
        final Cursor cursor = c.getContentResolver().query(ProviderUtils.ThemeColumns.CONTENT_URI, null, selection,
                new String[] { name }, null);
        if(cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndexOrThrow("is_apply"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static boolean hasNetWork(Context context) {
        boolean result = false;
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available.
        result = (info != null) && info.isAvailable();
        return result;
    }

    /**
     * Returns early when there is no network or when the preference keyed by this app's package
     * name is already true. That flag is set only after the server answers HTTP 200, so any
     * failure leaves it unset and the next call tries again.
     */
    public static void reportMonitoredApps(final Context context) {
        if(!hasNetWork(context)) {
            HLog.d("SETTINGS_THREAD","reportMonitoredApps, skip while set already.");
            return;
        }

        final SharedPreferences mPreference = context.getSharedPreferences("com.welrerio.homeani_preferences", Context.MODE_PRIVATE);
        final String packageName = context.getPackageName();
        if(mPreference.getBoolean(packageName, false)) {
            HLog.d("SETTINGS_THREAD","reportMonitoredApps, skip while set already.");
            return;
        }

        final String[] REPORT_LIST = new String[] {
                "com.facebook.katana",           //facebook for android: com.facebook.katana
                "com.google.android.apps.plus",  //Google+             :com.google.android.apps.plus
                "com.android.vending"            //Google Play         :com.android.vending
        };

        // The network work runs on a separate named thread, so the caller returns at once and sees
        // no result or error.
        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    //prepare report values
                    PackageManager pm = context.getPackageManager();
                    ArrayList<String> al = new ArrayList<String>(Arrays.asList(REPORT_LIST));
                    // Keeps only the listed packages that are installed. A lookup that throws
                    // NameNotFoundException drops that name, and when none are left nothing is
                    // sent.
                    for (String pkg: REPORT_LIST) {
                        try {
                            pm.getPackageInfo(pkg, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            al.remove(pkg);
                        }
                    }

                    if (al.isEmpty()) {
                        HLog.d("SETTINGS_THREAD","skip without target apps");
                        return;
                    }

                    // Names are joined with an encoded space, so two installed packages a and b
                    // give a%20b as the value parameter.
                    String reportValues = TextUtils.join("%20",al);

                    String appName = context.getPackageName();
                    // Stays 0 if this app's own package info cannot be read.
                    int appVerCode = 0;
                    try {
                        appVerCode = context.getPackageManager().getPackageInfo(appName,0).versionCode;
                    }catch(PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    //send report
                    String macId = "";
                    // macId stays empty if the Wi-Fi info or its MAC address cannot be read;
                    // otherwise the colons are removed from the address.
                    final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    try {
                        WifiInfo wifiInfo = wm.getConnectionInfo();
                        macId = wifiInfo.getMacAddress().replace(":", "");
                        HLog.d("SETTINGS_THREAD","macId=" + macId);
                    } catch (Exception ne) {
                        ne.printStackTrace();
                        HLog.d("SETTINGS_THREAD","macId exception=" + ne.getMessage());
                    }

                    // Builds one dash-separated string of labeled fields (mac, manufacture,
                    // locale, model, dev, sdk, android, package, version), each followed by its
                    // value, and sends it as the device parameter.
                    StringBuilder device = new StringBuilder();
                    device.append("mac-").append(macId).append("-");
                    device.append("manufacture-").append(Build.MANUFACTURER).append("-");
                    device.append("locale-").append(Locale.getDefault().toString()).append("-");
                    device.append("model-").append(Build.MODEL).append("-");
                    device.append("dev-").append(Build.DEVICE).append("-");
                    device.append("sdk-").append(Build.VERSION.SDK_INT).append("-");
                    device.append("android-").append(Build.VERSION.RELEASE).append("-");
                    device.append("package-").append(context.getPackageName()).append("-");
                    device.append("version-").append(appVerCode);
                    String urlString = String.format("http://api.vendor.example/internal/keyvalue?device=%1$s&key=%2$s&value=%3$s",
                            device.toString(),packageName,reportValues);
                    HLog.d("SETTINGS_THREAD","statics url = " + urlString);
                    URL url = new URL(urlString);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // getResponseCode performs the request. Only the status is used, and the
                    // connection is closed before the status is checked.
                    int http_status_code = con.getResponseCode();
                    con.disconnect();
                    if (HttpURLConnection.HTTP_OK != http_status_code) {
                        HLog.d("SETTINGS_THREAD","http code = " + http_status_code);
                        return;
                    }

                    //done and record
                    SharedPreferences.Editor edit = context.getSharedPreferences("com.welrerio.homeani_preferences", Context.MODE_PRIVATE).edit();
                    // Storing the flag under this app's package name makes later calls return
                    // early.
                    edit.putBoolean(packageName, true);
                    edit.commit();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch ( Exception e){
                    // Every exception is printed and swallowed, which leaves the flag unset.
                    e.printStackTrace();
                }//catch
            }//run
        }, "SETTINGS_THREAD").start();
    }
}

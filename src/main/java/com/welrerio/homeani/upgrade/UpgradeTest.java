package com.welrerio.homeani.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welrerio.homeani.HLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Asks the update server, on a thread of its own, for the newest version of this package and
 * reports the answer to the handler it was given: 100 with a Bundle (cur_version, latest_version,
 * size, url, release_note) when the server has a newer version, 103 when it has none, 102 when the
 * check fails. The server's address is the application meta-data WELRERIO_UPGRADE_URL; the answer is
 * a properties text with version_code, size, url and release_note.
 */
public class UpgradeTest extends Thread {
    private static final String TAG = "UpgradeTest";
    private static final String META_UPGRADE_URL = "WELRERIO_UPGRADE_URL";
    private static final int TIMEOUT_MS = 15000;

    private static final int MSG_NEW_VERSION = 100;
    private static final int MSG_ERROR = 102;
    private static final int MSG_LATEST = 103;

    private final Context mContext;
    private final Handler mHandler;
    private boolean mStopped;
    private HttpURLConnection mConnection;

    public UpgradeTest(Context context, Handler handler) {
        super(TAG);
        mContext = context;
        mHandler = handler;
    }

    /**
     * Ends a running check. Results already queued on the handler are taken back, so none is
     * handled after this call.
     */
    public void stopUpgrade() {
        HttpURLConnection connection;
        synchronized (this) {
            mStopped = true;
            connection = mConnection;
            mHandler.removeCallbacksAndMessages(this);
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void run() {
        int what = MSG_ERROR;
        Bundle data = null;
        try {
            String packageName = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            int curVersion = pm.getPackageInfo(packageName, 0).versionCode;
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String address = ai.metaData == null ? null : ai.metaData.getString(META_UPGRADE_URL);
            if (address == null) {
                throw new IllegalStateException("no " + META_UPGRADE_URL + " meta-data");
            }
            // The server answers with the newest version of the package it is asked about.
            String query = Uri.parse(address).buildUpon()
                    .appendQueryParameter("package", packageName).build().toString();
            Properties answer = ask(query);
            if (answer != null) {
                int latestVersion = Integer.parseInt(answer.getProperty("version_code").trim());
                if (latestVersion > curVersion) {
                    what = MSG_NEW_VERSION;
                    data = new Bundle();
                    data.putInt("cur_version", curVersion);
                    data.putInt("latest_version", latestVersion);
                    data.putLong("size", Long.parseLong(answer.getProperty("size", "0").trim()));
                    data.putString("url", answer.getProperty("url"));
                    data.putString("release_note", answer.getProperty("release_note"));
                } else {
                    what = MSG_LATEST;
                }
            }
        } catch (Exception e) {
            HLog.i(TAG, "check failed: " + e);
        }
        synchronized (this) {
            if (!mStopped) {
                Message msg = mHandler.obtainMessage(what, this);
                if (data != null) {
                    msg.setData(data);
                }
                mHandler.sendMessage(msg);
            }
        }
    }

    /** Returns the server's answer, or null when the server fails or is not reached. */
    private Properties ask(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        synchronized (this) {
            if (mStopped) {
                return null;
            }
            mConnection = connection;
        }
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                HLog.i(TAG, "server answered " + connection.getResponseCode());
                return null;
            }
            Properties answer = new Properties();
            InputStream in = connection.getInputStream();
            try {
                answer.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}

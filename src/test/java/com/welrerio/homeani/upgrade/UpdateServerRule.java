package com.welrerio.homeani.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the update-server stand-in on a free port of this machine, with a description file the
 * test writes, and points the app's WELRERIO_UPGRADE_URL meta-data at it (or at a server that
 * never answers).
 */
public class UpdateServerRule extends ExternalResource {
    private File mFile;
    private UpdateServer mServer;
    private ServerSocket mSilent;

    @Override
    protected void before() throws Throwable {
        mFile = File.createTempFile("upgrade", ".properties");
        mServer = UpdateServer.start(mFile, 0);
        pointAt(mServer.getUrl());
    }

    private static void pointAt(String url) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("WELRERIO_UPGRADE_URL", url);
    }

    @Override
    protected void after() {
        mServer.stop();
        mFile.delete();
        if (mSilent != null) {
            try {
                mSilent.close();
            } catch (Exception e) {
            }
        }
    }

    /** The newest version the server offers for the app's package. */
    public void offer(int versionCode, long size, String url, String releaseNote) throws Exception {
        Properties description = new Properties();
        description.setProperty("package", "com.welrerio.homeani");
        description.setProperty("version_code", String.valueOf(versionCode));
        description.setProperty("size", String.valueOf(size));
        description.setProperty("url", url);
        description.setProperty("release_note", releaseNote);
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(mFile), "UTF-8")) {
            description.store(out, null);
        }
    }

    /** From now on the address is a server that takes requests and never answers. */
    public void silence() throws Exception {
        mSilent = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        final List<Socket> taken = new ArrayList<Socket>();
        Thread accept = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        taken.add(mSilent.accept());
                    }
                } catch (Exception e) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        pointAt("http://127.0.0.1:" + mSilent.getLocalPort() + "/upgrade");
    }

    /** The server goes away: checks can't reach it any more. */
    public void shutDown() {
        mServer.stop();
    }
}

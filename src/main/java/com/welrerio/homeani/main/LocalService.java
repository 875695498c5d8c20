package com.welrerio.homeani.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's service that runs while the home is paused (SEHomeActivity starts it in onPause and
 * stops it in onResume). A started service keeps the home's process at service priority while
 * another app is in front, so the loaded 3D scene is still there when the user comes back.
 */
public class LocalService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.welrerio.homeani.main;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.IBinder;
import android.provider.MediaStore;

import com.welrerio.homeani.HLog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a thumbnail of each video of the device (the media store's videos) into
 * SEHomeUtils.THUMB_PATH, as <video id>.jpg, for the tv to show; thumbnails of videos that are gone
 * are deleted. The home starts it when it is created. Each start makes one pass on a thread of the
 * service, and the service stops after the last.
 */
public class VideoThumbnailsService extends Service {
    private static final String TAG = "VideoThumbnailsService";
    private static final int THUMB_WIDTH = 256;
    private static final int THUMB_HEIGHT = 192;

    private ExecutorService mWorker;

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                makeThumbnails();
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void makeThumbnails() {
        File dir = new File(SEHomeUtils.THUMB_PATH);
        dir.mkdirs();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, null, null, null);
        if (cursor == null) {
            return;
        }
        Set<String> names = new HashSet<String>();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getLong(0) + ".jpg";
                names.add(name);
                File thumbnail = new File(dir, name);
                if (!thumbnail.exists()) {
                    Bitmap frame = firstFrame(cursor.getString(1));
                    if (frame != null) {
                        Bitmap small = ThumbnailUtils.extractThumbnail(frame, THUMB_WIDTH, THUMB_HEIGHT);
                        SEHomeUtils.saveBitmap(small, thumbnail.getPath(), Bitmap.CompressFormat.JPEG);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        File[] thumbnails = dir.listFiles();
        if (thumbnails != null) {
            for (File thumbnail : thumbnails) {
                if (!names.contains(thumbnail.getName())) {
                    thumbnail.delete();
                }
            }
        }
    }

    /** The video's first frame; null when it can't be read. */
    private Bitmap firstFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            HLog.e(TAG, "no frame of " + path, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    public void onDestroy() {
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

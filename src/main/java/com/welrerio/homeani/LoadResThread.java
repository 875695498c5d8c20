package com.welrerio.homeani;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one background thread that loads resources (icons, images, database rows) away from the
 * GL and UI threads. Its tasks hand their results to the scene as SECommands. Tasks run one at a
 * time in the order they were posted; a delayed one can be cancelled until it starts.
 */
public class LoadResThread extends HandlerThread {
    private static LoadResThread sInstance;
    private final Handler mHandler;

    private LoadResThread() {
        super("LoadResThread");
        start();
        mHandler = new Handler(getLooper());
    }

    /**
     * The thread starts with the first call.
     */
    public static synchronized LoadResThread getInstance() {
        if (sInstance == null) {
            sInstance = new LoadResThread();
        }
        return sInstance;
    }

    public void process(Runnable task) {
        mHandler.post(task);
    }

    public void process(Runnable task, long delay) {
        mHandler.postDelayed(task, delay);
    }

    /**
     * Removes the task if it is still waiting; a task that already started runs to its end.
     */
    public void cancel(Runnable task) {
        mHandler.removeCallbacks(task);
    }
}

package com.welrerio.homeani.scene;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrerio.homeani.R;
import com.welrerio.homeani.event.SEAnimation;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.LocalService;
import com.welrerio.homeani.main.ModelInfo;
import com.welrerio.homeani.main.SEHomeDataBaseHelper;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.main.SERenderView;
import com.welrerio.homeani.main.ScaleGestureDetector;
import com.welrerio.homeani.main.VideoThumbnailsService;
import com.welrerio.homeani.main.WorkSpace;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.shortcut.HomeWidgetHostView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide hub of the 3D home: the GL activity, its surface view and workspace, the
 * current scene, the command queue and frame loop, the wall and cell metrics, touch and pinch
 * input, the app-widget host, and the routing of activity events to the scene.
 * <p>
 * Frames: SERenderView's renderer calls onDrawFrame on the GL thread. Each frame runs every queued
 * command once, drops those that are finished, and has the engine draw; while commands remain the
 * next frame is requested. A frame lasts at least TIME_ONE_FRAME ms.
 * <p>
 * Metrics: at the wall's distance one world unit is one pixel (see SECamera), so a wall is as wide
 * as the viewport; its cells (the scene row's wall_spanX by wall_spanY) share that width, and their
 * height, the gaps, the wall's padding and the dock's (hot seat's) height are the workspace
 * dimensions of the resources.
 */
public class SESceneManager {
    /** Frame time in ms. */
    public static int TIME_ONE_FRAME = 20;
    private static final int APPWIDGET_HOST_ID = 1024;
    private static SESceneManager sInstance;

    public int mCellCountX;
    public int mCellCountY;
    public float mCellWidth;
    public float mCellHeight;
    public float mWidthGap;
    public float mHeightGap;
    public float mHotSeatHeight;
    public float mWallWidth;
    public float mWallHeight;
    public float mWallPaddingLeft;
    public float mWallPaddingRight;
    public float mWallPaddingTop;
    public float mWallPaddingBottom;
    public List<SESceneManager.TimeChangeCallBack> mTimeCallBacks = new CopyOnWriteArrayList<TimeChangeCallBack>();

    private Activity mGLActivity;
    private SERenderView mRenderView;
    private WorkSpace mWorkSpace;
    private Handler mHandler;
    private volatile SE3DScene mCurrentScene;
    private SESceneInfo mSceneInfo;
    private final ModelObjectsManager mModelObjectsManager = new ModelObjectsManager();
    private final List<SECommand> mCommands = new ArrayList<SECommand>();
    private final Object mFrameLock = new Object();
    private AppMenuChangeListener mAppMenuChangeListener;
    private ScaleGestureDetector.OnScaleGestureListener mScaleListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private AppWidgetHost mAppWidgetHost;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final SE3DScene scene = mCurrentScene;
            final int type = msg.what;
            final Object value = msg.obj;
            if (scene != null) {
                new SECommand(scene) {
                    @Override
                    public void run() {
                        scene.handleMessage(type, value);
                    }
                }.execute();
            }
        }
    };
    private volatile TextView mFPSView;
    private int mFPSFrames;
    private long mFPSStart;

    public interface AppMenuChangeListener {
        void onAppMenuChange(boolean state);

        void onWallpaperOffset(float xOffset);
    }

    /**
     * A scene that keeps the models it shows in step with model_info.
     */
    public interface ModelChangeCallBack {
        void onAddModelToDB(ModelInfo modelInfo);

        void onRemoveModelToDB(String modelName);
    }

    public interface TimeChangeCallBack {
        void onTimeChanged();
    }

    private SESceneManager() {
    }

    public static synchronized SESceneManager getInstance() {
        if (sInstance == null) {
            sInstance = new SESceneManager();
        }
        return sInstance;
    }

    // ---- the activity and its views

    public void setGLActivity(Activity activity) {
        mGLActivity = activity;
    }

    public Activity getGLActivity() {
        return mGLActivity;
    }

    /**
     * The application's context, which outlives the activity.
     */
    public Context getContext() {
        return mGLActivity == null ? null : mGLActivity.getApplicationContext();
    }

    public void setGLSurfaceView(SERenderView view) {
        mRenderView = view;
    }

    public SERenderView getGLSurfaceView() {
        return mRenderView;
    }

    public void setWorkSpace(WorkSpace workSpace) {
        mWorkSpace = workSpace;
    }

    public WorkSpace getWorkSpace() {
        return mWorkSpace;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public float getScreenDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public boolean isScreenLarge() {
        int size = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---- scenes

    public SE3DScene getCurrentScene() {
        return mCurrentScene;
    }

    /**
     * A model added to model_info reaches the current scene, when it keeps its models in step.
     */
    public void onModelAdded(ModelInfo modelInfo) {
        if (mCurrentScene instanceof ModelChangeCallBack) {
            ((ModelChangeCallBack) mCurrentScene).onAddModelToDB(modelInfo);
        }
    }

    public void onModelRemoved(String modelName) {
        if (mCurrentScene instanceof ModelChangeCallBack) {
            ((ModelChangeCallBack) mCurrentScene).onRemoveModelToDB(modelName);
        }
    }

    /**
     * The first call with a name makes the scene of its scene_info row (the row's className with
     * its (String) constructor, the camera of its camrea_info row) and starts it; later calls with
     * the name of the current scene do nothing.
     */
    public void setCurrentScene(String sceneName) {
        if (mCurrentScene != null && mCurrentScene.mSceneName.equals(sceneName)) {
            return;
        }
        SESceneInfo info = SESceneInfo.CreateFromDB(getWritableDatabases(), sceneName);
        if (info == null) {
            return;
        }
        SE3DScene scene;
        try {
            scene = (SE3DScene) Class.forName(info.mClassName).getConstructor(String.class).newInstance(sceneName);
        } catch (Exception e) {
            throw new IllegalStateException("cannot make scene " + sceneName, e);
        }
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        mSceneInfo = info;
        scene.setCamera(info.createCamera(dm.widthPixels, dm.heightPixels));
        updateMetrics(dm.widthPixels);
        mCurrentScene = scene;
        scene.onSceneStart();
    }

    private void updateMetrics(int width) {
        Resources res = getContext().getResources();
        mCellCountX = mSceneInfo.mWallSpanX;
        mCellCountY = mSceneInfo.mWallSpanY;
        mWidthGap = res.getDimension(R.dimen.workspace_width_gap);
        mHeightGap = res.getDimension(R.dimen.workspace_height_gap);
        mWallPaddingLeft = res.getDimension(R.dimen.workspace_PaddingLeft);
        mWallPaddingRight = res.getDimension(R.dimen.workspace_PaddingRight);
        mWallPaddingTop = res.getDimension(R.dimen.workspace_PaddingTop);
        mWallPaddingBottom = res.getDimension(R.dimen.workspace_PaddingBottom);
        mHotSeatHeight = res.getDimension(R.dimen.hotseat_height);
        mCellHeight = res.getDimension(R.dimen.workspace_cell_height);
        mWallWidth = width;
        mCellWidth = (mWallWidth - mWallPaddingLeft - mWallPaddingRight) / mCellCountX - mWidthGap;
        mWallHeight = mWallPaddingTop + mWallPaddingBottom + mCellCountY * (mCellHeight + mHeightGap);
    }

    /**
     * The surface's size: the camera's viewport and the metrics follow it. GL thread.
     */
    public void onSurfaceChanged(int width, int height) {
        SE3DScene scene = mCurrentScene;
        if (scene != null) {
            scene.getCamera().setViewport(width, height);
            updateMetrics(width);
        }
    }

    public ModelObjectsManager getModelObjectsManager() {
        return mModelObjectsManager;
    }

    /**
     * The app's database, or null when it cannot be opened.
     */
    public static SQLiteDatabase getWritableDatabases() {
        try {
            return SEHomeDataBaseHelper.getInstance(getInstance().getContext()).getWritableDatabase();
        } catch (Exception e) {
            return null;
        }
    }

    public static void setMainScene_JNI(String sceneName) {
        NativeEngine.setMainScene(sceneName);
    }

    // ---- commands and frames

    /**
     * Queues a command for the GL thread, once, and asks for a frame. Any thread may call it, also
     * a command while it runs.
     */
    public void addCommand(SECommand command) {
        synchronized (mCommands) {
            if (!mCommands.contains(command)) {
                mCommands.add(command);
            }
        }
        requestRender();
    }

    private void requestRender() {
        SERenderView view = mRenderView;
        if (view != null) {
            view.requestRender();
        }
    }

    /**
     * Stops the queued animations of obj.
     */
    public void stopAnimations(SEObject obj) {
        List<SECommand> commands;
        synchronized (mCommands) {
            commands = new ArrayList<SECommand>(mCommands);
        }
        for (SECommand command : commands) {
            if (command instanceof SEAnimation && ((SEAnimation) command).getObject() == obj) {
                command.stop();
            }
        }
    }

    /**
     * One frame, on the GL thread. Frames never overlap, also while an old surface view's thread
     * ends and a new one's starts.
     */
    public void onDrawFrame() {
        boolean more;
        long start = System.currentTimeMillis();
        synchronized (mFrameLock) {
            List<SECommand> commands;
            synchronized (mCommands) {
                commands = new ArrayList<SECommand>(mCommands);
            }
            for (SECommand command : commands) {
                command.run();
            }
            synchronized (mCommands) {
                for (SECommand command : commands) {
                    if (command.isFinish()) {
                        mCommands.remove(command);
                    }
                }
                more = !mCommands.isEmpty();
            }
            NativeEngine.drawFrame();
            countFrame();
        }
        if (more) {
            long wait = start + TIME_ONE_FRAME - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            requestRender();
        }
    }

    public void runInUIThread(Runnable r) {
        mUIHandler.post(r);
    }

    // ---- frame rate overlay

    public void showFPSView() {
        runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (mWorkSpace == null) {
                    return;
                }
                if (mFPSView == null) {
                    mFPSView = new TextView(getContext());
                    mFPSView.setTextColor(Color.YELLOW);
                    mFPSView.setBackgroundColor(0x80000000);
                }
                if (mFPSView.getParent() != mWorkSpace) {
                    if (mFPSView.getParent() != null) {
                        ((FrameLayout) mFPSView.getParent()).removeView(mFPSView);
                    }
                    mWorkSpace.addView(mFPSView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
                }
            }
        });
    }

    public void clearFPSView() {
        runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (mFPSView != null && mFPSView.getParent() != null) {
                    ((FrameLayout) mFPSView.getParent()).removeView(mFPSView);
                }
                mFPSView = null;
            }
        });
    }

    private void countFrame() {
        long now = System.currentTimeMillis();
        mFPSFrames++;
        if (now - mFPSStart >= 1000) {
            final int fps = (int) (mFPSFrames * 1000 / (now - mFPSStart));
            mFPSFrames = 0;
            mFPSStart = now;
            if (mFPSView == null) {
                return;
            }
            runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (mFPSView != null) {
                        mFPSView.setText("FPS " + fps);
                    }
                }
            });
        }
    }

    // ---- input

    public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener l) {
        mScaleListener = l;
    }

    /**
     * From the workspace, on the UI thread: pinches go to the scale listener, and a copy of the
     * event to the current scene on the GL thread.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mScaleGestureDetector == null) {
            mScaleGestureDetector = new ScaleGestureDetector(getContext(),
                    new ScaleGestureDetector.OnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            ScaleGestureDetector.OnScaleGestureListener l = mScaleListener;
                            return l != null && l.onScale(detector);
                        }

                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector) {
                            ScaleGestureDetector.OnScaleGestureListener l = mScaleListener;
                            return l != null && l.onScaleBegin(detector);
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector) {
                            ScaleGestureDetector.OnScaleGestureListener l = mScaleListener;
                            if (l != null) {
                                l.onScaleEnd(detector);
                            }
                        }
                    });
        }
        mScaleGestureDetector.onTouchEvent(event);
        final SE3DScene scene = mCurrentScene;
        SERenderView view = mRenderView;
        if (scene == null || view == null) {
            return false;
        }
        final MotionEvent copy = MotionEvent.obtain(event);
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (mFrameLock) {
                    scene.dispatchTouchEvent(copy);
                }
                copy.recycle();
            }
        });
        return true;
    }

    public void dispatchMotionEvent_JNI(int action, int x, int y, float velocityX, float velocityY) {
        NativeEngine.dispatchMotionEvent(action, x, y, velocityX, velocityY);
    }

    public void wallpaperScale_JNI(int phase, float scale) {
        NativeEngine.scaleWallpaper(phase, scale);
    }

    // ---- wallpaper and app menu

    public void setApplicationMenuListener(SESceneManager.AppMenuChangeListener l) {
        mAppMenuChangeListener = l;
    }

    /**
     * The app drawer opened (true) or closed.
     */
    public void notifyAppMenuChange(boolean show) {
        if (mAppMenuChangeListener != null) {
            mAppMenuChangeListener.onAppMenuChange(show);
        }
    }

    /**
     * xOffset runs from 0 (first wall) to 1 (last wall).
     */
    public void setWallpaperOffset(int wallCount, float xOffset, float yOffset) {
        if (mAppMenuChangeListener != null) {
            mAppMenuChangeListener.onWallpaperOffset(xOffset);
        }
        NativeEngine.setWallpaperOffset(wallCount, xOffset, yOffset);
    }

    // ---- messages to the scene

    /**
     * The current scene's handleMessage(type, msg) runs later as a command; pending messages of a
     * type can be removed until then.
     */
    public void handleMessage(int type, Object msg) {
        mUIHandler.sendMessage(mUIHandler.obtainMessage(type, msg));
    }

    public void removeMessage(int type) {
        mUIHandler.removeMessages(type);
    }

    // ---- activities, services and widgets

    /**
     * False when no activity handles the intent.
     */
    public boolean startActivity(Intent intent) {
        try {
            mGLActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The result comes back through onActivityResult; false when no activity handles the intent.
     */
    public boolean startActivityForResult(Intent intent, int requestCode) {
        try {
            mGLActivity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public void startLocalService() {
        getContext().startService(new Intent(getContext(), LocalService.class));
    }

    public void stopLocalService() {
        getContext().stopService(new Intent(getContext(), LocalService.class));
    }

    public void startVideoThumbnailsService() {
        getContext().startService(new Intent(getContext(), VideoThumbnailsService.class));
    }

    /**
     * The home's widget host: its views are HomeWidgetHostViews. It listens for widget updates
     * while the home is resumed.
     */
    public AppWidgetHost getAppWidgetHost() {
        if (mAppWidgetHost == null) {
            mAppWidgetHost = new AppWidgetHost(getContext(), APPWIDGET_HOST_ID) {
                @Override
                protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
                        AppWidgetProviderInfo appWidget) {
                    return new HomeWidgetHostView(context);
                }
            };
            mAppWidgetHost.startListening();
        }
        return mAppWidgetHost;
    }

    public AppWidgetManager getAppWidgetManager() {
        return AppWidgetManager.getInstance(getContext());
    }

    /**
     * A cell-sized texture: the icon (the bitmap, else the drawable) over its label; the label
     * alone when there is neither.
     */
    public Bitmap getAppIconBitmap(Bitmap icon, Drawable drawable, String label) {
        int w = (int) mCellWidth;
        int h = (int) mCellHeight;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * getScreenDensity());
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        int textHeight = label == null ? 0 : (int) Math.ceil(paint.getFontSpacing());
        if (icon != null || drawable != null) {
            int size = Math.min(w, h - textHeight) * 3 / 4;
            Rect dst = new Rect((w - size) / 2, (h - textHeight - size) / 2, (w + size) / 2,
                    (h - textHeight + size) / 2);
            if (icon != null) {
                canvas.drawBitmap(icon, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
            } else {
                drawable.setBounds(dst);
                drawable.draw(canvas);
            }
        }
        if (label != null) {
            String text = TextUtils.ellipsize(label, paint, w, TextUtils.TruncateAt.END).toString();
            float baseline = icon == null && drawable == null ? (h - paint.ascent() - paint.descent()) / 2
                    : h - textHeight - paint.ascent();
            canvas.drawText(text, w / 2f, baseline, paint);
        }
        return bitmap;
    }

    public Bitmap getAppIconBitmap(ResolveInfo resolveInfo) {
        Context context = getContext();
        return getAppIconBitmap(null, SEHomeUtils.getAppIcon(context, resolveInfo),
                SEHomeUtils.getAppLable(context, resolveInfo));
    }

    // ---- activity events, handed to the current scene

    public Dialog onCreateDialog(int id) {
        SE3DScene scene = mCurrentScene;
        return scene == null ? null : scene.onCreateDialog(id);
    }

    public void onPrepareDialog(int id, Dialog dialog) {
        SE3DScene scene = mCurrentScene;
        if (scene != null) {
            scene.onPrepareDialog(id, dialog);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SE3DScene scene = mCurrentScene;
        if (scene != null && scene.getContentObject() != null) {
            scene.getContentObject().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityResume() {
        if (mAppWidgetHost != null) {
            mAppWidgetHost.startListening();
        }
        SE3DScene scene = mCurrentScene;
        if (scene != null) {
            scene.onActivityResume();
        }
    }

    /**
     * Widgets are not updated while the home is paused.
     */
    public void onActivityPause() {
        if (mAppWidgetHost != null) {
            mAppWidgetHost.stopListening();
        }
    }

    /**
     * A new surface view shows the scene that was kept.
     */
    public void onActivityRestart() {
        SE3DScene scene = mCurrentScene;
        if (scene != null && scene.getContentObject() != null) {
            scene.getContentObject().onActivityRestart();
        }
    }

    public void onActivityDestroy() {
        SE3DScene scene = mCurrentScene;
        if (scene != null && scene.getContentObject() != null) {
            scene.getContentObject().onActivityDestory();
        }
    }

    /**
     * The back key, on the GL thread; the home never finishes on it.
     */
    public void handleBackKey() {
        final SE3DScene scene = mCurrentScene;
        if (scene != null) {
            new SECommand(scene) {
                @Override
                public void run() {
                    scene.handleBackKey(null);
                }
            }.execute();
        }
    }

    /**
     * The home intent while the home shows, on the GL thread.
     */
    public void onNewIntent(final Intent intent) {
        final SE3DScene scene = mCurrentScene;
        if (scene != null) {
            new SECommand(scene) {
                @Override
                public void run() {
                    scene.onNewIntent(intent);
                }
            }.execute();
        }
    }
}

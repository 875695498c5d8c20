package com.welrerio.homeani.scene;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SEHomeDataBaseHelper;
import com.welrerio.homeani.main.SERenderView;
import com.welrerio.homeani.main.WorkSpace;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A plain activity showing R.layout.main, whose WorkSpace holds an SERenderView given to the
 * scene manager, with a scene (a bare SE3DScene by default) made current from a scene row of its
 * own. The singletons (scene manager, database helper, engine) are forgotten first, as a new
 * process would have them; the old database is closed.
 */
class GLScene {
    final Activity mActivity;
    final WorkSpace mWorkSpace;
    final SE3DScene mScene;

    GLScene() throws Exception {
        this(SE3DScene.class);
    }

    /** sceneClass has a public (String) constructor. */
    GLScene(Class<? extends SE3DScene> sceneClass) throws Exception {
        forget(SESceneManager.class, "sInstance");
        SEHomeDataBaseHelper helper = forget(SEHomeDataBaseHelper.class, "mSEHomeDataBaseHelper");
        if (helper != null) {
            helper.close();
        }
        for (Field f : NativeEngine.class.getDeclaredFields()) {
            if (Map.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                ((Map<?, ?>) f.get(null)).clear();
            }
        }
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mActivity.setContentView(R.layout.main);
        SESceneManager manager = SESceneManager.getInstance();
        manager.setGLActivity(mActivity);
        mWorkSpace = (WorkSpace) mActivity.findViewById(R.id.workspace);
        manager.setWorkSpace(mWorkSpace);

        SQLiteDatabase db = SESceneManager.getWritableDatabases();
        SESceneInfo info = new SESceneInfo();
        info.mClassName = sceneClass.getName();
        info.mSceneName = sceneClass.getSimpleName();
        info.mLocation = new SEVector.SEVector3f(0, 0, 0);
        info.mZAxis = new SEVector.SEVector3f(0, -1, 0);
        info.mUp = new SEVector.SEVector3f(0, 0, 1);
        info.saveToDB(db);
        manager.setCurrentScene(info.mSceneName);
        mScene = manager.getCurrentScene();

        SERenderView view = new SERenderView(mActivity, true);
        mWorkSpace.addView(view);
        manager.setGLSurfaceView(view);
        sync();
    }

    /** Sets the static field to null and returns what it held. */
    @SuppressWarnings("unchecked")
    private static <T> T forget(Class<T> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        T old = (T) f.get(null);
        f.set(null, null);
        return old;
    }

    /**
     * Runs r as a command on the GL thread and waits for it. The command is queued from the GL
     * thread's event queue, so touches queued before have been handled when it runs.
     */
    void onGL(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        SESceneManager.getInstance().getGLSurfaceView().queueEvent(new Runnable() {
            @Override
            public void run() {
                new SECommand(mScene) {
                    @Override
                    public void run() {
                        r.run();
                        done.countDown();
                    }
                }.execute();
            }
        });
        assertTrue("the GL thread ran the command", done.await(5, TimeUnit.SECONDS));
    }

    /** Waits until what was queued before (commands, touches) has run once. */
    void sync() throws InterruptedException {
        onGL(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Waits until the loader thread has run the tasks that are due by Robolectric's clock (they
     * run in time order, before a task posted now), then until the commands they queued have run.
     */
    void syncLoader() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue("the loader thread ran the task", done.await(5, TimeUnit.SECONDS));
        sync();
    }
}

package com.welrerio.homeani;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SEHomeActivity;
import com.welrerio.homeani.main.SEHomeDataBaseHelper;
import com.welrerio.homeani.main.SEHomeProvider;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.LauncherModel;
import com.welrerio.homeani.widget3D.NormalObject;
import com.welrerio.homeani.widget3D.ObjectInfo;
import com.welrerio.homeani.widget3D.Wall;
import com.welrerio.market.db.MarketDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives the home in Robolectric as a user would: starts SEHomeActivity as a new process would
 * and waits until its scene has loaded; lets the GL thread, the loader thread and the main looper
 * run until nothing is left to do; touches the screen (tap, long press, drag, pinch) at points or
 * on objects; presses Menu, Back and Home. Time passes on Robolectric's clock, which the loader
 * thread's delayed tasks (long press, wall turns) follow.
 */
public final class HomeTestSupport {
    public final ActivityController<SEHomeActivity> controller;
    public final SEHomeActivity activity;
    public final SE3DHomeScene scene;
    private long mDownTime;
    private int mFingerX;
    private int mFingerY;

    private HomeTestSupport(ActivityController<SEHomeActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.scene = (SE3DHomeScene) SESceneManager.getInstance().getCurrentScene();
    }

    /** Starts the home (create, start, resume, shown) in a new process and waits until its scene has loaded. */
    public static HomeTestSupport start() {
        newProcess();
        return startInThisProcess();
    }

    /** Starts the home in the process as it is. */
    public static HomeTestSupport startInThisProcess() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        HomeTestSupport home8 = new HomeTestSupport(
                Robolectric.buildActivity(SEHomeActivity.class, home).create().start().resume().visible());
        for (int i = 0; i < 2000 && !home8.loaded(); i++) {
            home8.idleMain();
            sleep(5);
        }
        assertTrue("the scene loaded", home8.loaded());
        home8.settle();
        return home8;
    }

    private boolean loaded() {
        return scene != null && ReflectionHelpers.<Boolean>getField(scene, "mLoadCompleted");
    }

    /**
     * A new process: the process-wide singletons are forgotten (Robolectric keeps static fields
     * from one test to the next), then the home's provider is created, as Android does before
     * anything else of the app runs.
     */
    public static void newProcess() {
        SEHomeDataBaseHelper helper = ReflectionHelpers.getStaticField(SEHomeDataBaseHelper.class, "mSEHomeDataBaseHelper");
        if (helper != null) {
            helper.close();
        }
        LoadResThread loader = ReflectionHelpers.getStaticField(LoadResThread.class, "sInstance");
        if (loader != null) {
            loader.quit();
        }
        MarketDatabaseHelper market = ReflectionHelpers.getStaticField(MarketDatabaseHelper.class, "sInstance");
        if (market != null) {
            market.close();
        }
        ReflectionHelpers.setStaticField(MarketDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SEHomeDataBaseHelper.class, "mSEHomeDataBaseHelper", null);
        ReflectionHelpers.setStaticField(LoadResThread.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SESceneManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LauncherModel.class, "sInstance", null);
        for (Field f : NativeEngine.class.getDeclaredFields()) {
            if (Map.class.isAssignableFrom(f.getType())) {
                ((Map<?, ?>) ReflectionHelpers.getStaticField(f)).clear();
            }
        }
        Robolectric.setupContentProvider(SEHomeProvider.class, "com.welrerio.homeani.provider");
    }

    /** Installs an app whose activity cls is listed as a launcher activity. */
    public static ComponentName installApp(String pkg, String cls) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        return component;
    }

    /** An activity's result, delivered to the home as the system does. */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        settle();
    }

    /** The screen point of the middle of a cell of a wall. */
    public int[] cell(Wall wall, int x, int y) {
        ObjectInfo.ObjectSlot slot = new ObjectInfo.ObjectSlot();
        slot.mStartX = x;
        slot.mStartY = y;
        slot.mSpanX = 1;
        slot.mSpanY = 1;
        SEVector.SEVector3f at = wall.getAbsoluteTranslate().add(wall.getSlotTransParas(slot).mTranslate);
        SEVector.SEVector2i p = scene.getCamera().worldToScreenCoordinate(at);
        return new int[] { p.getX(), p.getY() };
    }

    /** The selection screen's answer (request 3): apps (type 0) and shortcut makers (type 1). */
    public void select(int type, ComponentName... components) {
        Parcelable[] items = new Parcelable[components.length];
        for (int i = 0; i < components.length; i++) {
            Bundle item = new Bundle();
            item.putInt("iteminfotype", type);
            item.putParcelable("parcelable", components[i]);
            items[i] = item;
        }
        activityResult(3, Activity.RESULT_OK, new Intent().putExtra("selecteditems", items));
    }

    /** Pauses, stops and destroys the home. */
    public void stop() {
        controller.pause().stop().destroy();
        idleMain();
    }

    // ---- letting the threads run

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs r on the GL thread, after what was queued there before, and waits for it. */
    public void onGL(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        new SECommand(scene) {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        }.execute();
        await(done, "the GL thread");
    }

    private void syncLoader() {
        final CountDownLatch done = new CountDownLatch(1);
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        await(done, "the loader thread");
    }

    private void await(CountDownLatch latch, String what) {
        for (int i = 0; i < 1000; i++) {
            try {
                if (latch.await(10, TimeUnit.MILLISECONDS)) {
                    return;
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A thread may be waiting for the main looper (runInUIThread, dialogs).
            idleMain();
        }
        throw new AssertionError(what + " did not get there");
    }

    private int pendingCommands() {
        List<?> commands = ReflectionHelpers.getField(SESceneManager.getInstance(), "mCommands");
        synchronized (commands) {
            return commands.size();
        }
    }

    /**
     * Lets the GL thread, the loader thread and the main looper run until the command queue is
     * empty and none of them has anything left to do now.
     */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 2000 && quiet < 2; i++) {
            idleMain();
            syncLoader();
            onGL(new Runnable() {
                @Override
                public void run() {
                }
            });
            idleMain();
            boolean busy = pendingCommands() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            if (busy) {
                sleep(5);
            }
        }
    }

    /** Lets ms pass on the clock, step by step, with the threads running meanwhile. */
    public void pass(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            settle();
        }
    }

    // ---- touches

    private View workspace() {
        return activity.findViewById(R.id.workspace);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        workspace().dispatchTouchEvent(event);
        event.recycle();
        settle();
    }

    /** The screen point of an object's centre, as the camera shows it. */
    public int[] screenPoint(SEObject object) {
        SEVector.SEVector2i p = scene.getCamera().worldToScreenCoordinate(object.getAbsoluteTranslate());
        return new int[] { p.getX(), p.getY() };
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        pass(50);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void tap(SEObject object) {
        int[] p = screenPoint(object);
        tap(p[0], p[1]);
    }

    /** Presses until the long press has happened; the finger stays down. */
    public void press(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        mFingerX = x;
        mFingerY = y;
        pass(ViewConfiguration.getLongPressTimeout() + 100);
    }

    public void press(SEObject object) {
        int[] p = screenPoint(object);
        press(p[0], p[1]);
    }

    /** Moves the finger that is down to (x, y), in steps. */
    public void moveTo(int x, int y) {
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(MotionEvent.ACTION_MOVE, mFingerX + (x - mFingerX) * i / 10f, mFingerY + (y - mFingerY) * i / 10f);
        }
        mFingerX = x;
        mFingerY = y;
    }

    /** Lifts the finger that is down. */
    public void release() {
        touch(MotionEvent.ACTION_UP, mFingerX, mFingerY);
    }

    /** A long press released where it began. */
    public void longPress(SEObject object) {
        press(object);
        release();
    }

    /** An object dragged to (x, y) and dropped there. */
    public void drag(SEObject object, int x, int y) {
        press(object);
        moveTo(x, y);
        release();
    }

    /** A quick swipe without a long press (scrolls the walls). */
    public void swipe(int fromX, int fromY, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        mFingerX = fromX;
        mFingerY = fromY;
        moveTo(toX, toY);
        release();
    }

    /**
     * Two fingers one above the other around the screen centre, from fromSpan apart to toSpan
     * apart.
     */
    public void pinch(int fromSpan, int toSpan) {
        float cx = workspace().getWidth() / 2f;
        float cy = workspace().getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pinchEvent(down, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan);
        pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy,
                fromSpan);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pinchEvent(down, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10f);
        }
        pinchEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy,
                toSpan);
        pinchEvent(down, MotionEvent.ACTION_UP, 1, cx, cy, toSpan);
    }

    private void pinchEvent(long down, int action, int pointers, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx;
            coords[i].y = cy + (i == 0 ? -span / 2 : span / 2);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        workspace().dispatchTouchEvent(event);
        event.recycle();
        settle();
    }

    // ---- keys

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    public void pressMenu() {
        key(KeyEvent.KEYCODE_MENU);
    }

    /** Menu, then the popup's option of that id. */
    public void menu(int optionId) {
        pressMenu();
        PopupWindow popup = ReflectionHelpers.getField(activity, "popMenu");
        popup.getContentView().findViewById(optionId).performClick();
        settle();
    }

    public void pressBack() {
        activity.onBackPressed();
        settle();
    }

    /** The Home key while the home shows: the launcher gets the home intent again. */
    public void pressHome() {
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
    }

    // ---- the object tree

    /** The objects of a class in the scene, in tree order. */
    public <T> List<T> find(Class<T> cls) {
        List<T> found = new ArrayList<T>();
        collect(scene.getContentObject(), cls, found);
        return found;
    }

    private static <T> void collect(SEObject object, Class<T> cls, List<T> found) {
        if (cls.isInstance(object)) {
            found.add(cls.cast(object));
        }
        if (object instanceof SEObjectGroup) {
            for (SEObject child : ((SEObjectGroup) object).mChildObjects) {
                collect(child, cls, found);
            }
        }
    }

    /** The tree: one line an object with its class, name, index and slot, children indented. */
    public String tree() {
        StringBuilder sb = new StringBuilder();
        tree(scene.getContentObject(), "", sb);
        return sb.toString();
    }

    private static void tree(SEObject object, String indent, StringBuilder sb) {
        sb.append(indent).append(object.getClass().getSimpleName()).append(' ').append(object.mName).append(' ')
                .append(object.getIndex());
        if (object instanceof NormalObject && ((NormalObject) object).getObjectSlot() != null) {
            ObjectInfo.ObjectSlot s = ((NormalObject) object).getObjectSlot();
            sb.append(" slot ").append(s.mSlotIndex).append(" (").append(s.mStartX).append(',').append(s.mStartY)
                    .append(' ').append(s.mSpanX).append('x').append(s.mSpanY).append(')');
        }
        sb.append('\n');
        if (object instanceof SEObjectGroup) {
            for (SEObject child : ((SEObjectGroup) object).mChildObjects) {
                tree(child, indent + "  ", sb);
            }
        }
    }
}

/*
 * Drives touch events through the WorkSpace of a GLScene and reads the result from mClicks, which
 * the listeners of two rectangles fill in the order they fire. setUp builds a root group holding a
 * front and a back square, attaches them on the GL thread, and takes the camera's centre as the
 * touch point. Each touch is dispatched on the test thread and then waited for with sync, so every
 * assertion sees what the GL thread did with it. The long-press test moves Robolectric's clock
 * forward and calls syncLoader, so the tasks due by then, and the commands they queue, have run
 * before the finger lifts.
 */
package com.welrerio.homeani.scene;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrerio.homeani.SEVector.SERect3D;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.object3D.SEObjectGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Touches through the WorkSpace reach the scene on the GL thread: the object nearest the camera
 * under the finger gets them, a touch delegate gets them all, and the object turns them into a
 * click or a long click.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTouchTest {
    /**
     * A new GLScene for each test, so the scene manager, database and engine state of one test
     * never reach the next.
     */
    private GLScene mGL;
    /**
     * Entries are "click <name>" or "long <name>"; tests compare its toString, so both the order
     * and the count of clicks matter.
     */
    private final List<String> mClicks = new ArrayList<String>();
    private SEObjectGroup mRoot;
    private SEObject mFront;
    private SEObject mBack;
    /**
     * The camera's centre in pixels, set in setUp once the objects are in place; both squares sit
     * on the axis, so this point falls on both.
     */
    private int mX;
    private int mY;

    /**
     * Builds a 200 by 200 image square named name, moved to y on the y axis; the GLScene camera
     * sits at the origin and looks along y, so 300 is nearer than 600. Both listeners log the name
     * of the object they are called with.
     */
    private SEObject rectangle(String name, float y) {
        SEObject obj = new SEObject(mGL.mScene, name);
        SEObjectFactory.createRectangle(obj, new SERect3D(200, 200), SEObjectData.IMAGE_TYPE.IMAGE, name, name, null,
                null, true);
        obj.setTranslate(new SEVector3f(0, y, 0), false);
        obj.setOnClickListener(new SEObject.OnTouchListener() {
            @Override
            public void run(SEObject o) {
                mClicks.add("click " + o.mName);
            }
        });
        obj.setOnLongClickListener(new SEObject.OnTouchListener() {
            @Override
            public void run(SEObject o) {
                mClicks.add("long " + o.mName);
            }
        });
        return obj;
    }

    /** Two squares straight ahead, one behind the other; the one behind is added last. */
    @Before
    public void setUp() throws Exception {
        mGL = new GLScene();
        mRoot = new SEObjectGroup(mGL.mScene, "root");
        // front is nearer the camera, while back is added to the root last, so a pick that took
        // the latest child rather than the nearest would report back.
        mFront = rectangle("front", 300);
        mBack = rectangle("back", 600);
        // The tree is changed only inside a command on the GL thread; onGL blocks until that
        // command has run, so the camera size read below is taken after the content is set.
        mGL.onGL(new Runnable() {
            @Override
            public void run() {
                mGL.mScene.setContentObject(mRoot);
                mRoot.render();
                mRoot.addChild(mFront, true);
                mRoot.addChild(mBack, true);
            }
        });
        mX = mGL.mScene.getCamera().getWidth() / 2;
        mY = mGL.mScene.getCamera().getHeight() / 2;
    }

    /**
     * Down time and event time are both now, so every event stands alone in time; sync runs an
     * empty command from the GL thread's event queue, which returns only once this touch has been
     * handled there.
     */
    private void touch(int action, int x, int y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mGL.mWorkSpace.dispatchTouchEvent(event);
        event.recycle();
        mGL.sync();
    }

    @Test
    public void aTapClicksTheFrontOfTwoOverlappingObjects() throws Exception {
        touch(MotionEvent.ACTION_DOWN, mX, mY);
        touch(MotionEvent.ACTION_UP, mX, mY);
        assertEquals("[click front]", mClicks.toString());
    }

    @Test
    public void aPartThatIsNoEntiretyIsPickedAsItsParent() throws Exception {
        // Hiding front lets the pick reach back; back marked not an entirety must hand the touch
        // to its parent, so root gets its own click listener and the expected log names root, not
        // back.
        mGL.onGL(new Runnable() {
            @Override
            public void run() {
                mFront.setVisible(false, true);
                mBack.setIsEntirety_JNI(false);
                mRoot.setOnClickListener(new SEObject.OnTouchListener() {
                    @Override
                    public void run(SEObject o) {
                        mClicks.add("click " + o.mName);
                    }
                });
            }
        });
        touch(MotionEvent.ACTION_DOWN, mX, mY);
        touch(MotionEvent.ACTION_UP, mX, mY);
        assertEquals("[click root]", mClicks.toString());
    }

    @Test
    public void aTouchDelegateTakesEveryEvent() throws Exception {
        final List<Integer> actions = new ArrayList<Integer>();
        mGL.mScene.setTouchDelegate(new SEObject(mGL.mScene, "delegate") {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                actions.add(event.getAction());
                return true;
            }
        });
        // Moving slop + 1 pixels takes the finger just past the touch slop, so the move counts as
        // a real move and not as jitter.
        int slop = ViewConfiguration.get(mGL.mActivity).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, mX, mY);
        touch(MotionEvent.ACTION_MOVE, mX + slop + 1, mY);
        touch(MotionEvent.ACTION_UP, mX + slop + 1, mY);
        assertEquals("[0, 2, 1]", actions.toString());
        assertEquals(0, mClicks.size());

        // With the delegate gone, the same tap at the centre goes back to normal picking and
        // clicks the front square.
        mGL.mScene.removeTouchDelegate();
        touch(MotionEvent.ACTION_DOWN, mX, mY);
        touch(MotionEvent.ACTION_UP, mX, mY);
        assertEquals("[click front]", mClicks.toString());
    }

    @Test
    public void aLongPressLongClicksAndAMoveCancelsBoth() throws Exception {
        touch(MotionEvent.ACTION_DOWN, mX, mY);
        // Moving the clock 10 ms past the long-press timeout makes the long-press task due;
        // syncLoader lets the loader thread run it and waits for the command it queues, so the
        // long click is logged before the up, and the up then adds no click.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        mGL.syncLoader();
        touch(MotionEvent.ACTION_UP, mX, mY);
        assertEquals("[long front]", mClicks.toString());

        mClicks.clear();
        int slop = ViewConfiguration.get(mGL.mActivity).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, mX, mY);
        // A move past the slop before the timeout passes cancels both outcomes: nothing is logged
        // although the same time then passes.
        touch(MotionEvent.ACTION_MOVE, mX, mY + slop + 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        mGL.syncLoader();
        touch(MotionEvent.ACTION_UP, mX, mY + slop + 1);
        assertEquals("[]", mClicks.toString());
    }
}

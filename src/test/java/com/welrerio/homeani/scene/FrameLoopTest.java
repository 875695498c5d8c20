/*
 * Runs the scene's frame loop on its GL thread through GLScene, built with MessageScene, and
 * checks the results from the test thread. A test starts work with execute, onGL or the scene
 * manager's handleMessage. It then waits on latches that are counted down from the GL thread and
 * calls mGL.sync before it reads state. Anonymous subclasses override runPatch or the command's
 * hooks to record each frame. The values they record are read only after those waits.
 */
package com.welrerio.homeani.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.homeani.SEVector.SERotate;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAlphaAnimation;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SEAnimation;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.event.SEEmptyAnimation;
import com.welrerio.homeani.event.SEMoveAnimation;
import com.welrerio.homeani.event.SERotateAnimation;
import com.welrerio.homeani.event.SEScaleAnimation;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The frame loop of SERenderView and SESceneManager: queued commands run on the GL thread once a
 * frame until they finish, the animations run their frames on it, and messages to the scene run
 * there as commands.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {
    /**
     * Built again in setUp for every test, with MessageScene as the scene class, so handled
     * messages can be recorded.
     */
    private GLScene mGL;

    @Before
    public void setUp() throws Exception {
        mGL = new GLScene(MessageScene.class);
    }

    @Test
    public void commandsRunOnTheGLThreadUntilTheyFinish() throws Exception {
        // Written only on the GL thread, and read here after the latch and the syncs.
        final List<String> threads = new ArrayList<String>();
        final CountDownLatch third = new CountDownLatch(1);
        new SECommand(mGL.mScene) {
            @Override
            public void run() {
                threads.add(Thread.currentThread().getName());
                // The latch fires on the third run, the same count at which isFinish starts
                // returning true.
                if (threads.size() == 3) {
                    third.countDown();
                }
            }

            @Override
            public boolean isFinish() {
                // Once three runs are recorded, the command reports that it is finished.
                return threads.size() >= 3;
            }
        }.execute();
        assertTrue(third.await(5, TimeUnit.SECONDS));
        // Two syncs give the loop frames in which it could run the command a fourth time. If it
        // ignored isFinish, the size check below would see 4.
        mGL.sync();
        mGL.sync();
        assertEquals(3, threads.size());
        for (String name : threads) {
            // Every run must happen on the thread named GLThread.
            assertEquals("GLThread", name);
        }
    }

    /** Counts its frames and its finish listener's calls. */
    private static class Run implements SEAnimFinishListener {
        final SEAnimation mAnimation;
        final CountDownLatch mFinished = new CountDownLatch(1);
        /**
         * Incremented by the runPatch override of each anonymous animation.
         */
        int mFrames;
        /**
         * Must end at 1, so a listener called twice shows up here.
         */
        int mListenerCalls;

        Run(SEAnimation animation) {
            mAnimation = animation;
            // The Run registers itself as the animation's finish listener when it is built.
            animation.setAnimFinishListener(this);
        }

        @Override
        public void onAnimationfinish() {
            mListenerCalls++;
            mFinished.countDown();
        }
    }

    /**
     * Keeps the last alpha passed to setAlpha, so the test can read where the alpha animation
     * ended.
     */
    private static class Box extends SEObject {
        float mAlpha;

        Box(com.welrerio.homeani.scene.SE3DScene scene) {
            super(scene, "box");
        }

        @Override
        public void setAlpha(float alpha, boolean submit) {
            // The super call keeps the normal behaviour. Only the recording is added.
            super.setAlpha(alpha, submit);
            mAlpha = alpha;
        }
    }

    @Test
    public void eachAnimationEndsOnItsTargetAfterItsFramesAndCallsItsListener() throws Exception {
        SE3DScene scene = mGL.mScene;
        // One box per animation, so each end state is read from its own object.
        final Box t = new Box(scene), r = new Box(scene), s = new Box(scene), a = new Box(scene), m = new Box(scene);
        // An array, so the anonymous SEEmptyAnimation can store the last value it was given.
        final float[] empty = new float[1];
        TransParas from = new TransParas();
        final TransParas to = new TransParas();
        to.mTranslate.set(5, 6, 7);
        // A 45 degree rotation about the z axis, given as the angle followed by the axis. The test
        // checks the angle 45 at the end.
        to.mRotate.set(45, 0, 0, 1);
        to.mScale.set(2, 2, 2);
        final List<Run> runs = new ArrayList<Run>();
        // The frame counts run from 4 to 9, one more for each animation, so the frame assertions
        // can tell the animations apart.
        runs.add(new Run(new SETranslateAnimation(scene, t, new SEVector3f(0, 0, 0), new SEVector3f(1, 2, 3), 4) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                // The list is read when the frame runs, after all six Runs have been added, so
                // index 0 is this animation's Run.
                runs.get(0).mFrames++;
            }
        }));
        runs.add(new Run(new SERotateAnimation(scene, r, SEObject.AXIS.Z, 0, 90, 5) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                runs.get(1).mFrames++;
            }
        }));
        runs.add(new Run(new SEScaleAnimation(scene, s, new SEVector3f(1, 1, 1), new SEVector3f(0, 0, 0), 6) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                runs.get(2).mFrames++;
            }
        }));
        runs.add(new Run(new SEAlphaAnimation(scene, a, 0, 1, 7) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                runs.get(3).mFrames++;
            }
        }));
        runs.add(new Run(new SEMoveAnimation(scene, m, SEObject.AXIS.Z, from, to, 8) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                runs.get(4).mFrames++;
            }
        }));
        runs.add(new Run(new SEEmptyAnimation(scene, 0, 10, 9) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                runs.get(5).mFrames++;
            }

            @Override
            public void onAnimationRun(float value) {
                empty[0] = value;
            }
        }));
        // All six animations are started before the test waits on any of them.
        for (Run run : runs) {
            run.mAnimation.execute();
        }
        for (Run run : runs) {
            assertTrue(run.mFinished.await(5, TimeUnit.SECONDS));
        }
        // One more sync before the end states are read.
        mGL.sync();
        for (int i = 0; i < runs.size(); i++) {
            // Each animation runs exactly its last constructor argument in frames: 4 for the
            // translate, up to 9 for the empty animation.
            assertEquals("frames of animation " + i, 4 + i, runs.get(i).mFrames);
            assertEquals(1, runs.get(i).mListenerCalls);
        }
        assertVector(new SEVector3f(1, 2, 3), t.getUserTranslate());
        SERotate rotate = r.getUserRotate();
        assertEquals(90, rotate.getAngle(), 0);
        assertEquals(1, rotate.mD[3], 0);
        // Scaling from 1 down to 0 ends exactly at 0.
        assertVector(new SEVector3f(0, 0, 0), s.getUserScale());
        assertEquals(1, a.mAlpha, 0);
        assertVector(to.mTranslate, m.getUserTranslate());
        assertEquals(45, m.getUserRotate().getAngle(), 0);
        assertVector(to.mScale, m.getUserScale());
        // The empty animation's last value equals its end value, 10.
        assertEquals(10, empty[0], 0);
    }

    /** stopAllAnimation stops the object's animations (stop(): no finish listener), then calls its own. */
    @Test
    public void stopEndsAnAnimationWithoutItsListener() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final SEObject box = new SEObject(mGL.mScene, "box");
        // 1000 frames toward x = 100 keeps the animation running long after the first frame.
        Run run = new Run(new SETranslateAnimation(mGL.mScene, box, new SEVector3f(0, 0, 0),
                new SEVector3f(100, 0, 0), 1000) {
            @Override
            public void runPatch(int count) {
                super.runPatch(count);
                started.countDown();
            }
        });
        run.mAnimation.execute();
        // Waits for the first frame, so the stop reaches an animation that is running.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        final int[] stopped = new int[1];
        // stopAllAnimation is called on the GL thread, where the animation's frames run.
        mGL.onGL(new Runnable() {
            @Override
            public void run() {
                box.stopAllAnimation(new SEAnimFinishListener() {
                    @Override
                    public void onAnimationfinish() {
                        stopped[0]++;
                    }
                });
            }
        });
        // The position at the stop. The two syncs below must not move it.
        final float x = box.getUserTranslate().getX();
        mGL.sync();
        mGL.sync();
        assertEquals(x, box.getUserTranslate().getX(), 0);
        // The value is strictly below the target of 100, so the translation was cut short.
        assertTrue(x < 100);
        // The animation's own listener stays silent, while the listener given to stopAllAnimation
        // runs once.
        assertEquals(0, run.mListenerCalls);
        assertEquals(1, stopped[0]);
        assertTrue(run.mAnimation.isFinish());
    }

    /** Records the messages it handles and the thread they run on. */
    public static class MessageScene extends SE3DScene {
        /**
         * Each entry records type, message and thread name, such as "3=false GLThread".
         */
        final List<String> mMessages = new ArrayList<String>();

        public MessageScene(String sceneName) {
            super(sceneName);
        }

        @Override
        protected void handleMessage(int type, Object msg) {
            mMessages.add(type + "=" + msg + " " + Thread.currentThread().getName());
        }
    }

    @Test
    public void aMessageReachesTheSceneOnTheGLThreadUnlessRemovedFirst() throws Exception {
        SESceneManager manager = SESceneManager.getInstance();
        // Two messages are queued through the manager singleton. Type 2 is removed before the main
        // looper is idled, so it never reaches the scene.
        manager.handleMessage(2, Boolean.TRUE);
        manager.handleMessage(3, Boolean.FALSE);
        manager.removeMessage(2);
        // Idling the main looper passes message 3 on, and the sync that follows lets the GL thread
        // handle it.
        shadowOf(Looper.getMainLooper()).idle();
        mGL.sync();
        assertEquals("[3=false GLThread]", ((MessageScene) mGL.mScene).mMessages.toString());
    }

    private static void assertVector(SEVector3f expected, SEVector3f actual) {
        // Each component is compared with zero tolerance.
        assertEquals(expected.getX(), actual.getX(), 0);
        assertEquals(expected.getY(), actual.getY(), 0);
        assertEquals(expected.getZ(), actual.getZ(), 0);
    }
}

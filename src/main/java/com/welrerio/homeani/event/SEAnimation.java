package com.welrerio.homeani.event;

import android.view.animation.Interpolator;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;

/**
 * A command that runs for a counted number of frames, the base of the SE*Animation classes.
 * Each frame runs one patch; the first frame calls onFirstly before its patch. After the last
 * frame the animation stops itself, which calls onFinish, and then the finish listener. A stop()
 * from outside calls onFinish as well, but never the listener.
 */
public abstract class SEAnimation extends SECommand {
    private final SEObject mObject;
    private final int mAnimationTimes;
    private volatile int mCount;
    private volatile boolean mIsFinished;
    private volatile boolean mHasBeenExecuted;
    private SEAnimFinishListener mListener;
    private Interpolator mInterpolator;
    private final Runnable mExecuteTask;

    /**
     * obj is the object the animation changes, or null; times is the number of frames, at least
     * one.
     */
    public SEAnimation(SE3DScene scene, SEObject obj, int times) {
        super(scene);
        mObject = obj;
        mAnimationTimes = Math.max(times, 1);
        mExecuteTask = new Runnable() {

            @Override
            public void run() {
                SEAnimation.this.execute();
            }
        };
    }

    public SEObject getObject() {
        return mObject;
    }

    public void setAnimFinishListener(SEAnimFinishListener listener) {
        mListener = listener;
    }

    /**
     * Shapes the progress of the frames; without one the progress is linear.
     */
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public boolean isFinish() {
        return mIsFinished;
    }

    public boolean hasBeenExecuted() {
        return mHasBeenExecuted;
    }

    @Override
    public void execute() {
        // An animation that is queued or counting ignores execute(). Once it has finished or been
        // stopped it can be executed again and starts over from its first frame.
        if (mCount == 0 && (mIsFinished || !mHasBeenExecuted)) {
            mHasBeenExecuted = true;
            mIsFinished = false;
            super.execute();
        }
    }

    /**
     * Only one delayed start is pending at a time; a new call replaces the earlier one.
     */
    public void executeDelayed(long delay) {
        LoadResThread.getInstance().cancel(mExecuteTask);
        LoadResThread.getInstance().process(mExecuteTask, delay);
    }

    @Override
    public void stop() {
        // Cancels a pending executeDelayed first, so a stopped animation cannot start later.
        LoadResThread.getInstance().cancel(mExecuteTask);
        if (!mIsFinished) {
            mIsFinished = true;
            mCount = 0;
            onFinish();
        }
    }

    @Override
    public void run() {
        if (!isFinish()) {
            int count = ++mCount;
            if (count == 1) {
                onFirstly(count);
            }
            // onFirstly may have stopped the animation.
            if (!isFinish()) {
                runPatch(count);
            }
            if (count >= mAnimationTimes) {
                stop();
            }
            if (isFinish() && mListener != null) {
                mListener.onAnimationfinish();
            }
        }
    }

    public void onFirstly(int count) {
    }

    /**
     * Runs frame count, from 1 to the number of frames.
     */
    public abstract void runPatch(int count);

    public void onFinish() {
    }

    /**
     * Progress of frame count, through the interpolator; exactly 1 on the last frame so the
     * animation ends on its target.
     */
    protected float getProgress(int count) {
        if (count >= mAnimationTimes) {
            return 1;
        }
        float t = (float) count / mAnimationTimes;
        return mInterpolator == null ? t : mInterpolator.getInterpolation(t);
    }

    protected static float interpolate(float from, float to, float progress) {
        return progress == 1 ? to : from + (to - from) * progress;
    }

    protected static SEVector.SEVector3f interpolate(SEVector.SEVector3f from, SEVector.SEVector3f to,
            float progress) {
        return new SEVector.SEVector3f(interpolate(from.getX(), to.getX(), progress),
                interpolate(from.getY(), to.getY(), progress), interpolate(from.getZ(), to.getZ(), progress));
    }

    protected static SEVector.SERotate createRotate(SEObject.AXIS axis, float angle) {
        return new SEVector.SERotate(angle, axis == SEObject.AXIS.X ? 1 : 0, axis == SEObject.AXIS.Y ? 1 : 0,
                axis == SEObject.AXIS.Z ? 1 : 0);
    }
}

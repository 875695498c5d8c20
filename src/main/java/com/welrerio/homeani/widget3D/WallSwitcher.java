/*
 * Maps horizontal drags and animations onto a fractional wall position, where 2.25 means a quarter
 * of the way from wall 2 to wall 3. Touch moves shift the position directly, and releasing after a
 * drag snaps it to a whole wall, chosen by fling velocity, through an animation. Every change goes
 * through updatePosition, which shows only the two walls around the position, places and scales
 * them, and reports to the house. Position, busy flag and the running animation are shared by all
 * these paths, and starting any move stops the animation before it.
 */
package com.welrerio.homeani.widget3D;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.DecelerateInterpolator;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SEEmptyAnimation;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.scene.SESceneManager;

public class WallSwitcher {

	/**
	 * Rounded position last reported through notifyWallChanged, so the house hears only when it
	 * changes.
	 */
	private int mNearestIndex = -1;

	private SEEmptyAnimation mToFaceAnimation;
	private VelocityTracker mVelocityTracker;
	/**
	 * Fractional wall position; -1 until init or a first update sets it.
	 */
	private float mIndex = -1;
	private SESceneManager mSESceneManager;
	private House mHouse;
	private Wall mWallA;
	private Wall mWallB;
	private int mFaceAIndex = -1;
	private int mFaceBIndex = -1;

	/**
	 * True while a drag or animation is moving the walls; cleared only by the animation finish
	 * listener or forceStop.
	 */
	private boolean mIsBusy;
	private Context mContext;

	public WallSwitcher(House house) {
		mHouse = house;
		mSESceneManager = SESceneManager.getInstance();
		mIsBusy = false;
		mContext = mSESceneManager.getContext();
	}

	public void init(int faceindex) {
		// Forcing the update applies visibility and notifications even if the index already
		// matches.
		updatePosition(faceindex, true);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopAllAnimation();
			mHouse.setPreTouch();
			break;
		case MotionEvent.ACTION_UP:
			// ACTION_UP falls through so release and cancel share the snap code.
			mHouse.setPreTouch();
		case MotionEvent.ACTION_CANCEL:
			// The flag is set only by a move, so a tap without dragging does not animate.
			if (mIsBusy) {
				stopAllAnimation();
				payVelocityAnimation(mVelocityTracker.getXVelocity(), 2,
						new SEAnimFinishListener() {
							@Override
							public void onAnimationfinish() {
								mHouse.showBackground(false);
								mIsBusy = false;
							}
						});
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mIsBusy = true;
			mHouse.showBackground(mHouse.canShowBackground());
			
			float rate = 1.0f/mSESceneManager.mWallWidth;
			// Dragging left raises the index; with a wall width of 400, a 100 px leftward move
			// adds 0.25.
			float deltaX = rate* (mHouse.getPreTouchX() - mHouse.getTouchX());
			float curIndex = mIndex + deltaX;
			
			// Lets the drag overshoot the first and last wall by 0.45 before the snap pulls it
			// back.
			float minX = 0f - 0.45f;
			float maxX = (mHouse.mChildObjects.size() - 1) + 0.45f;
			if (curIndex < minX) {
				curIndex = minX;
			} else if (curIndex > maxX) {
				curIndex = maxX;
			}
			updatePosition(curIndex, false);
			mHouse.setPreTouch();
			break;
		default:
			break;
		}
		return true;
	}

	public boolean isBusy() {
		return mIsBusy;
	}

	private void payVelocityAnimation(float velocityX, float animationTime,
			final SEAnimFinishListener listener) {
		stopAllAnimation();

		float to;
		// Velocity is in pixels per second here; at 2.3, 800 gives wall 2, -800 gives wall 3 and
		// slower speeds round to 2.
		if (mVelocityTracker.getXVelocity() > 500) {
			to = (float) Math.floor(mIndex);
		} else if (mVelocityTracker.getXVelocity() < -500) {
			to = (float) Math.floor(mIndex) + 1;
		} else {
			to = Math.round(mIndex);
		}
		// Unlike dragging, the target is kept to a real wall, 0 to count minus one.
		float minX = 0f;
		float maxX = mHouse.mChildObjects.size() - 1;
		if (to < minX) {
			to = minX;
		} else if (to > maxX) {
			to = maxX;
		}

		toFace(to, listener, animationTime);
	}

	public int getWallNearestIndex() {
		int toindex = Math.round(mIndex);
		return toindex;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		// Recomputed on every event so a release reads the latest velocity.
		mVelocityTracker.computeCurrentVelocity(1000);
	}

	public void toNearestFace(final SEAnimFinishListener listener, float rate) {
		stopAllAnimation();
		toFace(getWallNearestIndex(), listener, rate);
	}

	public void toLeftFace(final SEAnimFinishListener listener, float rate) {
		int index = getWallNearestIndex() - 1;
		if (index <= 0) {
			index = 0;
		}
		stopAllAnimation();
		toFace(index, listener, rate);
	}

	public void toRightFace(final SEAnimFinishListener listener, float rate) {
		int index = getWallNearestIndex() + 1;
		if (index >= mHouse.mChildObjects.size() - 1) {
			index = mHouse.mChildObjects.size() - 1;
		}
		stopAllAnimation();
		toFace(index, listener, rate);
	}

	public void toFace(float face, final SEAnimFinishListener listener,
			float rate) {
		stopAllAnimation();

		float desX = face;
		// Already there: the listener still fires so callers always get their callback.
		if (mIndex == desX) {
			if (listener != null) {
				listener.onAnimationfinish();
			}
			return;
		}

		mIsBusy = true;
		mHouse.showBackground(mHouse.canShowBackground());

		float srcX = mIndex + 0f;
		// Duration grows with the square root of distance: four walls gives 40, a tiny distance
		// rounds to 0 and becomes 1.
		int duration = (int) (20 * Math.sqrt(Math.abs(desX - srcX)));
		if (duration == 0) {
			duration = 1;
		}
		mToFaceAnimation = new SEEmptyAnimation(mHouse.getScene(), srcX, desX,
				duration) {
			@Override
			public void onAnimationRun(float f) {
				updatePosition(f, false);
			}
		};
		mToFaceAnimation.setInterpolator(new DecelerateInterpolator(1.0f));
		SEAnimFinishListener newL = new SEAnimFinishListener() {
			@Override
			public void onAnimationfinish() {
				mIsBusy = false;
				mHouse.showBackground(false);
				if (listener != null) {
					listener.onAnimationfinish();
				}
			}
		};

		mToFaceAnimation.setAnimFinishListener(newL);
		mToFaceAnimation.execute();
	}

	public void toDefaultFace(final SEAnimFinishListener listener, float rate) {
		float face = SettingsActivity.getDefaultScreenIndex(mContext);
		toFace(face, listener, rate);
	}

	public void forceStop() {
		stopAllAnimation();
		mIsBusy = false;
		// Snaps straight to the nearest whole wall without animating.
		int index = getWallNearestIndex();
		updatePosition(index, false);
	}

	public void stopAllAnimation() {
		if (mToFaceAnimation != null)
			mToFaceAnimation.stop();
	}

	private void updatePosition(float index, boolean force) {
		if (mIndex != index || force) {
			mIndex = index;
			int visibleCount = mHouse.mChildObjects.size();
			mHouse.notifyWallPositionUpdated(mIndex, visibleCount);

			// Only positions between the first and last wall move the wallpaper, so overshoot
			// leaves it still.
			float percent = mIndex / (visibleCount - 1);
			if (percent >= 0.0f && percent <= 1.0f) {
				mSESceneManager.setWallpaperOffset(visibleCount, percent, 0.0f);
			}

			int faceAIndex;
			int faceBIndex;
			// The cast truncates toward zero, so at -0.3 it gives 0, which makes the pair -1 and
			// 0.
			if (mIndex < 0) {
				faceAIndex = ((int) mIndex) - 1;
				faceBIndex = (int) mIndex;
			} else {
				faceAIndex = (int) mIndex;
				faceBIndex = ((int) mIndex) + 1;
			}
			if (mFaceAIndex == faceAIndex && mFaceBIndex == faceBIndex
					&& !force) {
				// noop.
			} else {
				mWallA = null;
				mWallB = null;
				// Walls are matched by slot index, not list position, and every other wall is
				// hidden.
				for (int i = 0; i < visibleCount; i++) {
					Wall wall = (Wall) mHouse.mChildObjects.get(i);
					int slotIndex = wall.getObjectSlot().mSlotIndex;
					if (slotIndex == faceAIndex) {
						mWallA = wall;
						mWallA.setVisible(true, true);
					} else if (slotIndex == faceBIndex) {
						mWallB = wall;
						mWallB.setVisible(true, true);
					} else {
						wall.setVisible(false, true);
					}
				}
			}
			float offset = 0f;
			// Java's remainder keeps the sign, so -0.3 gives -0.3 and the offset becomes 0.7.
			if (index < 0) {
				offset = 1 + index % 1;
			} else {
				offset = index % 1;
			}
			float offsetA = -offset;
			float offsetB = 1 - offset;

			if (mWallA != null) {
				// At 2.25 the offset is 0.25: wall A shifts left by 0.2 wall widths and scales to
				// 0.875.
				mWallA.setTranslate(new SEVector.SEVector3f(mSESceneManager.mWallWidth
						* offsetA * 0.8f, 0, 0), true);
				mWallA.setScale(new SEVector.SEVector3f(1 - 0.5f * offset,
						1 - 0.5f * offset, 1 - 0.5f * offset), true);
			}
			if (mWallB != null) {
				mWallB.setTranslate(new SEVector.SEVector3f(mSESceneManager.mWallWidth
						* offsetB * 0.8f, 0, 0), true);
				// At 2.25 wall B sits 0.6 wall widths right at scale 0.625, growing to full size
				// as it arrives.
				mWallB.setScale(new SEVector.SEVector3f(0.5f + 0.5f * offset,
						0.5f + 0.5f * offset, 0.5f + 0.5f * offset), true);
			}
			int nearest = getWallNearestIndex();
			if (mNearestIndex != nearest || force) {
				mNearestIndex = nearest;
				mHouse.notifyWallChanged(mNearestIndex, visibleCount);
			}
		}
	}

	public void onActivityResume() {
		// Reapplies the current position in full, restoring visibility and the wallpaper offset.
		updatePosition(mIndex, true);
	}

}

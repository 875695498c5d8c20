/*
 * Drives the zoomed-out overview of the house's walls: it spreads the walls around a ring, spins
 * and tilts the ring from touches, and lets the user reorder, add and delete walls. show() builds
 * the ring and adds an extra "add" face in the last slot. onScale() and updatePositionEnd() then
 * blend the layout between the normal view (position 0) and the full ring (position 1), and hide()
 * plays that blend back and restores the normal layout. onTouchEvent() handles dragging and
 * flinging the ring, while dispatchTouchEvent() takes over once a long press has lifted a wall
 * out. The fields mWallNumber, mCellAngle, mRadius, mWallAngle and mNearestIndex describe the
 * current ring; each layout change recomputes them together, and the methods that place walls read
 * them.
 */
package com.welrerio.homeani.widget3D;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.SEVector.SERay;
import com.welrerio.homeani.SEVector.SERotate;
import com.welrerio.homeani.SEVector.SEVector2f;
import com.welrerio.homeani.SEVector.SEVector2i;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SEEmptyAnimation;
import com.welrerio.homeani.event.SEMoveAnimation;
import com.welrerio.homeani.event.SERotateAnimation;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObject.AXIS;
import com.welrerio.homeani.object3D.SEObject.OnTouchListener;
import com.welrerio.homeani.object3D.SEObject.PRESS_TYPE;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SESceneManager;

public class WallZoomSwitcher
{
	/**
	 * Filled lazily by trackVelocity on every onTouchEvent call; the fling on release reads its X
	 * velocity in pixels per second.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Fling rotation about Z, started on release; its finish listener clears mIsBusy only once the
	 * tilt animation is done as well.
	 */
	private SERotateAnimation mMoveVelocityAnimation;
	/**
	 * Springs the X-axis tilt back to 0 after release; its finish listener mirrors the one on
	 * mMoveVelocityAnimation.
	 */
	private SERotateAnimation mLocalRotateAnimation;
	/**
	 * Current local tilt of the house about X in degrees, accumulated from vertical drags and held
	 * within MIN_LOCAL_RADIUS..MAX_LOCAL_RADIUS.
	 */
	private float mLocalRadius;
	/**
	 * Delayed step that turns the ring one cell while a lifted wall is held at a screen edge;
	 * stopAllAnimation does not stop it, only cancelRotation does.
	 */
	private SEEmptyAnimation mRotateToNextFaceAnimation;
	private SERotateAnimation mToFaceAnimation;
	
	private House mHouse;
	private SESceneManager mSESceneManager;
	
	/**
	 * True while a drag, fling, wall move or face rotation is in progress; the finish listeners
	 * and hide() set it back to false.
	 */
	private boolean mIsBusy;
	
	/**
	 * The wall whose delete button is currently showing, so that updateDelStatus can hide it
	 * before choosing another.
	 */
	private Wall mWallShowDel;
	
	private final float MIN_LOCAL_RADIUS = -45;
	private final float MAX_LOCAL_RADIUS = 45;
	
	/**
	 * Ring size including the add face, so mCellAngle = 360 / mWallNumber.
	 */
	public int mWallNumber;
	/**
	 * Angle in degrees between neighbouring slots; for example 5 entries give 72.
	 */
	private float mCellAngle;
	/**
	 * Slot index of the wall facing the viewer, derived from mWallAngle by updateWallNearestIndex.
	 */
	private int mNearestIndex;
	/**
	 * Distance from the ring centre to each wall at the full cell angle, recomputed whenever
	 * mCellAngle changes.
	 */
	private float mRadius;
	
	/**
	 * Set by show() and cleared at the end of hide(); it makes both calls no-ops when repeated.
	 */
	boolean mHasShowZoom = false;
	
	/**
	 * Wall lifted by a long press; while it is non-null, onTouchEvent ignores drags and
	 * dispatchTouchEvent moves the wall instead.
	 */
	private Wall mMoveWall;
	/**
	 * Temporary wall that shows the add button; it lives in the house's children only between
	 * show() and hide().
	 */
	private Wall mAddFace;
	/**
	 * True while the finger still holds the lifted wall; the edge-rotation chain reads it to
	 * decide whether to place the wall or keep turning.
	 */
	private boolean onMoveWall;
	/**
	 * Screen offset from the finger to the lifted wall's centre, measured at the long press, so
	 * the wall does not jump under the finger.
	 */
	private SEVector.SEVector2i mAdjustTouch;
	/**
	 * Y coordinate of the plane in which the lifted wall slides.
	 */
	private float mMoveDistance;
	
	private Desk mDock;

	/**
	 * Slot index of the default (home) wall, loaded from settings and kept in step whenever slots
	 * are renumbered.
	 */
	private int mDefaultIndex;
	
	/**
	 * Only stores references and reads the saved default screen index; the ring itself is built
	 * later by show().
	 */
	public WallZoomSwitcher(House house)
	{
		mHouse = house;
		mSESceneManager = SESceneManager.getInstance();
		mIsBusy = false;
		mDefaultIndex = SettingsActivity.getDefaultScreenIndex(mSESceneManager.getContext());
	}

	/**
	 * Routes touches while a wall is lifted: the wall follows the finger, and on release it is
	 * dropped into the slot that faces the viewer.
	 */
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if(mMoveWall != null)
			{
				// Adding the saved offset keeps the point of the wall that was grabbed under the
				// finger.
				int x = mHouse.getTouchX() + mAdjustTouch.getX();
				int y = mHouse.getTouchY() + mAdjustTouch.getY();
				SERay ray = mHouse.getCamera().screenCoordinateToRay(x, y);
				// Intersects the touch ray with the plane y = mMoveDistance, so the wall slides in
				// that plane toward and away from the camera.
				SEVector3f location = rayCrossWall(ray, mMoveDistance);
				mMoveWall.setTranslate(location, true);
				
				// Re-checked on every move, so holding the finger at a screen edge keeps turning
				// the ring beneath the wall.
				calculationWallRotation(500);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(mMoveWall != null)
			{
				onMoveWall = false;
				
				// When a ring step is already running, its finish listener sees onMoveWall false
				// and places the wall itself; placing it here as well would start two drops.
				if(mRotateToNextFaceAnimation != null && mRotateToNextFaceAnimation.hasBeenExecuted() && !mRotateToNextFaceAnimation.isFinish())
				{
					break;
				}
				
				// Also drops a step that was scheduled but has not started, so the ring stops
				// where it is.
				cancelRotation();
				placeMoveWall();
				
				mIsBusy = false;
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Gestures on the ring while no wall is lifted: horizontal drag spins it about Z, vertical
	 * drag tilts it about X, and release flings to a whole cell and springs the tilt back to 0.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Every event is fed to the tracker before the switch, so ACTION_UP already has the final
		// velocity.
		trackVelocity(ev);
		
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			stopAllAnimation();
			mHouse.setPreTouch();
			break;
		// ACTION_UP falls through into the ACTION_CANCEL branch after refreshing the previous
		// touch point.
		case MotionEvent.ACTION_UP:
			mHouse.setPreTouch();
		case MotionEvent.ACTION_CANCEL:
			// Only a gesture that actually dragged the ring (mIsBusy set in ACTION_MOVE) gets a
			// fling; a plain tap leaves the ring as it is.
			if(mMoveWall == null && mIsBusy)
			{
				stopAllAnimation();
				
				float fromAngle = getAngle();
				// One second of horizontal velocity moves the ring by cellAngle * velocity / 1000
				// degrees; for example 1000 px/s with 72-degree cells gives 72 degrees.
				float needRotateAngle = mVelocityTracker.getXVelocity() * mCellAngle * 0.001f;
				float toAngle = fromAngle + needRotateAngle;
				// snap the target angle to the nearest cell
				if(toAngle >= 0)
				{
					// Rounds half away from zero; for example from 30 plus 72 gives 102, (102 +
					// 36) / 72 = 1.9, index 1, target 72. Negative targets use the mirrored
					// formula, so -40 becomes (-40 - 36) / 72 = -1.05, index -1, target -72.
					int index = (int)((toAngle + mCellAngle / 2) / mCellAngle);
					toAngle = mCellAngle * index;
				}
				else
				{
					int index = (int)((toAngle - mCellAngle / 2) / mCellAngle);
					toAngle = mCellAngle * index;
				}
				
				if(fromAngle != toAngle)
				{
					// Frame count grows with the square root of the distance; sqrt is truncated
					// before the multiply, so 42 degrees gives 6 * 3 = 18 frames, and a result of
					// 0 is raised to 1.
					int animationTimes = (int)Math.sqrt(Math.abs(toAngle - fromAngle)) * 3;
					if(animationTimes == 0)
						animationTimes = 1;
					mMoveVelocityAnimation = new SERotateAnimation(mHouse.getScene(), mHouse, AXIS.Z, fromAngle, toAngle, animationTimes)
					{
						public void onAnimationRun(float value)
						{
							super.onAnimationRun(value);
							onRotateChange(value);
						}
					};
					mMoveVelocityAnimation.setInterpolator(new DecelerateInterpolator());
					
					mMoveVelocityAnimation.setAnimFinishListener(new SEAnimFinishListener()
					{
						@Override
						public void onAnimationfinish()
						{
							// Each of the two release animations may finish first, so each clears
							// mIsBusy only when the other is absent or done.
							if(mLocalRotateAnimation == null || mLocalRotateAnimation.isFinish())
							{
								mIsBusy = false;
							}
						}
					});
					
					mMoveVelocityAnimation.execute();
				}
				else
				{
					mMoveVelocityAnimation = null;
					// Without a rotation, the gesture is finished unless a tilt still has to
					// spring back below.
					if(mLocalRadius == 0)
						mIsBusy = false;
				}
				
				if(mLocalRadius != 0)
				{
					// Same duration scheme as the fling with factor 6; for example a 25-degree
					// tilt gives 5 * 6 = 30 frames.
					int animationTimes = (int)Math.sqrt(Math.abs(mLocalRadius)) * 6;
					if(animationTimes == 0)
						animationTimes = 1;
					mLocalRotateAnimation = new SERotateAnimation(mHouse.getScene(), mHouse, AXIS.X, mLocalRadius, 0, animationTimes)
					{
						public void onAnimationRun(float value)
						{
							super.onAnimationRun(value);
							mLocalRadius = value;
						}
					};
					mLocalRotateAnimation.setIsLocal(true);
					mLocalRotateAnimation.setInterpolator(new DecelerateInterpolator());
					
					mLocalRotateAnimation.setAnimFinishListener(new SEAnimFinishListener()
					{
						@Override
						public void onAnimationfinish()
						{
							if(mMoveVelocityAnimation == null || mMoveVelocityAnimation.isFinish())
							{
								mIsBusy = false;
							}
						}
					});

					mLocalRotateAnimation.execute();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(mMoveWall == null)
			{
				// Marking busy here is what allows the release branch to fling.
				mIsBusy = true;
				
				int width = mHouse.getCamera().getWidth();
				int height = mHouse.getCamera().getHeight();
				
				// A drag across the full screen width turns the ring by two cells.
				float fullWidthAngle = mCellAngle * 2;
				float anglePerPixel = fullWidthAngle / width;
				float transAngle = anglePerPixel * (mHouse.getTouchX() - mHouse.getPreTouchX());
				
				// Caps each move event at 5 degrees, so a single large jump between events cannot
				// spin the ring far.
				float maxTransAngle = 5;
				if(transAngle > maxTransAngle)
					transAngle = maxTransAngle;
				else if(transAngle < -maxTransAngle)
					transAngle = -maxTransAngle;
				
				float curAngle = getAngle() + transAngle;
				
				setRotate(curAngle);
				
				// A drag over the full screen height would tilt by 90 degrees, but each event is
				// capped at 3 degrees and the total is held within ±45.
				float localRadiusTrans = 90f * (mHouse.getTouchY() - mHouse.getPreTouchY()) / height;
				
				float maxLocalRadiusTrans = 3;
				if(localRadiusTrans > maxLocalRadiusTrans)
					localRadiusTrans = maxLocalRadiusTrans;
				else if(localRadiusTrans < -maxLocalRadiusTrans)
					localRadiusTrans = -maxLocalRadiusTrans;
				
				mLocalRadius += localRadiusTrans;
				if(mLocalRadius < MIN_LOCAL_RADIUS)
					mLocalRadius = MIN_LOCAL_RADIUS;
				else if(mLocalRadius > MAX_LOCAL_RADIUS)
					mLocalRadius = MAX_LOCAL_RADIUS;
				
				mHouse.setLocalRotate(new SERotate(mLocalRadius, 1, 0, 0));
			}
			// The previous touch point is refreshed on every move, so each event applies only the
			// change since the last one.
			mHouse.setPreTouch();
			break;
		}
		return true;
	}
	
	/**
	 * Animates the lifted wall back onto the ring, then reparents it to the house in the front
	 * slot and saves every wall's slot.
	 */
	private void placeMoveWall()
	{
		mHouse.getScene().setStatus(1, true);
		
		SEVector3f houseLocation = mHouse.getUserTranslate();
		// Target is the front slot position scaled by the 0.8 house scale used at full zoom,
		// offset from the house location, in world space because the wall is still parented to the
		// scene content.
		SEVector3f wallToHouseLocation = new SEVector3f(0, -mRadius * 0.8f, 0);
		SEVector3f wallLocation = wallToHouseLocation.add(houseLocation);
		TransParas desTransParas = new TransParas();
		
		desTransParas.mTranslate = wallLocation;
		desTransParas.mScale.set(0.8f, 0.8f, 0.8f);
		
		// Cloned so the animation starts from a snapshot rather than from the object it keeps
		// changing.
		TransParas srcTransParas = mMoveWall.getUserTransParas().clone();
		
		SEMoveAnimation move = new SEMoveAnimation(mHouse.getScene(), mMoveWall, AXIS.Z, srcTransParas, desTransParas, 15);
		move.setAnimFinishListener(new SEAnimFinishListener()
		{
			@Override
			public void onAnimationfinish()
			{
				mHouse.getScene().setStatus(1, false);
				
				// Reparenting back into the house makes the wall follow ring rotation again; its
				// transform is then rewritten in house-local terms.
				mMoveWall.changeParent(mHouse);
				mMoveWall.getObjectSlot().mSlotIndex = mNearestIndex;
				
				float angle = mMoveWall.getObjectSlot().mSlotIndex * mCellAngle;
				SEVector2f direction = new SEVector2f((float)Math.sin(angle * Math.PI / 180), (float)-Math.cos(angle * Math.PI / 180));
				SEVector2f offset = direction.mul(mRadius);
				
				mMoveWall.getUserTransParas().mTranslate.set(offset.getX(), offset.getY(), 0);
				mMoveWall.getUserTransParas().mRotate.set(angle, 0, 0, 1);
				mMoveWall.getUserTransParas().mScale.set(1, 1, 1);
				
				mMoveWall.setUserTransParas();
				
				mMoveWall = null;
				
				// Saves the slot of each real wall, because edge rotations and setAddFaceToLast
				// may have renumbered any of them, and re-reads which slot holds the default wall.
				for(SEObject child : mHouse.mChildObjects)
				{
					Wall wall = (Wall)child;
					if(wall != mAddFace)
					{
						wall.getObjectInfo().updateSlotDB();
						if(wall.isDefault())
						{
							mDefaultIndex = wall.getObjectSlot().mSlotIndex;
						}
					}
				}
				
				updateDelStatus();
			}
		});
		move.execute();
	}
	
	/**
	 * While the lifted wall sits in the outer 10% of either side of the screen, it schedules one
	 * ring step toward that side after delayTime ms. During the step, the neighbouring wall slides
	 * into the slot the lifted wall left.
	 */
	private void calculationWallRotation(long delayTime)
	{
		if(onLeft() || onRight())
		{
			// Only one step at a time; a step that is scheduled or running blocks a new one.
			if(mRotateToNextFaceAnimation == null || mRotateToNextFaceAnimation.isFinish())
			{
				final boolean onLeft = onLeft();
				
				final int fromIndex = mNearestIndex;
				int toIndex = fromIndex;
				if(onLeft)
				{
					toIndex--;
				}
				else
				{
					toIndex++;
				}
				
				// Wraps around the ring; stepping left from slot 0 lands on the last slot.
				if(toIndex < 0)
				{
					toIndex = mWallNumber - 1;
				}
				else if(toIndex > mWallNumber - 1)
				{
					toIndex = 0;
				}
				
				// Target house angle for facing toIndex is 360 - toIndex * cell. Going the short
				// way: with 5 entries, from 0 to index 1 gives 288, a gap over 180, so the target
				// becomes -72.
				float from = mWallAngle;
				float to = 360 -  toIndex * mCellAngle;
				
				float needRotateAngle = Math.abs(to - from);
				if(needRotateAngle > 180)
				{
					needRotateAngle = 360 - needRotateAngle;
					if(to - from > 180)
					{
						to = from - needRotateAngle;
					}
					else if(to - from < -180)
					{
						to = from + needRotateAngle;
					}
				}
				final float fromAngle = from;
				final float toAngle = to;
				
				// The neighbour being passed slides into the lifted wall's old slot at
				// mNearestIndex, swapping the two positions.
				final Wall moveWall = findChild(toIndex);
				final TransParas srcTransParas = moveWall.getUserTransParas().clone();
				float angle = mNearestIndex * mCellAngle;
				SEVector2f direction = new SEVector2f((float)Math.sin(angle * Math.PI / 180), (float)-Math.cos(angle * Math.PI / 180));
				SEVector2f offset = direction.mul(mRadius);
				
				final TransParas desTransParas = new TransParas();
				desTransParas.mTranslate.set(offset.getX(), offset.getY(), 0);
				desTransParas.mRotate.set(angle, 0, 0, 1);
				
				// Runs 0..1 over 20 frames; each frame turns the ring and moves the neighbour by
				// the same fraction.
				mRotateToNextFaceAnimation = new SEEmptyAnimation(mHouse.getScene(), 0, 1, 20)
				{
					@Override
					public void onAnimationRun(float value)
					{
						float angle = fromAngle + (toAngle - fromAngle) * value;
						setRotate(angle);
						
						SEVector3f distance = desTransParas.mTranslate.subtract(srcTransParas.mTranslate);
						moveWall.getUserTransParas().mTranslate = srcTransParas.mTranslate.add(distance.mul(value));
						
						SEVector3f distanceScale = desTransParas.mScale.subtract(srcTransParas.mScale);
						moveWall.getUserTransParas().mScale = srcTransParas.mScale.add(distanceScale.mul(value));
						
						float desAngle = desTransParas.mRotate.getAngle();
						float srcAngle = srcTransParas.mRotate.getAngle();
						
						// Same short-way fold as for the ring angle, applied to the neighbour's
						// own Z rotation.
						float needRotateAngle = Math.abs(desAngle - srcAngle);
						if(needRotateAngle > 180)
						{
							needRotateAngle = 360 - needRotateAngle;
							if(desAngle - srcAngle > 180)
							{
								desAngle = srcAngle - needRotateAngle;
							}
							else if(desAngle - srcAngle < -180)
							{
								desAngle = srcAngle + needRotateAngle;
							}
						}
						
						float distanceAngle = desAngle - srcAngle;
						float moveAngle = srcAngle + distanceAngle * value;
						moveWall.getUserTransParas().mRotate.set(moveAngle, 0, 0, 1);
						
						moveWall.setUserTransParas();
						
						// Keeps the neighbour at its old slot number during the step; the final
						// numbering is written when the lifted wall is placed.
						moveWall.getObjectSlot().mSlotIndex = fromIndex;
					}
				};
				
				mRotateToNextFaceAnimation.setAnimFinishListener(new SEAnimFinishListener()
				{
					@Override
					public void onAnimationfinish()
					{
						// mNearestIndex now reflects the face reached by the step, because
						// setRotate updated it each frame.
						int slotIndex = mNearestIndex;
						
						// Reaching the last slot, where the add face sits, renumbers the ring so
						// that the add face stays in the last slot. The ring is then turned to
						// slot mWallNumber - 2 when stepping left, or to 0 when stepping right.
						if(slotIndex >= mWallNumber - 1)
						{
							if(onLeft)
								slotIndex = mWallNumber - 2;
							else
								slotIndex = 0;
							setAddFaceToLast(slotIndex);
						}
						
						// If the finger was lifted during the step, the wall is placed now;
						// otherwise the check repeats after 800 ms.
						if(!onMoveWall)
						{
							cancelRotation();
							placeMoveWall();
							mIsBusy = false;
						}
						else
						{
							calculationWallRotation(800);
						}
					}
				});
				mRotateToNextFaceAnimation.executeDelayed(delayTime);
			}
		}
		else if(mRotateToNextFaceAnimation == null || !mRotateToNextFaceAnimation.hasBeenExecuted() || mRotateToNextFaceAnimation.isFinish())
		{
			// Away from the edges, a step that was scheduled but has not started yet is dropped; a
			// running step is left to finish.
			cancelRotation();
		}
	}
	
	/**
	 * Left edge zone is the first 10% of the camera width; onRight uses the last 10%.
	 */
	private boolean onLeft()
	{
		int screenW = mHouse.getCamera().getWidth();
		return mHouse.getTouchX() < screenW * 0.1f;
	}
	
	private boolean onRight()
	{
		int screenW = mHouse.getCamera().getWidth();
		return mHouse.getTouchX() > screenW * 0.9f;
	}
	
	/**
	 * Stops the pending or running edge step and forgets it, so calculationWallRotation may
	 * schedule a new one.
	 */
	private void cancelRotation()
	{
		if(mRotateToNextFaceAnimation != null)
		{
			mRotateToNextFaceAnimation.stop();
			mRotateToNextFaceAnimation = null;
		}
	}
	
	/**
	 * Renumbers every real wall so that the slot after the add face becomes 0, moves the add face
	 * to the last slot, lays out all entries, and turns the ring to moveIndex. For example, with 5
	 * entries and the add face at 2, walls at 3, 4, 0 and 1 become 0, 1, 2 and 3.
	 */
	private void setAddFaceToLast(int moveIndex)
	{
		int addFaceIndex = mAddFace.getObjectSlot().mSlotIndex;
		mAddFace.getObjectSlot().mSlotIndex = mWallNumber - 1;
		
		for(SEObject child : mHouse.mChildObjects)
		{
			Wall wall = (Wall)child;
			if(wall != mAddFace)
			{
				// Subtracting addFaceIndex + 1 and wrapping negative values by mWallNumber rotates
				// the numbering without changing the order.
				wall.getObjectSlot().mSlotIndex = wall.getObjectSlot().mSlotIndex - addFaceIndex - 1;
				if(wall.getObjectSlot().mSlotIndex < 0)
				{
					wall.getObjectSlot().mSlotIndex += mWallNumber;
				}
			}
			
			// Runs for the add face too, placing it at its new last slot.
			float angle = wall.getObjectSlot().mSlotIndex * mCellAngle;
			SEVector2f direction = new SEVector2f((float)Math.sin(angle * Math.PI / 180), (float)-Math.cos(angle * Math.PI / 180));
			SEVector2f offset = direction.mul(mRadius);
			
			wall.getUserTransParas().mTranslate.set(offset.getX(), offset.getY(), 0);
			wall.getUserTransParas().mRotate.set(angle, 0, 0, 1);
			wall.getUserTransParas().mScale.set(1, 1, 1);
			
			wall.setUserTransParas();
		}
		
		float wallAngle = 360 - moveIndex * mCellAngle;
		setRotate(wallAngle);
	}
	
	/**
	 * Solves location.y + t * direction.y = distance for t and returns the point at t; a direction
	 * with y of 0 makes the division give infinite or NaN coordinates.
	 */
	private SEVector3f rayCrossWall(SERay ray, float distance)
	{
		float para = (distance - ray.getLocation().getY()) / ray.getDirection().getY();
		SEVector3f trans = ray.getLocation().add(ray.getDirection().mul(para));
		return trans;
	}
	
	public boolean isBusy()
	{
		return mIsBusy;
	}
	
	/**
	 * Units of 1000 make computeCurrentVelocity report pixels per second.
	 */
	private void trackVelocity(MotionEvent ev)
	{
		if (mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		mVelocityTracker.computeCurrentVelocity(1000);
	}
	
	private float mPosition = 0;
	/**
	 * Pinching inward (scale below 1) pushes the zoom position toward 1; because mPosition is
	 * updated on each call, successive scale factors add up.
	 */
	public void onScale(float scalePara)
	{
		float position = mPosition + (1 - scalePara);
		updateWallPostion(position, false);
	}
	
	/**
	 * On gesture end, a position past 0.25 completes the zoom to 1 in 0.05 steps; otherwise hide()
	 * plays it back to 0.
	 */
	public void updatePositionEnd()
	{
		if(mPosition > 0.25f)
		{
			stopAllAnimation();
			
			// For example position 0.6 gives (1 - 0.6) / 0.05 = 8 frames.
			int animationCount = (int)((1 - mPosition) / 0.05f);
			if(animationCount == 0)
				animationCount = 1;
			SEEmptyAnimation updatePositionAnim = new SEEmptyAnimation(mHouse.getScene(), mPosition, 1, animationCount)
			{
				@Override
				public void onAnimationRun(float value)
				{
					updateWallPostion(value, false);
				}
			};
			updatePositionAnim.setAnimFinishListener(new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					// The final call with end true switches from front-relative slot angles to
					// real slot angles and applies mWallAngle to the house, so later rotations use
					// the real numbering.
					updateWallPostion(1, true);
					updateDelStatus();
					showHomeIcons(true);
					mHouse.notifyWallChanged(mNearestIndex, mWallNumber);
					mHouse.getScene().setStatus(1, false);
				}
			});
			updatePositionAnim.execute();
		}
		else
		{
			hide(false, null);
		}
	}
	
	public boolean OnWorkspace()
	{
		return mHasShowZoom;
	}
	
	/**
	 * Linear scan for the first child whose slot index matches; returns null when no child has
	 * that index.
	 */
	public Wall findChild(int index)
	{
		for(SEObject child : mHouse.mChildObjects)
		{
			Wall wall = (Wall)child;
			if(wall.getObjectSlot().mSlotIndex == index)
				return wall;
		}
		return null;
	}
	
	/**
	 * Lays out the ring for zoom position para, clamped to 0..1 and stored in mPosition. The cell
	 * angle grows from half to the full cell and the house shrinks from scale 1 to 0.8, while the
	 * ring radius and camera distance follow the cell angle.
	 */
	private void updateWallPostion(float para, boolean end)
	{
		mPosition = para;
		if(mPosition > 1)
		{
			mPosition = 1;
		}
		else if(mPosition < 0)
		{
			mPosition = 0;
		}
		int curIndex = mNearestIndex;
		// With 4 entries (90-degree cells), position 0 gives 45 degrees and position 1 gives 90.
		float cellAngle = (mPosition * 0.5f + 0.5f) * mCellAngle;
		float currentScale = 1 - mPosition * 0.2f;
		
		float w = mSESceneManager.mWallWidth * 1.1f;
		// Apothem of a regular polygon with sides w and central angle cellAngle: w / (2
		// tan(cellAngle / 2)); 90 degrees gives w / 2 and 60 degrees about 0.866 w.
		float radius = (float) (w / (2 * Math.tan(cellAngle * Math.PI / 360)));
		
		for(SEObject obj : mHouse.mChildObjects)
		{
			Wall child = (Wall)obj;
			int slotIndex = child.getObjectSlot().mSlotIndex;
			if(!end)
			{
				// During the blend, slots are taken relative to the facing wall and the house is
				// left unrotated, so the facing wall stays in front while the others fan out.
				slotIndex -= curIndex;
			}
			
			float angle = slotIndex * cellAngle;
			SEVector2f direction = new SEVector2f((float)Math.sin(angle * Math.PI / 180), (float)-Math.cos(angle * Math.PI / 180));
			SEVector2f offset = direction.mul(radius);
			
			child.getUserTransParas().mTranslate.set(offset.getX(), offset.getY(), 0);
			child.getUserTransParas().mRotate.set(angle, 0, 0, 1);
			child.getUserTransParas().mScale.set(1, 1, 1);
			
			child.setUserTransParas();
		}
		
		mHouse.setScale(new SEVector3f(currentScale, currentScale, currentScale), true);
		
		// Distance at which a w-wide plane fills the horizontal field of view, plus the radius, so
		// the front wall sits at that distance.
		float y = (float) (w / (2 * Math.tan(mHouse.getCamera().getFov() * Math.PI / 360))) + radius;
		float z = mSESceneManager.mWallHeight / 2f + mSESceneManager.mHotSeatHeight - mHouse.getCamera().getHeight() / 2;
		
		mHouse.setTranslate(new SEVector3f(0, y, z), true);
		mHouse.setRotate(new SERotate(0, 0, 0, 1), true);
		if(end)
			mHouse.setRotate(new SERotate(mWallAngle, 0, 0, 1), true);
		mHouse.showBackground(true);
		
		if(mDock != null)
		{
			// The dock is moved down by the hot-seat height in proportion to para, and hidden once
			// the zoom completes.
			SEVector3f dockToLocation = mDockPreLocation.add(new SEVector3f(0, 0, -SESceneManager.getInstance().mHotSeatHeight));
			SEVector3f distance = dockToLocation.subtract(mDockPreLocation);
			SEVector3f location = mDockPreLocation.add(distance.mul(para));
			mDock.setTranslate(location, true);
			
			if(end)
				mDock.setVisible(false, true);
		}
	}
	
	/**
	 * Lays out the ring for an intermediate cell angle while a wall is added or deleted. The Y
	 * shift keeps the front wall at distance mRadius from the ring centre; end true applies the
	 * real slot numbering and the saved ring angle.
	 */
	private void updateCellAngle(float cellAngle, boolean end)
	{
		int curIndex = mNearestIndex;
		
		float w = mSESceneManager.mWallWidth * 1.1f;
		float radius = (float) (w / (2 * Math.tan(cellAngle * Math.PI / 360)));
		
		// A slot at angle 0 lands at -radius + (radius - mRadius) = -mRadius, so the front wall
		// stays at the same distance while the circle grows or shrinks behind it.
		float compensationY = radius - mRadius;
		
		for(SEObject obj : mHouse.mChildObjects)
		{
			Wall child = (Wall)obj;
			int slotIndex = child.getObjectSlot().mSlotIndex;
			
			// Walls below the facing slot get slot - curIndex, and the others get slot -
			// mWallNumber - curIndex, so every wall gets a negative index with the house left
			// unrotated.
			if(!end)
			{
				if(slotIndex < curIndex)
				{
					slotIndex -= curIndex;
				}
				else
				{
					slotIndex = slotIndex - mWallNumber - curIndex;
				}
			}
			
			float angle = slotIndex * cellAngle;
			SEVector2f direction = new SEVector2f((float)Math.sin(angle * Math.PI / 180), (float)-Math.cos(angle * Math.PI / 180));
			SEVector2f offset = direction.mul(radius);
			
			child.getUserTransParas().mTranslate.set(offset.getX(), offset.getY() + compensationY, 0);
			child.getUserTransParas().mRotate.set(angle, 0, 0, 1);
			child.getUserTransParas().mScale.set(1, 1, 1);
			
			child.setUserTransParas();
		}
		
		float y = (float) (w / (2 * Math.tan(mHouse.getCamera().getFov() * Math.PI / 360))) + radius;
		float z = mSESceneManager.mWallHeight / 2f + mSESceneManager.mHotSeatHeight - mHouse.getCamera().getHeight() / 2;
		
		mHouse.setTranslate(new SEVector3f(0, y, z), true);
		mHouse.setRotate(new SERotate(0, 0, 0, 1), true);
		if(end)
			mHouse.setRotate(new SERotate(mWallAngle, 0, 0, 1), true);
	}
	
	private SEVector3f mDockPreLocation;
	
	/**
	 * Enters the overview: it adds the add face, sizes the ring from the child count, makes every
	 * wall clickable as a whole (its own children disabled), and starts at zoom position 0. A
	 * repeated call does nothing until hide() finishes.
	 */
	public void show()
	{
		if(!mHasShowZoom)
		{
			if(mHouse.getScene() instanceof SE3DHomeScene)
			{
				SE3DHomeScene scene = (SE3DHomeScene)mHouse.getScene();
				if(scene.getFullScreenButton() != null)
				{
					scene.getFullScreenButton().setVisible(false, true);
				}
			}
			
			mHasShowZoom = true;
			mLocalRadius = 0;
			
			// Status flags 1 and 128 stay set until hide() finishes.
			mHouse.getScene().setStatus(1, true);
			stopAllAnimation();
			mHouse.getScene().setStatus(128, true);
			
			// Added before counting children, so mWallNumber includes the add face in the last
			// slot.
			showAddFace();
			
			mHouse.showBackground(true);
			
			mWallNumber = mHouse.mChildObjects.size();
			mCellAngle = (360f / mWallNumber);
			mNearestIndex = mHouse.getWallNearestIndex();
			// Facing slot k corresponds to house angle 360 - k * cell; slot 0 gives 360, which
			// onRotateChange folds to 0.
			mWallAngle = 360f - mNearestIndex * mCellAngle;
			
			float w = mSESceneManager.mWallWidth * 1.1f;
			mRadius = (float) (w / (2 * Math.tan(mCellAngle * Math.PI / 360)));
			
			for(int i = 0; i < mWallNumber; i++)
			{
				Wall child = (Wall)mHouse.mChildObjects.get(i);
				initWall(child);
				child.setVisible(true, true);
				
				// The wall's own children stop taking clicks so that a tap reaches the wall
				// itself; hide() turns them back on.
				for(SEObject object : child.mChildObjects)
				{
					object.setClickable(false);
				}
			}
			
			mAddFace.setPressType(PRESS_TYPE.NONE);
			mAddFace.setOnClickListener(null);
			mAddFace.setOnLongClickListener(null);
			mAddFace.showBackground(true);
			
			mAddFace.showAdd(new OnTouchListener()
			{
				public void run(SEObject obj)
				{
					addWall();
				}
			});
			
			if(mHouse.getScene() instanceof SE3DHomeScene)
			{
				SE3DHomeScene homeScene = (SE3DHomeScene)mHouse.getScene();
				mDock = homeScene.getDock();
				// Saved as the start point for moving the dock down in updateWallPostion.
				mDockPreLocation = mDock.getUserTranslate().clone();
			}
			
			updateWallPostion(0, false);
		}
	}
	
	/**
	 * Gives a wall its overview behaviour: a tap leaves the overview on that face, and a long
	 * press on the facing wall lifts it for reordering.
	 */
	private void initWall(final Wall wall)
	{
		wall.setPressType(PRESS_TYPE.NONE);
		wall.setOnClickListener(new OnTouchListener()
		{
			public void run(SEObject obj)
			{
				Wall wall = (Wall)obj;
				hide(false, wall.getObjectSlot().mSlotIndex, null);
			}
		});
		wall.setOnLongClickListener(new OnTouchListener()
		{
			public void run(SEObject obj)
			{
				mMoveWall = (Wall)obj;
				// Only the wall facing the viewer may be lifted; a long press on any other wall is
				// ignored.
				if(mMoveWall.getObjectSlot().mSlotIndex != mNearestIndex)
				{
					mMoveWall = null;
				}
				else
				{
					TransParas startTranspara = new TransParas();
					startTranspara.mTranslate = obj.getAbsoluteTranslate();
					// Difference between the wall's screen position and the finger, which
					// dispatchTouchEvent adds back to each touch.
					mAdjustTouch = mHouse.getCamera().worldToScreenCoordinate(startTranspara.mTranslate);
					mAdjustTouch.selfSubtract(new SEVector2i(mHouse.getTouchX(), mHouse.getTouchY()));
					mMoveWall.getUserTransParas().set(startTranspara);
					
					// Pulling the wall 20 units toward -Y sets it in front of the ring before it
					// is reparented out of the house.
					mMoveWall.getUserTransParas().mTranslate.selfAdd(new SEVector3f(0, -20, 0));
					mMoveDistance = mMoveWall.getUserTransParas().mTranslate.getY();
					
					// Under the scene content object, the wall keeps its place while the house
					// rotates below it.
					mMoveWall.changeParent(mHouse.getScene().getContentObject());
					mMoveWall.setUserTransParas();
					
					onMoveWall = true;
					mIsBusy = true;
				}
			}
		});
	}
	
	/**
	 * Builds the temporary add wall in the slot after the last real wall; it is never saved here,
	 * and hide() removes it again.
	 */
	private void showAddFace()
	{
		ObjectInfo info = new ObjectInfo();
		info.mName = "wall_add";
		info.mClassName = Wall.class.getName();
		info.mSceneName = mHouse.getScene().mSceneName;
		info.mObjectSlot.mSlotIndex = mHouse.mChildObjects.size();
		info.mObjectSlot.mStartX = 0;
		info.mObjectSlot.mStartY = 0;
		info.mObjectSlot.mSpanX = 4;
		info.mObjectSlot.mSpanY = 4;
		info.mSlotType = 1;
		info.mIsNativeObject = false;
		
		mAddFace = new Wall(mHouse.getScene(), info.mName, info.mIndex);
		mAddFace.setObjectInfo(info);
		
		mHouse.addChild(mAddFace, true);
		
		mAddFace.setBlendSortAxis(AXIS.Y);
		mAddFace.initStatus(mHouse.getScene());
	}
	
	private void removeAddFace()
	{
		mHouse.removeChild(mAddFace, true);
	}
	
	/**
	 * Deletes the facing wall: it drops to the house centre, then flies up out of view, and the
	 * remaining walls close the gap. Nothing happens unless more than 3 entries exist, which
	 * counts the add face.
	 */
	private void deleteWall()
	{
		if(mHouse.mChildObjects.size() > 3)
		{
			mHouse.getScene().setStatus(1, true);
			final Wall needDel = findChild(mNearestIndex);
			
			TransParas srcTransParas0 = needDel.getUserTransParas().clone();
			TransParas desTransParas0 = needDel.getUserTransParas().clone();
			// First leg: slide to the house origin with a strong overshoot over 30 frames; its
			// finish listener starts the second leg.
			desTransParas0.mTranslate.set(0, 0, 0);
			
			SEMoveAnimation move0 = new SEMoveAnimation(mHouse.getScene(), needDel, AXIS.Z, srcTransParas0, desTransParas0, 30);
			move0.setInterpolator(new OvershootInterpolator(5));
			
			TransParas srcTransParas1 = needDel.getUserTransParas().clone();
			srcTransParas1.mTranslate.set(0, 0, 0);
			TransParas desTransParas1 = needDel.getUserTransParas().clone();
			// Second leg: rise by the camera height with acceleration over 20 frames.
			desTransParas1.mTranslate.set(0, 0, mHouse.getCamera().getHeight());
			
			final SEMoveAnimation move1 = new SEMoveAnimation(mHouse.getScene(), needDel, AXIS.Z, srcTransParas1, desTransParas1, 20);
			move1.setInterpolator(new AccelerateInterpolator());
			move1.setAnimFinishListener(new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					float preCellAngle = mCellAngle;
					// The wall leaves the database too, with what it holds, as the other walls are renumbered.
					needDel.handleOutsideRoom();
					
					// Recounted after handleOutsideRoom, so the ring size no longer includes the
					// deleted wall.
					mWallNumber = mHouse.mChildObjects.size();
					mCellAngle = 360f / mWallNumber;
					mWallAngle = 360f - mNearestIndex * mCellAngle;
					
					float w = mSESceneManager.mWallWidth * 1.1f;
					mRadius = (float) (w / (2 * Math.tan(mCellAngle * Math.PI / 360)));
					
					for(int i = 0; i < mWallNumber; i++)
					{
						Wall child = (Wall)mHouse.mChildObjects.get(i);
						// Slots past the removed one move down by one and are saved, so the
						// numbering stays contiguous; the default index follows its wall.
						if(child.getObjectSlot().mSlotIndex >= mNearestIndex)
						{
							child.getObjectSlot().mSlotIndex--;
							child.getObjectInfo().updateSlotDB();
							
							if(child.isDefault())
							{
								mDefaultIndex = child.getObjectSlot().mSlotIndex;
							}
						}
					}
					
					// Widens the cell angle from the old value to the new one over 15 frames; the
					// walls are already renumbered.
					SEEmptyAnimation cellAngleAnimation = new SEEmptyAnimation(mHouse.getScene(), preCellAngle, mCellAngle, 15)
					{
						public void onAnimationRun(float value)
						{
							updateCellAngle(value, false);
						}
					};
					cellAngleAnimation.setAnimFinishListener(new SEAnimFinishListener()
					{
						@Override
						public void onAnimationfinish()
						{
							mHouse.getScene().setStatus(1, false);
							updateCellAngle(mCellAngle, true);
							updateDelStatus();
							
							mHouse.notifyWallChanged(mNearestIndex, mWallNumber);
						}
					});
					cellAngleAnimation.execute();
				}
			});
			move0.setAnimFinishListener(new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					move1.execute();
				}
			});
			move0.execute();
		}
	}
	
	/**
	 * Inserts a new wall at the facing slot: the ring first opens to one more cell, then the wall
	 * drops in from above and bounces into place. This is allowed only while there are at most 13
	 * entries, including the add face.
	 */
	private void addWall()
	{
		if(mHouse.mChildObjects.size() <= 13)
		{
			mHouse.getScene().setStatus(1, true);
			
			// The animation only changes the layout; the counts and numbering update in its finish
			// listener.
			float endCellAngle = 360f / (mWallNumber + 1);
			SEEmptyAnimation cellAngleAnimation = new SEEmptyAnimation(mHouse.getScene(), mCellAngle, endCellAngle, 15)
			{
				public void onAnimationRun(float value)
				{
					updateCellAngle(value, false);
				}
			};
			cellAngleAnimation.setAnimFinishListener(new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					// The new wall is not a child yet, hence the + 1.
					mWallNumber = mHouse.mChildObjects.size() + 1;
					mCellAngle = 360f / (mWallNumber);
					mWallAngle = 360f - mNearestIndex * mCellAngle;
					
					float w = mSESceneManager.mWallWidth * 1.1f;
					mRadius = (float) (w / (2 * Math.tan(mCellAngle * Math.PI / 360)));
					
					for(SEObject obj : mHouse.mChildObjects)
					{
						Wall child = (Wall)obj;
						// Making room: every entry at or after the facing slot, the add face
						// included, moves up by one and is saved.
						if(child.getObjectSlot().mSlotIndex >= mNearestIndex)
						{
							child.getObjectSlot().mSlotIndex++;
							child.getObjectInfo().updateSlotDB();
							
							if(child.isDefault())
							{
								mDefaultIndex = child.getObjectSlot().mSlotIndex;
							}
						}
					}
					
					// Lays out the existing walls with the gap at mNearestIndex before the new
					// wall is added as a child.
					updateCellAngle(mCellAngle, true);
					
					ObjectInfo info = new ObjectInfo();
					info.mName = "wall" + System.currentTimeMillis();
					info.mClassName = Wall.class.getName();
					info.mSceneName = mHouse.getScene().mSceneName;
					// Takes the freed facing slot, belongs to this house, and is written to the
					// database right after it is added.
					info.mObjectSlot.mSlotIndex = mNearestIndex;
					info.mObjectSlot.mVesselID = mHouse.getObjectInfo().mID;
					info.mObjectSlot.mStartX = 0;
					info.mObjectSlot.mStartY = 0;
					info.mObjectSlot.mSpanX = 4;
					info.mObjectSlot.mSpanY = 4;
					info.mSlotType = 1;
					info.mIsNativeObject = false;
				
					final Wall addWall = new Wall(mHouse.getScene(), info.mName, info.mIndex);
					addWall.setObjectInfo(info);
					
					mHouse.addChild(addWall, true);
					addWall.initStatus(mHouse.getScene());
					addWall.showBackground(true);
					info.saveToDB();
					
					initWall(addWall);
					
					// Starts one camera height above the house origin, already rotated to its slot
					// angle, and falls to the origin.
					TransParas srcTransParas0 = new TransParas();
					float angle = mNearestIndex * mCellAngle; 
					srcTransParas0.mRotate.set(angle, 0, 0, 1);
					srcTransParas0.mTranslate.set(0, 0, mHouse.getCamera().getHeight());
					TransParas desTransParas0 = srcTransParas0.clone();
					desTransParas0.mTranslate.set(0, 0, 0);
					
					SEMoveAnimation move1 = new SEMoveAnimation(mHouse.getScene(), addWall, AXIS.Z, srcTransParas0, desTransParas0, 30);
					move1.setInterpolator(new OvershootInterpolator(2));
					
					TransParas srcTransParas1 = desTransParas0.clone();
					// Second leg moves from the origin out to the ring slot, with a bounce.
					TransParas desTransParas1 = addWall.getUserTransParas().clone();
					SEVector2f direction = new SEVector2f((float)Math.sin(angle * Math.PI / 180), (float)-Math.cos(angle * Math.PI / 180));
					SEVector2f offset = direction.mul(mRadius);
					desTransParas1.mTranslate.set(offset.getX(), offset.getY(), 0);
					desTransParas1.mRotate.set(angle, 0, 0, 1);
					
					final SEMoveAnimation move2 = new SEMoveAnimation(mHouse.getScene(), addWall, AXIS.Z, srcTransParas1, desTransParas1, 20);
					move2.setInterpolator(new BounceInterpolator());
					
					move2.setAnimFinishListener(new SEAnimFinishListener()
					{
						@Override
						public void onAnimationfinish()
						{
							updateDelStatus();
							
							// The new wall gets a home button that is not marked; pressing it
							// makes this wall the default.
							addWall.showHome(new OnTouchListener()
							{
								public void run(SEObject obj)
								{
									Wall defaultWall = findChild(mDefaultIndex);
									defaultWall.changeHomeButtonStatus(false);
									addWall.changeHomeButtonStatus(true);
									
									mDefaultIndex = addWall.getObjectSlot().mSlotIndex;
									updateDelStatus();
								}
							}, false);
							
							mHouse.notifyWallChanged(mNearestIndex, mWallNumber);
							
							mHouse.getScene().setStatus(1, false);
						}
					});
					
					move1.setAnimFinishListener(new SEAnimFinishListener()
					{
						@Override
						public void onAnimationfinish()
						{
							move2.execute();
						}
					});
					move1.execute();
				}
			});
			cellAngleAnimation.execute();
		}
	}
	
	/**
	 * Leaves the overview on the currently facing wall.
	 */
	public void hide(boolean fast, final SEAnimFinishListener listener)
	{
		hide(fast, mNearestIndex, listener);
	}
	
	/**
	 * Turns the ring to toFace, shows the dock, and animates the zoom position back to 0. It then
	 * restores the normal house layout and the usual long-press behaviour, and finally calls
	 * listener.
	 */
	private void hide(boolean fast, int toFace, final SEAnimFinishListener listener)
	{
		if(mHasShowZoom)
		{
			stopAllAnimation();
			
			mHouse.getScene().setStatus(1, true);
			
			// For example position 1 gives 20 frames and position 0.5 gives 10.
			int animationCount = (int)(mPosition / 0.05f);
			if(animationCount == 0)
				animationCount = 1;
			final SEEmptyAnimation updatePositionAnimation = new SEEmptyAnimation(mHouse.getScene(), mPosition, 0, animationCount)
			{
				@Override
				public void onAnimationRun(float value)
				{
					updateWallPostion(value, false);
				}
			};
			updatePositionAnimation.setAnimFinishListener(new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					mHasShowZoom = false;
					mIsBusy = false;
					mHouse.setOnClickListener(null);
					mHouse.getScene().setStatus(1, false);
					mHouse.getScene().setStatus(128, false);
					mHouse.showBackground(false);
					
					removeAddFace();
					
					// The add face has been removed already, so only real walls get their normal
					// slot transforms back.
					int size = mHouse.mChildObjects.size();
					for(int i = 0; i < size; i++)
					{
						Wall child = (Wall)mHouse.mChildObjects.get(i);
						child.getUserTransParas().set(mHouse.getSlotTransParas(child.getObjectSlot()));
						child.setUserTransParas();
						
						for(SEObject object : child.mChildObjects)
						{
							object.setClickable(true);
						}
						
						child.setPressType(PRESS_TYPE.NONE);
						child.setOnClickListener(null);
						// Outside the overview, a long press only sends the SELECT_OBJECT
						// broadcast.
						child.setOnLongClickListener(new OnTouchListener()
						{
							public void run(SEObject obj)
							{
								obj.setPressed(false);
								Intent intent = new Intent("android.intent.action.SELECT_OBJECT");
								SESceneManager.getInstance().getGLActivity().sendBroadcast(intent);
							}
						});
					}
					
					// Normal view distance: the wall fills the field of view, with no ring radius
					// added.
					float y = (float) (mSESceneManager.mWallWidth / (2 * Math.tan(mHouse.getCamera().getFov() * Math.PI / 360)));
					float z = mSESceneManager.mWallHeight / 2f + mSESceneManager.mHotSeatHeight - mHouse.getCamera().getHeight() / 2;
					mHouse.getUserTransParas().mTranslate.set(0, y, z);
					mHouse.getUserTransParas().mRotate.set(0, 0, 0, 1);
					mHouse.getUserTransParas().mScale.set(1, 1, 1);
					mHouse.setUserTransParas();
					
					if(mWallShowDel != null)
					{
						mWallShowDel.hideDel();
						mWallShowDel = null;
					}
					
					// Hiding the home icons also saves mDefaultIndex to settings.
					showHomeIcons(false);
					
					mHouse.setFaceIndex(mNearestIndex);
					mHouse.notifyWallChanged(mNearestIndex, mHouse.mChildObjects.size());
					
					if(listener != null)
					{
						listener.onAnimationfinish();
					}
					
					if(mHouse.getScene() instanceof SE3DHomeScene)
					{
						SE3DHomeScene scene = (SE3DHomeScene)mHouse.getScene();
						if(scene.getFullScreenButton() != null)
						{
							scene.getFullScreenButton().setVisible(true, true);
						}
					}
				}
			});
			
			// The last slot belongs to the add face, so leaving on it goes to face 0 instead.
			toFace(toFace == mHouse.mChildObjects.size() - 1 ? 0 : toFace, new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					if(mDock != null)
					{
						mDock.setVisible(true, true);
					}
					updatePositionAnimation.execute();
				}
			}, 5);
		}
	}
	
	/**
	 * Toward the facing slot, which settles a ring left between slots.
	 */
	public void toNearestFace(SEAnimFinishListener listener, float step)
	{
		stopAllAnimation();
		toFace(mNearestIndex, listener, step);
	}
	
	/**
	 * Moves one face left, wrapping from 0 to the last slot; toRightFace wraps the other way.
	 */
	public void toLeftFace(SEAnimFinishListener listener, float step)
	{
		int index = mNearestIndex - 1;
		if(index < 0)
			index = mWallNumber - 1;
		stopAllAnimation();
		toFace(index, listener, step);
	}
	
	public void toRightFace(SEAnimFinishListener listener, float step)
	{
		int index = mNearestIndex + 1;
		if(index > mWallNumber - 1)
			index = 0;
		stopAllAnimation();
		toFace(index, listener, step);
	}
	
	/**
	 * Rotates the ring the short way to the angle 360 - cell * face, marks it busy while running,
	 * and calls listener when done. If the ring is already there, listener runs at once.
	 */
	public void toFace(float face, final SEAnimFinishListener listener, float step)
	{
		stopAllAnimation();
		float from = mWallAngle;
		float to = 360 -  mCellAngle * face;
		
		// Face 0 maps to 360, not 0; the short-way fold below turns that into a one-frame rotation
		// of zero length.
		if(from == to)
		{
			if(listener != null)
				listener.onAnimationfinish();
		}
		else
		{
			mIsBusy = true;
			
			// For example with 90-degree cells, from 0 to face 1 gives 270, which folds to -90.
			float needRotateAngle = Math.abs(to - from);
			if(needRotateAngle > 180)
			{
				needRotateAngle = 360 - needRotateAngle;
				if(to - from > 180)
				{
					to = from - needRotateAngle;
				}
				else if(to - from < -180)
				{
					to = from + needRotateAngle;
				}
			}
			
			// The square root is truncated before the multiply: 90 degrees gives 9 * 5 = 45
			// frames.
			int animationTimes = (int)Math.sqrt(Math.abs(to - from)) * 5;
			if(animationTimes == 0)
			{
				animationTimes = 1;
			}
			mToFaceAnimation = new SERotateAnimation(mHouse.getScene(), mHouse, AXIS.Z, from, to, animationTimes)
			{
				public void onAnimationRun(float value)
				{
					super.onAnimationRun(value);
					onRotateChange(value);
				}
			};
			mToFaceAnimation.setInterpolator(new DecelerateInterpolator(1));
			SEAnimFinishListener newListener = new SEAnimFinishListener()
			{
				@Override
				public void onAnimationfinish()
				{
					mIsBusy = false;
					if(listener != null)
						listener.onAnimationfinish();
				}
			};
			
			mToFaceAnimation.setAnimFinishListener(newListener);
			mToFaceAnimation.execute();
		}
	}
	
	/**
	 * Sets the house's Z rotation and updates the derived facing state in one step.
	 */
	public void setRotate(float angle)
	{
		SERotate rotate = new SERotate(angle, 0, 0, 1);
		mHouse.setRotate(rotate, true);
		onRotateChange(angle);
	}
	
	private float mWallAngle = 0;
	/**
	 * Keeps mWallAngle in 0..360 and, when the facing slot changes, moves the delete button and
	 * notifies the house.
	 */
	private void onRotateChange(float angle)
	{
		// Java's % keeps the sign of the angle, so -72 gives -72, which the next step turns into
		// 288.
		float wallAngle = angle % 360;
		if(wallAngle < 0)
			wallAngle += 360;
		if(mWallAngle != wallAngle)
		{
			mWallAngle = wallAngle;

			int nearestIndex = updateWallNearestIndex();
			if(mNearestIndex != nearestIndex)
			{
				mNearestIndex = nearestIndex;
				updateDelStatus();
				mHouse.notifyWallChanged(mNearestIndex, mWallNumber);
			}
		}
	}
	
	/**
	 * Shows a delete button on the facing wall only, after hiding the previous one.
	 */
	private void updateDelStatus()
	{
		if(mWallShowDel != null)
		{
			mWallShowDel.hideDel();
			mWallShowDel = null;
		}
		
		// 4 entries including the add face means at least 3 real walls, matching the limit in
		// deleteWall.
		if(mHouse.mChildObjects.size() >= 4)
		{
			Wall wall = findChild(mNearestIndex);
			// The add face and the default wall never get a delete button.
			if(wall != null && wall != mAddFace && wall.getObjectSlot().mSlotIndex != mDefaultIndex)
			{
				mWallShowDel = wall;
				mWallShowDel.showDel(new OnTouchListener()
				{
					public void run(SEObject obj)
					{
						deleteWall();
					}
				});
			}
		}
	}
	
	/**
	 * With show true, puts a home button on each real wall, marking the default one. With false,
	 * it saves the default index to settings first and then removes the buttons.
	 */
	private void showHomeIcons(boolean show)
	{
		if(!show)
			SettingsActivity.setDefaultScreenIndex(mSESceneManager.getContext(), mDefaultIndex);
		for(SEObject child : mHouse.mChildObjects)
		{
			final Wall wall = (Wall)child;
			if(wall != mAddFace)
			{
				if(show)
				{
					wall.showHome(new OnTouchListener()
					{
						public void run(SEObject obj)
						{
							// Swaps the marker from the old default wall to this one and refreshes
							// the delete button, since the default wall may not be deleted.
							if(!wall.isDefault())
							{
								Wall defaultWall = findChild(mDefaultIndex);
								wall.changeHomeButtonStatus(true);
								defaultWall.changeHomeButtonStatus(false);
								
								mDefaultIndex = wall.getObjectSlot().mSlotIndex;
								updateDelStatus();
							}
						}
					}, mDefaultIndex == wall.getObjectSlot().mSlotIndex);
				}
				else
				{
					wall.hideHome();
				}
			}
		}
	}
	
	/**
	 * House angle 360 - k * cell faces slot k, so the rounded cell count is inverted.
	 */
	private int updateWallNearestIndex()
	{
		// With 5 entries, angle 290 gives (290 + 36) / 72 = 4, so slot 5 - 4 = 1; angle 350 gives
		// 5, so slot 0.
		int index = (int)((getAngle() + mCellAngle / 2) / mCellAngle);
		int nearestIndex;
		if(index == 0)
			nearestIndex = index;
		else
			nearestIndex = mWallNumber - index;
		return nearestIndex;
	}
	
	public int getWallNearestIndex()
	{
		return mNearestIndex;
	}
	
	public float getAngle()
	{
		return mWallAngle;
	}
	
	/**
	 * Stops the fling, tilt and face rotations; the edge-step animation is left to cancelRotation.
	 */
	private void stopAllAnimation()
	{
		if(mMoveVelocityAnimation != null)
			mMoveVelocityAnimation.stop();
		if(mLocalRotateAnimation != null)
			mLocalRotateAnimation.stop();
		if(mToFaceAnimation != null)
			mToFaceAnimation.stop();
	}
}

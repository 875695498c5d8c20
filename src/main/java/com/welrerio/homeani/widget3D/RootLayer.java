/*
 * Runs the drag of an object over the home scene's child layers, and shows a recycle icon that can
 * take the object out of the room. When a drag starts, the first child vessel layer that accepts
 * the object gets the drag, and every move event is passed on to it. If the object can be removed
 * and the pointer enters the recycle area, that layer is switched off. The object then follows the
 * pointer on a plane in front of the camera and is handed to handleOutsideRoom when the drag
 * finishes. Leaving the area hands the drag back to a child layer.
 */
package com.welrerio.homeani.widget3D;

import android.content.res.Resources;
import android.graphics.Rect;

import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector.SERay;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.object3D.SEImageView;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

public class RootLayer extends VesselLayer {

	/**
	 * Layer that now gets the forwarded move events; null while the object is over the recycle
	 * area or when no child layer accepts it.
	 */
	private VesselLayer mCurrentLayer = null;	// hold the current picked layer
	
	// variables need to display/move recycle
	private SEImageView mRecycle;					//icon on wall to remove app
	private SEVector3f mObjectLocation;				// the target position
	private SETranslateAnimation mMoveRecycleAnimation;
	private boolean mHasShowRecycle;                //icon has been displayed
	/**
	 * Screen-space hit area; createRecycleObject leaves only the bottom edge finite, so it is a
	 * band across the top of the screen.
	 */
	private Rect mBoundOfRecycle;                   //coordinates of icon area
	private boolean mInRecycle;                     //indicate current app is over icon
	private boolean mHasSetRecycleColor;			//indicate mRecycle has already set the red filtering color
	private float mWallZ;							//wall center z
	/**
	 * Y of the plane that a removable object is projected onto while it is over the recycle area;
	 * set to 90% of the camera-to-wall distance.
	 */
	private float mVirtualWallY;                    //recycle displaying wall for the current screen

	public RootLayer(SE3DScene scene, VesselObject vesselObj) {
		super(scene, vesselObj);
	}

	@Override
	public boolean setOnLayerModel(NormalObject moveObj, boolean enable) {
		super.setOnLayerModel(moveObj, enable);
		
		// Stops any show or hide slide still running, so it cannot fight the new state.
		if (mMoveRecycleAnimation != null) {
			mMoveRecycleAnimation.stop();
		}
		
		if (enable) {
			createRecycleObject();
			mHasSetRecycleColor = false;
			mHasShowRecycle = false;
			// Distance at which the wall's width fills the horizontal view: width /
			// (2·tan(fov/2)), with fov in degrees and so converted by PI/360.
			float sceneLength = (float)(SESceneManager.getInstance().mWallWidth 
								/ (2 * Math.tan(getScene().getCamera().getFov() * Math.PI / 360)));
			// Vertical centre of the wall relative to the camera, used by getObjectLocation for
			// the floor clamp.
			mWallZ = SESceneManager.getInstance().mWallHeight / 2 + SESceneManager.getInstance().mHotSeatHeight
								- getScene().getCamera().getHeight() / 2;
			mVirtualWallY = sceneLength * 0.9f;

			mCurrentLayer = null;
			// Only the first child layer whose canHandleSlot accepts the object is used. The desk
			// layer never shows the recycle icon.
			for (SEObject child : getVesselObject().mChildObjects) {
				if (child instanceof VesselObject) {
					VesselObject vesselObj = (VesselObject)child;
					VesselLayer currentLayer = vesselObj.getVesselLayer();
					if (currentLayer.canHandleSlot(moveObj)) {
						mCurrentLayer = currentLayer;
						mCurrentLayer.setOnLayerModel(moveObj, true);
						if (!(mCurrentLayer instanceof DeskLayer)) {
							showRecycle(true);
						}
						return true;
					}
				}
			}

			// Returns true even when no child layer accepts the object; onObjectMoveEvent tries
			// again on later events.
			return true;
		}
		else {
			if (mCurrentLayer != null) {
				mCurrentLayer.setOnLayerModel(moveObj, false);
				mCurrentLayer = null;
			}
			showRecycle(false);
			return true;
		}
	}

	@Override
	public boolean onObjectMoveEvent(ACTION action, float x, float y) {
		// Objects that cannot be removed skip recycle tracking and go straight to the current
		// layer.
		if (getOnMoveObject().mMoveObject.canBeRemoved()) {
			updateRecycleStatus(action, x, y);
			if (mInRecycle) {
				if (!mHasSetRecycleColor) {
					mRecycle.setUseUserColor(1.0f, 0, 0);
					mHasSetRecycleColor = true;
				}

				// The child layer must let go of its slot before the object is moved freely, or it
				// would keep the object's slot as it was under it.
				disableCurrentLayer();				// disable the slot which under the object first
				setMovePoint((int)x, (int)y);
				getOnMoveObject().mMoveObject.setTranslate(mObjectLocation, true);
					
				if (action == ACTION.FINISH) {
					getOnMoveObject().mMoveObject.handleOutsideRoom();
				}
			} else {
				if (mHasSetRecycleColor) {
					mRecycle.clearUserColor();
					mHasSetRecycleColor = false;
				}
				
				// After leaving the recycle area, the first accepting child layer takes the drag
				// back, in the same way as setOnLayerModel.
				if (mCurrentLayer == null) {
					for (SEObject child : getVesselObject().mChildObjects) {
						if (child instanceof VesselObject) {
							VesselObject vesselObj = (VesselObject)child;
							VesselLayer currentLayer = vesselObj.getVesselLayer();
							if (currentLayer.canHandleSlot(getOnMoveObject().mMoveObject)) {
								mCurrentLayer = currentLayer;
								mCurrentLayer.setOnLayerModel(getOnMoveObject().mMoveObject, true);
								if (!(mCurrentLayer instanceof DeskLayer)) {
									showRecycle(true);
								}
								break;
							}
						}
					}
				}
			}
		}
		if (mCurrentLayer != null) {
			mCurrentLayer.onObjectMoveEvent(action, x, y);
		}
		return true;
	}
	
	private void disableCurrentLayer() {
		if (mCurrentLayer != null) {
			mCurrentLayer.setOnLayerModel(getOnMoveObject().mMoveObject, false);
			mCurrentLayer = null;
		}
	}
	
	private void showRecycle(boolean display) {
		// mHasShowRecycle makes repeated show or hide requests do nothing; both directions shift z
		// by a tenth of the icon height to match its 0.1 scale.
		if (mMoveRecycleAnimation != null) {
			mMoveRecycleAnimation.stop();
		}
		if (!mHasShowRecycle && display) {
			mHasShowRecycle = true;
			if (getScene() instanceof SE3DHomeScene) {
				SE3DHomeScene scene = (SE3DHomeScene) getScene();
				if (scene.getScreenIndicator() != null) {
					scene.getScreenIndicator().setVisible(false, true);
				}
			}
			SEVector3f srcTranslate = mRecycle.getUserTranslate().clone();
			SEVector3f desTranslate = new SEVector3f(0, 0, - mRecycle.getHeight() * 0.1f);
			mRecycle.setVisible(true, true);
			mMoveRecycleAnimation = new SETranslateAnimation(getScene(), mRecycle, srcTranslate, desTranslate, 15);
			mMoveRecycleAnimation.execute();
		}
		else if (mHasShowRecycle && !display){
			mHasShowRecycle = false;
			SEVector3f srcTranslate = mRecycle.getUserTranslate().clone();
			SEVector3f desTranslate = new SEVector3f(0, 0, + mRecycle.getHeight() * 0.1f);
			mMoveRecycleAnimation = new SETranslateAnimation(getScene(), mRecycle, srcTranslate, desTranslate, 15);
			// Hiding happens only after the slide ends, so the icon stays visible while it moves.
			// The screen indicator comes back at the same time.
			mMoveRecycleAnimation.setAnimFinishListener(new SEAnimFinishListener() {
				@Override
				public void onAnimationfinish() {
					mRecycle.setVisible(false, true);
					if (mHasSetRecycleColor) {
						mRecycle.clearUserColor();
						mHasSetRecycleColor = false;
					}
					if (getScene() instanceof SE3DHomeScene) {
						SE3DHomeScene scene = (SE3DHomeScene) getScene();
						if (scene.getScreenIndicator() != null) {
							scene.getScreenIndicator().setVisible(true, true);
						}
					}
				}
			});
			mMoveRecycleAnimation.execute();
		}
	}
	
	private void updateRecycleStatus(ACTION action, float x, float y) {
		if (mBoundOfRecycle != null) {
			// Release actions (UP, FLY, FINISH) make the state sticky: a point outside the area
			// does not clear mInRecycle, so a drop just past the icon still counts.
			boolean force = false;
			switch (action) {
			case BEGIN:
				force = false;
				break;
			case MOVE:
				force = false;
				break;
				
			case UP:
				force = true;
				break;

			case FLY:
				force = true;
				break;
				
			case FINISH:
				force = true;
				break;
			}			
			
			// With icon height 100, a MOVE at y=80 sets mInRecycle, and an UP at y=150 after it
			// leaves it true.
			if (x >= mBoundOfRecycle.left && x <= mBoundOfRecycle.right
					&& y <= mBoundOfRecycle.bottom && y >= mBoundOfRecycle.top) {
				mInRecycle = true;
			} 
			else if (!force) {
				mInRecycle = false;
			}
		}
	}
	
	private void createRecycleObject() {
		if (mRecycle == null) {
			mRecycle = new SEImageView(getScene(), "recycle");
			mRecycle.setBackground(R.drawable.recycle);
			Resources res = SESceneManager.getInstance().getContext().getResources();
			int w = res.getDimensionPixelSize(R.dimen.recycle_width);
			int h = res.getDimensionPixelSize(R.dimen.recycle_height);
			mRecycle.setSize(w, h);
			getVesselObject().addChild(mRecycle, true);
			
			mBoundOfRecycle = new Rect();
			mBoundOfRecycle.top = Integer.MIN_VALUE;
			mBoundOfRecycle.left = Integer.MIN_VALUE;
			mBoundOfRecycle.right = Integer.MAX_VALUE;
			// Top, left and right are unbounded, so any y from 0 up to the icon height is a hit,
			// whatever x is.
			mBoundOfRecycle.bottom = (int) mRecycle.getHeight();
			
			// place the recycle centered, just beyond the top edge of the near screen
			SEVector3f screenLocation = getScene().getCamera().getScreenLocation(0.1f);
			SEVector3f yAxis = getScene().getCamera().getAxisY();
			// Half of the camera height plus the icon height, scaled by 0.1 to match the screen
			// location taken at 0.1.
			SEVector3f yTrans = yAxis.mul(
					0.5f * (getScene().getCamera().getHeight() + mRecycle.getHeight())).selfMul(0.1f);
			SEVector3f location = screenLocation.add(yTrans);
			mRecycle.setLocalTranslate(location);
			// Scaled to 0.1 because it sits on the 0.1 screen location; see the vertical offset
			// above.
			mRecycle.setLocalScale(new SEVector3f(0.1f,0.1f,0.1f));
			mRecycle.setVisible(false, false);
		}
	}
	
	private void setMovePoint(int x, int y) {
		SERay ray = getScene().getCamera().screenCoordinateToRay(x, y);
		mObjectLocation = getObjectLocation(ray);
	}
	
	
	private SEVector3f getObjectLocation(SERay ray) {
			SEVector3f location = rayCrossWall(ray, mVirtualWallY);
			// Keeps the object from going below the wall's bottom edge (mWallZ minus half the wall
			// height).
			float constrainZ = mWallZ - SESceneManager.getInstance().mWallHeight / 2;
			if (location.getZ() < constrainZ) {
				location.mD[2] = constrainZ;
			}
			return location;
	}
	
	
	private SEVector3f rayCrossWall(SERay ray, float wallYPos) {
		// Solves origin.y + t·dir.y = wallYPos; with origin y 0, direction y 2 and wall at 1000, t
		// is 500.
		float paraT = (wallYPos - ray.getLocation().getY()) / ray.getDirection().getY();
		SEVector3f location = ray.getLocation().add(ray.getDirection().mul(paraT));
		return location;
	}
}

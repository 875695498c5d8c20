/*
 * Draws a row of screen dots for the house walls and keeps it in step with the current wall
 * through the House wall-change callbacks. onRenderFinish reads the count and index from the
 * house, registers the listener and builds one "selected" image plus one dot per wall. The later
 * dots are cloned from the first. onWallChanged rebuilds the row when the count changes and then
 * moves the selected image. onRelease removes the listener.
 */
package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEImageView;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.scene.SE3DScene;

import java.util.ArrayList;

public class ScreenIndicator extends SEObjectGroup implements House.WallChangedListener {

	private static final String TAG = "ScreenIndicator";
	private int mFaceIndex = 0;
	private int mFaceCount = 0;
	/**
	 * Gap in pixels between the row and the top of the screen.
	 */
	private int mPaddingTop = 0;

	private SEImageView mObjSelected = null;
	private ArrayList<SEImageView> mIndicators  = new ArrayList<SEImageView>();

	public ScreenIndicator(SE3DScene scene) {
		super(scene, TAG);
		
		mPaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.screen_indicator_top_padding);
	}

	public ScreenIndicator(SE3DScene scene, int count, int index, int topPadingPx) {
		super(scene, TAG);		
		// A negative padding falls back to the resource dimension.
		if(topPadingPx < 0 ){
			mPaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.screen_indicator_top_padding);	
		}else
		{
			mPaddingTop = topPadingPx;
		}
		
		mFaceCount = count;
		mFaceIndex = index;
	}
	
	@Override
	public void onRenderFinish(SECamera camera){
		SE3DHomeScene scene = (SE3DHomeScene)getScene();
		House house = scene.getHouse();
		mFaceCount = house.getWallCount();
		mFaceIndex = house.getWallIndex();
		
		String packagePrex = "assets/base/";
		String resourceName = packagePrex + "screenindicator/indicator_selected.png";
		
		// Registered here, so the callbacks only start after the first render; onRelease removes
		// it.
		house.addWallChangedListener(this);
		
		mIndicators.clear();
		mObjSelected = new SEImageView(getScene(), "MySelected", 0);
		mObjSelected.setSize(32.0f, 32.0f);
		mObjSelected.setBackgroundImage(resourceName, 32,32);
		this.addChild(mObjSelected, true);
		
		resourceName = packagePrex + "screenindicator/indicator_unselected.png";
		SEVector3f yAxis = getCamera().getAxisY();
		final float scale = 0.8f;
		// Moves the group up to the top edge minus the padding, less half a dot, scaled by 0.8
		// like the screen location.
		SEVector3f yTrans = yAxis.mul((getCamera().getHeight()-32)/2-mPaddingTop).selfMul(scale);
		getUserTransParas().mTranslate = getCamera().getScreenLocation(scale);
		getUserTransParas().mTranslate.selfAdd(yTrans);
		getUserTransParas().mScale.set(scale, scale, scale);
 		setUserTransParas();
		for (int i = 0; i < mFaceCount; i++) {
			SEImageView indicator = new SEImageView(getScene(), "MyIndicator", i);
			if(i == 0){
				indicator.setSize(32.0f, 32.0f);
				indicator.setBackgroundImage(resourceName, 32, 32);
				this.addChild(indicator, true);				
			}
			else{				
				this.addChild(indicator, false);
				// Every dot after the first copies its image from dot 0, so dot 0 must be added
				// first.
				mIndicators.get(0).cloneObject(i);
				indicator.setBlendSortAxis(SEObject.AXIS.Y);
			}
			// Centres the row on x=0: with 5 walls the dots sit at -64, -32, 0, 32 and 64.
			float xPos = (i - (mFaceCount - 1) * 0.5f) * 32.0f;
			indicator.setTranslate(new SEVector3f(xPos, 0, 0),true);
			mIndicators.add(indicator);
		}
		gotoIndicator(mFaceIndex, true);
		this.setBlendSortAxis(SEObject.AXIS.Y);
	}

	private void gotoIndicator(int idx, boolean force) {
		// Without force, a call for the index already shown does nothing.
		if (mFaceIndex != idx || force) {
			mFaceIndex = idx;
			float x = (mFaceIndex - (mFaceCount - 1) * 0.5f) * 32.0f;
			mObjSelected.setTranslate(new SEVector3f(x, 0, 0),true);
			for (int i = 0; i < mFaceCount; i++) {
				SEImageView indicator = mIndicators.get(i);
				// The dot under the selected image is hidden so the two do not overlap.
				if (i == mFaceIndex) {
					if (indicator.isVisible()) {
						indicator.setVisible(false, true);
					}
				} else {
					if (!indicator.isVisible()) {
						indicator.setVisible(true, true);
					}
				}
			}
		}
	}
	private void updateIndicatorCount(int wallCount, int faceIndex){
		if(mFaceCount != wallCount){
			if(mFaceCount > wallCount){
				for(int i = wallCount; i < mFaceCount; i++){
					// The list shifts left after each removal, so index wallCount is removed every
					// time: going from 5 to 3 removes index 3 twice.
					SEImageView indicator = mIndicators.remove(wallCount);
					this.removeChild(indicator, true);
				}
				this.setBlendSortAxis(SEObject.AXIS.Y);
			}
			else if(mFaceCount < wallCount){
				for(int i = mFaceCount; i < wallCount; i++){
					SEImageView indicator = new SEImageView(getScene(), "MyIndicator",  i);
					this.addChild(indicator, false);
					mIndicators.add(indicator);
					mIndicators.get(0).cloneObject(i);
					indicator.setBlendSortAxis(SEObject.AXIS.Y);
				}
				this.setBlendSortAxis(SEObject.AXIS.Y);
			}
			mFaceCount = wallCount;
			for (int i = 0; i < mFaceCount; i++) {
				SEImageView indicator = mIndicators.get(i);
				float xPos = (i - (mFaceCount - 1) * 0.5f) * 32.0f;
				indicator.setTranslate(new SEVector3f(xPos, 0, 0),true);
			}				
			// Forced, because the row has moved even if the index has not.
			gotoIndicator(faceIndex,true);
		}
	}

	@Override
	public void onWallPositionUpdated(float position, int count) {
	}

	@Override
	public void onWallChanged(int faceIndex, int count) {
		updateIndicatorCount(count, faceIndex);
		// When the count has changed, the forced call inside updateIndicatorCount has already done
		// this, so this call does nothing.
		gotoIndicator(faceIndex,false);
	}
	
	@Override
	public void onRelease(){
	    super.onRelease();
		SE3DHomeScene scene = (SE3DHomeScene)getScene();
		House house = scene.getHouse();
		house.removeWallChangedListener(this);
	}

}

/*
 * Screen-fixed toggle button made of two image views, one per state, built and placed when the
 * group first finishes rendering. onRenderFinish creates both views hidden and pins the group in
 * front of the camera, offset along the camera's X and Y axes; open then shows one view and hides
 * the other. setSize must be called before rendering, and open must not be called before
 * onRenderFinish, since the views don't exist until then.
 */
package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEImageView;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.scene.SE3DScene;

public class FullScreenButton extends SEObjectGroup{
	private SEImageView mEnable;
	private SEImageView mDisable;
	
	private int mWidth;
	private int mHeight;
	
	public FullScreenButton(SE3DScene scene, String keyname) {
		super(scene, keyname);
	}
	
	public void setSize(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	@Override
	public void onRenderFinish(SECamera camera) {
		super.onRenderFinish(camera);
		mEnable = new SEImageView(getScene(), mName + "_enable");
		mDisable = new SEImageView(getScene(), mName + "_disable");
		mEnable.setBackground(R.drawable.full_screen_close);
		mDisable.setBackground(R.drawable.full_screen_open);
		mEnable.setSize(mWidth,mHeight);
		mDisable.setSize(mWidth,mHeight);

		mEnable.setVisible(false, false);
		mDisable.setVisible(false, false);
		addChild(mEnable, true);
		addChild(mDisable, true);
		mDisable.setIsEntirety_JNI(false);
		mEnable.setIsEntirety_JNI(false);
		
		// The group is scaled by 0.1, so the half free space (camera size minus button size,
		// halved) is scaled by 0.1 too; e.g. camera width 480 and button width 80 give 200, then
		// 20.
		getUserTransParas().mTranslate = getCamera().getScreenLocation(0.1f);
		SEVector.SEVector3f dirX = getCamera().getAxisX();
		SEVector.SEVector3f dirY = getCamera().getAxisY();
		SEVector.SEVector3f vx = dirX.mul((getCamera().getWidth() - mWidth) / 2).selfMul(0.1f);
		SEVector.SEVector3f vy = dirY.mul((getCamera().getHeight() - mHeight) / 2).selfMul(0.1f);
		getUserTransParas().mTranslate.selfAdd(vx);
		getUserTransParas().mTranslate.selfAdd(vy);
		
		getUserTransParas().mScale.set(0.1f, 0.1f, 0.1f);
		setUserTransParas();
		
		setBlendSortAxis(SEObject.AXIS.Y);
	}
	
	/**
	 * True shows the enabled view, false the disabled one; exactly one is visible after each call.
	 */
	public void open(boolean open) {
		mEnable.setVisible(open, true);
		mDisable.setVisible(!open, true);
	}

}

/*
 * Implements a 3D picture-frame widget whose picture surface shows a user-chosen image, kept as a
 * PNG under the app's private picframe directory. initStatus resolves the stored path, reapplies
 * any saved image to the picture child and installs a click handler. With no saved image, a click
 * opens a crop-enabled image picker, and onActivityResult fits the cropped result onto a square
 * canvas, saves it and applies it on the scene thread. With a saved image, a click clones the
 * model into a ClonedImageFrame and animates it toward the camera; hide, reached from the back key
 * or a tap on the clone, animates it back and removes it. mOnShow and mDisableTouch are shared by
 * both classes and block touches while these animations run.
 */
package com.welrerio.homeani.widget3D;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.welrerio.homeani.FileUtils;
import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.main.ModelInfo;
import com.welrerio.homeani.main.ProviderUtils;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

import java.io.File;

public class ImageFrame extends NormalObject{
	
	
	private static final String TAG= "ImageFrame";
	private static final String IMAGEFRAME_IMAGE_DIR_NAME = "picframe";
	/**
	 * Set once by the static initializer to the app files directory plus the picframe
	 * subdirectory; every saved image path is built under it.
	 */
	private static String IMAGEFRAME_IMAGE_DIR_FULLPATH = null;
	private static String IMAGEFRAME_TAG = "imageframe";
	/**
	 * Absolute path of this frame's PNG; whether the file exists decides between showing the image
	 * and picking a new one.
	 */
	protected String mSaveImagePath;
	protected SEObject mPicture;
	protected SEObject mFrame;
	/**
	 * Compared in onActivityResult so that only results for this frame's picker request are
	 * handled.
	 */
	protected int mRequestCode;
	protected int mWidth;
	protected int mHeight;
	/**
	 * Side length in pixels of the square bitmap saved for the picture, equal to mHeight.
	 */
	protected int mImageSize;
	private File mSdcardTempFile;
	protected int m3DWidth = 0;
	protected int m3DHeight = 0;
	private String mImageName;
	/**
	 * While true, both this object and the clone consume every touch event without handling it.
	 */
	private boolean mDisableTouch;
	private boolean mOnShow;
	private ClonedImageFrame mClonedImageFrame;
	private SETranslateAnimation mShowAnimation;
	private SETranslateAnimation mHideAnimation;
	static{
		// Runs once when the class loads, so SESceneManager must already hold a context; the
		// picframe directory is created if it does not exist.
		File path = SESceneManager.getInstance().getContext().getFilesDir();
		IMAGEFRAME_IMAGE_DIR_FULLPATH = path.getPath();
		IMAGEFRAME_IMAGE_DIR_FULLPATH += "/" + IMAGEFRAME_IMAGE_DIR_NAME;
		File imageDir = new File(IMAGEFRAME_IMAGE_DIR_FULLPATH);
		if(!imageDir.exists()){
			imageDir.mkdirs();
		}
	}
	/**
	 * Derives the frame's 3D size from the scene cell size and the model's span, and its picker
	 * and bitmap sizes from four cells.
	 */
	public ImageFrame(SE3DScene scene, String name, int index) {
		super(scene, name, index);
		
		int w = (int) SESceneManager.getInstance().mCellWidth;
		int h = (int) SESceneManager.getInstance().mCellHeight;
		m3DWidth = w * 2;
		m3DHeight = 0;
		int sx = 0;
		int sy = 0;
		Cursor cursor = null;
		try{
			// The span comes from the cached model info first; only if none is cached is the model
			// provider queried for the row named imageframe.
			ModelInfo modelInfo = SESceneManager.getInstance().getModelObjectsManager().findModelInfo(IMAGEFRAME_TAG);
			if(modelInfo != null){
				sx = modelInfo.mSpanX;
				sy = modelInfo.mSpanY;
			}else {
				String where = "name" + "=" + "'" + IMAGEFRAME_TAG + "'";
				Uri uri = ProviderUtils.ModelColumns.CONTENT_URI;
				ContentResolver resolver = SESceneManager.getInstance().getContext().getContentResolver();
				cursor = resolver.query(uri, null, where, null, null);
				if(cursor != null && cursor.moveToFirst()){
					sx = cursor.getInt(cursor.getColumnIndexOrThrow("spanX"));
					sy = cursor.getInt(cursor.getColumnIndexOrThrow("spanY"));
				}
			}
			// A zero spanX keeps the defaults of two cells wide and zero high; for example, cells
			// of 100x120 with span 4x2 give m3DWidth 400 and m3DHeight 240.
			if(sx != 0){
				m3DWidth = w * sx;
				m3DHeight = h * sy;
			}
		}catch (Exception e) {
		}
		if(cursor != null){
			cursor.close();
		}
		// Four cells in each direction: with a cell height of 120, mHeight and mImageSize are both
		// 480.
		mWidth = w * 4;
		mHeight = h * 4;
		mImageSize = mHeight;
		
	}
	@Override
	public void setShadowObjectVisibility_JNI(boolean select) {
		super.setShadowObjectVisibility_JNI(select);
	}
	@Override
	public void initStatus(SE3DScene scene) {
		super.initStatus(scene);
		
		// The clock value is cut to an int and made nonnegative by negation.
		mRequestCode = (int) System.currentTimeMillis();
		if(mRequestCode < 0){
			mRequestCode = - mRequestCode;
		}
		ObjectInfo objectInfo = getObjectInfo();
		if(objectInfo != null){
			// A stored name is reused so the same PNG is found across restarts; otherwise a new
			// name is built and written back to the database.
			if (!TextUtils.isEmpty(objectInfo.mShortcutUrl)) {
				mSaveImagePath = IMAGEFRAME_IMAGE_DIR_FULLPATH + "/" + objectInfo.mShortcutUrl; 
			} else {
				// For example, scene home, name imageframe, index 3 and code 12345 give
				// homeimageframe3_12345.png.
				String iname = scene.mSceneName + mName + mIndex + "_" + mRequestCode + ".png";
				mSaveImagePath = IMAGEFRAME_IMAGE_DIR_FULLPATH + "/" + iname;
				objectInfo.updateIconUrlToDB(iname);
			}
			
			File dir = new File(SEHomeUtils.SDCARD_PATH);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// The picker writes its cropped output to this temporary file, and onActivityResult
			// reads it from there.
			mSdcardTempFile  = new File(SEHomeUtils.SDCARD_PATH + "/"+".tempimage");
			// The model's first child name is the picture surface and the second is the frame.
			mPicture = new SEObject(getScene(), getObjectInfo().mModelInfo.mChildNames[0], mIndex);
			mFrame = new SEObject(getScene(), getObjectInfo().mModelInfo.mChildNames[1], mIndex);
			mImageName = mPicture.getImageName_JNI();
			
			// Reapplies an image saved in an earlier session so it shows without a new pick.
			if(FileUtils.isFileOrDirExists(mSaveImagePath)){
				int imageData = SEObject.loadImageData(mSaveImagePath);
				SEObject.applyImage_JNI(mImageName, mSaveImagePath);
				SEObject.addImageData_JNI(mSaveImagePath, imageData);
			}
			
			setOnClickListener(new OnTouchListener() {
				@Override
				public void run(SEObject obj) {
					if(FileUtils.isFileOrDirExists(mSaveImagePath)){
						show();
					}else{
						handOnClick();
					}
				}
			});
			setHasInit(true);
		}
	}
	/**
	 * Does nothing while already shown. Otherwise it swaps the frame for a clone at the same
	 * position, routes scene touches to the clone and animates the clone toward the camera.
	 */
	private void show() {
		if(!mOnShow){
			stopAllAnimation(null);
			mOnShow = true;
			mDisableTouch = true;
			getScene().setStatus(32, true);
			loadClonedImageFrame(getAbsoluteTranslate());
			setVisible(false, true);
			getScene().setTouchDelegate(mClonedImageFrame);
			SEVector.SEVector3f cameraDir = getCamera().getAxisZ();
			// minW is the smaller of the display width and height.
			int minW = SESceneManager.getInstance().getGLActivity().getWindowManager().getDefaultDisplay().getWidth() <
					SESceneManager.getInstance().getGLActivity().getWindowManager().getDefaultDisplay().getHeight() ? 
					SESceneManager.getInstance().getGLActivity().getWindowManager().getDefaultDisplay().getWidth():
						SESceneManager.getInstance().getGLActivity().getWindowManager().getDefaultDisplay().getHeight();
			// The distance from the camera scales the screen-location value by the ratio of the
			// frame's 3D width to minW, and the target is the camera location minus its Z axis
			// times that distance.
			float f = getScene().getCamera().getScreenLocation(1).mD[1] * (m3DWidth /(float) minW);
			SEVector.SEVector3f desLocation = getCamera().getLocation().subtract(cameraDir.mul(f));
			desLocation.mD[2] += 20;
			SEVector.SEVector3f srcLocation = mClonedImageFrame.getUserTranslate().clone();
			mShowAnimation = new SETranslateAnimation(getScene(), mClonedImageFrame, srcLocation , desLocation, 15);
			// Touches stay disabled until the show animation completes.
			mShowAnimation.setAnimFinishListener(new SEAnimFinishListener() {
				@Override
				public void onAnimationfinish() {
					mDisableTouch = false;
				}
			});
			
			mClonedImageFrame.setVisible(true, true);
			mShowAnimation.execute();	
		}
	}
	/**
	 * Detaches the clone from the content object; must run before the original frame is made
	 * visible again.
	 */
	private void unloadClonedImageFrame() {
		SEObject root = getScene().getContentObject();
		root.removeChild(mClonedImageFrame, true);
		mClonedImageFrame.stopWork();
	}
	/**
	 * Reverses show. The fast path tears down immediately; the other path first animates the clone
	 * back to the frame's absolute position. Both restore visibility, flags, scene status and
	 * touch routing, then call l if given.
	 */
	private void hide(final boolean fast, final SEAnimFinishListener l) {
		if (mOnShow) {
			mDisableTouch = true;
			stopAllAnimation(null);
			if (fast) {
				unloadClonedImageFrame();
				setVisible(true, true);
				mDisableTouch = false;
				mOnShow = false;
				getScene().setStatus(32, false);
				getScene().removeTouchDelegate();
				if (l != null) {
					l.onAnimationfinish();
				}
			} else {
				SEVector.SEVector3f srcLocation = mClonedImageFrame.getUserTranslate().clone();
				mHideAnimation = new SETranslateAnimation(getScene(), mClonedImageFrame, srcLocation, getAbsoluteTranslate(), 16);	
				mHideAnimation.setAnimFinishListener(new SEAnimFinishListener() {
					@Override
					public void onAnimationfinish() {
						unloadClonedImageFrame();
						setVisible(true, true);
						mDisableTouch = false;
						mOnShow = false;
						getScene().setStatus(32, false);
						getScene().removeTouchDelegate();
						if (l != null){
							l.onAnimationfinish();
						}
					}
				});
				mHideAnimation.execute();
			}

		}
	}
	/**
	 * Also stops this frame's own show and hide animations, so a new show or hide never runs
	 * against one still in progress.
	 */
	@Override
	public void stopAllAnimation(SEAnimFinishListener listener) {
		if (mShowAnimation != null) {
			mShowAnimation.stop();
		}
		if (mHideAnimation != null) {
			mHideAnimation.stop();
		}
		super.stopAllAnimation(listener);
	}
	/**
	 * Consumes the back key only while the clone is shown, and starts an animated hide.
	 */
	@Override
	public boolean handleBackKey(SEAnimFinishListener l) {
		if(mOnShow){
			hide(false, l);
			return true;
		}
		return false;
	}
	/**
	 * The native object is cloned under the content object with index 1001, and ClonedImageFrame
	 * is built with the same name and index so it wraps that clone. It starts hidden and is shown
	 * by show.
	 */
	private void loadClonedImageFrame(SEVector.SEVector3f location){
		ObjectInfo objInfo = getObjectInfo();
		SEObject mother = getScene().findObject(objInfo.mName, 0);
		mother.cloneObject_JNI(getScene().getContentObject(), 1001);
		mClonedImageFrame = new ClonedImageFrame(getScene(), objInfo.mName, 1001);
		mClonedImageFrame.setVisible(false, true);
		mClonedImageFrame.setTranslate(location, true);
		mClonedImageFrame.setIsEntirety_JNI(true);
		mClonedImageFrame.setShadowObjectVisibility_JNI(false);
		getScene().getContentObject().addChild(mClonedImageFrame, false);
	}
	/**
	 * Requests a cropped image with aspect mWidth:mHeight, written to the temporary file; the
	 * result returns through onActivityResult with mRequestCode.
	 */
	@Override
	public void handOnClick(){
		Intent intent =new Intent("android.intent.action.GET_CONTENT");
		intent.setType("image/*");
		intent.putExtra("crop",  "true");
		intent.putExtra("aspectX", mWidth);
		intent.putExtra("aspectY",mHeight);
		intent.putExtra("output", Uri.fromFile(mSdcardTempFile));
		intent.putExtra("outputFormat", "JPEG");
		SESceneManager.getInstance().startActivityForResult(intent, mRequestCode);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK&& requestCode == mRequestCode){
			// Decoding and saving run on the loader thread; only applying the image to native
			// objects is posted back as a scene command.
			LoadResThread.getInstance().process(new Runnable() {
				public void run() {
					// The first decode reads only the bounds, so that inSampleSize can shrink the
					// second decode toward mImageSize.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mSdcardTempFile.getAbsolutePath(), options);
					options.inSampleSize = SEHomeUtils.calculateInSampleSize(options,
							mImageSize, mImageSize);
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(mSdcardTempFile.getAbsolutePath(), options);
					if (bm != null) {
						Bitmap des = Bitmap.createBitmap(mImageSize, mImageSize, Bitmap.Config.RGB_565);
						int newW;
						int newH;
						Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
						// The longer side is fitted to mImageSize and the image is centered. For
						// example, 800x600 into 480 gives 480x360 drawn at (0,60)-(480,420),
						// leaving bands above and below.
						if(bm.getWidth() > bm.getHeight()){
							newW = mImageSize;
							newH = mImageSize * bm.getHeight() / bm.getWidth(); 
						}else{
							newH = mImageSize;
							newW = mImageSize * bm.getWidth() / bm.getHeight();
						}
						Rect desRect = new Rect((mImageSize - newW) / 2, (mImageSize - newH) / 2,
								(mImageSize + newW)/ 2, (mImageSize + newH) / 2);
						Canvas canvas = new Canvas(des);
						canvas.drawBitmap(bm, srcRect, desRect, null);
						bm.recycle();
						SEHomeUtils.saveBitmap(des, mSaveImagePath, Bitmap.CompressFormat.PNG);
						des.recycle();
						final int imageData = SEObject.loadImageData(mSaveImagePath);
						SECommand command = new SECommand(SESceneManager.getInstance().getCurrentScene()) {
							@Override
							public void run() {
								SEObject.applyImage_JNI(mImageName, mSaveImagePath);
								SEObject.addImageData_JNI(mSaveImagePath, imageData);		
							}
						};
						command.execute();
						System.gc();
					}
				}
			});
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(mDisableTouch){
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
	/**
	 * Deletes the saved PNG when the frame is released, so the image is not kept after the frame
	 * is gone.
	 */
	@Override
	public void onRelease() {
		super.onRelease();
		if(!TextUtils.isEmpty(mSaveImagePath)){
			if(FileUtils.isFileOrDirExists(mSaveImagePath)){
				try{
					File f = new File(mSaveImagePath);
					f.delete();
				}catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Stand-alone copy of the frame shown near the camera. A click on it hides it again, and it
	 * uses the outer frame's fields and flags.
	 */
	public class ClonedImageFrame extends SEObjectGroup{

		protected SEObject mClonedPicture;
		public ClonedImageFrame(SE3DScene scene, String name, int index) {
			super(scene, name, index);
			setOnClickListener(new OnTouchListener() {
				@Override
				public void run(SEObject obj) {
					hide(false, null);
				}
			});
			// The clone's picture child has its own image name, so the saved image is applied to
			// it separately.
			mClonedPicture = new SEObject(getScene(), ImageFrame.this.getObjectInfo().mModelInfo.mChildNames[0], index);
			final String clonedImageName = mClonedPicture.getImageName_JNI();
			final int imageData = SEObject.loadImageData(mSaveImagePath);
			SEObject.applyImage_JNI(clonedImageName, mSaveImagePath);
			SEObject.addImageData_JNI(mSaveImagePath, imageData);			
		}
		@Override
		public void onRelease() {
			super.onRelease();
		}
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if(mDisableTouch){
				return true;
			}
			return super.dispatchTouchEvent(event);
		}
		/**
		 * A release for which checkOutside returns false starts the picker to replace the image; a
		 * move for which it returns true clears the pressed state. The event is always passed on
		 * to super.
		 */
		public boolean onTouchEvent(MotionEvent ev) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			boolean handled = false;
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				handled = checkOutside(x, y);
				if (!handled) {
					handOnClick();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				handled = checkOutside(x, y);
				if (handled) {
					setPressed(false);
				}
				break;
			}
			return super.onTouchEvent(ev);
		
		}
		/**
		 * Sends the same request as the outer frame's picker, with its sizes, temporary file and
		 * request code, so the result is handled by the outer onActivityResult.
		 */
		public void handOnClick() {
			Intent intent =new Intent("android.intent.action.GET_CONTENT");
			intent.setType("image/*");
			intent.putExtra("crop",  "true");
			intent.putExtra("aspectX", mWidth);
			intent.putExtra("aspectY",mHeight);
			intent.putExtra("output", Uri.fromFile(mSdcardTempFile));
			intent.putExtra("outputFormat", "JPEG");
			SESceneManager.getInstance().startActivityForResult(intent, mRequestCode);

		}
		public void stopWork() {
		}
	}
	
}

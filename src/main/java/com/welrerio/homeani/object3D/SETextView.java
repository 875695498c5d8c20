/*
 * Draws a text string, optionally over a centered background bitmap, into a power-of-two ARGB
 * bitmap that becomes the texture of a rectangle object. onRender builds the rectangle and sets
 * the image name and key from the object name. Once that key exists, setText and
 * setBackgroundBitmap redraw the texture on the loader thread. The new image id is then handed to
 * the scene through a command, which also recycles the bitmap. onStartLoadImage supplies the same
 * drawing for the initial load.
 */
package com.welrerio.homeani.object3D;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

public class SETextView extends SEObject{

	private Bitmap mBackground;
	
	private float mWidth = 0;
	
	private float mHeight = 0;
	
	private String mImageName;
	
	private String mImageKey;
	
	private String mText;
	
	private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Text size scales with screen density, so density 2 gives 28 pixels.
	 */
	public SETextView(SE3DScene scene, String name) {
		super(scene, name);
		
		//init the text paint
		mTextPaint.density = SESceneManager.getInstance().getScreenDensity();
		mTextPaint.setTextSize(14f * mTextPaint.density);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setFakeBoldText(true);
	}

	public SETextView(SE3DScene scene, String name, int id) {
		super(scene, name, id);
		
		//init the text paint
		mTextPaint.density = SESceneManager.getInstance().getScreenDensity();
		mTextPaint.setTextSize(14f * mTextPaint.density);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setFakeBoldText(true);
	}
	
	public void setBackgroundBitmap(Bitmap bitmap) {
		mBackground = bitmap;
		
		changeImage();
	}
	
	/**
	 * Only stores the size and triggers no redraw, so it must come before onRender, which builds
	 * the rectangle from these values.
	 */
	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public void setText(String text) {
		mText = text;
		
		changeImage();
	}
	
	private void changeImage() {
		// The key is null until onRender runs, so earlier text or background changes are only
		// stored and are picked up by the first image load.
		if (mImageKey != null) {
			LoadResThread.getInstance().process(new Runnable() {

				public void run() {
					final Bitmap bitmap = getImage();
					final int imageId = loadImageData(bitmap);
					
					new SECommand(getScene()) {
						@Override
						public void run() {
							addImageData_JNI(mImageKey, imageId);
							bitmap.recycle();
						}
					}.execute();
				}
				
			});
		}
	}
	
	@Override
	public Bitmap onStartLoadImage() {
		return getImage();
	}

	private Bitmap getImage() {
		final int w = (int) mWidth;
		final int h = (int) mHeight;
		
		final int imageCache2Power_w = SEHomeUtils.higherPower2(w);
		final int imageCache2Power_h = SEHomeUtils.higherPower2(h);
		
		//create a bitmap use to render the image to texture
		final Bitmap bitmap = Bitmap.createBitmap(imageCache2Power_w, imageCache2Power_h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		
		// The background is centered in the w by h area before the translate, so a 60 wide
		// background with w 100 starts at x 20.
		if (mBackground != null) {
			Rect srcRect = new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight());
			int l = (w - mBackground.getWidth()) / 2;
			int t = (h - mBackground.getHeight()) / 2;
			Rect desRect = new Rect(l, t, l + mBackground.getWidth(), t + mBackground.getHeight());
			canvas.drawBitmap(mBackground, srcRect, desRect, null);
		}
		
		// Centers the w by h text area in the padded bitmap, so a padded width of 128 with w 100
		// shifts by 14.
		canvas.translate((imageCache2Power_w - w) * .5f, (imageCache2Power_h - h) * .5f);
		// Wraps the text at width w and centers each line, with a spacing multiplier of 1 and no
		// extra spacing.
		StaticLayout staticLayout = new StaticLayout(mText, mTextPaint, w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		staticLayout.draw(canvas);
		
		SEHomeUtils.saveBitmapToSdcard(bitmap, "cc.png");
		
		return bitmap;
	}

	@Override
	public void onRender(SECamera camera) {
		SEVector.SERect3D rect = new SEVector.SERect3D(mWidth, mHeight);
		// Setting the key here is what lets changeImage reload the texture later.
		mImageName = this.mName + "_image";
		mImageKey = this.mName + "_image_key";
		
		SEObjectFactory.createRectangle(this, rect, SEObjectData.IMAGE_TYPE.BITMAP, mImageName, mImageKey, null, 
				null, true);
		
		setImageSize((int)mWidth, (int)mHeight);
	}

	@Override
	public void onRenderFinish(SECamera camera) {
		setBlendSortAxis(AXIS.Y);
	}

}

/*
 * Shows one slot of a 3D dock as a box model whose icon face holds either an all-apps picture
 * (index 1) or a launcher app's icon, and spins the box as the house walls change. Icon images are
 * built on LoadResThread: a bitmap is drawn, turned into data with SEObject.loadImageData, then
 * passed to an SECommand that applies it under mImageName and recycles the bitmap. initStatus
 * creates mBox, mIcon and mImageName and registers with the House, so it must run before update,
 * wall callbacks or loadCustomIcon; onRelease unregisters. A press without movement opens an
 * option dialog whose result rewrites the object info and reloads the icon.
 */
package com.welrerio.homeani.widget3D;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.welrerio.homeani.AppOptionDialog;
import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.event.SERotateAnimation;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.AppItemInfo;
import com.welrerio.homeani.shortcut.LauncherModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DockBox extends NormalObject implements House.WallChangedListener{
	/**
	 * Key of the icon-face image, built in initStatus with mIndex appended; every image upload
	 * below applies and fills this same key.
	 */
	private String mImageName;
	private SEObject mBox;
	private SEObject mIcon;
	private SERotateAnimation mBoxAnimation;
	/**
	 * Last wall face seen by onWallChanged; the new face is compared against it to pick the spin
	 * direction.
	 */
	private int mCurrentFaceIndex;
	/**
	 * Read from settings in initStatus and on each resume. When true the box follows the wall
	 * position continuously; when false it spins by half turns on face changes.
	 */
	public boolean mIsAnimationEffectsEnabled;
	/**
	 * True only for index 1, the slot that opens the application menu.
	 */
	private boolean mIsAppMenu;

	public static float sBoxSize = 80f;

	public DockBox(SE3DScene scene, String keyname, int index) {
		super(scene, keyname, index);
		// Index 1 marks the application-menu slot; every box is flagged as not removable.
		if (index == 1) {
			mIsAppMenu = true;
		} else {
			mIsAppMenu = false;
		}
		this.mCurrentFaceIndex = 0;
		this.setCanBeRemoved(false);

	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		this.mIsAnimationEffectsEnabled = SettingsActivity
				.isAnimationEffectsEnabled(getContext());
	}

	@Override
	public void initStatus(SE3DScene scene) {
		super.initStatus(scene);
		this.mIsAnimationEffectsEnabled = SettingsActivity
				.isAnimationEffectsEnabled(getContext());
		// The index suffix gives boxes with different indexes distinct image keys, even though
		// they use the same model names.
		mImageName = "Box01_icon.jpg@iconbox01_basedata.cbf#" + mIndex;
		mBox = new SEObject(scene, "box01@iconbox01", mIndex);
		mIcon = new SEObject(scene, "box01_icon@iconbox01", mIndex);
		
		// Slot 1 gets the all-apps picture from assets and opens the application menu on click;
		// other slots load their app icon.
		if(mIndex == 1) {
			setOnClickListener(new OnTouchListener() {
				@Override
				public void run(SEObject obj) {

					// The menu is reached only through the home scene; on any other scene the
					// click does nothing.
					if(getScene() instanceof SE3DHomeScene) {
						SE3DHomeScene scene = (SE3DHomeScene)getScene();
						scene.getApplicationMenu().show(0);
					}

				}
			});
			setOnLongClickListener(new SEObject.OnTouchListener() {

				@Override
				public void run(SEObject obj) {
			
				}
			});
			LoadResThread.getInstance().process(new Runnable() {
				
				@Override
				public void run() {


					try {
						InputStream is = getContext().getAssets().open("base/dockbox/allapps.png");
						// The decoded bitmap is copied into a mutable ARGB_8888 bitmap before it
						// is turned into image data.
						final Bitmap background = BitmapFactory.decodeStream(is)
								.copy(Bitmap.Config.ARGB_8888, true);
						is.close();
						final int imageData = SEObject.loadImageData(background);
						
						// The native image calls run as a scene command, not on the loader thread,
						// and the bitmap is recycled only after its data has been added.
						new SECommand(getScene()) {
							
							@Override
							public void run() {
								SEObject.applyImage_JNI(mImageName, mImageName);
								SEObject.addImageData_JNI(mImageName, imageData);
								background.recycle();
							}
						}.execute();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			
			
		} else {
			// Other slots load only when a component is already stored; without one the icon stays
			// as it is until update picks an app.
			if(getObjectInfo().mComponentName != null) {
				LoadResThread.getInstance().process(new Runnable() {
					
					@Override
					public void run() {
						
						final ResolveInfo resolveInfo = SEHomeUtils.findResolveInfoByComponent(getContext(), getObjectInfo().mComponentName);
						// If the stored component no longer resolves, it is cleared and the box
						// removes itself from its parent through a scene command.
						if(resolveInfo == null) {
							getObjectInfo().mComponentName = null;
							new SECommand(getScene()) {
								
								@Override
								public void run() {
									getParent().removeChild(DockBox.this, true);
								}
							}.execute();
							
						} else {
							final Bitmap background = getBitmap(resolveInfo);
							
							final int imageData = SEObject.loadImageData(background);
							
							new SECommand(getScene()) {
								
								@Override
								public void run() {
									SEObject.applyImage_JNI(mImageName, mImageName);
									SEObject.addImageData_JNI(mImageName, imageData);
									background.recycle();
								}
							}.execute();
						}
						
					}
				});
				
			}
		}
		
		
		
		// The house may be absent from the scene; the box then gets no wall callbacks.
		House house = findHouse();
		if(house != null) {
			house.addWallChangedListener(this);
		}
		this.setHasInit(true);
	}

	/**
	 * Spins the box half a turn about Z from its current user rotation, adding 180 for left and
	 * subtracting 180 for right. Steps are one per 10 degrees, so 180 / 10 = 18; the floor of 1
	 * guards a zero span. A new spin starts only when none is running, so calls made during a spin
	 * are dropped.
	 */
	private void playBoxAnimation(boolean isLeft) {
		if (mBoxAnimation == null || mBoxAnimation.isFinish()) {
			float from = mBox.getUserRotate().mD[0];
			float to;
			if (isLeft) {
				to = from + 180f;
			} else {
				to = from - 180f;
			}
			int times = (int) (Math.abs(to - from) / 10f);
			if (times == 0) {
				times = 1;
			}
			mBoxAnimation = new SERotateAnimation(getScene(), mBox,
					AXIS.Z, from, to, times);
			mBoxAnimation.execute();
		}
	}

	/**
	 * Stops and drops any running spin so the next playBoxAnimation call can start a new one.
	 */
	public void stopAnimation() {
		if (this.mBoxAnimation != null) {
			this.mBoxAnimation.stop();
			this.mBoxAnimation = null;
		}
	}
	
	/**
	 * Draws the app icon into a new 128x128 ARGB bitmap, taking the first source available: the
	 * shortcut icon on the object info, then the custom image from the database, then the app icon
	 * for resolveInfo. Returns null when there is no object info.
	 */
	public Bitmap getBitmap(ResolveInfo resolveInfo) {
		/** 创建一个 icon 大小的位图 */
		Bitmap b = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		/** 将icon绘制在该位图上 */
		Canvas cv = new Canvas(b);
		if (getObjectInfo() == null) {
			return null;
		}
		Drawable icon = null;
		if (getObjectInfo().mShortcutIcon != null) {
			icon = new BitmapDrawable(getObjectInfo().mShortcutIcon);
		}

		if (icon == null) {
			icon = getObjectInfo().getCustomImageFromDB();
		}

		if (icon == null) {
			icon = SEHomeUtils
					.getAppIcon(getContext(), resolveInfo);
		}
		// Bounds are saved and restored around the draw so the 128x128 scaling does not stay on
		// the drawable for its other users.
		Rect oldBounds = icon.copyBounds();
		icon.setBounds(0, 0, 128, 128);
		icon.draw(cv);
		icon.setBounds(oldBounds);
		
		return b;
	}
	
	/**
	 * Rebuilds the icon face from ri on the loader thread, then, in a scene command, makes the
	 * icon mesh visible before applying the new image data under the same key.
	 */
	public void loadCustomIcon(final ResolveInfo ri) {
		LoadResThread.getInstance().process(new Runnable() {
			
			@Override
			public void run() {
				final Bitmap background = getBitmap(ri);
				
				final int imageData = SEObject.loadImageData(background);
				
				new SECommand(getScene()) {
					
					@Override
					public void run() {
						mIcon.setVisible(true, true);
						SEObject.applyImage_JNI(mImageName, mImageName);
						SEObject.addImageData_JNI(mImageName, imageData);
						background.recycle();
					}
				}.execute();
			}
		});
		
	}	

	/**
	 * For slots 2 to 5 only, picks a default app by matching lowercase activity class names
	 * against keywords. Each keyword scans the whole app list before the next is tried, so earlier
	 * keywords win; e.g. for slot 2 an activity named MyDialerActivity matches "dial" before any
	 * "phone" match is considered. The first match loads its icon, stores its component and
	 * returns. Both exits return true.
	 */
	@Override
	public boolean update(SE3DScene scene) {
		if(mIndex >= 2 && mIndex <= 5) {
			// The launcher's apps are copied into a new list, so the loop scans a fixed snapshot.
			ArrayList<AppItemInfo> myApps = new ArrayList<AppItemInfo>();
			myApps.addAll(LauncherModel.getInstance().getApps());
			final int INDEX_DIAL = 2;
			final int INDEX_PEOPLE = 3;
			final int INDEX_MESSAGE = 4;
			final int INDEX_INTERNET = 5;
			
			String [] keys = null;
			
			switch (mIndex) {
			case INDEX_DIAL:
				keys = new String[] {"dial","phone","call"};
				break;
			case INDEX_PEOPLE:
				keys = new String[] {"people","contacts"};
				break;
			case INDEX_MESSAGE:
				keys = new String[] {"mms","message","sms"};
				break;
			case INDEX_INTERNET:
				keys = new String[] {"browser"};
				break;
			}
			
			if(keys != null) {
				for(String key : keys) {
					for(AppItemInfo info : myApps) {
						ResolveInfo ri = info.getResolveInfo();
						if(ri.activityInfo.name.toLowerCase().contains(key)) {
							LoadResThread.getInstance().process(new Runnable() {
								
								@Override
								public void run() {
									final Bitmap background = getBitmap(ri);
									
									final int imageData = SEObject.loadImageData(background);
									
									new SECommand(getScene()) {
										
										@Override
										public void run() {
											mIcon.setVisible(true, true);
											SEObject.applyImage_JNI(mImageName, mImageName);
											SEObject.addImageData_JNI(mImageName, imageData);
											background.recycle();
										}
									}.execute();
								}
							});
							
							// The component is stored on the calling thread at once, before the
							// background icon load finishes.
							getObjectInfo().updateComponentName(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));

							return true;
						}
					}
				}
			}
			
			

			
		}
		return true;
	}
	

	public boolean isApplicationMenu() {
		return mIsAppMenu;
	}

	/**
	 * Acts only when animation effects are off; with effects on, onWallPositionUpdated drives the
	 * rotation. While a spin runs, only the face index is updated, so the next change compares
	 * against the latest face. A higher face spins left, a lower one right, an equal one does
	 * nothing.
	 */
	@Override
	public void onWallChanged(int faceIndex, int wallNum) {
		if (this.mIsAnimationEffectsEnabled == false) {
			if (this.mBoxAnimation != null && this.mBoxAnimation.isFinish() == false) {
				this.mCurrentFaceIndex = faceIndex;
				return;
			}
			
			if (faceIndex > this.mCurrentFaceIndex) {
				playBoxAnimation(true);
			} else if (faceIndex < this.mCurrentFaceIndex) {
				playBoxAnimation(false);
			}
			this.mCurrentFaceIndex = faceIndex;
		}
	}
	
	/**
	 * Unregisters from the house so a released box gets no more wall callbacks.
	 */
	@Override
	public void onRelease() {
	
		super.onRelease();
		House house = findHouse();
		if(house != null) {
			house.removeWallChangedListener(this);
		}
	
	}
	
	/**
	 * Looks up the house by a fixed key at index 0; returns null when it is missing or of another
	 * type.
	 */
	private House findHouse() {
		
		SEObject obj = getScene().findObject("group_house8", 0);
		House house = null;
		if(obj != null && obj instanceof House) {
			house = (House)obj;
		}
		return house;
	}

	/**
	 * With effects on, maps the wall scroll position to an absolute Z angle: (wallNum - 1) * 180 *
	 * (x / (wallNum - 1)), which reduces to x * 180. E.g. x = 3.5 gives 630 degrees, half a turn
	 * per wall.
	 */
	@Override
	public void onWallPositionUpdated(float x, int wallNum) {
		if (this.mIsAnimationEffectsEnabled) {
			float pos = x / (float) (wallNum - 1);
			this.mBox.setRotate(new SEVector.SERotate((wallNum - 1) * 180f * pos, 0f, 0f, 1f), true);
		}
	}
	
	@Override
	public void onPressButNotMove() {
		showDialog();
	}
	
	public void showDialog() {
		// The dialog is built on a new thread with its own Looper. Looper.loop() keeps that thread
		// alive until the dialog is dismissed, which quits the looper.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				createAppOptionDialog(getObjectInfo());
				Looper.loop();
			}
		}).start();
	}

	/**
	 * The dialog most recently created, kept so onActivityResult can hand a picked image to it.
	 */
	private AppOptionDialog appOptiondialog;

	/**
	 * The dialog works on a new ObjectInfo holding copies of five fields of the given info, and
	 * onFinish writes the returned values back onto this box. The dialog is shown only when the
	 * stored component still resolves; its icon comes from getBitmap and its name is the custom
	 * label if set, otherwise the app label.
	 */
	private void createAppOptionDialog(ObjectInfo mObjectInfo) {
		if (mObjectInfo != null) {
			ObjectInfo mInfo = new ObjectInfo();
			mInfo.mComponentName = mObjectInfo.mComponentName;
			mInfo.mName = mObjectInfo.mName;
			mInfo.mShortcutIcon = mObjectInfo.mShortcutIcon;
			mInfo.mCustomLabel = mObjectInfo.mCustomLabel;
			mInfo.mType = mObjectInfo.mType;

			appOptiondialog = new AppOptionDialog(
					SESceneManager.getInstance().getGLActivity(), mInfo);
			appOptiondialog.setOptionItemList(AppOptionDialog
					.generateOptionContent(getContext()));

			ResolveInfo resolveInfo = SEHomeUtils
					.findResolveInfoByComponent(getContext(), getObjectInfo().mComponentName);
			if (resolveInfo != null) {
				
				Bitmap background = getBitmap(resolveInfo);

				mInfo.mShortcutIcon = background;
				String label = resolveInfo.loadLabel(getContext().getPackageManager()).toString();
				appOptiondialog.setAppIcon(mInfo.mShortcutIcon);

				if (mInfo.mCustomLabel != null) {
					appOptiondialog.setCustomName(mInfo.mCustomLabel);
				} else {
					appOptiondialog.setCustomName(label);
				}

				appOptiondialog
						.setOnButtomButtonClicked(new AppOptionDialog.OnButtomButtonClicked() {

							@Override
							public void onClick(int which) {
								switch (which) {
								default:
									break;
								}
							}
						});
				appOptiondialog.setPositiveButtonText(getContext().getString(R.string.confirm));
				appOptiondialog.setNagetiveButtonText(getContext().getString(R.string.cancel));
				appOptiondialog
						.setOnDialogFinished(new AppOptionDialog.OnDialogFinished() {

							@Override
							public void onFinish(ObjectInfo info, final int changeType) {

								if (info != null) {
									ObjectInfo mInfo = getObjectInfo();
									mInfo.mComponentName = info.mComponentName;
									mInfo.mName = info.mName;
									mInfo.mShortcutIcon = info.mShortcutIcon;
									mInfo.mCustomLabel = info.mCustomLabel;
									mInfo.mType = info.mType;
									setObjectInfo(mInfo);

									// Type 1 saves the icon and custom label to the database, type
									// 2 saves the component name; other values save nothing here.
									switch (changeType) {
									case 1: {
										mInfo.updateDisplayInfoToDB(
												mInfo.mShortcutIcon,
												mInfo.mCustomLabel);
										break;
									}

									case 2: {
										mInfo.updateDisplayInfoWithCpNameToDB(mInfo.mComponentName);
										break;
									}
									}

									// -1 means nothing was changed in the dialog
									if(changeType != -1) {
										loadCustomIcon(mInfo.getResolveInfo());
									}
								}
							}
						});

				appOptiondialog.show();
			}
		}
	}
	
	/**
	 * Passes an image picked for the dialog back to it: the first request code decodes the
	 * returned URI, the second a temporary file under TMPDATA_PATH, both requested at 48x48.
	 * Results are dropped when no dialog exists or decoding returns null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case AppOptionDialog.REQUESTCODE_APPOPTION_GETIMAGE: {
			if (data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null && appOptiondialog != null) {
					Bitmap bitmap = SEHomeUtils.decodeSampledBitmapFromResource(
							getContext(), imageUri, 48, 48);
					if (bitmap != null) {
						appOptiondialog.setAppIcon(bitmap);
					}
				}
			}
			break;
		}

		case AppOptionDialog.REQUESTCODE_APPOPTION_GETIMAGE2: {
			if (data != null && appOptiondialog != null) {
				Bitmap bitmap = SEHomeUtils.decodeSampledBitmapFromResource(
						SEHomeUtils.TMPDATA_PATH + "/tmp_icon.png", 48, 48);
				if (bitmap != null) {
					appOptiondialog.setAppIcon(bitmap);
				}
			}
			break;
		}
		}
	}
}

/*
 * A home-screen shortcut in the 3D scene, drawn as a textured rectangle one grid cell in size. A
 * fresh object from create is saved to the database, and once it lands in a slot it opens the
 * app's shortcut-creation activity. That activity's result goes to updateShortcut, which stores
 * the chosen intent URI, icon and label and swaps the texture. On load, the component is resolved
 * on the resource thread, and the object either removes itself from its parent or builds its icon
 * and renders. Clicks launch the stored intent.
 */
package com.welrerio.homeani.widget3D;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.widget.Toast;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.ProviderUtils;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.ItemInfo;

public class ShortcutObject extends AppObject {

	public ShortcutObject(SE3DScene scene, String name, int index) {
		super(scene, name, index);
	}

	/**
	 * Returns true at once because the work runs later on LoadResThread. Callers learn that
	 * loading ended only through finish, which may be null and runs after either removal or
	 * rendering.
	 */
	@Override
	public boolean load(final SEObject parent, final Runnable finish) {
		LoadResThread.getInstance().process(new Runnable() {
			@Override
			public void run() {
				ResolveInfo resolveInfo = SEHomeUtils.findResolveInfoByComponent(getScene()
						.getContext(), getObjectInfo().mComponentName);
				// When the component no longer resolves, the object detaches itself, and finish
				// still runs so a caller waiting on it is told.
				if (resolveInfo == null) {
					new SECommand(getScene()) {
						@Override
						public void run() {
							parent.removeChild(ShortcutObject.this, true);
							if( finish != null ) finish.run();
						}
					}.execute();
					return;
				}

				int w = (int) SESceneManager.getInstance().mCellWidth;
				int h = (int) SESceneManager.getInstance().mCellHeight;
				Drawable customIcon = null;
				// The app icon is fetched only when no stored shortcut icon exists. The label is
				// likewise filled only when missing, and it is written back into mCustomLabel.
				if (getObjectInfo().mShortcutIcon == null)
					customIcon = SEHomeUtils.getAppIcon(ShortcutObject.this.getContext(),
							resolveInfo);
				if (getObjectInfo().mCustomLabel == null)
					getObjectInfo().mCustomLabel = SEHomeUtils.getAppLable(getContext(),
							resolveInfo);
				Bitmap icon = SESceneManager.getInstance().getAppIconBitmap(getObjectInfo().mShortcutIcon,
						customIcon, getObjectInfo().mCustomLabel);
				// With neither a stored icon nor an app icon, the object is removed in the same
				// way as an unresolved component.
				if (getObjectInfo().mShortcutIcon == null && customIcon == null) {
					new SECommand(getScene()) {
						@Override
						public void run() {
							parent.removeChild(ShortcutObject.this, true);
							if( finish != null) finish.run();
						}
					}.execute();
					return;
				} else {
					// The name and key come from the object's unique name. updateShortcut rebuilds
					// the key with the same "_imageKey" suffix to replace the texture, so both
					// places must stay in step.
					String imageKey = getObjectInfo().mName + "_imageKey";
					String imageName = getObjectInfo().mName + "_imageName";
					// The rectangle is built from the unit X and Z vectors and sized to one grid
					// cell, w by h with depth 1.
					SEVector.SERect3D rect = new SEVector.SERect3D(new SEVector.SEVector3f(1f, 0, 0),
							new SEVector.SEVector3f(0, 0, 1f));
					rect.setSize(w, h, 1.f);
					SEObjectFactory.createRectangle(ShortcutObject.this, rect,
							SEObjectData.IMAGE_TYPE.BITMAP, imageName, imageKey, icon, null, true);
					setImageSize(w, h);

					// Rendering and status initialisation run as a scene command only after the
					// geometry exists, and finish is called last.
					new SECommand(getScene()) {
						@Override
						public void run() {
							ShortcutObject.this.render();
							ShortcutObject.this.initStatus(ShortcutObject.this.getScene());
							if( finish != null)finish.run();
						}
					}.execute();

					return;
				}
			}

		});

		return true;
	}

	@Override
	public void handOnClick() {
		// The source bounds are a zero-size rect at the touch point. A failed launch is only
		// logged.
		Intent intent = getObjectInfo().getIntent();
		if (intent != null) {
			int x = getTouchX();
			int y = getTouchY();
			intent.setSourceBounds(new Rect(x, y, x, y));
			if (!SESceneManager.getInstance().startActivity(intent)) {
				HLog.e("SEHome", "not found bind activity");
			}
		}
	}

	/**
	 * Returns null when info is null. Otherwise it builds info for a 1x1 slot, gives the object a
	 * texture from the item's own icon and label, and saves the info before returning. The fresh
	 * flag set here is what later makes onSlotSuccess open the shortcut picker.
	 */
	public static ShortcutObject create(SE3DScene scene, ItemInfo info) {
		ShortcutObject shortcutObject = null;
		if (info != null) {
			ObjectInfo objInfo = new ObjectInfo();
			objInfo.mName = "shortcut_" + System.currentTimeMillis();
			objInfo.mSceneName = scene.mSceneName;
			objInfo.mSlotType = 4;
			objInfo.mObjectSlot.mSpanX = 1;
			objInfo.mObjectSlot.mSpanY = 1;
			objInfo.mComponentName = info.getComponentName();
			objInfo.mClassName = ShortcutObject.class.getName();
			objInfo.mType = "Shortcut";

			shortcutObject = new ShortcutObject(scene, objInfo.mName, objInfo.mIndex);
			shortcutObject.setIsFresh(true);

			SEVector.SERect3D rect = new SEVector.SERect3D(new SEVector.SEVector3f(1f, 0, 0),
					new SEVector.SEVector3f(0, 0, 1f));
			int w = (int) SESceneManager.getInstance().mCellWidth;
			int h = (int) SESceneManager.getInstance().mCellHeight;
			rect.setSize(w, h, 1.f);
			Bitmap icon = SESceneManager.getInstance().getAppIconBitmap(null, info.mIcon,
					info.mLabel);
			String imageName = objInfo.mName + "_imageName";
			String imageKey = objInfo.mName + "_imageKey";
			SEObjectFactory.createRectangle(shortcutObject, rect, SEObjectData.IMAGE_TYPE.BITMAP, imageName,
					imageKey, icon, null, true);
			shortcutObject.setImageSize(w, h);

			// The info is attached only after the geometry is built, then persisted through
			// saveToDB.
			shortcutObject.setObjectInfo(objInfo);
			shortcutObject.setBlendSortAxis(SEObject.AXIS.Y);
			objInfo.saveToDB();
		}

		return shortcutObject;
	}
	
	@Override
	public void onSlotSuccess() {
		// The fresh flag is cleared before launching, so slotting the same object again does not
		// reopen the picker.
		if( isFresh()) {
			setIsFresh(false);
			handleSelectShortcut();
		}
	}

	private void handleSelectShortcut() {
		// The scene routes touches to this object while the shortcut-creation activity is open. If
		// the launch fails, the delegate is removed again.
		getScene().setTouchDelegate(this);
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		intent.setComponent(getObjectInfo().mComponentName);
		if (!SESceneManager.getInstance().startActivityForResult(intent, SE3DHomeScene.REQUEST_CODE_SELECT_SHORTCUT)) {
			getScene().removeTouchDelegate();
			handleActivityNotFound();
		}
	}
	
	private void handleActivityNotFound() {
		// The toast is posted through runInUIThread because Toast must be shown on the UI thread.
		SESceneManager.getInstance().runInUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SESceneManager.getInstance().getContext(),
						R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Reads the shortcut activity's result. data must carry EXTRA_SHORTCUT_INTENT, since
	 * shortIntent is used without a null check.
	 */
	public void updateShortcut(Intent data) {
		final String displayName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Intent shortIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		getObjectInfo().mShortcutUrl = shortIntent.toURI();
		Bitmap extractedIcon = null;
		Parcelable icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// A bitmap icon wins. Otherwise the named resource is decoded from its package, and any
		// failure there is swallowed and leaves extractedIcon null.
		if (icon != null && icon instanceof Bitmap) {
			extractedIcon = (Bitmap) icon;
		} else {
			Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null && extra instanceof Intent.ShortcutIconResource) {
				try {
					Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
					Resources resources = getContext().getPackageManager()
							.getResourcesForApplication(iconResource.packageName);
					final int id = resources.getIdentifier(iconResource.resourceName, null, null);
					extractedIcon = BitmapFactory.decodeResource(resources, id);
				} catch (Exception e) {
				}
			}
		}
		final Bitmap bitmapIcon = extractedIcon;
		LoadResThread.getInstance().process(new Runnable() {
			@Override
			public void run() {
				Drawable drawIcon = null;
				// A null extracted icon falls back to the app icon, and a null display name falls
				// back to the app label.
				if (bitmapIcon == null) {
					drawIcon = SEHomeUtils.getAppIcon(getContext(), getObjectInfo()
							.getResolveInfo());
				}

				String label = displayName;
				if (label == null) {
					label = SEHomeUtils.getAppLable(getContext(), getObjectInfo()
							.getResolveInfo());
				}

				getObjectInfo().mCustomLabel = label;
				
				Bitmap iconBitmap = SESceneManager.getInstance()
						.getAppIconBitmap(bitmapIcon, drawIcon, label);

				// The composed bitmap is turned into image data and recycled at once, so it must
				// not be used after this point.
				final int imageData = SEObject.loadImageData(iconBitmap);
				iconBitmap.recycle();
				
				// Updates the row whose _id is mID. writeBitmap receives the raw extracted icon,
				// which may be null, not the composed bitmap.
				String selection = "_id=" + getObjectInfo().mID;
				ContentValues values = new ContentValues();
				values.put("shortcutUri", getObjectInfo().mShortcutUrl);
				SEHomeUtils.writeBitmap(values, bitmapIcon);
				values.put("customLabel", getObjectInfo().mCustomLabel);
				getContext().getContentResolver().update(
						ProviderUtils.ObjectInfoColumns.CONTENT_URI, values, selection, null);
				
				// The new image data is registered under the same key that load and create used,
				// so it replaces the shown texture.
				new SECommand(getScene()) {
					@Override
					public void run() {
						String imageKey = ShortcutObject.this.mName + "_imageKey";
						SEObject.addImageData_JNI(imageKey, imageData);
					}
				}.execute();
			}

		});
	}
}

/*
 * Runs the 3D home "house": a container whose children are walls laid side by side along x, with
 * the camera set back so one wall fills the view. Swipes between walls go to a WallSwitcher and
 * pinch zoom goes to a WallZoomSwitcher, and touch is routed to one of them depending on whether
 * the zoom view is showing. Wall listeners are told about wall changes through the notify methods.
 * The class also adds content to the walls: shortcuts from install-shortcut intents through the
 * LauncherModel callback, and widgets, apps and shortcuts from onActivityResult, each placed
 * through the vessel layer that initStatus creates. initStatus must therefore run before any of
 * those paths can place an object.
 */
package com.welrerio.homeani.widget3D;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.main.ScaleGestureDetector;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.AppItemInfo;
import com.welrerio.homeani.shortcut.ItemInfo;
import com.welrerio.homeani.shortcut.LauncherModel;
import com.welrerio.homeani.shortcut.ShortcutItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every child in mChildObjects is treated as a Wall: showBackground and getObjectsOnWalls cast
 * each child without checking, so a non-Wall child would throw ClassCastException there, while
 * getWall skips such children.
 */
public class House extends VesselObject implements ScaleGestureDetector.OnScaleGestureListener,
		LauncherModel.ShortcutCallBack {
	private static String TAG = "House";
	/**
	 * Last action recorded by onInterceptTouchEvent. It is set on ACTION_DOWN, and on ACTION_MOVE
	 * only while scene status 256 is set, so that only the first move after a down can be
	 * intercepted.
	 */
	private int mPreAction;
	// Scene status bits that block scaling
	private int mCheckSceneStatus = 255;
	private SESceneManager mSESceneManager = SESceneManager.getInstance();
    /**
     * Holds the last value applied by showBackground, so repeated calls with the same value leave
     * the walls alone; initStatus resets it to false.
     */
    private boolean mHasShowBackground;
    /**
     * Re-read from settings in initStatus and again on every resume; canShowBackground combines it
     * with the full-screen status.
     */
    public boolean mIsAnimationEffectsEnabled;

    /**
     * Kept in insertion order, with duplicates (by equals) rejected in addWallChangedListener. A
     * listener must not add or remove listeners from inside a callback, because the notify loops
     * iterate this list with for-each and would throw ConcurrentModificationException.
     */
    private ArrayList<WallChangedListener> mWallChangedListeners = new ArrayList<WallChangedListener>();

    /**
     * Receives the events fanned out by notifyWallChanged and notifyWallPositionUpdated, with both
     * arguments passed through unchanged.
     */
    public interface WallChangedListener {
        void onWallChanged(int lastWallIndex, int currentWallIndex);

        void onWallPositionUpdated(float currentPosition, int currentWallIndex);
    }

    /**
     * Created in the constructor and initialised with a face index in initStatus or setFaceIndex.
     * It serves swipes, face snapping and home-key returns whenever the zoom view is not on the
     * workspace.
     */
    private WallSwitcher mWallSwitcher;
	/**
	 * Its OnWorkspace() decides the routing of touch, the wall count, the wall index and the back
	 * key throughout this class.
	 */
	private WallZoomSwitcher mWallZoomSwitcher;

	/**
	 * Both switchers are built before the house registers itself, so they exist as soon as a home
	 * scene can reach it. Scenes other than SE3DHomeScene are never told about the house.
	 */
	public House(SE3DScene scene, String name, int index) {
		super(scene, name, index);
		mWallSwitcher = new WallSwitcher(this);
		mWallZoomSwitcher = new WallZoomSwitcher(this);
		if (scene instanceof SE3DHomeScene) {
			SE3DHomeScene homeScene = (SE3DHomeScene) scene;
			homeScene.setHouse(this);
		}
	}

	@Override
	public void initStatus(SE3DScene scene) {
		setIsEntirety_JNI(true);

		// Distance at which a wall of width mWallWidth exactly spans the camera's FOV: width /
		// (2·tan(fov/2)), where fov·π/360 converts half the angle from degrees to radians. For
		// example, FOV 90 and width 400 give tan(45°) = 1, so y = 200.
		float translateY = (float) (mSESceneManager.mWallWidth / (2 * Math
				.tan(getCamera().getFov() * Math.PI / 360.0)));
		// Lifts the house so the wall centre sits at half the wall height above the hotseat, less
		// half the camera height. For example, wall height 600, hotseat 100 and camera height 800
		// give 300 + 100 − 400 = 0.
		float translateZ = mSESceneManager.mWallHeight / 2.0F + mSESceneManager.mHotSeatHeight
				- getCamera().getHeight() / 2;
		setTranslate(new SEVector.SEVector3f(0, translateY, translateZ), true);

		// After this registration, install-shortcut requests reach shortcutAction.
		LauncherModel.getInstance().setShortcutCallBack(this);
        // The layer must exist before any placeObjectToVessel call made by shortcutAction,
        // onActivityResult or finishSetAppWidget.
        setVesselLayer(new HouseLayer(scene, this));

		// onPressHomeKey checks this flag, so the home key is ignored until initialisation has
		// run.
		setHasInit(true);

        mHasShowBackground = false;
        // Set Scale listener
        boolean isFullScreen = scene.getStatus(64);
        // Pinch zoom is only wired up outside full screen (status 64); onActivityResume repeats
        // the same check when it re-registers.
        if (!isFullScreen) {
            SESceneManager.getInstance().setScaleListener(this);
        }

        mIsAnimationEffectsEnabled = SettingsActivity.isAnimationEffectsEnabled(getContext());
        // Starts on the default screen from settings. setFaceIndex goes through the same init call
        // with any index.
        mWallSwitcher.init(SettingsActivity.getDefaultScreenIndex(getContext()));
    }

    /**
     * Does nothing when the requested state equals the cached one; otherwise it pushes the new
     * state to every wall in child order.
     */
    public void showBackground(boolean show) {
        if (mHasShowBackground != show) {
            mHasShowBackground = show;
            int size = mChildObjects.size();
            Wall child;
            for (int i = 0; i < size; ++i) {
                child = (Wall) mChildObjects.get(i);
                child.showBackground(show);
            }
        }
    }

	/**
	 * Walls sit side by side along x at slot index × wall width. For example, slot 2 with
	 * mWallWidth 400 gives x = 800, with y and z at 0 and rotate set to (0, 0, 0, 1).
	 */
	@Override
	public TransParas getSlotTransParas(ObjectInfo.ObjectSlot objectSlot) {
		TransParas transparas = new TransParas();
		transparas.mTranslate.set(objectSlot.mSlotIndex
				* mSESceneManager.mWallWidth, 0, 0);
		transparas.mRotate.set(0, 0, 0, 1);
		return transparas;
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
        // The setting is refreshed at once, while the switcher and listener work below is queued
        // as a scene command.
        mIsAnimationEffectsEnabled = SettingsActivity.isAnimationEffectsEnabled(getContext());
        new SECommand(getScene()) {
			@Override
			public void run() {
				// The wall switcher only resumes when the zoom view is not on the workspace, so a
				// showing overview is not disturbed.
				if (mWallZoomSwitcher != null && !mWallZoomSwitcher.OnWorkspace()) {
					if (mWallSwitcher != null) {
						mWallSwitcher.onActivityResume();
					}
				}
                boolean isFullScreen = House.this.getScene().getStatus(64);
                if (!isFullScreen) {
                    SESceneManager.getInstance().setScaleListener(House.this);
                }
			}
		}.execute();
	}

    /**
     * A listener already present (by equals) is not added again, so each registered listener is
     * notified once per event.
     */
    public void addWallChangedListener(WallChangedListener l) {
        if (!mWallChangedListeners.contains(l)) {
            mWallChangedListeners.add(l);
        }
    }

    /**
     * Null is ignored. Because additions are de-duplicated, at most one entry matches and is
     * removed.
     */
    public void removeWallChangedListener(WallChangedListener l) {
        if (l != null) {
            mWallChangedListeners.remove(l);
        }
    }

    /**
     * Calls listeners in registration order with the indices unchanged.
     */
    public void notifyWallChanged(int lastWallIndex, int currentWallIndex) {
        for (WallChangedListener l : mWallChangedListeners) {
            l.onWallChanged(lastWallIndex, currentWallIndex);
        }
    }

    public void notifyWallPositionUpdated(float currentPosition, int currentWallIndex) {
        for (WallChangedListener l : mWallChangedListeners) {
            l.onWallPositionUpdated(currentPosition, currentWallIndex);
        }
    }

	/**
	 * The listener and velocity are handed straight to the wall switcher, as are those of the two
	 * face methods below.
	 */
	public void toLeftFace(SEAnimFinishListener l, float Velocity) {
		mWallSwitcher.toLeftFace(l, Velocity);
	}

	public void toRightFace(SEAnimFinishListener l, float Velocity) {
		mWallSwitcher.toRightFace(l, Velocity);
	}

	public void toNearestFace(SEAnimFinishListener l, float Velocity) {
		mWallSwitcher.toNearestFace(l, Velocity);
	}

	public int getWallNearestIndex() {
		return mWallSwitcher.getWallNearestIndex();
	}

	/**
	 * Re-initialises the wall switcher on the given index, the same call initStatus makes with the
	 * default screen.
	 */
	public void setFaceIndex(int index) {
		mWallSwitcher.init(index);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// While the zoom view is showing, it sees every event first; normal dispatch still runs
		// afterwards and supplies the return value.
		if (mWallZoomSwitcher.OnWorkspace()) {
			mWallZoomSwitcher.dispatchTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * On down, the start point is recorded and the gesture is taken only if a switcher reports
	 * busy. On move with status 256 set, only the first move after down is taken, and only when
	 * horizontal travel beats vertical: dx 30, dy 10 is intercepted, while dx 5, dy 20 goes to the
	 * children. Without status 256 every move is intercepted. Other actions return false and leave
	 * mPreAction unchanged.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPreAction = event.getAction();
			setPreTouch();
			if (mWallSwitcher.isBusy() || mWallZoomSwitcher.isBusy()) {
				return true;
			} else
				return false;
		case MotionEvent.ACTION_MOVE:
			if (getScene().getStatus(256)) {
				if (mPreAction == MotionEvent.ACTION_DOWN
						&& Math.abs(getTouchX() - getPreTouchX()) > Math.abs(getTouchY()
								- getPreTouchY())) {
					setPreTouch();
					mPreAction = event.getAction();
					return true;
				} else {
					setPreTouch();
					mPreAction = event.getAction();
				}
				return false;
			} else {
				setPreTouch();
				return true;
			}
		}
		return false;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoom switcher gets the event while it is on the workspace; otherwise the wall
        // switcher does, and its result is returned.
        if (mWallZoomSwitcher.OnWorkspace()) {
            return mWallZoomSwitcher.onTouchEvent(event);
        } else {
            return mWallSwitcher.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is copied into a final local now, so the queued command applies this event's
        // value.
        final float scale = detector.getScaleFactor();
        new SECommand(getScene()) {
            @Override
            public void run() {
                mWallZoomSwitcher.onScale(scale);
            }
        }.execute();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returns false when canScall refuses, so the gesture does not begin.
        if (!canScall()) {
            return false;
        } else {
            new SECommand(getScene()) {
                @Override
                public void run() {
                    // Wall switching is stopped before the zoom view is shown, inside one command,
                    // so the overview starts from a halted wall.
                    mWallSwitcher.forceStop();
                    mWallZoomSwitcher.show();
                }
            }.execute();
            return true;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        new SECommand(getScene()) {
            @Override
            public void run() {
                // Queued like onScale, so it runs after any scale commands already queued before
                // it.
                mWallZoomSwitcher.updatePositionEnd();
            }
        }.execute();
    }

    private boolean canScall() {
        // The masked value is never negative, so this tests that none of the 255 bits is set and
        // that the wall switcher is idle.
        return (getScene().getStatus() & mCheckSceneStatus) <= 0 && !mWallSwitcher.isBusy();
    }

    @Override
    public boolean handleBackKey(SEAnimFinishListener onFinishListener) {
        // Returns true when a wall's object or the zoom view took the back key.
        boolean isBusy = super.handleBackKey(onFinishListener);
        // The zoom view is hidden even when super already handled the key, and both receive the
        // same finish listener.
        if (mWallZoomSwitcher.OnWorkspace()) {
            mWallZoomSwitcher.hide(false,onFinishListener);
            isBusy = true;
        }
        return isBusy;
    }

    @Override
	public void onActivityDestory() {
		super.onActivityDestory();
	}

    @Override
    public void onPressHomeKey(){
        super.onPressHomeKey();
        // Without this guard the home key could move the wall switcher before initStatus has given
        // it a face index.
        if(hasInit()) {
            // Returns to the default face at velocity 100 with no finish listener.
            mWallSwitcher.toDefaultFace(null,100);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        LauncherModel.getInstance().removeAppCallBack(this);
    }

    /**
     * Only the nested shortcut intent and the INSTALL_SHORTCUT action lead anywhere; any other
     * request returns without effect. A bitmap icon extra wins over an icon resource, which is
     * looked up in the sending package's resources; a failed lookup leaves the icon null so an app
     * icon is used later.
     */
    @Override
    public void shortcutAction(Context ctx, Intent shortcutIntent) {
        Intent shortIntent = shortcutIntent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortIntent == null) {
            return;
        }
        // This URI is the identity key that shortcutExists and findShortcut compare against
        // mShortcutUrl.
        final String shortUri = shortIntent.toURI();
        if("com.android.launcher.action.INSTALL_SHORTCUT".equals(shortcutIntent.getAction())){
            final String title = shortcutIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            Bitmap tmp = null;
            final ComponentName cn = shortIntent.getComponent();
            Parcelable extra = shortcutIntent
                    .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            if ((extra != null) && (extra instanceof Bitmap)) {
                tmp = (Bitmap) extra;
            } else {
                extra = shortcutIntent
                        .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                if ((extra != null)
                        && (extra instanceof Intent.ShortcutIconResource)) {
                    try {
                        Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
                        Resources resouces = getContext()
                                .getPackageManager().getResourcesForApplication(
                                        iconResource.packageName);
                        final int id = resouces.getIdentifier(
                                iconResource.resourceName, null, null);
                        tmp = BitmapFactory.decodeResource(resouces, id);
                    } catch (Exception e) {
                    }
                }
            }
            final  Bitmap  shortIcon = tmp;
            // The "duplicate" extra defaults to true. When it is false and a shortcut with the
            // same URI is on a wall, every match gets handleOutsideRoom and no new shortcut is
            // created.
            boolean duplicate = shortcutIntent.getBooleanExtra(
                    "duplicate", true);
            if (!duplicate && shortcutExists(shortUri)) {
                RemoveExistsShortcut(shortUri);
                return;
            }

            // The object, icon bitmap and database entry are built on LoadResThread rather than
            // the caller.
            LoadResThread.getInstance().process(new Runnable() {
                @Override
                public void run() {

                    final ObjectInfo info = new ObjectInfo();
                    // The name is built from the current time and also yields the image name and
                    // key below.
                    info.mName = "shortcut_" + System.currentTimeMillis();

                    {
                        info.mSceneName = getScene().mSceneName;
                        info.mSlotType = 4;
                        info.mType = "Shortcut";
                        info.mObjectSlot.mSpanX = 1;
                        info.mObjectSlot.mSpanY = 1;
                    }

                    info.mShortcutUrl = shortUri;
                    info.mComponentName = cn;
                    info.mClassName = ShortcutObject.class.getName();
                    info.mShortcutIcon = shortIcon;
                    info.mCustomLabel = title;
                    final ShortcutObject shortcutObject = new ShortcutObject(getScene(), info.mName, info.mIndex);
                    shortcutObject.setObjectInfo(info);

                    // The rectangle spans the x and z axes at one cell's width and height.
                    SEVector.SERect3D rect3D = new SEVector.SERect3D(new SEVector.SEVector3f(1, 0, 0),
                            new SEVector.SEVector3f(0, 0, 1));
                    int w = (int) mSESceneManager.mCellWidth;
                    int h = (int) mSESceneManager.mCellHeight;
                    rect3D.setSize(w, h, 1);
                    Drawable icon = null;
                    String label = title;
                    // The app icon and label are used only as fallbacks, when the intent gave no
                    // icon or no name.
                    if (shortIcon == null) {
                        icon = SEHomeUtils.getAppIcon(getContext(), info.getResolveInfo());
                    }

                    if (label == null) {
                        label = SEHomeUtils.getAppLable(getContext(), info.getResolveInfo());
                    }

                    Bitmap appIconBitmap = SESceneManager.getInstance()
                            .getAppIconBitmap(shortIcon, icon, label);
                    String imageName = info.mName + "_imageName";
                    String imageKey = info.mName + "_imageKey";

                    SEObjectFactory.createRectangle(shortcutObject, rect3D, SEObjectData.IMAGE_TYPE.BITMAP,
                            imageName, imageKey, appIconBitmap, null, true);
                    shortcutObject.setImageSize(w, h);
                    shortcutObject.setObjectInfo(info);

                    // Adding to the scene, then initStatus, then placement on a wall all run only
                    // after the save completes, and in that order.
                    info.saveToDB(new Runnable() {
                        @Override
                        public void run() {
                            getScene().getContentObject().addChild(shortcutObject, true);
                            shortcutObject.initStatus(getScene());
                            getVesselLayer().placeObjectToVessel(shortcutObject);
                        }
                    });
                }
            });
        }
    }

    private void RemoveExistsShortcut(final String uri) {
        // Runs as a scene command; with no matches the loop is simply empty.
        new SECommand(getScene()) {
            @Override
            public void run() {
                List<NormalObject> newItems = findShortcut(uri);
                for (NormalObject o : newItems){
                    o.handleOutsideRoom();
                }
            }
        }.execute();
    }

    private List<NormalObject> findShortcut(String uri) {
        // Collects every ShortcutObject on a wall whose stored URI equals uri; the list is empty
        // when none match.
        List<NormalObject> newItems = new ArrayList<NormalObject>();
        for (SEObject item : getObjectsOnWalls()) {
            if (item instanceof ShortcutObject) {
                NormalObject appObject = (NormalObject)item;
                if(uri.equals(appObject.getObjectInfo().mShortcutUrl)){
                    newItems.add(appObject);
                }
            }
        }
        return newItems;
    }

    /**
     * Shortcuts are placed on the walls, so the walls' objects are searched.
     */
    private List<SEObject> getObjectsOnWalls() {
        // Only the direct children of each wall are gathered. Objects nested deeper, such as those
        // inside a Folder placed on a wall, are not included.
        List<SEObject> objects = new ArrayList<SEObject>();
        for (SEObject wall : mChildObjects) {
            objects.addAll(((Wall) wall).mChildObjects);
        }
        return objects;
    }

    private boolean shortcutExists(String uri) {
        // Uses the same test as findShortcut but stops at the first match.
        boolean find = false;
        for (SEObject item : getObjectsOnWalls()) {
            if (!(item instanceof ShortcutObject)) {
                continue;
            }
            NormalObject appObject = (NormalObject)item;
            if (uri.equals(appObject.getObjectInfo().mShortcutUrl)) {
                find = true;
                break;
            }
        }
        return find;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HLog.d(TAG, "================> onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        HLog.d(TAG, "================> data = " + data);
        switch (requestCode) {
        // Result of the configure activity that setAppWidget starts with request code 0. OK
        // finishes the widget; any other result frees the allocated widget id.
        case 0:
            if (data != null) {
                int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (resultCode == Activity.RESULT_OK) {
                    finishSetAppWidget(appWidgetId);
                } else {
                    mSESceneManager.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                }
            }
            break;
        case 2:
            // The id falls back to INVALID_APPWIDGET_ID when the extra is missing. OK goes on to
            // setAppWidget, which may loop back through request 0.
            if (data != null) {
                int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                if (data.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                    appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                } 
                if (resultCode == Activity.RESULT_OK) {
                    setAppWidget(appWidgetId);
                } else {
                    mSESceneManager.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                }
            }
            break;
        case 1:
            // The scene's touch delegate is cast to ShortcutObject. OK lets the shortcut update
            // itself from data; any other result removes it and releases its database record.
            final ShortcutObject shortcut = (ShortcutObject)getScene().getTouchDelegate();
            if(shortcut != null) {
                if (resultCode == Activity.RESULT_OK) {
                    shortcut.updateShortcut(data);
                } else {
                    new SECommand(getScene()) {
                        @Override
                        public void run() {
                            SEObjectGroup group = (SEObjectGroup)shortcut.getParent();
                            group.removeChild(shortcut, true);
                            shortcut.getObjectInfo().releaseDB();
                            // A folder left with one item is turned into that item's icon, and the
                            // item's slot is written back to the database.
                            if (group instanceof Folder) {
                                Folder floder = (Folder)group;
                                if (floder.mChildObjects.size() == 1) {
                                    NormalObject icon = (NormalObject)floder.mChildObjects.get(0);
                                    floder.changeToAppIcon();
                                    icon.getObjectInfo().updateSlotDB();
                                }
                            }
                        }
                    }.execute();
                }
                // The delegate is cleared on both outcomes, but only when one was set.
                getScene().removeTouchDelegate();
            }
            break;
        case 3:
            if (data != null) {
                // Each entry is a Bundle carrying "iteminfotype" (0 for an app, 1 for a shortcut
                // in getItemInfo) and a component under "parcelable".
                Parcelable[] bds = data.getParcelableArrayExtra("selecteditems");
                HLog.d(TAG, "=====================> onActivityResult bds.l = " + (bds == null ? -1 : bds.length));
                if (bds != null && bds.length > 0) {
                    int type;
                    ComponentName cpn;
                    ItemInfo item;
                    AppObject itemObject;
                    Bundle bd;
                    boolean placed;
                    for (int i = 0; i < bds.length; ++i) {
                        bd = (Bundle) bds[i];
                        if (bd == null) {
                            continue;
                        }
                        type = bd.getInt("iteminfotype", -1);
                        cpn = bd.getParcelable("parcelable");
                        HLog.d(TAG, "=====================> onActivityResult type = " + type + ", cpn = " + cpn);
                        item = getItemInfo(type, cpn);
                        HLog.d(TAG, "=====================> onActivityResult get item = " + item);
                        // Null bundles and components that cannot be resolved are skipped; the
                        // valid and duplicate checks only log.
                        if (item == null) {
                            continue;
                        } else {
                            if (!checkValid(item)) {
                                HLog.d(TAG, "=====================> onActivityResult invalid item!");
                            }
                            if (checkDuplicated(item)) {
                                HLog.d(TAG, "=====================> onActivityResult duplicated item!");
                            }
                            itemObject = null;
                            if (type == 0) {
                                itemObject = AppObject.create(getScene(), (AppItemInfo) item);
                            } else if (type == 1) {
                                itemObject = ShortcutObject.create(getScene(), (ShortcutItemInfo) item);
                            }

                            getScene().getContentObject().addChild(itemObject, true);
                            itemObject.initStatus(getScene());
                            placed = getVesselLayer().placeObjectToVessel(itemObject);
                            // The first item that cannot be placed ends the loop, so items after
                            // it in the array are not processed.
                            if (!placed) {
                                HLog.d(TAG, "=====================> onActivityResult adding failed! (" + i + "/" + bds.length + ")");
                                break;
                            }
                        }
                    }
                }
            } else {
                HLog.d(TAG, "=====================> onActivityResult data = null!");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Matches cpn against the current launcher activities (type 0) or create-shortcut activities
     * (type 1), querying the package manager on every call. It returns null for a null component,
     * any other type, or no match.
     */
    private ItemInfo getItemInfo(int type, ComponentName cpn) {
        ItemInfo info = null;
        if (cpn != null) {
            if (type == 0) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> appsRsl = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
                ComponentName name;
                AppItemInfo appInfo;
                for (ResolveInfo resolveInfo : appsRsl) {
                    name = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                    if (cpn.equals(name)) {
                        appInfo = new AppItemInfo(getContext(), resolveInfo, name);
                        info = appInfo;
                        info.mItemType = 0;
                        break;
                    }
                }
            } else if (type == 1) {
                Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
                List<ResolveInfo> scRsl = getContext().getPackageManager().queryIntentActivities(shortcutsIntent, 0);
                ComponentName name;
                ShortcutItemInfo shortcurtInfo;
                for (ResolveInfo resolveInfo : scRsl) {
                    name = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    if (cpn.equals(name)) {
                        shortcurtInfo = new ShortcutItemInfo(getContext(), resolveInfo, name);
                        shortcurtInfo.mItemType = 1;
                        info = shortcurtInfo;
                        break;
                    }
                }
            }
        }
        return info;
    }

    private boolean checkValid(ItemInfo item) {
        boolean valid = true;
        if (item == null) {
            valid = false;
        } else if (item.mItemType == 1) {
        }
        return valid;
    }

    private boolean checkDuplicated(ItemInfo item) {
        return false;
    }

    /**
     * When the provider has a configure activity, it is launched with request code 0 and the
     * widget id, and onActivityResult case 0 completes the widget. Otherwise the widget is
     * completed directly.
     */
    private void setAppWidget(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = mSESceneManager.getAppWidgetManager().getAppWidgetInfo(appWidgetId);
        if (providerInfo != null && providerInfo.configure != null) {
            Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configureIntent.setComponent(providerInfo.configure);
            configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            if (configureIntent != null) {
                mSESceneManager.startActivityForResult(configureIntent, 0);
            }
        } else {
            finishSetAppWidget(appWidgetId);
        }
    }

    private void finishSetAppWidget(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = mSESceneManager.getAppWidgetManager().getAppWidgetInfo(appWidgetId);
        // An id with no provider info adds nothing.
        if (providerInfo != null) {
            ObjectInfo info = new ObjectInfo();
            info.mAppWidgetId = appWidgetId;
            info.mName = "widget_" + System.currentTimeMillis();
            info.mSlotType = 1;
            info.mClassName = WidgetObject.class.getName();
            info.mSceneName = getScene().mSceneName;
            info.mType = "Widget";
            // The span comes from the provider's size as computed by SEHomeUtils.getSpanForWidget.
            int[] span = SEHomeUtils.getSpanForWidget(getContext(), providerInfo);
            info.mObjectSlot.mSpanX = span[0];
            info.mObjectSlot.mSpanY = span[1];
            info.mComponentName = providerInfo.provider;
            final WidgetObject widget = new WidgetObject(getScene(), info.mName, info.mIndex);
            widget.setObjectInfo(info);

            // The database entry is written before the scene command is queued, unlike
            // shortcutAction, which adds the object only after its save callback.
            info.saveToDB();
            new SECommand(getScene()) {
                @Override
                public void run() {
                    final SEObjectGroup root = House.this.getScene().getContentObject();
                    root.addChild(widget, false);
                    widget.load(House.this.getScene().getContentObject(), new Runnable() {
                        @Override
                        public void run() {
                            // Placement happens only if the widget is still in the content root
                            // when loading finishes, so a widget removed during the load is never
                            // placed.
                            if (root.mChildObjects.contains(widget)) {
                                getVesselLayer().placeObjectToVessel(widget);
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    public int getWallCount() {
        // In the zoom view the switcher's own mWallNumber is used; otherwise the count is the
        // number of children.
        return mWallZoomSwitcher.OnWorkspace() ? mWallZoomSwitcher.mWallNumber : mChildObjects.size();
    }

    public int getWallIndex() {
        int index = mWallZoomSwitcher.OnWorkspace() ? mWallZoomSwitcher.getWallNearestIndex() : mWallSwitcher.getWallNearestIndex();
        return index;
    }

    /**
     * Matches on the wall's slot index, not its list position, and returns null when no wall has
     * that index.
     */
    public Wall getWall(int index) {
        for (SEObject child : mChildObjects) {
            if (!(child instanceof Wall)) {
                continue;
            }
            Wall wall = (Wall)child;
            if (wall.getObjectSlot().mSlotIndex == index) {
                return wall;
            }
        }
        return null;
    }

    public Wall getCurrentWall() {
        // May return null if no wall's slot matches the reported nearest index.
        int index = getWallIndex();
        return getWall(index);
    }

    public boolean canShowBackground() {
        // True only with animation effects on and the scene not in full screen (status 64).
        return mIsAnimationEffectsEnabled && !getScene().getStatus(64);
    }
}

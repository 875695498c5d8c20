package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;

import java.io.File;
import java.util.Arrays;

/**
 * The tv (model tv): its screen shows the thumbnails of the device's videos that
 * VideoThumbnailsService makes into SEHomeUtils.THUMB_PATH, one after the other, each for
 * SHOW_TIME. The folder is read again at each turn, so thumbnails made after the tv loaded show
 * too.
 */
public class TV extends NormalObject {
    private static final long SHOW_TIME = 5000;

    private String mScreenImageName;
    // The thumbnail on the screen; null while the screen shows its own image.
    private String mShownFile;
    private volatile boolean mReleased;

    private final Runnable mShowNext = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public TV(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    @Override
    public void initStatus(SE3DScene scene) {
        super.initStatus(scene);
        // The model's parts are the screen, then the body.
        SEObject screen = new SEObject(getScene(), getObjectInfo().mModelInfo.mChildNames[0], mIndex);
        mScreenImageName = screen.getImageName_JNI();
        LoadResThread.getInstance().process(mShowNext);
        setHasInit(true);
    }

    /**
     * On the loader thread: shows the thumbnail after the one shown (in name order; the first after
     * the last) and comes back after SHOW_TIME.
     */
    private void showNext() {
        if (mReleased) {
            return;
        }
        File[] thumbnails = new File(SEHomeUtils.THUMB_PATH).listFiles();
        if (thumbnails != null && thumbnails.length > 0) {
            Arrays.sort(thumbnails);
            String next = thumbnails[0].getPath();
            for (File thumbnail : thumbnails) {
                if (mShownFile != null && thumbnail.getPath().compareTo(mShownFile) > 0) {
                    next = thumbnail.getPath();
                    break;
                }
            }
            if (!next.equals(mShownFile)) {
                mShownFile = next;
                final String path = next;
                final int imageData = SEObject.loadImageData(path);
                new SECommand(getScene()) {
                    @Override
                    public void run() {
                        SEObject.applyImage_JNI(mScreenImageName, path);
                        SEObject.addImageData_JNI(path, imageData);
                    }
                }.execute();
            }
        }
        LoadResThread.getInstance().process(mShowNext, SHOW_TIME);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        mReleased = true;
        LoadResThread.getInstance().cancel(mShowNext);
    }
}

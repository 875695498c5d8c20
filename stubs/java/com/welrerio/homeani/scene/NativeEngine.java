package com.welrerio.homeani.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native 3D engine library (a renderer), which is not part of the sources. Every
 * *_JNI call of SEObject, SE3DScene and SESceneManager ends here. It keeps what the engine library
 * keeps and answers from that state: image data by key (the decoded bitmaps), image name to key
 * bindings, the objects (rectangles with their size and image name, loaded models and their
 * instances with one child per model part, clones) with their transforms and switches, the
 * wallpaper file and scale, the mirror and lighting switches, the main scene, the last motion event
 * and the frames drawn. It draws nothing. An object is named by its name and index; a record is
 * made the first time anything refers to it, and it counts as created once it is rendered, made
 * as a model instance or cloned.
 */
public final class NativeEngine {

    /** An engine object. Its size and axes are those of its rectangle; a group has none. */
    static class Obj {
        String mName;
        int mIndex;
        String mParent;
        boolean mCreated;
        String mModel;
        List<String> mParts = new ArrayList<String>();
        float mWidth;
        float mHeight;
        SEVector.SEVector3f mXAxis;
        SEVector.SEVector3f mYAxis;
        String mImageName;
        int mImageWidth;
        int mImageHeight;
        TransParas mUser = new TransParas();
        TransParas mLocal = new TransParas();
        boolean mVisible = true;
        boolean mEntirety = true;
        boolean mShadowVisible = true;
        boolean mBlending;
        boolean mRecycleable = true;
        float mAlpha = 1;
        float[] mUserColor;
        SEObject.AXIS mBlendSortAxis;
    }

    /** A loaded model: its parts, the image each part shows, and its size in world units. */
    static class Model {
        String[] mParts;
        String[] mPartImages;
        float mWidth;
        float mHeight;
    }

    private static final Map<String, Bitmap> sImages = new HashMap<String, Bitmap>();
    private static final Map<Integer, Bitmap> sLoadedImages = new HashMap<Integer, Bitmap>();
    private static final Map<String, String> sImageKeys = new HashMap<String, String>();
    private static final Map<String, Obj> sObjects = new HashMap<String, Obj>();
    private static final Map<String, Model> sModels = new HashMap<String, Model>();
    private static int sNextImageData = 1;
    private static String sWallpaperFile;
    private static int sWallpaperScalePhase = -1;
    private static float sWallpaperScale = 1;
    private static float sWallpaperOffset;
    private static boolean sMirror = true;
    private static boolean sLighting = true;
    private static String sMainScene;
    private static float[] sLastMotionEvent;
    private static long sFramesDrawn;

    private NativeEngine() {
    }

    private static String key(String name, int index) {
        return name + "#" + index;
    }

    private static Obj obj(String name, int index) {
        String key = key(name, index);
        Obj o = sObjects.get(key);
        if (o == null) {
            o = new Obj();
            o.mName = name;
            o.mIndex = index;
            sObjects.put(key, o);
        }
        return o;
    }

    private static Obj obj(SEObject object) {
        return obj(object.mName, object.getIndex());
    }

    private static String parentKey(SEObject object) {
        SEObject parent = object.getParent();
        return parent == null ? null : key(parent.mName, parent.getIndex());
    }

    /**
     * Decodes an image file; a path starting with "assets/" is read from the app's assets.
     * Returns null when it cannot be read.
     */
    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("assets/")) {
            try {
                InputStream is = SESceneManager.getInstance().getContext().getAssets().open(path.substring(7));
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(path);
    }

    private static synchronized int keepImage(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int data = sNextImageData++;
        sLoadedImages.put(data, bitmap);
        return data;
    }

    /** The engine takes its own copy, so the caller may recycle the bitmap. 0 when null. */
    public static int loadImageData(Bitmap bitmap) {
        return keepImage(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /** 0 when the file cannot be decoded. */
    public static int loadImageData(String path) {
        return keepImage(decode(path));
    }

    /** Image data 0 (nothing decoded) leaves the key as it was. */
    public static synchronized void addImageData(String imageKey, int imageData) {
        Bitmap bitmap = sLoadedImages.remove(imageData);
        if (bitmap != null) {
            sImages.put(imageKey, bitmap);
        }
    }

    public static synchronized void applyImage(String imageName, String imageKey) {
        sImageKeys.put(imageName, imageKey);
    }

    public static synchronized String getImageKey(String imageName) {
        return sImageKeys.get(imageName);
    }

    public static synchronized String getImageName(SEObject object) {
        return obj(object).mImageName;
    }

    /** A group object without geometry of its own. */
    public static synchronized void createObject(SEObject object) {
        Obj o = obj(object);
        o.mParent = parentKey(object);
        o.mCreated = true;
    }

    /**
     * A rectangle showing the image bound to imageName. An image name not bound yet is bound to
     * imageKey; the key gets the bitmap, or, for an image file, a key without data gets the file
     * the key names.
     */
    public static synchronized void createRectangle(SEObject object, SEVector.SERect3D rect, String imageName,
            String imageKey, Bitmap bitmap, boolean imageFile) {
        Obj o = obj(object);
        o.mParent = parentKey(object);
        o.mCreated = true;
        o.mWidth = rect.getWidth();
        o.mHeight = rect.getHeight();
        o.mXAxis = rect.getXAxis().clone();
        o.mYAxis = rect.getYAxis().clone();
        o.mImageName = imageName;
        if (imageName != null && !sImageKeys.containsKey(imageName)) {
            sImageKeys.put(imageName, imageKey);
        }
        if (imageKey != null && bitmap != null) {
            sImages.put(imageKey, bitmap);
        } else if (imageFile && imageKey != null && !sImages.containsKey(imageKey)) {
            Bitmap decoded = decode(imageKey);
            if (decoded != null) {
                sImages.put(imageKey, decoded);
            }
        }
    }

    /** Changes the size of a rectangle that exists; anything else is left alone. */
    public static synchronized void setRectangleSize(SEObject object, float width, float height) {
        Obj o = sObjects.get(key(object.mName, object.getIndex()));
        if (o != null && o.mXAxis != null) {
            o.mWidth = width;
            o.mHeight = height;
        }
    }

    public static synchronized void setImageSize(SEObject object, int width, int height) {
        Obj o = obj(object);
        o.mImageWidth = width;
        o.mImageHeight = height;
    }

    /**
     * Loads a model's data: each part shows its image, and each image name is bound to the file
     * it is read from. A model loaded before keeps its data.
     */
    public static synchronized void loadModel(String name, String[] parts, String[] partImages, String[] imageNames,
            String[] imagePaths, float width, float height) {
        if (sModels.containsKey(name)) {
            return;
        }
        Model model = new Model();
        model.mParts = parts == null ? new String[0] : parts.clone();
        model.mPartImages = partImages == null ? new String[model.mParts.length] : partImages.clone();
        model.mWidth = width;
        model.mHeight = height;
        for (int i = 0; i < imageNames.length; i++) {
            if (!sImageKeys.containsKey(imageNames[i])) {
                sImageKeys.put(imageNames[i], imagePaths[i]);
            }
            if (!sImages.containsKey(imagePaths[i])) {
                Bitmap bitmap = decode(imagePaths[i]);
                if (bitmap != null) {
                    sImages.put(imagePaths[i], bitmap);
                }
            }
        }
        sModels.put(name, model);
    }

    /**
     * An instance of a loaded model under the object's parent, with one child per part named as
     * the part and indexed as the instance. A part's image gets the instance's own name
     * (image#index), bound at first to the model's image. A model not loaded makes nothing.
     */
    public static synchronized void createModelInstance(String model, SEObject object) {
        Model m = sModels.get(model);
        if (m == null) {
            return;
        }
        Obj o = obj(object);
        o.mParent = parentKey(object);
        o.mModel = model;
        makeInstance(o, m, null);
    }

    private static void makeInstance(Obj o, Model m, Obj source) {
        o.mCreated = true;
        o.mWidth = source == null ? m.mWidth : source.mWidth;
        o.mHeight = source == null ? m.mHeight : source.mHeight;
        o.mXAxis = new SEVector.SEVector3f(1, 0, 0);
        o.mYAxis = new SEVector.SEVector3f(0, 0, 1);
        o.mParts.clear();
        for (int i = 0; i < m.mParts.length; i++) {
            Obj part = obj(m.mParts[i], o.mIndex);
            part.mParent = key(o.mName, o.mIndex);
            part.mCreated = true;
            String image = m.mPartImages[i];
            if (image != null) {
                part.mImageName = image + "#" + o.mIndex;
                // A clone shows what its source's part shows.
                String from = source == null ? image : image + "#" + source.mIndex;
                String key = sImageKeys.containsKey(from) ? sImageKeys.get(from) : sImageKeys.get(image);
                sImageKeys.put(part.mImageName, key);
            }
            o.mParts.add(key(part.mName, part.mIndex));
        }
    }

    /**
     * A copy of the object under parent with a new index: an object of a loaded model (its name is
     * the model's) becomes an instance with parts of its own, showing what the source's parts show
     * when the source exists; a rectangle gets the same size and image name.
     */
    public static synchronized void cloneObject(SEObject object, SEObject parent, int index) {
        Obj source = obj(object);
        Obj copy = obj(source.mName, index);
        copy.mParent = parent == null ? null : key(parent.mName, parent.getIndex());
        copy.mUser = source.mUser.clone();
        copy.mLocal = source.mLocal.clone();
        copy.mBlendSortAxis = source.mBlendSortAxis;
        String model = source.mModel != null ? source.mModel : source.mName;
        if (sModels.containsKey(model)) {
            copy.mModel = model;
            makeInstance(copy, sModels.get(model), source.mCreated && source != copy ? source : null);
        } else {
            copy.mCreated = true;
            copy.mWidth = source.mWidth;
            copy.mHeight = source.mHeight;
            copy.mXAxis = source.mXAxis;
            copy.mYAxis = source.mYAxis;
            copy.mImageName = source.mImageName;
            copy.mImageWidth = source.mImageWidth;
            copy.mImageHeight = source.mImageHeight;
        }
    }

    /** Moves an object under another parent, or under none. */
    public static synchronized void setParent(SEObject object) {
        obj(object).mParent = parentKey(object);
    }

    /** Drops the object with its parts and everything below it. */
    public static synchronized void releaseObject(SEObject object) {
        release(key(object.mName, object.getIndex()));
    }

    private static void release(String key) {
        Obj o = sObjects.remove(key);
        if (o == null) {
            return;
        }
        List<String> below = new ArrayList<String>(o.mParts);
        for (Map.Entry<String, Obj> e : sObjects.entrySet()) {
            if (key.equals(e.getValue().mParent)) {
                below.add(e.getKey());
            }
        }
        for (String k : below) {
            release(k);
        }
    }

    /** The rectangle of a created object: {width, height, x axis, y axis}, or null. */
    public static synchronized float[] getRectangle(SEObject object) {
        Obj o = sObjects.get(key(object.mName, object.getIndex()));
        if (o == null || !o.mCreated || o.mXAxis == null) {
            return null;
        }
        return new float[] {o.mWidth, o.mHeight, o.mXAxis.getX(), o.mXAxis.getY(), o.mXAxis.getZ(),
                o.mYAxis.getX(), o.mYAxis.getY(), o.mYAxis.getZ()};
    }

    public static synchronized void setUserTransParas(SEObject object, TransParas transParas) {
        obj(object).mUser = transParas.clone();
    }

    public static synchronized void setLocalTransParas(SEObject object, TransParas transParas) {
        obj(object).mLocal = transParas.clone();
    }

    public static synchronized void getLocalTranslate(SEObject object, float[] out) {
        float[] t = obj(object).mLocal.mTranslate.mD;
        System.arraycopy(t, 0, out, 0, 3);
    }

    public static synchronized void setVisible(SEObject object, boolean visible) {
        obj(object).mVisible = visible;
    }

    public static synchronized void setAlpha(SEObject object, float alpha) {
        obj(object).mAlpha = alpha;
    }

    public static synchronized void setBlending(SEObject object, boolean blending) {
        obj(object).mBlending = blending;
    }

    /** null clears the colour. */
    public static synchronized void setUserColor(SEObject object, float[] rgb) {
        obj(object).mUserColor = rgb == null ? null : rgb.clone();
    }

    public static synchronized void setBlendSortAxis(SEObject object, SEObject.AXIS axis) {
        obj(object).mBlendSortAxis = axis;
    }

    public static synchronized void setEntirety(SEObject object, boolean entirety) {
        obj(object).mEntirety = entirety;
    }

    /** True unless the object was set to be picked as a part of its parent. */
    public static synchronized boolean isEntirety(SEObject object) {
        Obj o = sObjects.get(key(object.mName, object.getIndex()));
        return o == null || o.mEntirety;
    }

    public static synchronized void setShadowVisible(SEObject object, boolean visible) {
        obj(object).mShadowVisible = visible;
    }

    public static synchronized void setBitmapRecycleable(SEObject object, boolean recycleable) {
        obj(object).mRecycleable = recycleable;
    }

    /** Draws one frame of the main scene (here it only counts it). */
    public static synchronized void drawFrame() {
        sFramesDrawn++;
    }

    public static synchronized void setMainScene(String sceneName) {
        sMainScene = sceneName;
    }

    /** The wallpaper described by the config file at path; null removes it. */
    public static synchronized void setWallpaper(String path) {
        sWallpaperFile = path;
        sWallpaperScalePhase = -1;
        sWallpaperScale = 1;
    }

    /**
     * phase 0 starts a pinch on the wallpaper, 1 scales it by the factor, 2 ends it.
     */
    public static synchronized void scaleWallpaper(int phase, float scale) {
        sWallpaperScalePhase = phase;
        if (phase == 1) {
            sWallpaperScale *= scale;
        }
    }

    public static synchronized void setWallpaperOffset(int wallCount, float xOffset, float yOffset) {
        sWallpaperOffset = xOffset;
    }

    public static synchronized void setMirror(boolean enable) {
        sMirror = enable;
    }

    public static synchronized void setLighting(boolean enable) {
        sLighting = enable;
    }

    public static synchronized void dispatchMotionEvent(int action, int x, int y, float velocityX, float velocityY) {
        sLastMotionEvent = new float[] {action, x, y, velocityX, velocityY};
    }
}

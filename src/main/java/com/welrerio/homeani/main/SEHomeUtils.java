package com.welrerio.homeani.main;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.welrerio.homeani.BuildConfig;
import com.welrerio.homeani.HLog;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.widget3D.NormalObject;
import com.welrerio.homeani.widget3D.ObjectInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * The launcher's shared constants (debug switch, folders on external storage) and helpers for
 * app icons and labels, bitmaps, widget spans and creating scene objects from their records.
 */
public class SEHomeUtils {
    private static final String TAG = "SEHomeUtils";

    /** Gates HLog and the debug-only settings. */
    public static final boolean DEBUG = BuildConfig.DEBUG;

    /** The launcher's folder on external storage; SEHomeActivity creates it at start. */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + "/homeani";
    /** Video thumbnails shown by the tv object. */
    public static final String THUMB_PATH = SDCARD_PATH + "/thumbnails";
    /** Scratch files such as the cropped icon tmp_icon.png. */
    public static final String TMPDATA_PATH = SDCARD_PATH + "/tmp";
    /** Downloaded theme packages; emptied at every start. */
    public static final String THEMEFILE_CACHE_PATH = SDCARD_PATH + "/themecache";
    /** Where theme downloads were kept before; deleted at start. */
    public static final String THEMEFILE_CACHE_PATH_OBSOLETE = SDCARD_PATH + "/theme";

    /** Cells of a wall in each direction: a widget never spans more. */
    private static final int WALL_CELLS = 4;

    /**
     * The largest power-of-two sample size that still keeps both sides at least the requested
     * size, e.g. 2000x1000 for 500x500 gives 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** A transparent bitmap, for textures that are drawn later. */
    public static Bitmap createEmptyBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes the image behind a content uri, sampled down toward the requested size; null when
     * it can't be read.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // The stream is opened again: the bounds pass has consumed the first one.
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            HLog.e(TAG, "decode " + uri, e);
            return null;
        }
    }

    /** Decodes an image file sampled down toward the requested size; null when it can't be read. */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The installed activity of componentName, or null when it no longer resolves. */
    public static ResolveInfo findResolveInfoByComponent(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(componentName);
        return context.getPackageManager().resolveActivity(intent, 0);
    }

    public static Drawable getAppIcon(Context context, ResolveInfo resolveInfo) {
        if (resolveInfo == null) {
            return null;
        }
        return resolveInfo.loadIcon(context.getPackageManager());
    }

    public static String getAppLable(Context context, ResolveInfo resolveInfo) {
        if (resolveInfo == null) {
            return null;
        }
        CharSequence label = resolveInfo.loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }

    /**
     * The public method of cls, or else the declared one of cls or a superclass (the caller
     * makes it accessible); null when there is none.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, parameterTypes);
                } catch (NoSuchMethodException e2) {
                    // Try the superclass.
                }
            }
        }
        return null;
    }

    /**
     * Creates the scene object an object record describes: the class named by info.mClassName
     * with its (SE3DScene, name, index) constructor, holding info. Null when the class can't be
     * made.
     */
    public static NormalObject getObjectByClassName(SE3DScene scene, ObjectInfo info) {
        try {
            Class<?> cls = Class.forName(info.mClassName);
            NormalObject obj = (NormalObject) cls.getConstructor(SE3DScene.class, String.class, int.class)
                    .newInstance(scene, info.mName, info.mIndex);
            obj.setObjectInfo(info);
            return obj;
        } catch (Exception e) {
            HLog.e2(TAG, "can't create " + info.mClassName + " for " + info.mName + ": " + e);
            return null;
        }
    }

    /**
     * Cells a widget takes on a wall: the home-screen rule of 70dp a cell less 30dp of padding,
     * so a 40dp widget takes 1 cell and a 110dp one 2, at most a whole wall.
     */
    public static int[] getSpanForWidget(Context context, AppWidgetProviderInfo info) {
        float density = context.getResources().getDisplayMetrics().density;
        int[] span = new int[2];
        span[0] = cells(info.minWidth / density);
        span[1] = cells(info.minHeight / density);
        return span;
    }

    private static int cells(float dp) {
        int n = (int) Math.ceil((dp + 30) / 70f);
        return Math.max(1, Math.min(WALL_CELLS, n));
    }

    /** The smallest power of two not below value (textures need such sides). */
    public static int higherPower2(int value) {
        int p = 1;
        while (p < value) {
            p <<= 1;
        }
        return p;
    }

    /** Writes bitmap to path in format; the callers' folders exist. */
    public static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            HLog.e(TAG, "saveBitmap " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The bitmap has been written or the error logged already.
                }
            }
        }
    }

    /** Debug builds dump a rendered texture to SDCARD_PATH/fileName to look at it. */
    public static void saveBitmapToSdcard(Bitmap bitmap, String fileName) {
        if (DEBUG) {
            saveBitmap(bitmap, SDCARD_PATH + "/" + fileName, Bitmap.CompressFormat.PNG);
        }
    }

    /**
     * Puts bitmap as PNG bytes into the shortcutIcon column; a null bitmap clears the column, so
     * the row never keeps an icon the object no longer has.
     */
    public static void writeBitmap(ContentValues values, Bitmap bitmap) {
        if (bitmap == null) {
            values.putNull("shortcutIcon");
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("shortcutIcon", out.toByteArray());
        }
    }
}

/*
 * Carries one 3D model's settings between two stores. CreateFromXml fills it from a config
 * element, saveToDB writes a model_info row plus one image_info row per image keyed by that row's
 * id, and CreateFromDB reads such rows back. Image names and paths are parallel lists kept aligned
 * index by index. register collects scene objects under a lock on the instance list, while the
 * other fields are plain public values with no locking.
 */
package com.welrerio.homeani.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrerio.homeani.object3D.SEObject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A 3D model: its row of model_info, the images of its rows in image_info, and the objects in the
 * scene that are instances of it. A model file (assets/base/&lt;model&gt;/models_config.xml) has a
 * root element config whose attributes are the model_info columns it sets (childNames a comma
 * list of part names "obj@model"), and one image element per image (name "file@basedata.cbf",
 * path). Part i of the model shows image i, when there is one.
 */
public class ModelInfo {
    public String mName;
    public String mType;
    public String mClassName;
    public String mSceneName;
    public String mSceneFile;
    public String mBasedataFile;
    public String mAssetsPath;
    public String[] mChildNames;
    public int mSlotType;
    public int mSpanX;
    public int mSpanY;
    /**
     * -1 marks a size left unset; CreateFromXml keeps -1 when the attribute is absent.
     */
    public float mModelSizeX = -1;
    public float mModelSizeY = -1;
    public String mCompensationTrans;
    /**
     * Parallel to mImagePaths: entry i of each list belongs to the same image, and saveToDB reads
     * both by that index.
     */
    public List<String> mImageNames = new ArrayList<String>();
    public List<String> mImagePaths = new ArrayList<String>();
    /**
     * register locks on this list itself before changing it.
     */
    public List<SEObject> mInstances = new ArrayList<SEObject>();

    /**
     * The parser stands on the config element; it is read up to that element's end.
     */
    public static ModelInfo CreateFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        ModelInfo info = new ModelInfo();
        info.mName = parser.getAttributeValue(null, "name");
        info.mType = parser.getAttributeValue(null, "type");
        info.mClassName = parser.getAttributeValue(null, "className");
        info.mSceneName = parser.getAttributeValue(null, "sceneName");
        info.mSceneFile = parser.getAttributeValue(null, "sceneFile");
        info.mBasedataFile = parser.getAttributeValue(null, "basedataFile");
        info.mAssetsPath = parser.getAttributeValue(null, "assetsPath");
        // A missing or empty childNames gives an empty array rather than null.
        info.mChildNames = split(parser.getAttributeValue(null, "childNames"));
        // An absent attribute falls back to 0; a present but non-numeric one throws
        // NumberFormatException out of the parse.
        info.mSlotType = toInt(parser.getAttributeValue(null, "slotType"), 0);
        info.mSpanX = toInt(parser.getAttributeValue(null, "spanX"), 0);
        info.mSpanY = toInt(parser.getAttributeValue(null, "spanY"), 0);
        String size = parser.getAttributeValue(null, "modelSizeX");
        info.mModelSizeX = size == null ? -1 : Float.parseFloat(size);
        size = parser.getAttributeValue(null, "modelSizeY");
        info.mModelSizeY = size == null ? -1 : Float.parseFloat(size);
        info.mCompensationTrans = parser.getAttributeValue(null, "compensationTrans");
        // Depth of config itself. With config at depth 1, an image's end tag is at depth 2 and the
        // loop goes on; config's own end tag is at depth 1 and stops it.
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            // Image elements count at any depth inside config. A missing name or path adds null,
            // which keeps both lists the same length.
            if (type == XmlPullParser.START_TAG && "image".equals(parser.getName())) {
                info.mImageNames.add(parser.getAttributeValue(null, "name"));
                info.mImagePaths.add(parser.getAttributeValue(null, "path"));
            }
        }
        return info;
    }

    /**
     * The model of the cursor's current model_info row, with its images read from db.
     */
    public static ModelInfo CreateFromDB(Cursor cursor, SQLiteDatabase db) {
        ModelInfo info = new ModelInfo();
        info.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        info.mType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        info.mClassName = cursor.getString(cursor.getColumnIndexOrThrow("className"));
        info.mSceneName = cursor.getString(cursor.getColumnIndexOrThrow("sceneName"));
        info.mSceneFile = cursor.getString(cursor.getColumnIndexOrThrow("sceneFile"));
        info.mBasedataFile = cursor.getString(cursor.getColumnIndexOrThrow("basedataFile"));
        info.mAssetsPath = cursor.getString(cursor.getColumnIndexOrThrow("assetsPath"));
        // A null childNames column, which saveToDB writes for a null array, becomes an empty array
        // here.
        info.mChildNames = split(cursor.getString(cursor.getColumnIndexOrThrow("childNames")));
        info.mSlotType = cursor.getInt(cursor.getColumnIndexOrThrow("slotType"));
        info.mSpanX = cursor.getInt(cursor.getColumnIndexOrThrow("spanX"));
        info.mSpanY = cursor.getInt(cursor.getColumnIndexOrThrow("spanY"));
        info.mModelSizeX = cursor.getFloat(cursor.getColumnIndexOrThrow("modelSizeX"));
        info.mModelSizeY = cursor.getFloat(cursor.getColumnIndexOrThrow("modelSizeY"));
        info.mCompensationTrans = cursor.getString(cursor.getColumnIndexOrThrow("compensationTrans"));
        // Without a database only the model_info columns are filled, and the image lists stay
        // empty.
        if (db != null) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Image rows point at their model through _id, which saveToDB sets to the model row's
            // id. It reads imageNewPath, and ordering by image_id fixes the order of both lists.
            Cursor images = db.query("image_info", new String[] {"imageName", "imageNewPath"}, "_id=?",
                    new String[] {String.valueOf(id)}, null, null, "image_id");
            while (images.moveToNext()) {
                info.mImageNames.add(images.getString(0));
                info.mImagePaths.add(images.getString(1));
            }
            images.close();
        }
        return info;
    }

    public void saveToDB(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("name", mName);
        values.put("type", mType);
        values.put("className", mClassName);
        values.put("sceneName", mSceneName);
        values.put("sceneFile", mSceneFile);
        values.put("basedataFile", mBasedataFile);
        values.put("assetsPath", mAssetsPath);
        // Joined with commas so that split restores the array on read; a null array is stored as
        // null.
        values.put("childNames", mChildNames == null ? null : TextUtils.join(",", mChildNames));
        values.put("slotType", mSlotType);
        values.put("spanX", mSpanX);
        values.put("spanY", mSpanY);
        values.put("modelSizeX", mModelSizeX);
        values.put("modelSizeY", mModelSizeY);
        values.put("compensationTrans", mCompensationTrans);
        // The new row's id becomes the _id of each image row, which is the key CreateFromDB
        // queries by.
        long id = db.insert("model_info", null, values);
        for (int i = 0; i < mImageNames.size(); i++) {
            ContentValues image = new ContentValues();
            image.put("_id", id);
            image.put("imageName", mImageNames.get(i));
            image.put("imagePath", mImagePaths.get(i));
            // imageNewPath starts equal to imagePath, and CreateFromDB reads imageNewPath.
            image.put("imageNewPath", mImagePaths.get(i));
            db.insert("image_info", null, image);
        }
    }

    /**
     * Adds an object of the scene as an instance of this model.
     */
    public void register(SEObject instance) {
        synchronized (mInstances) {
            // contains compares with equals, so registering the same object twice keeps one entry.
            if (!mInstances.contains(instance)) {
                mInstances.add(instance);
            }
        }
    }

    private static String[] split(String s) {
        // "a@m,b@m" gives two names, and null or "" gives an empty array; String.split drops
        // trailing empty pieces.
        return TextUtils.isEmpty(s) ? new String[0] : s.split(",");
    }

    private static int toInt(String s, int defaultValue) {
        // Only null falls back to the default; an empty or non-numeric string throws
        // NumberFormatException.
        return s == null ? defaultValue : Integer.parseInt(s);
    }
}

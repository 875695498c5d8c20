/*
 * Reads and writes a scene's settings (wall span plus camera field of view, near and far planes,
 * location, z axis and up vector), either from a scene XML element or from a scene_info row joined
 * to its camrea_info row. CreateFromXml and CreateFromDB fill the same fields. saveToDB inserts
 * the scene row first so that its generated id can key the camera row, which is the key
 * CreateFromDB joins on. createCamera turns the filled fields into a camera, and vectors travel as
 * comma-separated text through toVector and toString.
 */
package com.welrerio.homeani.scene;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.object3D.SECamera;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A scene's row of scene_info and its camera's row of camrea_info. The scene file
 * (assets/base/scene_config_files/*.xml) has a root element scene whose attributes are the
 * scene_info columns it sets, and a camera element whose attributes are the camrea_info columns;
 * vectors are written "x,y,z".
 */
public class SESceneInfo {
    public String mClassName;
    public String mSceneName;
    public int mWallSpanX = 4;
    public int mWallSpanY = 4;
    /**
     * These defaults stay only in a scene read from XML that has no camera element; a database
     * read overwrites all of them.
     */
    public float mFov = 60;
    public float mNear = 1;
    public float mFar = 2000;
    public SEVector.SEVector3f mLocation;
    public SEVector.SEVector3f mZAxis;
    public SEVector.SEVector3f mUp;

    /**
     * The parser stands on the scene element; it is read up to that element's end.
     */
    public static SESceneInfo CreateFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        SESceneInfo info = new SESceneInfo();
        info.mClassName = parser.getAttributeValue(null, "className");
        info.mSceneName = parser.getAttributeValue(null, "sceneName");
        info.mWallSpanX = Integer.parseInt(parser.getAttributeValue(null, "wall_spanX"));
        info.mWallSpanY = Integer.parseInt(parser.getAttributeValue(null, "wall_spanY"));
        // The loop ends at the END_TAG back at the scene element's own depth. With scene at depth
        // 1 and camera at depth 2, camera's end tag (depth 2 > 1) continues the loop and scene's
        // end tag stops it, so nothing after the scene element is consumed.
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            // If several camera elements appear, each one overwrites the values of the one before
            // it.
            if (type == XmlPullParser.START_TAG && "camera".equals(parser.getName())) {
                info.mFov = Float.parseFloat(parser.getAttributeValue(null, "fov"));
                info.mNear = Float.parseFloat(parser.getAttributeValue(null, "near"));
                info.mFar = Float.parseFloat(parser.getAttributeValue(null, "far"));
                info.mLocation = toVector(parser.getAttributeValue(null, "location"));
                info.mZAxis = toVector(parser.getAttributeValue(null, "zaxis"));
                info.mUp = toVector(parser.getAttributeValue(null, "up"));
            }
        }
        return info;
    }

    /**
     * The scene's rows, or null when the scene has none.
     */
    public static SESceneInfo CreateFromDB(SQLiteDatabase db, String sceneName) {
        SESceneInfo info = null;
        Cursor c = db.rawQuery("SELECT s.className, s.sceneName, s.wall_spanX, s.wall_spanY,"
                + " c.fov, c.near, c.far, c.location, c.zaxis, c.up"
                + " FROM scene_info s JOIN camrea_info c ON c._id = s._id WHERE s.sceneName = ?",
                new String[] {sceneName});
        // Only the first joined row is read; with no match, info stays null.
        if (c.moveToFirst()) {
            info = new SESceneInfo();
            info.mClassName = c.getString(0);
            info.mSceneName = c.getString(1);
            info.mWallSpanX = c.getInt(2);
            info.mWallSpanY = c.getInt(3);
            info.mFov = c.getFloat(4);
            info.mNear = c.getFloat(5);
            info.mFar = c.getFloat(6);
            info.mLocation = toVector(c.getString(7));
            info.mZAxis = toVector(c.getString(8));
            info.mUp = toVector(c.getString(9));
        }
        c.close();
        return info;
    }

    public void saveToDB(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("className", mClassName);
        values.put("sceneName", mSceneName);
        values.put("wall_spanX", mWallSpanX);
        values.put("wall_spanY", mWallSpanY);
        // The insert's row id becomes the camera row's _id, pairing the two rows the way
        // CreateFromDB's join on _id expects.
        long id = db.insert("scene_info", null, values);
        ContentValues camera = new ContentValues();
        camera.put("_id", id);
        camera.put("fov", mFov);
        camera.put("near", mNear);
        camera.put("far", mFar);
        camera.put("location", toString(mLocation));
        camera.put("zaxis", toString(mZAxis));
        camera.put("up", toString(mUp));
        db.insert("camrea_info", null, camera);
    }

    /**
     * The camera of the row, with the viewport width by height.
     */
    public SECamera createCamera(int width, int height) {
        SECamera camera = new SECamera(mLocation, mZAxis, mUp, mFov, mNear, mFar);
        camera.setViewport(width, height);
        return camera;
    }

    private static SEVector.SEVector3f toVector(String s) {
        // Each part is trimmed before parsing, so "1, 2.5 ,3" gives (1, 2.5, 3); parts after the
        // third are ignored.
        String[] v = s.split(",");
        return new SEVector.SEVector3f(Float.parseFloat(v[0].trim()), Float.parseFloat(v[1].trim()),
                Float.parseFloat(v[2].trim()));
    }

    private static String toString(SEVector.SEVector3f v) {
        // Writes Java's float text, so (1, 2.5, 3) becomes "1.0,2.5,3.0", which toVector reads
        // back.
        return v.getX() + "," + v.getY() + "," + v.getZ();
    }
}

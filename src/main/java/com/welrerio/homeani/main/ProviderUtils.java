package com.welrerio.homeani.main;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welrerio.homeani.scene.SE3DScene;

/**
 * The content URIs of SEHomeProvider, one per table it serves, and a look-up of the highest
 * object index in use.
 */
public class ProviderUtils {
    public static final String AUTHORITY = "com.welrerio.homeani.provider";

    /**
     * The highest objectIndex that the rows named name in scene's scene hold in table, or -1
     * when there is none, so one more than the result is always an index not in use.
     */
    public static int searchMaxIndex(SE3DScene scene, String table, String name) {
        SQLiteDatabase db = SEHomeDataBaseHelper.getInstance(scene.getContext()).getReadableDatabase();
        // The table name comes from the code, never from input; the values are parameters.
        Cursor cursor = db.rawQuery("SELECT MAX(objectIndex) FROM " + table + " WHERE name=? AND sceneName=?",
                new String[] { name, scene.mSceneName });
        int max = -1;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            max = cursor.getInt(0);
        }
        cursor.close();
        return max;
    }

    /** The model_info table (name, type, spans, child names... of each 3D model). */
    public static class ModelColumns {
        public static final String TABLE = "model_info";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /** The object_info table: one row per object of a scene; its slot is in the vessel table. */
    public static class ObjectInfoColumns {
        public static final String TABLE = "object_info";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /**
         * Query only: object_info rows with their vessel row (vesselID, slot_Index, ...), the
         * form ObjectInfo.CreateFromDB reads.
         */
        public static final Uri OBJECT_LEFT_JOIN_ALL = Uri.parse("content://" + AUTHORITY + "/object_left_join_all");
    }

    /** The theme table of installed themes (name, file_path, is_apply, ...). */
    public static class ThemeColumns {
        public static final String TABLE = "theme";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}

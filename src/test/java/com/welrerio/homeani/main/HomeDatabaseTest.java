/*
 * Checks the home database through its content provider and helper, with no running home. It
 * covers the default scene written on first use, the max-index query the scene relies on, and the
 * saving, moving and releasing of one object record. It also covers the upgrade and rebuild paths
 * the stored version selects. The helper is a static singleton, so setUp and tearDown close and
 * clear it by reflection. reopenAs writes a version and clears the helper the same way, so the
 * next db() opens the file again at that version. Rows are read through the OBJECT_LEFT_JOIN_ALL
 * query sorted by slot_Index and turned into ObjectInfo by CreateFromDB.
 */
package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.ObjectInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * J2: 3DHome.db is created with the default scene on first use of the provider, an older version
 * is upgraded and a newer one rebuilt; object records save, move and release their own rows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDatabaseTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        forgetHelper();
        // Objects reach the database through the scene manager, as in the running home.
        SESceneManager.getInstance().setGLActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        SESceneManager.getInstance().setGLActivity(null);
        forgetHelper();
    }

    /** The helper is a process-wide singleton: each test opens the database of its own app. */
    private static void forgetHelper() throws Exception {
        // The private static field holds the single helper.
        Field f = SEHomeDataBaseHelper.class.getDeclaredField("mSEHomeDataBaseHelper");
        f.setAccessible(true);
        SEHomeDataBaseHelper helper = (SEHomeDataBaseHelper) f.get(null);
        if (helper != null) {
            // The old helper is closed before the field is nulled, so its connection does not stay
            // open. The next getInstance then builds a fresh helper.
            helper.close();
        }
        f.set(null, null);
    }

    private Cursor queryJoin(String selection, String... args) {
        // Sorting by slot_Index puts a vessel's children in slot order, which the wall and
        // dock-box checks rely on.
        return mContext.getContentResolver().query(ProviderUtils.ObjectInfoColumns.OBJECT_LEFT_JOIN_ALL,
                null, selection, args, "slot_Index");
    }

    /** The objects a vessel holds, read the way a vessel loads them. */
    private List<ObjectInfo> children(int vesselId) {
        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        Cursor c = queryJoin("vesselID=?", String.valueOf(vesselId));
        while (c.moveToNext()) {
            list.add(ObjectInfo.CreateFromDB(c));
        }
        c.close();
        return list;
    }

    private ObjectInfo root() {
        // vesselID -1 marks the object that no vessel holds. The scene home8 must have exactly
        // one.
        Cursor c = queryJoin("sceneName=? AND vesselID=?", "home8", "-1");
        assertTrue("a root vessel for home8", c.moveToFirst());
        ObjectInfo root = ObjectInfo.CreateFromDB(c);
        assertFalse("only one root", c.moveToNext());
        c.close();
        return root;
    }

    private SQLiteDatabase db() {
        // Going through getInstance each time means a call after forgetHelper opens the database
        // anew.
        return SEHomeDataBaseHelper.getInstance(mContext).getWritableDatabase();
    }

    @Test
    public void firstStartFillsTheDefaultScene() {
        ObjectInfo root = root();
        assertEquals("com.welrerio.homeani.widget3D.NodeRoot", root.mClassName);
        assertEquals(-1, root.mObjectSlot.mVesselID);

        List<ObjectInfo> inRoot = children(root.mID);
        assertEquals(2, inRoot.size());
        // House first and desk second follows their slot order in the root.
        ObjectInfo house = inRoot.get(0);
        ObjectInfo desk = inRoot.get(1);
        assertEquals("group_house8", house.mName);
        assertEquals("com.welrerio.homeani.widget3D.House", house.mClassName);
        assertEquals("desk", desk.mName);
        assertTrue(desk.mIsNativeObject);

        List<ObjectInfo> walls = children(house.mID);
        assertEquals(8, walls.size());
        for (int i = 0; i < walls.size(); i++) {
            ObjectInfo wall = walls.get(i);
            assertEquals("com.welrerio.homeani.widget3D.Wall", wall.mClassName);
            assertEquals(i, wall.getSlotIndex());
            // Every wall has slot type 1 and a 4-by-4 span, and its slot index matches its place
            // in the list, 0 to 7.
            assertEquals(1, wall.mSlotType);
            assertEquals(4, wall.mObjectSlot.mSpanX);
            assertEquals(4, wall.mObjectSlot.mSpanY);
        }
        List<ObjectInfo> onWall = children(walls.get(0).mID);
        // Only the first wall starts with an object on it, an image frame.
        assertEquals(1, onWall.size());
        assertEquals("imageframe", onWall.get(0).mName);

        List<ObjectInfo> boxes = children(desk.mID);
        assertEquals(5, boxes.size());
        // The app-menu box 1 sits in the middle (slot -1), boxes 2..5 on the desk places 0..3.
        for (int i = 0; i < boxes.size(); i++) {
            assertEquals("group_dockbox", boxes.get(i).mName);
            assertEquals(i + 1, boxes.get(i).mIndex);
            assertEquals(i - 1, boxes.get(i).getSlotIndex());
            assertEquals(2, boxes.get(i).mSlotType);
        }

        SQLiteDatabase db = db();
        // The scene, camera and model tables are filled too: one home8 scene row, one camrea_info
        // row and seven model rows.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "scene_info", "sceneName=?", new String[] { "home8" }));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "camrea_info"));
        Cursor models = mContext.getContentResolver().query(ProviderUtils.ModelColumns.CONTENT_URI,
                new String[] { "name" }, null, null, null);
        assertEquals(7, models.getCount());
        models.close();
    }

    /** Every row of object_info and vessel, one string each, in a fixed order. */
    private List<String> allRows() {
        List<String> rows = new ArrayList<String>();
        for (String sql : new String[] { "SELECT * FROM object_info ORDER BY _id",
                "SELECT * FROM vessel ORDER BY objectID" }) {
            Cursor c = db().rawQuery(sql, null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString cannot read a blob, so blob columns show as the word blob and a
                    // changed blob goes unnoticed. A null value appends "null".
                    row.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "blob" : c.getString(i)).append('|');
                }
                rows.add(row.toString());
            }
            c.close();
        }
        return rows;
    }

    @Test
    public void savingMovingAndReleasingChangeOnlyTheObjectsRows() {
        // The house's third wall is empty by default, so the saved app is its only child.
        ObjectInfo wall = children(children(root().mID).get(0).mID).get(2);
        List<String> before = allRows();

        ObjectInfo app = new ObjectInfo();
        app.mName = "app_1";
        app.mType = "App";
        app.mSceneName = "home8";
        app.mSlotType = 4;
        app.mClassName = "com.welrerio.homeani.widget3D.AppObject";
        app.mObjectSlot.mVesselID = wall.mID;
        app.mObjectSlot.mSlotIndex = wall.getSlotIndex();
        app.mObjectSlot.mSpanX = 1;
        app.mObjectSlot.mSpanY = 1;
        app.saveToDB();
        assertNotEquals(0, app.mID);

        List<ObjectInfo> onWall = children(wall.mID);
        assertEquals(1, onWall.size());
        assertEquals(app.mID, onWall.get(0).mID);
        assertEquals(app.mObjectSlot, onWall.get(0).mObjectSlot);
        List<String> saved = allRows();
        // Saving adds exactly two rows, one in object_info and one in vessel, and leaves every
        // earlier row as it was.
        assertEquals(before.size() + 2, saved.size());
        assertTrue(saved.containsAll(before));

        app.mObjectSlot.mStartX = 3;
        app.mObjectSlot.mStartY = 2;
        app.updateSlotDB();
        assertEquals(app.mObjectSlot, children(wall.mID).get(0).mObjectSlot);
        List<String> moved = allRows();
        moved.removeAll(saved);
        // Moving only rewrites the vessel row, so one string of the new dump is missing from the
        // dump after saving.
        assertEquals("only the vessel row changed", 1, moved.size());

        app.releaseDB();
        // Releasing deletes both rows, so the dump matches the one from before the save, row for
        // row.
        assertEquals(before, allRows());
    }

    @Test
    public void searchMaxIndexGivesTheHighestIndexInUse() {
        SE3DScene scene = new SE3DScene("home8");
        // The dock boxes use indexes 1 to 5, so the highest is 5. The single default image frame
        // has index 0.
        assertEquals(5, ProviderUtils.searchMaxIndex(scene, "object_info", "group_dockbox"));
        assertEquals(0, ProviderUtils.searchMaxIndex(scene, "object_info", "imageframe"));
        // No clock yet: the first one gets index 0, the one that findObject(name, 0) finds.
        assertEquals(-1, ProviderUtils.searchMaxIndex(scene, "object_info", "group_clock"));
        // The query is limited to the scene, so a scene with no rows gives -1 for any name.
        assertEquals(-1, ProviderUtils.searchMaxIndex(new SE3DScene("other"), "object_info", "imageframe"));
    }

    /** Opens the database again as if it had been left by version version of the app. */
    private void reopenAs(int version) throws Exception {
        // The stored version is overwritten on the open database, then the helper is dropped so
        // that reopening starts from this version.
        db().setVersion(version);
        forgetHelper();
    }

    @Test
    public void olderDatabaseKeepsItsObjectsAndGetsMissingModels() throws Exception {
        SQLiteDatabase db = db();
        ObjectInfo root = root();
        // Sets up what the upgrade steps act on: a plugin table, a missing tv model and a removed
        // default object that must not come back.
        db.execSQL("CREATE TABLE plugin (_id INTEGER PRIMARY KEY, name TEXT)");
        db.delete("model_info", "name=?", new String[] { "tv" });
        db.delete("object_info", "name=?", new String[] { "imageframe" });
        reopenAs(18);

        db = db();
        // Opening at version 18 runs the steps up to version 20.
        assertEquals(20, db.getVersion());
        // The user's layout stays (no default objects are added again) ...
        assertEquals(root.mID, root().mID);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "object_info", "name=?", new String[] { "imageframe" }));
        // ... step 19 reloads the tv model and step 20 drops the plugin table.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "model_info", "name=?", new String[] { "tv" }));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name=?", new String[] { "plugin" }));
    }

    @Test
    public void stepTenClearsTheIconsOfAppsAndShortcuts() {
        SQLiteDatabase db = db();
        for (String type : new String[] { "App", "Shortcut" }) {
            ContentValues values = new ContentValues();
            values.put("name", type);
            values.put("type", type);
            // Each row gets a one-byte icon so the step has something to clear.
            values.put("shortcutIcon", new byte[] { 1 });
            db.insert("object_info", null, values);
        }
        // The step is called directly on the open database, with no version change.
        SEHomeDataBaseHelper.getInstance(mContext).upgradeDatabaseToVersion10(db);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "object_info", "shortcutIcon IS NOT NULL AND type IN (?, ?)",
                new String[] { "App", "Shortcut" }));
    }

    @Test
    public void newerDatabaseIsRebuiltWithTheDefaults() throws Exception {
        // The house is deleted first, so its return proves the rows were replaced.
        db().delete("object_info", "name=?", new String[] { "group_house8" });
        reopenAs(25);

        // A stored version 25, above the helper's 20, ends at version 20 with the default scene
        // written again: the house and its eight walls are back.
        assertEquals(20, db().getVersion());
        List<ObjectInfo> inRoot = children(root().mID);
        assertEquals("group_house8", inRoot.get(0).mName);
        assertEquals(8, children(inRoot.get(0).mID).size());
    }
}

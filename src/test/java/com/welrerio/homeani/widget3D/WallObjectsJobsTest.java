/*
 * Each test installs a mail and a music app and starts a fresh home; icons are then put on walls
 * with select, moved with drag or with press, moveTo, pass and release, and checked both in the
 * scene tree and in the vessel table, whose rows hold each object's container ID, slot index and
 * cell. assertOn joins the two views: the object's parent is the wall, and its vessel row points
 * at that wall's object info ID and at the given cell. Screen points for a cell or an object come
 * from HomeTestSupport.cell and screenPoint, so drags never use fixed pixel positions for cells.
 */
package com.welrerio.homeani.widget3D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.main.ProviderUtils;
import com.welrerio.homeani.scene.ModelObjectsManager;
import com.welrerio.homeani.scene.SESceneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The objects on a wall: placed from a selection (J41), gone with their package (J28), tapped (J14),
 * dragged to another cell, wall or dock place (J16), dropped on the recycle bin (J17), made into a
 * folder and back (J26), and models added and taken away with their objects (J30); with the rules
 * those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WallObjectsJobsTest {
    private ComponentName mMail;
    private ComponentName mMusic;
    private HomeTestSupport mHome;

    @Before
    public void setUp() {
        mMail = HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox");
        mMusic = HomeTestSupport.installApp("com.example.music", "com.example.music.Player");
        mHome = HomeTestSupport.start();
    }

    /**
     * Finds a wall by the slot index of its object slot, not by its place in the find list.
     */
    private Wall wall(int index) {
        for (Wall wall : mHome.find(Wall.class)) {
            if (wall.getObjectSlot().mSlotIndex == index) {
                return wall;
            }
        }
        throw new AssertionError("no wall " + index);
    }

    /** The object's vessel row: {vesselID, slot_Index, slot_StartX, slot_StartY}, or null. */
    private int[] row(NormalObject object) {
        Cursor c = SESceneManager.getWritableDatabases().rawQuery(
                "SELECT vesselID, slot_Index, slot_StartX, slot_StartY FROM vessel WHERE objectID=?",
                new String[] { String.valueOf(object.getObjectInfo().mID) });
        int[] row = c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) } : null;
        c.close();
        return row;
    }

    /**
     * row[1], the slot index, is not checked here; only the container ID and the cell are.
     */
    private void assertOn(Wall wall, int x, int y, NormalObject object) {
        assertSame(wall, object.getParent());
        int[] row = row(object);
        assertEquals(wall.getObjectInfo().mID, row[0]);
        assertEquals(x, row[2]);
        assertEquals(y, row[3]);
    }

    @Test
    public void selectedAppsArePlacedInTheFirstFreeCellsOfTheWallInFront() {
        mHome.select(0, mMail, mMusic);
        List<AppObject> apps = mHome.find(AppObject.class);
        assertEquals(2, apps.size());
        // The image frame takes cells 1 and 2 of the first two rows.
        assertOn(wall(0), 0, 0, apps.get(0));
        assertOn(wall(0), 3, 0, apps.get(1));
        assertEquals(mMusic, apps.get(1).getObjectInfo().mComponentName);
    }

    @Test
    public void iconsOfARemovedPackageLeaveTheWall() {
        mHome.select(0, mMail, mMusic);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.mail");
        mHome.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        mHome.settle();
        List<AppObject> apps = mHome.find(AppObject.class);
        assertEquals(1, apps.size());
        assertEquals(mMusic, apps.get(0).getObjectInfo().mComponentName);
    }

    @Test
    public void tappingAnIconStartsItsApp() {
        mHome.select(0, mMail);
        mHome.tap(mHome.find(AppObject.class).get(0));
        Intent started = shadowOf(mHome.activity).getNextStartedActivity();
        assertEquals(mMail, started.getComponent());
    }

    @Test
    public void dragMovesAnIconToAnotherCellAndToTheNextWall() {
        mHome.select(0, mMail);
        AppObject app = mHome.find(AppObject.class).get(0);
        int[] to = mHome.cell(wall(0), 3, 2);
        mHome.drag(app, to[0], to[1]);
        assertOn(wall(0), 3, 2, app);

        // Held at the right edge, the house turns to the next wall, where the icon is dropped.
        mHome.press(app);
        // Held 5 pixels from the right edge for the 600 passed to pass, the house turns to wall 1;
        // the target cell is looked up again after the turn.
        mHome.moveTo(mHome.scene.getCamera().getWidth() - 5, to[1]);
        mHome.pass(600);
        House house = mHome.scene.getHouse();
        assertEquals(1, house.getWallIndex());
        to = mHome.cell(wall(1), 1, 3);
        mHome.moveTo(to[0], to[1]);
        mHome.release();
        assertOn(wall(1), 1, 3, app);
        // The vessel row's slot index is now 1, the slot of the wall the icon landed on.
        assertEquals(1, row(app)[1]);
    }

    @Test
    public void dockBoxDraggedOntoAnotherTakesItsPlaceAndTheOtherMoves() {
        DockBox first = box(2);
        DockBox last = box(5);
        int[] to = mHome.screenPoint(last);
        mHome.drag(first, to[0], to[1]);
        assertEquals(3, row(first)[1]);
        assertEquals(0, row(last)[1]);
        assertSame(first.getParent(), last.getParent());
    }

    private DockBox box(int index) {
        for (DockBox box : mHome.find(DockBox.class)) {
            if (box.getIndex() == index) {
                return box;
            }
        }
        throw new AssertionError("no dock box " + index);
    }

    @Test
    public void iconDroppedOnTheRecycleBinLeavesTheSceneAndTheDatabase() {
        mHome.select(0, mMail);
        AppObject app = mHome.find(AppObject.class).get(0);
        mHome.drag(app, mHome.scene.getCamera().getWidth() / 2, 5);
        assertNull(app.getParent());
        assertNull(row(app));
        assertTrue(mHome.find(AppObject.class).isEmpty());
    }

    @Test
    public void dockBoxIsNotRemovedOnTheRecycleBin() {
        DockBox box = box(3);
        mHome.drag(box, mHome.scene.getCamera().getWidth() / 2, 5);
        assertTrue(box.getParent() instanceof Desk);
        assertTrue(row(box) != null);
        assertEquals(5, mHome.find(DockBox.class).size());
    }

    @Test
    public void iconDroppedOnIconMakesAFolderAndTheLastLeftTurnsItBack() {
        ComponentName maker = new ComponentName("com.example.mail", "com.example.mail.MakeShortcut");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maker,
                new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        mHome.select(0, mMail);
        AppObject mail = mHome.find(AppObject.class).get(0);
        // A new shortcut opens its maker and keeps the touches until the maker answers.
        mHome.select(1, maker);
        ShortcutObject shortcut = mHome.find(ShortcutObject.class).get(0);
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, shadowOf(mHome.activity).getNextStartedActivity().getAction());

        int[] to = mHome.screenPoint(mail);
        // The shortcut dropped on the mail icon makes a folder in mail's cell (0, 0); both become
        // its children, and both vessel rows now point at the folder's ID.
        mHome.drag(shortcut, to[0], to[1]);
        Folder folder = mHome.find(Folder.class).get(0);
        assertOn(wall(0), 0, 0, folder);
        assertSame(folder, mail.getParent());
        assertSame(folder, shortcut.getParent());
        assertEquals(folder.getObjectInfo().mID, row(mail)[0]);
        assertEquals(folder.getObjectInfo().mID, row(shortcut)[0]);

        // The maker is cancelled: the shortcut goes, and the folder turns back into the icon.
        mHome.activityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(mHome.find(Folder.class).isEmpty());
        assertNull(row(folder));
        assertNull(row(shortcut));
        assertOn(wall(0), 0, 0, mail);
    }

    @Test
    public void aFolderOpensStartsItsAppsAndLetsThemOut() {
        mHome.select(0, mMail, mMusic);
        AppObject mail = mHome.find(AppObject.class).get(0);
        AppObject music = mHome.find(AppObject.class).get(1);
        int[] cell = mHome.cell(wall(0), 0, 0);
        mHome.drag(music, cell[0], cell[1]);
        Folder folder = mHome.find(Folder.class).get(0);
        assertArrayEquals(cell, mHome.screenPoint(folder));

        // Closed, the folder takes the taps on its icons: the first opens it, Back closes it.
        mHome.tap(mail);
        assertNotNull(mHome.scene.findObject("woodfolderopen", folder.getIndex()));
        mHome.pressBack();
        assertNull(mHome.scene.findObject("woodfolderopen", folder.getIndex()));
        assertNull(shadowOf(mHome.activity).getNextStartedActivity());

        // Once the folder is opened with a tap, a tap on mail starts the mail app.
        mHome.tap(folder);
        mHome.tap(mail);
        assertEquals(mMail, shadowOf(mHome.activity).getNextStartedActivity().getComponent());
        // The other is dragged out; the folder, left with one, turns back into it.
        int[] free = mHome.cell(wall(0), 3, 3);
        // Music dragged out to the free cell (3, 3) leaves one icon, so the folder goes and mail
        // returns to (0, 0); a tap on music then starts it.
        mHome.drag(music, free[0], free[1]);
        assertTrue(mHome.find(Folder.class).isEmpty());
        assertOn(wall(0), 3, 3, music);
        assertOn(wall(0), 0, 0, mail);
        mHome.tap(music);
        assertEquals(mMusic, shadowOf(mHome.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void modelsAddedAndRemovedInTheTableReachTheScene() {
        // A model plug-in's row comes and the image frame's row goes (J30).
        ContentResolver cr = mHome.activity.getContentResolver();
        ContentValues model = new ContentValues();
        model.put("name", "vase");
        model.put("type", "vase");
        model.put("childNames", "vase@vase");
        cr.insert(ProviderUtils.ModelColumns.CONTENT_URI, model);
        cr.delete(ProviderUtils.ModelColumns.CONTENT_URI, "name=?", new String[] {"imageframe"});
        mHome.settle();
        ModelObjectsManager models = SESceneManager.getInstance().getModelObjectsManager();
        assertEquals("vase", models.findModelInfo("vase").mType);
        assertTrue(mHome.find(ImageFrame.class).isEmpty());
        assertNull(models.findModelInfo("imageframe"));
    }

    @Test
    public void aFullWallRefusesASelectionsRestAndADrop() {
        // Twelve icons fill the cells the image frame leaves free on the first wall; the
        // thirteenth is refused and leaves the scene and the database, the fourteenth is not made.
        ComponentName[] fourteen = new ComponentName[14];
        // Fourteen copies of the same component: the same app may have many icons.
        java.util.Arrays.fill(fourteen, mMail);
        mHome.select(0, fourteen);
        assertEquals(12, mHome.find(AppObject.class).size());
        // The App rows counted in object_info match the twelve objects, so the refused thirteenth
        // left no row.
        assertEquals(12, DatabaseUtils.queryNumEntries(SESceneManager.getWritableDatabases(), "object_info", "type=?",
                new String[] { "App" }));
        assertEquals(mHome.activity.getString(R.string.no_room), ShadowToast.getTextOfLatestToast());
        // A swipe to wall 1, where the next selected icon takes cell (0, 0); it is the thirteenth
        // AppObject in find order.
        mHome.swipe(250, 200, 40, 200);
        assertEquals(1, mHome.scene.getHouse().getWallIndex());
        mHome.select(0, mMusic);
        AppObject music = mHome.find(AppObject.class).get(12);
        assertOn(wall(1), 0, 0, music);

        // Dropped on the image frame's cells of the full wall: the frame finds no room.
        mHome.press(music);
        // Held 5 pixels from the left edge for 600, the house turns back to wall 0.
        mHome.moveTo(5, mHome.screenPoint(music)[1]);
        mHome.pass(600);
        assertEquals(0, mHome.scene.getHouse().getWallIndex());
        int[] frame = mHome.screenPoint(mHome.find(ImageFrame.class).get(0));
        mHome.moveTo(frame[0], frame[1]);
        mHome.release();
        // The dropped icon goes back to its old cell on wall 1, and no folder is made from it.
        assertOn(wall(1), 0, 0, music);
        assertFalse(mHome.find(Folder.class).size() > 0);
    }
}

/*
 * Starts a fresh home for each test and drives its House with swipes, pinches, taps and the Home
 * and Back keys through HomeTestSupport. Results are read from the wall index, the House's child
 * list, the scene's status flags, the objects' visibility, and the wall rows stored in the
 * database. Walls are told apart by the slot index of their object slot, which is also the
 * slot_Index column that wallSlots reads. The default wall and full screen are checked through the
 * values SettingsActivity stores.
 */
package com.welrerio.homeani.widget3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SESceneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The house and its walls: swiping between walls (J18), the Home key (J4), the wall overview
 * (J19) and Back closing it (J5), full screen (J20), and the overview's smallest house.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseJobsTest {
    private HomeTestSupport mHome;
    private House mHouse;

    @Before
    public void setUp() {
        mHome = HomeTestSupport.start();
        mHouse = mHome.scene.getHouse();
    }

    /**
     * A leftward swipe from x 250 to x 40 at height 200; each one raises the wall index by one, as
     * the first test shows.
     */
    private void swipeToNextWall() {
        mHome.swipe(250, 200, 40, 200);
    }

    /** The overview's button of that name prefix on the wall in front, if it shows. */
    private SEObject frontButton(String prefix) {
        for (SEObject o : mHome.find(SEObject.class)) {
            if (o.mName.startsWith(prefix) && o.isVisible() && o.getParent() instanceof Wall
                    && ((Wall) o.getParent()).getObjectSlot().mSlotIndex == mHouse.getWallIndex()) {
                return o;
            }
        }
        return null;
    }

    /** The wall rows of the database: their slot indexes, in order. */
    private List<Integer> wallSlots() {
        // Joins each wall's object_info row to its vessel row and sorts by slot_Index, so the list
        // shows which slots are stored, not the order of walls in the scene.
        Cursor c = SESceneManager.getWritableDatabases().rawQuery("SELECT slot_Index FROM object_info JOIN vessel"
                + " ON objectID=_id WHERE className=? ORDER BY slot_Index",
                new String[] { Wall.class.getName() });
        List<Integer> slots = new ArrayList<Integer>();
        while (c.moveToNext()) {
            slots.add(c.getInt(0));
        }
        c.close();
        return slots;
    }

    @Test
    public void swipeTurnsToTheNextWallAndTheIndicatorAndDockFollow() {
        // One swipe moves from wall 0 to 1; wall 1 is shown and wall 3 hidden.
        swipeToNextWall();
        assertEquals(1, mHouse.getWallIndex());
        assertTrue(mHouse.getWall(1).isVisible());
        assertFalse(mHouse.getWall(3).isVisible());
        ScreenIndicator indicator = mHome.find(ScreenIndicator.class).get(0);
        // The indicator's face index is private and read by reflection; it must follow the wall
        // index to 1.
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(indicator, "mFaceIndex"));
        // Without animation effects each dock box turns half round on a wall change.
        SEObject box = ReflectionHelpers.getField(mHome.find(DockBox.class).get(1), "mBox");
        assertEquals(180, box.getUserRotate().getAngle(), 0.01);
    }

    @Test
    public void homeKeyReturnsToTheDefaultWall() {
        swipeToNextWall();
        swipeToNextWall();
        assertEquals(2, mHouse.getWallIndex());
        // Two swipes reach wall 2 and Home brings back wall 0, the default at start; the activity
        // is not finishing, so Home never closes the home.
        mHome.pressHome();
        assertEquals(0, mHouse.getWallIndex());
        assertFalse(mHome.activity.isFinishing());
    }

    @Test
    public void backClosesTheWallOverview() {
        // The pinch sets status flag 128 and Back clears it; the House then holds 8 children again
        // and the activity stays open.
        mHome.pinch(300, 180);
        assertTrue(mHome.scene.getStatus(128));
        mHome.pressBack();
        assertFalse(mHome.scene.getStatus(128));
        assertEquals(8, mHouse.mChildObjects.size());
        assertFalse(mHome.activity.isFinishing());
    }

    @Test
    public void overviewAddsAndDeletesWallsAndSetsTheDefaultOne() {
        for (int i = 0; i < 7; i++) {
            swipeToNextWall();
        }
        mHome.pinch(300, 180);
        // Eight walls and, beside the last one in front, the face that adds a wall.
        assertEquals(9, mHouse.mChildObjects.size());
        tapAdd();
        assertEquals(10, mHouse.mChildObjects.size());
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8), wallSlots());

        // The new wall is in front; it is deleted again, then wall 7, the last one loaded. The
        // wall beside keeps its background: a tap on it closes the overview there.
        mHome.tap(frontButton("del_"));
        mHome.tap(frontButton("del_"));
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6), wallSlots());
        // After the two deletes, wall 6 is the last one left; tapping it clears flag 128 and makes
        // it the current wall.
        mHome.tap(mHouse.getWall(6));
        assertFalse(mHome.scene.getStatus(128));
        assertEquals(6, mHouse.getWallIndex());

        mHome.pinch(300, 180);
        // The home_ button on wall 6 makes it the default; after Back the add face is gone,
        // leaving seven walls, and the stored default screen index is 6.
        mHome.tap(frontButton("home_"));
        mHome.pressBack();
        assertFalse(mHome.scene.getStatus(128));
        assertEquals(7, mHouse.mChildObjects.size());
        assertEquals(6, SettingsActivity.getDefaultScreenIndex(mHome.activity));
    }

    /** The overview's add button, on the face beside the last wall. */
    private void tapAdd() {
        for (SEObject o : mHome.find(SEObject.class)) {
            if (o.mName.startsWith("add") && o.isVisible()) {
                mHome.tap(o);
                return;
            }
        }
        throw new AssertionError("no add button");
    }

    @Test
    public void aWallAddedInFrontOfTheDefaultOneLeavesItTheDefault() {
        mHome.pinch(300, 180);
        tapAdd();
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8), wallSlots());
        mHome.pressBack();
        assertEquals(1, SettingsActivity.getDefaultScreenIndex(mHome.activity));
        swipeToNextWall();
        swipeToNextWall();
        mHome.pressHome();
        assertEquals(1, mHouse.getWallIndex());
    }

    @Test
    public void wallsMadeInTheSameMillisecondNameTheirPartsApart() {
        final Set<String> backgrounds = new HashSet<String>();
        mHome.onGL(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 20; i++) {
                    Wall wall = new Wall(mHome.scene, "wall_made" + i, 0);
                    wall.initStatus(mHome.scene);
                    backgrounds.add(wall.mChildObjects.get(0).mName);
                }
            }
        });
        assertEquals(20, backgrounds.size());
    }

    @Test
    public void overviewKeepsTwoWallsBesidesTheAddFace() {
        swipeToNextWall();
        mHome.pinch(300, 180);
        for (int i = 0; i < 10 && frontButton("del_") != null; i++) {
            mHome.tap(frontButton("del_"));
        }
        assertNull(frontButton("del_"));
        assertEquals(3, mHouse.mChildObjects.size());
        mHome.pressBack();
        assertEquals(java.util.Arrays.asList(0, 1), wallSlots());
    }

    @Test
    public void fullScreenButtonHidesTheObjectsAndTheDock() {
        // The first tap sets status flag 64 and the stored full-screen setting, and hides the
        // image frame, the dock and the screen indicator; the second tap clears the setting and
        // shows the frame and dock again.
        FullScreenButton button = mHome.find(FullScreenButton.class).get(0);
        mHome.tap(button);
        assertTrue(mHome.scene.getStatus(64));
        assertTrue(SettingsActivity.isEnableFullScreen(mHome.activity));
        assertFalse(mHome.find(ImageFrame.class).get(0).isVisible());
        assertFalse(mHome.scene.getDock().isVisible());
        assertFalse(mHome.find(ScreenIndicator.class).get(0).isVisible());

        mHome.tap(button);
        assertFalse(SettingsActivity.isEnableFullScreen(mHome.activity));
        assertTrue(mHome.find(ImageFrame.class).get(0).isVisible());
        assertTrue(mHome.scene.getDock().isVisible());
    }

    @Test
    public void aHomeLeftInFullScreenStartsInFullScreen() {
        // The setting is written while the home is stopped, so the new start reads it: flag 64 is
        // set and the frame and dock are hidden from the start.
        mHome.stop();
        SettingsActivity.setFullScreen(mHome.activity, true);
        mHome = HomeTestSupport.start();
        assertTrue(mHome.scene.getStatus(64));
        assertFalse(mHome.find(ImageFrame.class).get(0).isVisible());
        assertFalse(mHome.scene.getDock().isVisible());
    }
}

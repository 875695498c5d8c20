/*
 * Robolectric tests that start the home through HomeTestSupport and check what its load builds and
 * what its menu key does. The first test checks the house of eight walls, each in its own slot and
 * initialised, a frame on the front wall, five dock boxes under the dock, an installed app in the
 * launcher model and a theme id. The second reads the activity's popup by reflection, toggles it
 * with the menu key, and checks that its settings item closes it and starts the system settings.
 */
package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.PopupWindow;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.shortcut.LauncherModel;
import com.welrerio.homeani.widget3D.DockBox;
import com.welrerio.homeani.widget3D.House;
import com.welrerio.homeani.widget3D.ImageFrame;
import com.welrerio.homeani.widget3D.NodeRoot;
import com.welrerio.homeani.widget3D.Wall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start of the home (J1) and its menu key (J6) with the system settings behind it (J7).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartJobsTest {

    @Test
    public void startLoadsTheHouseTheDockAndTheApps() {
        // The app is installed before the home starts, so the model's load finds it and the last
        // checks can read it as the first app.
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox");
        HomeTestSupport home = HomeTestSupport.start();
        assertFalse(home.scene.getStatus(1));
        assertTrue(home.scene.getContentObject() instanceof NodeRoot);
        House house = home.scene.getHouse();
        List<Wall> walls = home.find(Wall.class);
        assertEquals(8, walls.size());
        for (int i = 0; i < walls.size(); i++) {
            assertSame(house, walls.get(i).getParent());
            // find returns the walls in slot order, so each wall's slot index equals its place in
            // the list.
            assertEquals(i, walls.get(i).getObjectSlot().mSlotIndex);
            assertTrue(walls.get(i).hasInit());
        }
        // The default wall in front, its right neighbour beside it, the others hidden.
        assertEquals(0, house.getWallIndex());
        assertTrue(walls.get(0).isVisible());
        // Wall 4 is four steps from wall 0 either way round the eight, so it is no neighbour of
        // the front wall and stays hidden.
        assertFalse(walls.get(4).isVisible());
        ImageFrame frame = home.find(ImageFrame.class).get(0);
        assertSame(walls.get(0), frame.getParent());
        assertEquals(5, home.find(DockBox.class).size());
        // The first dock box found belongs to the scene's dock.
        assertSame(home.scene.getDock(), home.find(DockBox.class).get(0).getParent());
        assertEquals("com.example.mail", LauncherModel.getInstance().getApps().get(0).getComponentName().getPackageName());
        assertFalse(SettingsActivity.getCurrentThemeId(home.activity).isEmpty());
    }

    @Test
    public void menuKeyTogglesThePopupAndItsSettingsOpenSystemSettings() {
        HomeTestSupport home = HomeTestSupport.start();
        // The same popup object is checked across every press, so the activity must keep one popup
        // and only show or hide it.
        PopupWindow menu = ReflectionHelpers.getField(home.activity, "popMenu");
        home.pressMenu();
        assertTrue(menu.isShowing());
        home.pressMenu();
        assertFalse(menu.isShowing());

        home.menu(R.id.custom_option_setting);
        assertFalse(menu.isShowing());
        // The settings item must start the system settings itself, without a chooser of the home's
        // own.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(home.activity).getNextStartedActivity().getAction());
    }
}

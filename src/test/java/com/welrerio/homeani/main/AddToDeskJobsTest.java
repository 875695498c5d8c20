/*
 * Drives the running home through its add-to-desk chooser and checks what each row puts on the
 * wall in front and into the database. Each test installs two launchable apps, starts the home,
 * and opens the chooser from the menu or from a long press on an empty wall cell. It then taps a
 * row and, where the home started an activity for a result, answers it as the system would.
 * Results are checked on scene objects the home finds and on the object's object_info row joined
 * with its vessel row. The front wall is re-read from the house's wall index each time, so the
 * checks still hold after a swipe.
 */
package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.homeani.BaseGridView;
import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.AppObject;
import com.welrerio.homeani.widget3D.Clock;
import com.welrerio.homeani.widget3D.ImageFrame;
import com.welrerio.homeani.widget3D.NormalObject;
import com.welrerio.homeani.widget3D.ObjectInfo;
import com.welrerio.homeani.widget3D.ShortcutObject;
import com.welrerio.homeani.widget3D.TV;
import com.welrerio.homeani.widget3D.Wall;
import com.welrerio.homeani.widget3D.WidgetObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Adding to the desk: the chooser (J8) and what its rows add: several apps (J9), a shortcut (J10),
 * an app widget (J11), a 3D object (J12) and the system wallpaper (J13).
 */
@RunWith(RobolectricTestRunner.class)
public class AddToDeskJobsTest {
    private ComponentName mMail;
    private ComponentName mMusic;
    private HomeTestSupport mHome;

    @Before
    public void setUp() {
        // Both apps are installed before the home starts; the app-grid test counts on exactly
        // these two entries, with mMusic listed second.
        mMail = HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox");
        mMusic = HomeTestSupport.installApp("com.example.music", "com.example.music.Player");
        mHome = HomeTestSupport.start();
    }

    /** Menu, then Add: the chooser. */
    private AlertDialog openChooser() {
        // The chooser is a list dialog, so it is cast to AlertDialog to reach its ListView and
        // rows.
        mHome.menu(R.id.custom_option_add);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The chooser's row (0 3D object, 1 app, 2 shortcut, 3 widget, 4 wallpaper) is tapped. */
    private Dialog choose(int row) {
        // clickOnItem taps the row through the dialog's own item listener. The latest dialog is
        // read only after settle, so callers get whatever the row opened.
        shadowOf(openChooser()).clickOnItem(row);
        mHome.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String row(AlertDialog chooser, int position) {
        ListView rows = chooser.getListView();
        // Each row view is built from the adapter with no view to recycle. It is read as a
        // TextView, so this only works while every row is a single text item.
        return ((TextView) rows.getAdapter().getView(position, null, rows)).getText().toString();
    }

    private Wall frontWall() {
        // The house's wall index is used as a position in the list of found walls, so that list
        // must come in wall-index order for this to return the wall in front.
        return mHome.find(Wall.class).get(mHome.scene.getHouse().getWallIndex());
    }

    /** The screen point of the middle of a cell of the wall in front. */
    private int[] cell(int x, int y) {
        return mHome.cell(frontWall(), x, y);
    }

    /** The object's row of object_info left-joined with vessel. */
    private Cursor row(NormalObject object) {
        // The LEFT JOIN keeps the object_info row even when the object has no vessel row. An
        // object whose rows were deleted gives an empty cursor, which the cancelled-shortcut check
        // relies on.
        Cursor c = SESceneManager.getWritableDatabases().rawQuery(
                "SELECT * FROM object_info LEFT JOIN vessel ON object_info._id = vessel.objectID WHERE object_info._id=?",
                new String[] { String.valueOf(object.getObjectInfo().mID) });
        // moveToFirst leaves an empty cursor before its first row, so callers may only read
        // columns when a row exists. Callers must close the cursor.
        c.moveToFirst();
        return c;
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow fails loudly on a misspelt column instead of returning -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void chooserOffersTheWallpaperOnlyWithTheSystemWallpaper() {
        AlertDialog chooser = openChooser();
        assertTrue(chooser.isShowing());
        // Without the system-wallpaper setting the chooser has four rows, in the order the row
        // helper's javadoc gives.
        assertEquals(4, chooser.getListView().getAdapter().getCount());
        assertEquals("3D object", row(chooser, 0));
        assertEquals("App", row(chooser, 1));
        assertEquals("Shortcut", row(chooser, 2));
        assertEquals("Widget", row(chooser, 3));
        chooser.dismiss();

        // A long press on an empty cell of the wall opens it too, once after the home was left
        // and resumed twice.
        SettingsActivity.setSysWallpaperEnabled(mHome.activity, true);
        mHome.controller.pause().resume().pause().resume();
        // Shown dialogs are counted first, so the check below proves that exactly one dialog
        // opened for the long press.
        int before = ShadowDialog.getShownDialogs().size();
        int[] empty = cell(0, 3);
        mHome.press(empty[0], empty[1]);
        mHome.release();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the setting on, a fifth row appears at position 4, after the other four.
        assertEquals(5, chooser.getListView().getAdapter().getCount());
        assertEquals("Wallpaper", row(chooser, 4));
    }

    @Test
    public void wallpaperRowOpensTheSystemWallpaperChooser() {
        SettingsActivity.setSysWallpaperEnabled(mHome.activity, true);
        choose(4);
        // This is the first activity started for a result that has not been consumed, here the one
        // the wallpaper row started.
        ShadowActivity.IntentForResult started = shadowOf(mHome.activity).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser carries the real request in EXTRA_INTENT, as Intent.createChooser builds it.
        Intent wallpaper = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SET_WALLPAPER, wallpaper.getAction());
    }

    @Test
    public void checkedAppsAreAddedToTheWallInFront() {
        Dialog apps = choose(1);
        BaseGridView grid = (BaseGridView) apps.findViewById(R.id.dialog_check_gv);
        assertEquals(2, grid.getAdapter().getCount());
        // A null view is enough because the grid's listener works from the position; positions 0
        // and 1 check both apps.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("2 selected", ((TextView) apps.findViewById(R.id.dialog_info)).getText().toString());
        // Confirm closes the dialog and adds one AppObject per checked app, both on the front
        // wall.
        apps.findViewById(R.id.btn_confirm).performClick();
        mHome.settle();

        assertFalse(apps.isShowing());
        List<AppObject> added = mHome.find(AppObject.class);
        assertEquals(2, added.size());
        assertSame(frontWall(), added.get(0).getParent());
        assertSame(frontWall(), added.get(1).getParent());
        Cursor c = row(added.get(1));
        // The component is stored flattened to a string, so it is unflattened to compare it with
        // the installed one. The second object added is the music app, the grid's second entry.
        assertEquals(mMusic, ComponentName.unflattenFromString(text(c, "componentName")));
        // vesselID comes from the joined vessel row and must be the front wall's own object id.
        assertEquals(frontWall().getObjectInfo().mID, c.getInt(c.getColumnIndexOrThrow("vesselID")));
        c.close();
    }

    @Test
    public void confirmWithNothingCheckedAddsNothingAndKeepsTheGrid() {
        Dialog apps = choose(1);
        BaseGridView grid = (BaseGridView) apps.findViewById(R.id.dialog_check_gv);
        // Checked and unchecked again: nothing is selected.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        apps.findViewById(R.id.btn_confirm).performClick();
        mHome.settle();
        // With nothing checked, confirm keeps the dialog open rather than closing on an empty
        // selection.
        assertTrue(apps.isShowing());
        assertTrue(mHome.find(AppObject.class).isEmpty());
    }

    @Test
    public void pickedShortcutIsKeptWhenItsMakerAnswersAndRemovedWhenItIsCancelled() {
        ComponentName maker = new ComponentName("com.example.mail", "com.example.mail.MakeShortcut");
        // The mail package gets an activity that answers ACTION_CREATE_SHORTCUT, so the shortcut
        // grid lists exactly this one maker.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maker,
                new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));

        Dialog makers = choose(2);
        BaseGridView grid = (BaseGridView) makers.findViewById(R.id.dialog_check_gv);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        mHome.settle();
        assertFalse(makers.isShowing());
        // The ShortcutObject exists as soon as the maker is tapped, before any answer, so the
        // answer below fills in this object.
        ShortcutObject shortcut = mHome.find(ShortcutObject.class).get(0);
        ShadowActivity.IntentForResult started = shadowOf(mHome.activity).getNextStartedActivityForResult();
        // The maker is started for a result with request code 1, which is the code the answers
        // below reuse.
        assertEquals(1, started.requestCode);
        assertEquals(maker, started.intent.getComponent());

        Intent folder = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail/folders/7"));
        mHome.activityResult(1, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, folder)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Drafts"));
        Cursor c = row(shortcut);
        assertEquals("Drafts", text(c, "customLabel"));
        // The target intent is stored in its toUri(0) string form, so the same call builds the
        // expected value.
        assertEquals(folder.toUri(0), text(c, "shortcutUri"));
        c.close();
        assertSame(frontWall(), shortcut.getParent());

        // A second one, whose maker is left without an answer.
        grid = (BaseGridView) choose(2).findViewById(R.id.dialog_check_gv);
        grid.performItemClick(null, 0, 0);
        mHome.settle();
        // The shortcut added second is the second one found.
        ShortcutObject cancelled = mHome.find(ShortcutObject.class).get(1);
        // A cancelled answer with no data removes the waiting object from the scene and its rows
        // from the database.
        mHome.activityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(1, mHome.find(ShortcutObject.class).size());
        assertNull(cancelled.getParent());
        Cursor gone = row(cancelled);
        // Once the object_info row is deleted, the joined query returns no rows at all.
        assertEquals(0, gone.getCount());
        gone.close();
    }

    private AppWidgetProviderInfo installWidget(ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.weather", "com.example.weather.Forecast");
        info.configure = configure;
        // 2 by 1 cells.
        info.minWidth = 110;
        info.minHeight = 40;
        shadowOf(AppWidgetManager.getInstance(mHome.activity)).addInstalledProvider(info);
        // The host hands out id 42 next, so the picker's intent and the placed object can both be
        // checked against a known id.
        shadowOf(SESceneManager.getInstance().getAppWidgetHost()).setAppWidgetIdToAllocate(42);
        return info;
    }

    /** The widget row, and the system's picker answering with the provider it bound to the id. */
    private void pickWidget(AppWidgetProviderInfo info) {
        choose(3);
        ShadowActivity.IntentForResult pick = shadowOf(mHome.activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        // INVALID_APPWIDGET_ID is the default, so a missing extra fails the check against 42.
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        assertEquals(42, id);
        // The id is bound to the provider before answering, as the system picker does, so the home
        // can read the provider's info for that id.
        shadowOf(AppWidgetManager.getInstance(mHome.activity)).bindAppWidgetId(id, info.provider);
        mHome.activityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    @Test
    public void pickedWidgetWithoutConfigurationIsPlacedAtOnce() {
        pickWidget(installWidget(null));
        WidgetObject widget = mHome.find(WidgetObject.class).get(0);
        assertSame(frontWall(), widget.getParent());
        assertEquals(42, widget.getObjectInfo().mAppWidgetId);
        // The 2-by-1 span follows from the provider's minWidth 110 and minHeight 40.
        assertEquals(2, widget.getObjectSlot().mSpanX);
        assertEquals(1, widget.getObjectSlot().mSpanY);
        // The host view's tag points back at its WidgetObject.
        assertSame(widget, widget.getWidgetHostView().getTag());
    }

    @Test
    public void widgetWithAConfigurationIsPlacedWhenItIsConfigured() {
        ComponentName settings = new ComponentName("com.example.weather", "com.example.weather.Settings");
        pickWidget(installWidget(settings));
        // A provider with a configure activity is not placed on the pick answer. The home first
        // starts that activity with ACTION_APPWIDGET_CONFIGURE.
        assertTrue(mHome.find(WidgetObject.class).isEmpty());
        ShadowActivity.IntentForResult configure = shadowOf(mHome.activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.getAction());
        assertEquals(settings, configure.intent.getComponent());
        // Only the configure activity's OK answer carrying the same id puts the widget on the
        // front wall.
        mHome.activityResult(configure.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42));
        assertSame(frontWall(), mHome.find(WidgetObject.class).get(0).getParent());
    }

    /** The list of 3D objects, and one of them (0 image frame, 1 clock, 2 tv) tapped. */
    private void addObject(int position) {
        Dialog objects = choose(0);
        ListView list = (ListView) objects.findViewById(R.id.lv_w2);
        // The list offers exactly three objects; tapping one closes the dialog.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, position, position);
        mHome.settle();
        assertFalse(objects.isShowing());
    }

    @Test
    public void objectsOfTheListArePlacedWithTheirModels() {
        addObject(1);
        addObject(2);
        NormalObject clock = mHome.find(Clock.class).get(0);
        NormalObject tv = mHome.find(TV.class).get(0);
        for (NormalObject object : new NormalObject[] { clock, tv }) {
            // hasInit checks that each object was set up after being added, not merely listed in
            // the scene.
            assertTrue(object.hasInit());
            assertSame(frontWall(), object.getParent());
        }
        Cursor c = row(clock);
        assertEquals("group_clock", text(c, "name"));
        // The clock's stored row names it group_clock and marks it as a native object.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("isNativeObj")));
        c.close();
        // The clock is registered for time callbacks once it is placed.
        assertTrue(SESceneManager.getInstance().mTimeCallBacks.contains(clock));

        // The front wall is full now; on the next one a second image frame gets the next index.
        mHome.swipe(250, 200, 40, 200);
        addObject(0);
        List<ImageFrame> frames = mHome.find(ImageFrame.class);
        assertEquals(2, frames.size());
        // After adding one frame, two are found, so one was already in the scene. The new frame
        // takes the next index, 1.
        assertEquals(1, frames.get(1).getIndex());
        assertSame(frontWall(), frames.get(1).getParent());
    }
}

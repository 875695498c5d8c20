/*
 * Drives the running home's app drawer through its main uses. It opens the drawer from the dock
 * box with index 1, then launches and sorts its apps and turns its pages. It also drags an icon
 * out onto a wall or the recycle bin, and tries the recent-tasks, running-apps and manage-apps
 * buttons of its bottom panel. Each test installs its apps before start(), which wraps the scene
 * manager's app-menu listener so every open and close is recorded in mMenuStates and still reaches
 * the home. Icons and buttons are found among the drawer's child objects by name and index. Checks
 * go to started intents, the activity manager's shadow and row counts in the home database.
 */
package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SortAppListDialog;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.object3D.SETextView;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.AppObject;
import com.welrerio.homeani.widget3D.DockBox;
import com.welrerio.homeani.widget3D.Wall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app drawer (J25), its sort order (J43), its recent-tasks and running-apps dialogs (J38), the
 * boot that forgets hidden recent tasks (J39) and its manage-apps button, with the rules they rest
 * on: the launcher never lists itself, the frequency order follows the launches from the drawer,
 * hidden recent tasks stay hidden, and a swipe turns the drawer's pages. An app dragged out of the
 * drawer is placed on a wall (J16) or, on the recycle bin, offered to the uninstaller (J17).
 */
@RunWith(RobolectricTestRunner.class)
public class AppDrawerJobsTest {
    /**
     * Each package gets one launcher activity, the package name plus ".Main", through install.
     */
    private static final String MAIL = "com.example.mail";
    private static final String NOTES = "com.example.notes";
    private static final String WEB = "com.example.web";

    private HomeTestSupport mHome;
    /**
     * Holds one entry per app-menu change in the order heard: true when the drawer opens, false
     * when it closes.
     */
    private final List<Boolean> mMenuStates = new ArrayList<Boolean>();

    /** Starts the home and records what its app-menu listener hears, handing it on. */
    private void start() {
        mHome = HomeTestSupport.start();
        // The home's own listener is read from a private field by reflection before being
        // replaced. The wrapper forwards every call to it, so the home keeps reacting exactly as
        // without the wrapper.
        final SESceneManager.AppMenuChangeListener home = ReflectionHelpers.getField(SESceneManager.getInstance(),
                "mAppMenuChangeListener");
        SESceneManager.getInstance().setApplicationMenuListener(new SESceneManager.AppMenuChangeListener() {
            @Override
            public void onAppMenuChange(boolean state) {
                mMenuStates.add(state);
                home.onAppMenuChange(state);
            }

            @Override
            public void onWallpaperOffset(float xOffset) {
                // Wallpaper offsets are forwarded but not recorded.
                home.onWallpaperOffset(xOffset);
            }
        });
    }

    private static ComponentName install(String pkg) {
        return HomeTestSupport.installApp(pkg, pkg + ".Main");
    }

    private ApplicationMenu openDrawer() {
        // Taps every dock box with index 1, the app-menu box. The scene's drawer is returned even
        // if it did not open, so callers check its visibility.
        for (DockBox box : mHome.find(DockBox.class)) {
            if (box.getIndex() == 1) {
                mHome.tap(box);
            }
        }
        return mHome.scene.getApplicationMenu();
    }

    private SEObjectGroup child(String name, int index) {
        for (SEObject child : mHome.scene.getApplicationMenu().mChildObjects) {
            if (child.mName.equals(name) && child.getIndex() == index) {
                return (SEObjectGroup) child;
            }
        }
        // The message names the missing child, so a failed lookup shows which icon or button was
        // asked for.
        throw new AssertionError("no " + name + " " + index);
    }

    private SEObjectGroup app(int index) {
        return child("WidgetsPreview_app", index);
    }

    /** The bottom panel's buttons: 0 recent, 1 running, 2 sort, 3 manage apps. */
    private void tapButton(int index) {
        mHome.tap(child("WidgetsPreview_button", index));
    }

    /** The labels of the app icons that show, in order. */
    private List<String> shownApps() {
        List<String> labels = new ArrayList<String>();
        for (SEObject child : mHome.scene.getApplicationMenu().mChildObjects) {
            // Only visible icons count, so icons on other drawer pages are left out; the page-turn
            // test relies on this.
            if (child.mName.equals("WidgetsPreview_app") && child.isVisible()) {
                // The label is the icon group's second child; its private mText field is read by
                // reflection.
                SETextView label = (SETextView) ((SEObjectGroup) child).mChildObjects.get(1);
                labels.add(ReflectionHelpers.<String>getField(label, "mText"));
            }
        }
        return labels;
    }

    private static String label(String pkg) {
        // The expected label is what the package manager reports for pkg.Main, so the checks do
        // not depend on how labels are made up.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent().setComponent(new ComponentName(pkg, pkg + ".Main")), 0)
                .loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString();
    }

    private void chooseSortOrder(int position) {
        tapButton(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sort button opens a SortAppListDialog.
        assertTrue(dialog instanceof SortAppListDialog);
        ListView list = (ListView) dialog.findViewById(R.id.lv_w2);
        // The dialog offers the three orders: name, install time and frequency.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(mHome.activity.getString(R.string.drawer_sort_option_name), list.getAdapter().getItem(0));
        assertEquals(mHome.activity.getString(R.string.drawer_sort_option_install), list.getAdapter().getItem(1));
        assertEquals(mHome.activity.getString(R.string.drawer_sort_option_frequency), list.getAdapter().getItem(2));
        // The position tapped is the sort constant the caller passes, so SORT_BY_INSTALL_TIME and
        // SORT_BY_FREQUENCY must equal list positions 1 and 2.
        list.performItemClick(null, position, position);
        mHome.settle();
    }

    private static long rows(String table) {
        // queryNumEntries counts every row of the table.
        return DatabaseUtils.queryNumEntries(SESceneManager.getWritableDatabases(), table);
    }

    @Test
    public void drawerOpensFromTheDockLaunchesAnAppAndClosesOnBackAndHome() {
        ComponentName mail = install(MAIL);
        install(NOTES);
        start();
        ApplicationMenu drawer = openDrawer();
        assertTrue(drawer.isVisible());
        // Status flag 4 of the scene follows the drawer, set while it shows and cleared when it
        // closes.
        assertTrue(mHome.scene.getStatus(4));
        assertEquals(Arrays.asList(true), mMenuStates);
        // The launcher's own launcher activity is not listed.
        assertEquals(Arrays.asList(label(MAIL), label(NOTES)), shownApps());

        mHome.tap(app(0));
        Intent started = shadowOf(mHome.activity).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
        // A launch from the drawer adds one to launchercount in the appdrawer row keyed by the
        // flattened component.
        assertEquals(1, DatabaseUtils.longForQuery(SESceneManager.getWritableDatabases(),
                "SELECT launchercount FROM appdrawer WHERE componentName=?", new String[] {mail.flattenToString()}));

        mHome.pressBack();
        assertFalse(drawer.isVisible());
        assertFalse(mHome.scene.getStatus(4));
        // Back closes the drawer and the listener hears false; Home closes it again, so the states
        // alternate true, false, true, false.
        assertEquals(Arrays.asList(true, false), mMenuStates);
        openDrawer();
        assertTrue(drawer.isVisible());
        mHome.pressHome();
        assertFalse(drawer.isVisible());
        assertEquals(Arrays.asList(true, false, true, false), mMenuStates);
    }

    @Test
    public void sortDialogOrdersTheDrawerByInstallTimeAndKeepsTheChoice() {
        String[] pkgs = {MAIL, NOTES, WEB};
        for (int i = 0; i < pkgs.length; i++) {
            install(pkgs[i]);
            // The shadow's own PackageInfo is changed, so the install times read by the home are
            // 1000, 2000 and 3000 for mail, notes and web.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(pkgs[i]).firstInstallTime = 1000 * (i + 1);
        }
        start();
        openDrawer();
        assertEquals(Arrays.asList(label(MAIL), label(NOTES), label(WEB)), shownApps());

        chooseSortOrder(ApplicationMenu.SORT_BY_INSTALL_TIME);
        // Install-time order puts the newest first: web at 3000, then notes at 2000, then mail at
        // 1000.
        assertEquals(Arrays.asList(label(WEB), label(NOTES), label(MAIL)), shownApps());
        mHome.pressBack();
        openDrawer();
        // The drawer keeps the chosen order after it is closed and opened again.
        assertEquals(Arrays.asList(label(WEB), label(NOTES), label(MAIL)), shownApps());
    }

    @Test
    public void frequencyOrderFollowsTheLaunchesFromTheDrawer() {
        install(MAIL);
        install(NOTES);
        install(WEB);
        start();
        openDrawer();
        // In the starting order app 2 is web and app 1 is notes, so the counts end at web 2, notes
        // 1 and mail 0. The frequency order, highest first, is then web, notes, mail.
        mHome.tap(app(2));
        mHome.tap(app(2));
        mHome.tap(app(1));
        chooseSortOrder(ApplicationMenu.SORT_BY_FREQUENCY);
        assertEquals(Arrays.asList(label(WEB), label(NOTES), label(MAIL)), shownApps());
    }

    @Test
    public void aSwipeTurnsTheDrawerPage() {
        for (int i = 0; i < 30; i++) {
            // Zero-padded names keep name order equal to number order, from app00 up to app29.
            install(String.format("com.example.app%02d", i));
        }
        start();
        openDrawer();
        List<String> first = shownApps();
        assertTrue(first.size() < 30);
        assertEquals(label("com.example.app00"), first.get(0));
        int[] p = mHome.screenPoint(app(0));
        // Dragging 100 pixels to the left from the first icon turns to the next page. If the first
        // page shows n icons, the next one starts with app n, and the swipe back restores the
        // first page.
        mHome.swipe(p[0] + 100, p[1], p[0], p[1]);
        List<String> second = shownApps();
        assertEquals(label(String.format("com.example.app%02d", first.size())), second.get(0));
        mHome.swipe(p[0], p[1], p[0] + 100, p[1]);
        assertEquals(first, shownApps());
    }

    /** A long press on the drawer's icon i, the new icon dragged to (x, y) and dropped. */
    private AppObject dragOut(int i, int x, int y) {
        // A long press on an icon hides the drawer and starts dragging a new AppObject.
        mHome.press(app(i));
        assertFalse(mHome.scene.getApplicationMenu().isVisible());
        mHome.moveTo(x, y);
        mHome.release();
        // Null means no AppObject is left after the drop, as on the recycle bin.
        return mHome.find(AppObject.class).isEmpty() ? null : mHome.find(AppObject.class).get(0);
    }

    @Test
    public void appDraggedOutOfTheDrawerIsPlacedOnTheWall() {
        ComponentName mail = install(MAIL);
        start();
        openDrawer();
        Wall wall = mHome.find(Wall.class).get(0);
        int[] to = mHome.cell(wall, 3, 2);
        AppObject app = dragOut(0, to[0], to[1]);
        assertEquals(wall, app.getParent());
        assertFalse(app.isFresh());
        assertEquals(mail, app.getObjectInfo().mComponentName);
        // SQLite's || joins the vessel id and start cell into one string, for example "5,3,2" for
        // a wall whose id is 5.
        assertEquals(wall.getObjectInfo().mID + ",3,2", DatabaseUtils.stringForQuery(SESceneManager.getWritableDatabases(),
                "SELECT vesselID || ',' || slot_StartX || ',' || slot_StartY FROM vessel WHERE objectID=?",
                new String[] {String.valueOf(app.getObjectInfo().mID)}));
    }

    @Test
    public void appDraggedOutOfTheDrawerOntoTheRecycleBinStartsItsUninstaller() {
        ComponentName mail = install(MAIL);
        install(NOTES);
        // Notes is marked as a system app for the second drop.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(NOTES).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        start();
        long objects = rows("object_info");
        openDrawer();
        // The drop point, halfway across the camera's width and 5 pixels from the top, lands on
        // the recycle bin. The dragged object is not kept.
        assertNull(dragOut(0, mHome.scene.getCamera().getWidth() / 2, 5));
        Intent started = shadowOf(mHome.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        // The delete intent's data is "package:" plus the package name, with the activity's class
        // name as the fragment.
        assertEquals(Uri.fromParts("package", MAIL, mail.getClassName()), started.getData());
        // The object_info row count is unchanged, so nothing from the drag was stored.
        assertEquals(objects, rows("object_info"));

        // A system app is not uninstalled: a toast says so.
        openDrawer();
        // Icon 1 is notes, the system app, since the drawer lists mail first.
        assertNull(dragOut(1, mHome.scene.getCamera().getWidth() / 2, 5));
        assertNull(shadowOf(mHome.activity).getNextStartedActivity());
        assertEquals(mHome.activity.getString(R.string.uninstall_system_app_text), ShadowToast.getTextOfLatestToast());
    }

    private static ActivityManager.RecentTaskInfo task(int id, ComponentName component) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = id;
        // id and persistentId both take the same value; the base intent is a MAIN/LAUNCHER intent
        // for the component.
        task.persistentId = id;
        task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component);
        return task;
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static GridView grid(Dialog dialog) {
        return (GridView) dialog.findViewById(R.id.grid_view);
    }

    @Test
    public void recentTasksStartOneAndClearHidesThem() {
        ComponentName mail = install(MAIL);
        ComponentName notes = install(NOTES);
        start();
        shadowOf(activityManager()).setRecentTasks(Arrays.asList(task(1, mail), task(2, notes),
                task(3, mHome.activity.getComponentName())));
        openDrawer();
        tapButton(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RunningTaskDialog);
        assertEquals(2, grid(dialog).getAdapter().getCount());
        // Tapping position 1 starts notes, the second listed task, and closes the dialog.
        grid(dialog).performItemClick(null, 1, 1);
        assertEquals(notes, shadowOf(mHome.activity).getNextStartedActivity().getComponent());
        assertFalse(dialog.isShowing());

        tapButton(0);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, grid(dialog).getAdapter().getCount());
        // Clear writes one ignore_tasks row for each of the two tasks it hid.
        assertEquals(2, rows("ignore_tasks"));
        dialog.dismiss();
        // The hidden tasks stay hidden.
        tapButton(0);
        assertEquals(0, grid(ShadowDialog.getLatestDialog()).getAdapter().getCount());
    }

    @Test
    public void runningAppsKillOneAndKillAll() {
        install(MAIL);
        install(NOTES);
        start();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : new String[] {MAIL, NOTES, "system", "com.welrerio.homeani", MAIL + ":remote"}) {
            // Process ids count up from 100. Besides the two apps, the list holds a system
            // process, the launcher's own process and a second mail process.
            processes.add(new ActivityManager.RunningAppProcessInfo(name, processes.size() + 100, new String[] {name}));
        }
        shadowOf(activityManager()).setProcesses(processes);
        openDrawer();
        tapButton(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only two entries show from these five processes.
        assertEquals(2, grid(dialog).getAdapter().getCount());
        grid(dialog).performItemClick(null, 0, 0);
        // The shadow's background package is the last package passed to killBackgroundProcesses,
        // so this shows that tapping mail killed it.
        assertEquals(MAIL, shadowOf(activityManager()).getBackgroundPackage());
        // The killed app leaves the grid while the dialog stays open.
        assertEquals(1, grid(dialog).getAdapter().getCount());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_clear).performClick();
        // Kill-all kills what is left, so notes is the last package killed.
        assertEquals(NOTES, shadowOf(activityManager()).getBackgroundPackage());
    }

    @Test
    public void bootInANewProcessForgetsTheHiddenRecentTasks() {
        start();
        // One hidden recent task is stored before the home stops.
        ApplicationUtils.ignoreIgnoreRecentTask(MAIL);
        assertEquals(1, rows("ignore_tasks"));
        mHome.stop();
        // The boot reaches a process where the home has not started; the home starts after it.
        HomeTestSupport.newProcess();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver for the broadcast before the table is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("ignore_tasks"));
        // The home still builds its walls when it starts after the boot in the same process.
        assertFalse(HomeTestSupport.startInThisProcess().find(Wall.class).isEmpty());
    }

    @Test
    public void manageAppsButtonOpensTheSystemsApplicationList() {
        start();
        openDrawer();
        tapButton(3);
        // Button 3 starts the system settings' application list by its explicit component.
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings$ManageApplicationsActivity"),
                shadowOf(mHome.activity).getNextStartedActivity().getComponent());
    }
}

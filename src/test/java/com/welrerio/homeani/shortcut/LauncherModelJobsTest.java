/*
 * Installs apps under com.example packages with Robolectric's package manager, starts the home
 * through HomeTestSupport, and checks the outcome twice: in the scene objects found with home.find
 * and in the object_info rows of the scene manager's writable database. Package changes and
 * shortcut requests arrive as broadcasts sent from the home activity itself, and each is followed
 * by home.settle before anything is checked. Dock boxes are told apart by getIndex; the four app
 * boxes carry indexes 2 to 5, and there are five boxes in all.
 */
package com.welrerio.homeani.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.DockBox;
import com.welrerio.homeani.widget3D.ShortcutObject;
import com.welrerio.homeani.widget3D.Wall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What the installed apps bring to the home: the dock boxes pick their apps (J24), another app's
 * shortcut request (J27) and a removed package (J28).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherModelJobsTest {

    /**
     * Linear search by dock index; a missing box throws an AssertionError naming the index instead
     * of returning null into a later call.
     */
    private static DockBox box(HomeTestSupport home, int index) {
        for (DockBox box : home.find(DockBox.class)) {
            if (box.getIndex() == index) {
                return box;
            }
        }
        throw new AssertionError("no dock box " + index);
    }

    /** The component stored in the object's row. */
    private static String storedComponent(DockBox box) {
        // Looks up the box's own row by its object info ID and reads column 0; the value is the
        // flattened component string, compared with flattenToString, or null when the column holds
        // SQL NULL, which is how an empty box shows.
        Cursor c = SESceneManager.getWritableDatabases().rawQuery("SELECT componentName FROM object_info WHERE _id=?",
                new String[] { String.valueOf(box.getObjectInfo().mID) });
        c.moveToFirst();
        String component = c.getString(0);
        c.close();
        return component;
    }

    @Test
    public void dockBoxesPickThePhoneContactsMessagesAndBrowserApps() {
        ComponentName dialer = HomeTestSupport.installApp("com.example.phone", "com.example.phone.DialtactsActivity");
        ComponentName people = HomeTestSupport.installApp("com.example.people", "com.example.people.PeopleActivity");
        ComponentName sms = HomeTestSupport.installApp("com.example.sms", "com.example.sms.ConversationList");
        ComponentName web = HomeTestSupport.installApp("com.example.web", "com.example.web.BrowserActivity");
        HomeTestSupport home = HomeTestSupport.start();
        assertEquals(dialer.flattenToString(), storedComponent(box(home, 2)));
        assertEquals(people.flattenToString(), storedComponent(box(home, 3)));
        assertEquals(sms.flattenToString(), storedComponent(box(home, 4)));
        assertEquals(web.flattenToString(), storedComponent(box(home, 5)));

        // Tapping box 2 starts an activity; getNextStartedActivity returns the intent the home
        // activity started, and its component must be the dialer.
        home.tap(box(home, 2));
        assertEquals(dialer, shadowOf(home.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void removedPackageClearsItsDockBoxWhichPicksAnotherApp() {
        ComponentName dialer = HomeTestSupport.installApp("com.example.phone", "com.example.phone.DialtactsActivity");
        HomeTestSupport home = HomeTestSupport.start();
        DockBox phone = box(home, 2);
        assertEquals(dialer.flattenToString(), storedComponent(phone));

        ComponentName calls = HomeTestSupport.installApp("com.example.calls", "com.example.calls.CallLog");
        home.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.calls")));
        home.settle();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.phone");
        home.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.phone")));
        home.settle();
        // The new pick is checked both in the stored row and in the box's in-memory object info,
        // so neither may lag behind the other.
        assertEquals(calls.flattenToString(), storedComponent(phone));
        assertEquals(calls, phone.getObjectInfo().mComponentName);
    }

    @Test
    public void aDockBoxWhoseAppIsRemovedStaysEmptyAfterARestart() {
        ComponentName sms = HomeTestSupport.installApp("com.example.sms", "com.example.sms.ConversationList");
        HomeTestSupport home = HomeTestSupport.start();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearIntentFilterForActivity(sms);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.sms");
        home.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.sms")));
        home.settle();
        home.stop();
        home = HomeTestSupport.start();
        assertEquals(5, home.find(DockBox.class).size());
        assertNull(storedComponent(box(home, 4)));
    }

    /** Other apps ask with the launcher's shortcut permission. */
    private static Intent installShortcut(ComponentName target, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("content://example/" + name)).setComponent(target);
        return new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    }

    /**
     * Counts every Shortcut row in object_info, so it sees rows even when no scene object is left
     * for them.
     */
    private static int shortcutRows() {
        Cursor c = SESceneManager.getWritableDatabases().rawQuery("SELECT count(*) FROM object_info WHERE type=?",
                new String[] { "Shortcut" });
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void shortcutRequestOfAnotherAppAddsAShortcutThatOpensIt() throws Exception {
        // Any app can hold the permission that the home asks of such requests.
        assertEquals(PermissionInfo.PROTECTION_NORMAL, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo("com.android.launcher.permission.INSTALL_SHORTCUT", 0).protectionLevel);
        // One request gives one ShortcutObject, hung on a Wall, whose custom label is the
        // requested name and which has exactly one database row.
        ComponentName mail = HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox");
        HomeTestSupport home = HomeTestSupport.start();
        home.activity.sendBroadcast(installShortcut(mail, "drafts"));
        home.settle();
        List<ShortcutObject> shortcuts = home.find(ShortcutObject.class);
        assertEquals(1, shortcuts.size());
        ShortcutObject drafts = shortcuts.get(0);
        assertTrue(drafts.getParent() instanceof Wall);
        assertEquals("drafts", drafts.getObjectInfo().mCustomLabel);
        assertEquals(1, shortcutRows());

        // The tap starts the stored inner intent: its data is the URI the request carried.
        home.tap(drafts);
        Intent started = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://example/drafts"), started.getData());
    }

    @Test
    public void aShortcutRequestNotToDuplicateRemovesTheShortcutItRepeats() {
        ComponentName mail = HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox");
        HomeTestSupport home = HomeTestSupport.start();
        home.activity.sendBroadcast(installShortcut(mail, "drafts"));
        home.activity.sendBroadcast(installShortcut(mail, "drafts"));
        home.settle();
        // Duplicates are allowed unless the request says otherwise.
        assertEquals(2, home.find(ShortcutObject.class).size());

        // A third request with duplicate false leaves no shortcut at all: both earlier copies
        // leave the scene and the database, and no new one is added.
        home.activity.sendBroadcast(installShortcut(mail, "drafts").putExtra("duplicate", false));
        home.settle();
        assertTrue(home.find(ShortcutObject.class).isEmpty());
        assertEquals(0, shortcutRows());
    }
}

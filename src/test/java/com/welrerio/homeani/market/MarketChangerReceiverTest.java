/*
 * Plays the theme store against the home's market receiver under Robolectric. Each test writes a
 * theme zip to the cache dir, inserts a download row for it through the market content provider,
 * and broadcasts a store action that carries the product id. The receiver finishes its work on
 * threads of its own, so the tests poll with waitFor until the plugin table, the theme folder or a
 * toast shows the result. The static helpers are also imported by ThemeJobsTest.
 */
package com.welrerio.homeani.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import com.welrerio.homeani.R;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.market.db.DownloadInfoColumns;
import com.welrerio.market.db.MarketDatabaseHelper;
import com.welrerio.market.utils.MarketUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the theme store reports to the home (J33 install, J35 delete) and the rules they rest on.
 * The store is played by the test: it adds the download row and sends the broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketChangerReceiverTest {
    /**
     * Prefix of every store action. send appends the action name to it, such as DOWNLOAD_COMPLETE,
     * INSTALL, APPLY or DELETE.
     */
    static final String ACTION = "com.welrerio.homeani.market.intent.action.";

    private Context context;

    /**
     * The market's database helper is a process-wide singleton, which Robolectric keeps from one
     * test to the next: a new process starts without it.
     */
    static void forgetMarketDatabase() {
        // The private static field is read by reflection, so a rename of sInstance in
        // MarketDatabaseHelper breaks every test that calls this.
        MarketDatabaseHelper helper = ReflectionHelpers.getStaticField(MarketDatabaseHelper.class, "sInstance");
        // A null field means nothing has opened the helper in this process yet, so there is
        // nothing to close.
        if (helper != null) {
            helper.close();
        }
        // Once the field is null, the next test starts without the helper, the way a new process
        // would.
        ReflectionHelpers.setStaticField(MarketDatabaseHelper.class, "sInstance", null);
    }

    @Before
    public void setUp() {
        // This runs before anything touches the provider, so rows left by an earlier test are not
        // in the helper this test uses.
        forgetMarketDatabase();
        context = RuntimeEnvironment.getApplication();
        // The home's first start records the default theme as current.
        SettingsActivity.setCurrentThemeId(context, ThemeUtils.THEME_ID_DEFAULT);
    }

    /**
     * A zip theme as the store downloads it: its manifest, a cover and a wallpaper.swf, after
     * extra entries.
     */
    static File themeZip(Context context, String id, String... firstEntries) throws Exception {
        // The file is named <id>.zip in the cache dir, so a second call with the same id
        // overwrites the first file.
        File zip = new File(context.getCacheDir(), id + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Each extra entry holds one byte and comes ahead of the manifest in the archive.
        for (String name : firstEntries) {
            out.putNextEntry(new ZipEntry(name));
            out.write(1);
        }
        out.putNextEntry(new ZipEntry("ResourceManifest.xml"));
        // The manifest gives the English name "Theme <id>", the id, version 2 and the cover file
        // name. The first test reads the name and version back as title and versionCode.
        out.write(("<theme><name><en_US>Theme " + id + "</en_US></name><id>" + id
                + "</id><version>2</version><versionName>2.0</versionName><cover>cover.png</cover></theme>")
                .getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("cover.png"));
        // An 8 by 8 bitmap is compressed straight into the open entry, which gives the theme a
        // real PNG cover.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.putNextEntry(new ZipEntry("swf/wallpaper.swf"));
        // The tests check only that this entry exists as a file, not what it contains.
        out.write("FWS".getBytes("UTF-8"));
        out.close();
        return zip;
    }

    static void download(Context context, String id, File file) {
        ContentValues values = new ContentValues();
        values.put("product_id", id);
        values.put("download_status", 1);
        values.put("name", "Theme " + id);
        values.put("version_name", "2.0");
        values.put("version_code", 2);
        values.put("local_path", "file://" + file.getPath());
        values.put("type", "theme");
        context.getContentResolver().insert(DownloadInfoColumns.CONTENT_URI, values);
    }

    static void send(Context context, String action, String id) {
        context.sendBroadcast(new Intent(ACTION + action).putExtra("EXTRA_PRODUCT_ID", id));
        // Idling the main looper delivers the broadcast before send returns. Work the receiver
        // hands to other threads may still be running after that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receiver works on threads of its own. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 25 ms apart, so about five seconds in all. It stops as soon as
        // the condition holds.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        // The condition is checked once more at the end, so a timeout fails here as an assertion
        // instead of passing silently.
        assertTrue(condition.call());
    }

    static boolean hasPlugin(Context context, String id) {
        Cursor c = MarketUtils.queryPlugIn(context, id);
        try {
            // True when the plugin table has a row for the id. The finally block closes the cursor
            // in either case.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private File depo(String id) {
        // The folder where the zip theme with this id is unpacked, as ThemeUtils works it out.
        return new File(new ThemeUtils(context).getAThemeDepoDirPath(id));
    }

    @Test
    public void downloadCompleteInstallsAZipThemeAndDeleteRemovesIt() throws Exception {
        download(context, "blue", themeZip(context, "blue"));
        send(context, "DOWNLOAD_COMPLETE", "blue");
        // DOWNLOAD_COMPLETE alone is enough to install the theme: the plugin row appears without
        // an INSTALL.
        waitFor(() -> hasPlugin(context, "blue"));
        assertTrue(new File(depo("blue"), "swf/wallpaper.swf").isFile());
        // The theme is loaded from the installed files, so its title and version come from the
        // manifest that themeZip wrote.
        ThemeUtils.Theme theme = new ThemeUtils(context).loadInstalledTheme("blue", ThemeUtils.THEME_PKG_TYPE_ZIP);
        assertEquals("Theme blue", theme.title);
        assertEquals(2, theme.versionCode);

        send(context, "DELETE", "blue");
        waitFor(() -> !hasPlugin(context, "blue") && !depo("blue").exists());
        // The deleted theme was never applied, so the current theme stays at the default set in
        // setUp.
        assertEquals(ThemeUtils.THEME_ID_DEFAULT, SettingsActivity.getCurrentThemeId(context));
    }

    @Test
    public void aZipEntryOutsideTheThemeFolderStopsTheInstall() throws Exception {
        // The theme folder is themedepo/evil under the files dir. The entry ../../evil.txt climbs
        // two levels up from there and lands on files/evil.txt, which must not exist afterwards.
        File outside = new File(context.getFilesDir(), "evil.txt");
        File zip = themeZip(context, "evil", "../../evil.txt");
        download(context, "evil", zip);
        send(context, "INSTALL", "evil");
        // The failed install says so and keeps the download.
        String failed = context.getString(R.string.theme_install_failed);
        waitFor(() -> {
            // Idles the main looper on each poll, so anything posted to it runs before the toast
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowToast.showedToast(failed);
        });
        // The downloaded zip is still there after the install fails.
        assertTrue(zip.exists());
        assertFalse(outside.exists());
        assertFalse(new File(depo("evil"), "ResourceManifest.xml").exists());
        assertFalse(hasPlugin(context, "evil"));
    }

    @Test
    public void anUnknownProductIdDoesNothing() throws Exception {
        // A real theme is installed first, so the test can see that requests for an unknown id
        // leave it untouched.
        download(context, "kept", themeZip(context, "kept"));
        send(context, "INSTALL", "kept");
        waitFor(() -> hasPlugin(context, "kept"));

        // All four actions are sent for an id that has no download row.
        for (String action : new String[] { "DOWNLOAD_COMPLETE", "INSTALL", "APPLY", "DELETE" }) {
            send(context, action, "unknown");
        }
        // There is nothing to poll for when nothing should happen. A fixed pause gives any worker
        // thread time to act before the checks.
        Thread.sleep(200);
        assertTrue(hasPlugin(context, "kept"));
        assertTrue(new File(depo("kept"), "ResourceManifest.xml").isFile());
        assertFalse(hasPlugin(context, "unknown"));
        assertEquals(ThemeUtils.THEME_ID_DEFAULT, SettingsActivity.getCurrentThemeId(context));
    }
}

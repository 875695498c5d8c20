/*
 * Drives the theme features end to end on a home started by HomeTestSupport. Themes come in the
 * way the store installs them, through a download row and an INSTALL broadcast, or as an installed
 * package announced by a package broadcast. The tests then use the local list, the detail screen
 * and the store broadcasts. They read the results back from the current theme setting, the plugin
 * table's is_apply column, the files under the files dir, and private fields of the wallpaper
 * engine and the SWF player. Each test drops the market database singleton before it starts, and
 * the home is stopped afterwards.
 */
package com.welrerio.homeani.market;

import static com.welrerio.homeani.market.MarketChangerReceiverTest.download;
import static com.welrerio.homeani.market.MarketChangerReceiverTest.hasPlugin;
import static com.welrerio.homeani.market.MarketChangerReceiverTest.send;
import static com.welrerio.homeani.market.MarketChangerReceiverTest.themeZip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.flash.SwfPlayerController;
import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.market.utils.MarketUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The theme jobs from the home's start: the local list (J31), a theme's detail with apply and
 * uninstall (J32, with the SWF wallpaper of J21), what the store asks (J34, J35) and theme
 * packages coming and going (J42).
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeJobsTest {
    /**
     * Stays null until a test starts the home. The default cover test never starts it, which is
     * why tearDown checks for null.
     */
    private HomeTestSupport home;

    @Before
    public void setUp() {
        MarketChangerReceiverTest.forgetMarketDatabase();
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.stop();
        }
    }

    private Context context() {
        // Every helper uses the home activity as its context, so the helpers work only after
        // HomeTestSupport.start.
        return home.activity;
    }

    /** Lets the threads run until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 polls of about 10 ms each. The home is settled before each sleep, so posts to
        // the main thread run while worker threads finish.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            home.settle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Installs a zip theme as the store does: a download, then INSTALL. */
    private void installZipTheme(String id) throws Exception {
        // Reuses the receiver test's helpers (a zip, a download row, then INSTALL) and returns
        // only once the plugin row exists.
        download(context(), id, themeZip(context(), id));
        send(context(), "INSTALL", id);
        waitFor(() -> hasPlugin(context(), id));
    }

    /** Menu, then Theme: the local list. */
    private LocalTabActivity openThemes() {
        // The menu item only starts an activity. The test builds LocalTabActivity itself from the
        // intent that was started.
        home.menu(R.id.custom_option_theme);
        Intent intent = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(LocalTabActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and settle then lets its
        // list fill.
        LocalTabActivity tabs = Robolectric.buildActivity(LocalTabActivity.class, intent).setup().get();
        home.settle();
        return tabs;
    }

    private static View cell(LocalTabActivity tabs, int position) {
        // getChildAt counts from the first child shown, so a position matches the adapter only
        // while the grid is scrolled to the top.
        return ((GridView) tabs.findViewById(R.id.list)).getChildAt(position);
    }

    private static boolean badge(LocalTabActivity tabs, int position) {
        // Visible means the theme in that cell is the applied one.
        return cell(tabs, position).findViewById(R.id.resource_status).getVisibility() == View.VISIBLE;
    }

    private ThemeDetailActivity openDetail(LocalTabActivity tabs, int position) {
        // The click only fires the intent. The detail activity is then built from that intent
        // here.
        cell(tabs, position).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
        home.settle();
        return detail;
    }

    private String wallpaperPath() {
        // The default theme's wallpaper description. Comparing it with engineWallpaper shows when
        // the engine is showing it.
        return new File(context().getFilesDir(), "themes/theme/wallpaper/wallpaper.xml").getPath();
    }

    private static String engineWallpaper() {
        // Reads NativeEngine's private static sWallpaperFile. The tests expect null while a
        // theme's SWF wallpaper plays.
        return ReflectionHelpers.getStaticField(NativeEngine.class, "sWallpaperFile");
    }

    private static boolean applied(Context context, String id) {
        Cursor c = MarketUtils.queryPlugIn(context, id);
        try {
            // True only when the row exists and its is_apply column is 1.
            return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("is_apply")) == 1;
        } finally {
            c.close();
        }
    }

    @Test
    public void themeListShowsTheInstalledThemesAndOpensTheStore() throws Exception {
        home = HomeTestSupport.start();
        installZipTheme("blue");
        LocalTabActivity tabs = openThemes();

        GridView grid = (GridView) tabs.findViewById(R.id.list);
        // Two entries: the installed blue theme and the built-in default.
        assertEquals(2, grid.getAdapter().getCount());
        // Plugin themes come first, the default theme last, and only the applied one has the badge.
        assertFalse(badge(tabs, 0));
        assertTrue(badge(tabs, 1));

        tabs.findViewById(R.id.btn_market).performClick();
        Intent store = shadowOf(tabs).getNextStartedActivity();
        // The store button starts the market action for themes and passes the home's own package
        // name.
        assertEquals(MarketUtils.ACTION_MARKET, store.getAction());
        assertEquals("theme", store.getStringExtra("type"));
        assertEquals(context().getPackageName(), store.getStringExtra("package_name"));

        cell(tabs, 0).performClick();
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ThemeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the theme id and the zip package type as extras.
        assertEquals("blue", detail.getStringExtra("theme_package"));
        assertEquals(ThemeUtils.THEME_PKG_TYPE_ZIP, detail.getIntExtra("theme_packagetype", 0));
    }

    @Test
    public void detailAppliesAnSwfThemeAndUninstallsIt() throws Exception {
        home = HomeTestSupport.start();
        installZipTheme("blue");
        LocalTabActivity tabs = openThemes();
        ThemeDetailActivity detail = openDetail(tabs, 0);
        assertEquals("Theme blue", detail.getActionBar().getTitle());

        // Applying happens within the click: the setting and the applied flag are checked without
        // any wait.
        detail.findViewById(R.id.btn_apply).performClick();
        assertEquals("blue", SettingsActivity.getCurrentThemeId(context()));
        assertTrue(applied(context(), "blue"));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_apply).getVisibility());
        assertEquals(context().getString(R.string.yes), ((TextView) detail.findViewById(R.id.tv_isapplied)).getText());
        // The theme's wallpaper.swf plays in place of the engine's wallpaper (J21).
        final String swf = new File(context().getFilesDir(), "themes/theme/wallpaper/wallpaper.swf").getPath();
        // The player sits inside the home's private mSwfRenderView, so both fields are read by
        // reflection.
        final SwfPlayerController player = ReflectionHelpers.getField(
                ReflectionHelpers.getField(home.activity, "mSwfRenderView"), "mPlayController");
        // Waits until the player holds the path of the theme's wallpaper.swf copied under
        // themes/theme and its static mPlayerState is 2.
        waitFor(() -> swf.equals(ReflectionHelpers.getField(player, "mSwfPath"))
                && ReflectionHelpers.<Integer>getStaticField(SwfPlayerController.class, "mPlayerState") == 2);
        // While the SWF plays, the engine has no wallpaper file.
        assertNull(engineWallpaper());

        detail.findViewById(R.id.btn_uninstall).performClick();
        // The click finishes the detail screen at once. The rest of the uninstall is waited for
        // below.
        assertTrue(detail.isFinishing());
        // The uninstall is done once the engine is back on the default theme's wallpaper.xml.
        waitFor(() -> wallpaperPath().equals(engineWallpaper()));
        assertEquals(ThemeUtils.THEME_ID_DEFAULT, SettingsActivity.getCurrentThemeId(context()));
        assertFalse(new File(context().getFilesDir(), "themedepo/blue").exists());
        assertFalse(hasPlugin(context(), "blue"));

        // The default theme can't be uninstalled.
        tabs = openThemes();
        // Only the default theme is left, and it has the badge.
        assertEquals(1, ((GridView) tabs.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(badge(tabs, 0));
        detail = openDetail(tabs, 0);
        View uninstall = detail.findViewById(R.id.btn_uninstall);
        assertEquals(View.GONE, uninstall.getVisibility());
        // In Robolectric, performClick still calls the listener of a hidden button. The unfinished
        // activity therefore shows that the default theme refuses the uninstall, not just that the
        // button is hidden.
        uninstall.performClick();
        assertFalse(detail.isFinishing());
        // The default theme's wallpaper file is still in place.
        assertTrue(new File(wallpaperPath()).isFile());
    }

    @Test
    public void aThemeWithoutItsCoverKeepsThePlaceholder() throws Exception {
        home = HomeTestSupport.start();
        installZipTheme("blue");
        // With the unpacked cover deleted, the list's image loader finds no file for this theme.
        assertTrue(new File(context().getFilesDir(), "themedepo/blue/cover.png").delete());
        // On the phone an exception no thread catches ends the app.
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from every thread, so a crash in the image task fails the
        // assertion below. The earlier handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            LocalTabActivity tabs = openThemes();
            ImageView preview = (ImageView) cell(tabs, 0).findViewById(R.id.resource_preview);
            // The placeholder drawable holds the BitmapWorkerTask that loads this cell, which lets
            // the test wait for exactly that task.
            LocalThemeFragment.BitmapWorkerTask task =
                    ((LocalThemeFragment.AsyncDrawable) preview.getDrawable()).getBitmapWorkerTask();
            // Stops waiting when the task is finished or as soon as anything has crashed.
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED || !crashes.isEmpty());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The list as it is drawn: Robolectric's default graphics make up an image from any stream. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themeListShowsTheDefaultThemesCover() throws Exception {
        // The home is not started here, so waitFor can't be used (it settles home, which is null).
        // With no theme installed, cell 0 is the default theme.
        LocalTabActivity tabs = Robolectric.buildActivity(LocalTabActivity.class).setup().get();
        ImageView preview = (ImageView) cell(tabs, 0).findViewById(R.id.resource_preview);
        // Up to 400 rounds of idling the main looper, so the task's result gets delivered, until
        // the AsyncDrawable placeholder has been replaced.
        for (int i = 0; i < 400 && preview.getDrawable() instanceof LocalThemeFragment.AsyncDrawable; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The placeholder gives way to the cover once it is decoded.
        assertFalse(preview.getDrawable() instanceof LocalThemeFragment.AsyncDrawable);
    }

    @Test
    public void detailShowsItsThemeAgainAfterRotation() throws Exception {
        home = HomeTestSupport.start();
        installZipTheme("blue");
        LocalTabActivity tabs = openThemes();
        cell(tabs, 0).performClick();
        ActivityController<ThemeDetailActivity> detail = Robolectric.buildActivity(
                ThemeDetailActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the detail activity the way a configuration change does.
        // The rebuilt screen must still show blue.
        detail.recreate();
        home.settle();
        assertEquals("Theme blue", ((TextView) detail.get().findViewById(R.id.tv_title)).getText().toString());
        // The Apply button of the rebuilt screen still acts on blue.
        detail.get().findViewById(R.id.btn_apply).performClick();
        assertEquals("blue", SettingsActivity.getCurrentThemeId(context()));
    }

    /** A theme package: its manifest and theme.zip in its assets, and an activity for the theme action. */
    private void installThemePackage(String pkg) throws Exception {
        // The inner theme.zip is built in memory and holds only theme/wallpaper/wallpaper.xml. It
        // is then stored as assets/theme.zip.
        ByteArrayOutputStream themeZip = new ByteArrayOutputStream();
        ZipOutputStream inner = new ZipOutputStream(themeZip);
        inner.putNextEntry(new ZipEntry("theme/wallpaper/wallpaper.xml"));
        inner.write("<wallpaper />".getBytes("UTF-8"));
        inner.close();
        File apk = new File(context().getCacheDir(), pkg + ".apk");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        // Names the theme Green, uses the package name as its id and sets version 3.
        // themePackageAddedOrRemovedUpdatesThePluginTable reads these values back.
        out.putNextEntry(new ZipEntry("assets/ResourceManifest.xml"));
        out.write(("<theme><name><en_US>Green</en_US></name><id>" + pkg + "</id><version>3</version></theme>")
                .getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("assets/theme.zip"));
        out.write(themeZip.toByteArray());
        out.close();

        // Registers the package with the shadow package manager, with both source dirs pointing at
        // the apk file just written, so its assets can be read from it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context().getPackageManager()).installPackage(info);
        // Gives the package an activity with an intent filter for the com.welrerio.homeani.theme
        // action.
        ComponentName activity = new ComponentName(pkg, pkg + ".Theme");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(activity,
                new IntentFilter("com.welrerio.homeani.theme"));
    }

    private void packageBroadcast(String action, String pkg) {
        // A package broadcast carries the package as a package: URI, not as an extra. settle
        // delivers it.
        context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        home.settle();
    }

    @Test
    public void storeAppliesAndDeletesThemesAndTheAppliedFlagMoves() throws Exception {
        home = HomeTestSupport.start();
        installZipTheme("blue");
        installZipTheme("red");
        installThemePackage("com.example.green");
        // Announcing the package makes the home add it to the plugin table.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.green");
        waitFor(() -> hasPlugin(context(), "com.example.green"));

        send(context(), "APPLY", "blue");
        waitFor(() -> "blue".equals(SettingsActivity.getCurrentThemeId(context())) && applied(context(), "blue"));
        // Applying red moves the flag away from blue, as checked below.
        send(context(), "APPLY", "red");
        waitFor(() -> "red".equals(SettingsActivity.getCurrentThemeId(context())) && applied(context(), "red"));
        assertFalse(applied(context(), "blue"));

        // Theme packages use a different action, and they name the package in package_name rather
        // than EXTRA_PRODUCT_ID.
        context().sendBroadcast(new Intent("welrerio.market.intent.action.THEME_APK_APPLY")
                .putExtra("package_name", "com.example.green"));
        // The wait also covers the engine picking up wallpaperPath, the file that the package's
        // theme.zip provides.
        waitFor(() -> "com.example.green".equals(SettingsActivity.getCurrentThemeId(context()))
                && applied(context(), "com.example.green") && wallpaperPath().equals(engineWallpaper()));
        assertFalse(applied(context(), "red"));

        // Deleting the applied theme brings the default back.
        send(context(), "APPLY", "red");
        // Red is applied again so that the DELETE below removes the current theme.
        waitFor(() -> applied(context(), "red"));
        send(context(), "DELETE", "red");
        // The theme's files go last.
        waitFor(() -> ThemeUtils.THEME_ID_DEFAULT.equals(SettingsActivity.getCurrentThemeId(context()))
                && !hasPlugin(context(), "red") && !new File(context().getFilesDir(), "themedepo/red").exists());
        // Green's flag was cleared when red was applied again, and the default coming back doesn't
        // set it.
        assertFalse(applied(context(), "com.example.green"));
        // Only the deleted theme goes. Blue's row stays.
        assertTrue(hasPlugin(context(), "blue"));
    }

    @Test
    public void themePackageAddedOrRemovedUpdatesThePluginTable() throws Exception {
        home = HomeTestSupport.start();
        installThemePackage("com.example.green");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.green");
        waitFor(() -> hasPlugin(context(), "com.example.green"));
        Cursor c = MarketUtils.queryPlugIn(context(), "com.example.green");
        c.moveToFirst();
        // The row's name and version_code come from the manifest in the package's assets.
        assertEquals("Green", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow("version_code")));
        c.close();

        // The package is removed from the package manager before the removal is broadcast.
        shadowOf(context().getPackageManager()).deletePackage("com.example.green");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.green");
        waitFor(() -> !hasPlugin(context(), "com.example.green"));
    }
}

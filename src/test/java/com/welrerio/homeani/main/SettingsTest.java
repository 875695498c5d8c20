package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.welrerio.flash.SwfPlayerController;
import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.widget3D.FullScreenButton;
import com.welrerio.homeani.widget3D.ScreenIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J36: the settings screen, opened from the home's menu, and what each preference does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen in front of the home, as the menu's Preferences item opens it. */
    static class Preferences {
        final HomeTestSupport home;
        final ShadowActivity.IntentForResult request;
        final ActivityController<SettingsActivity> controller;
        final SettingsActivity activity;

        Preferences(HomeTestSupport home) {
            this.home = home;
            home.menu(R.id.custom_option_preferences);
            request = shadowOf(home.activity).getNextStartedActivityForResult();
            assertEquals(5, request.requestCode);
            // The implicit intent reaches the settings through the manifest's filter.
            assertEquals(SettingsActivity.class.getName(), home.activity.getPackageManager()
                    .resolveActivity(request.intent, 0).activityInfo.name);
            home.controller.pause();
            controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(request.intent)).setup();
            activity = controller.get();
        }

        /** Whether the display group's items can be used (a category itself never is). */
        boolean displayEnabled() {
            PreferenceGroup display = (PreferenceGroup) activity.findPreference("DisplaySetting");
            boolean enabled = display.getPreference(0).isEnabled();
            for (int i = 1; i < display.getPreferenceCount(); i++) {
                assertEquals(enabled, display.getPreference(i).isEnabled());
            }
            return enabled;
        }

        void click(String key) {
            click(activity, key);
        }

        /** A tap on the preference's row. */
        static void click(PreferenceActivity activity, String key) {
            Preference preference = activity.findPreference(key);
            ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                if (rows.getItem(i) == preference) {
                    activity.getListView().performItemClick(null, i, 0);
                    idle();
                    return;
                }
            }
            fail(key + " is not on the screen");
        }

        /** Opens a list preference and taps one of its entries. */
        void choose(String key, int entry) {
            click(key);
            AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
            list.getListView().performItemClick(null, entry, 0);
            // The list closes itself through a post on its window that Robolectric does not run;
            // closing it here ends the choice as that post would.
            list.dismiss();
            idle();
        }

        /** Back to the home: the result goes to the home, which comes to the front again. */
        void close() {
            controller.pause();
            shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            home.controller.resume();
            controller.stop().destroy();
            home.settle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int swfPlayMode(HomeTestSupport home) {
        Object view = ReflectionHelpers.getField(home.activity, "mSwfRenderView");
        return ReflectionHelpers.<Integer>getField(ReflectionHelpers.getField(view, "mPlayController"), "mMode");
    }

    private static boolean swfSound() {
        return ReflectionHelpers.<Boolean>getStaticField(SwfPlayerController.class, "mIsPlaySound");
    }

    private static boolean engine(String field) {
        return ReflectionHelpers.<Boolean>getStaticField(NativeEngine.class, field);
    }

    @Test
    public void everyPreferenceChangedOnTheScreenReachesTheHome() {
        HomeTestSupport home = HomeTestSupport.start();
        assertEquals(1, home.find(ScreenIndicator.class).size());
        assertEquals(1, home.find(FullScreenButton.class).size());
        assertTrue(swfSound());

        // Off: indicator, full-screen button, sound; on: effects (off by default on this small
        // screen); play style: scale. Play style and sound reach the SWF view at once.
        Preferences settings = new Preferences(home);
        assertTrue(settings.displayEnabled());
        settings.click("preferences_screenindicator");
        settings.click("preferences_fullscreen_switcher");
        settings.click("preferences_effects");
        settings.choose("playstyle_list_key", 1);
        settings.click("playsound_key");
        assertEquals(1, swfPlayMode(home));
        assertFalse(swfSound());
        settings.close();
        assertTrue(home.find(ScreenIndicator.class).isEmpty());
        assertTrue(home.find(FullScreenButton.class).isEmpty());
        assertTrue(engine("sMirror") && engine("sLighting"));

        settings = new Preferences(home);
        settings.click("preferences_screenindicator");
        settings.click("preferences_fullscreen_switcher");
        settings.click("preferences_effects");
        settings.close();
        assertEquals(1, home.find(ScreenIndicator.class).size());
        assertEquals(1, home.find(FullScreenButton.class).size());
        assertFalse(engine("sMirror") || engine("sLighting"));
        // The new button shows and takes taps: on and off again.
        home.tap(home.find(FullScreenButton.class).get(0));
        assertTrue(home.scene.getStatus(64));
        home.tap(home.find(FullScreenButton.class).get(0));
        assertFalse(home.scene.getStatus(64));

        // The system wallpaper replaces the animated one: the engine's wallpaper, the button and
        // the SWF view go, and the window shows the system's wallpaper; off brings them back.
        settings = new Preferences(home);
        settings.click("preferences_sys_wallpaper");
        settings.close();
        assertNull(ReflectionHelpers.getStaticField(NativeEngine.class, "sWallpaperFile"));
        assertTrue(home.find(FullScreenButton.class).isEmpty());
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(home.activity, "mSwfRenderView")).getVisibility());
        int flags = home.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);

        settings = new Preferences(home);
        settings.click("preferences_sys_wallpaper");
        settings.close();
        assertNotNull(ReflectionHelpers.getStaticField(NativeEngine.class, "sWallpaperFile"));
        flags = home.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        home.tap(home.find(FullScreenButton.class).get(0));
        assertTrue(home.scene.getStatus(64));
        home.stop();
    }

    @Test
    public void aPlayStyleThatIsNoNumberCountsAsFullScreen() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsActivity.setPlayStyleSetting(context, "wide");
        HomeTestSupport home = HomeTestSupport.start();
        assertEquals(0, swfPlayMode(home));
        Preferences settings = new Preferences(home);
        ListPreference style = (ListPreference) settings.activity.findPreference("playstyle_list_key");
        assertEquals("0", style.getValue());
        assertTrue(style.getSummary().toString()
                .endsWith(context.getString(R.string.options_menu_preferences_playstyle_fullscreen)));
        settings.close();
        home.stop();
    }

    @Test
    public void theDisplayGroupIsDisabledInFullScreenAndHasNoDebugItems() {
        HomeTestSupport home = HomeTestSupport.start();
        home.tap(home.find(FullScreenButton.class).get(0));
        assertTrue(home.scene.getStatus(64));
        Preferences settings = new Preferences(home);
        assertFalse(settings.displayEnabled());
        PreferenceGroup display = (PreferenceGroup) settings.activity.findPreference("DisplaySetting");
        // This build is no debug build (SEHomeUtils.DEBUG): FPS and SWF file items are gone.
        assertFalse(SEHomeUtils.DEBUG);
        assertNull(settings.activity.findPreference("fps_key"));
        assertNull(settings.activity.findPreference("swffile_key"));
        assertNull(settings.activity.findPreference("swffile_list_key"));
        assertEquals(6, display.getPreferenceCount());
        settings.close();
        home.stop();
    }
}

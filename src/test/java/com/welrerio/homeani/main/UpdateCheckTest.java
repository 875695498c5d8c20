/*
 * Tests of the update check, run from the Settings upgrade item and at the end of the home's load,
 * against a server that UpdateServerRule controls. Each test sets what the server offers, triggers
 * a check and reads the answer from the latest alert dialog or toast: a newer version, nothing
 * newer, a server error or no network. The check runs on its own thread, so awaitAnswer gives it
 * both looper time and real time. The last test checks that pausing the settings ends a check that
 * is still waiting.
 */
package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.upgrade.UpdateServerRule;
import com.welrerio.homeani.upgrade.UpgradeTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J37 the Settings upgrade item and J3 the check at the end of the home's load. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The download link the server offers; OK must open exactly this address.
     */
    private static final String APK = "http://127.0.0.1/home-2.apk";

    @Rule
    public UpdateServerRule server = new UpdateServerRule();

    /** Lets time pass on the main looper until the check has shown a dialog or a toast. */
    private static void awaitAnswer() throws Exception {
        // Up to 400 rounds of 100 ms looper time and 10 ms real sleep, so the check thread can
        // reach the server and post its answer.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog shown = ShadowDialog.getLatestDialog();
            // A showing progress dialog means the check is still running; a toast or alert only
            // counts once it has closed. A toast left from an earlier check would end the wait at
            // once, so the test resets toasts between checks.
            boolean waiting = shown instanceof ProgressDialog && shown.isShowing();
            if (!waiting && (ShadowToast.getLatestToast() != null
                    || (shown instanceof AlertDialog && shown.isShowing()))) {
                // No failure on running out; the caller's asserts then report what is missing.
                return;
            }
            Thread.sleep(10);
        }
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into text, so the assert messages can print it.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theUpgradeItemShowsANewerVersionNothingNewerAndErrors() throws Exception {
        HomeTestSupport home = HomeTestSupport.start();
        SettingsTest.Preferences settings = new SettingsTest.Preferences(home);
        Context context = settings.activity;

        // 1500000 bytes over 1048576 bytes per MB gives 1.4305, shown as 1.43MB.
        server.offer(2, 1500000, APK, "Faster walls");
        settings.click("upgrade_key");
        awaitAnswer();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = message(dialog);
        assertTrue(text, text.contains(context.getString(R.string.upgrade_dialog_latest_version) + "2"));
        assertTrue(text, text.contains(context.getString(R.string.upgrade_dialog_file_size) + "1.43MB"));
        assertTrue(text, text.endsWith("Faster walls"));
        // Clearing first means the next started activity is the download, not an earlier start.
        shadowOf(settings.activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(settings.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(APK, download.getDataString());

        // With version 1 on offer instead of 2, the check finds nothing newer and only shows a
        // toast.
        server.offer(1, 1500000, APK, "");
        settings.click("upgrade_key");
        awaitAnswer();
        assertEquals(context.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the server down, the check reports an error toast instead of a dialog.
        server.shutDown();
        settings.click("upgrade_key");
        awaitAnswer();
        assertEquals(context.getString(R.string.check_update_error), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.click("upgrade_key");
        // No awaitAnswer is needed: without an active network the toast comes at once on the
        // click, before any check reaches the server.
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        settings.close();
        home.stop();
    }

    @Test
    public void theHomeShowsANewerVersionAfterItsLoadAndOkOpensIt() throws Exception {
        // The offer is set before the start, so the check at the end of the load finds it.
        server.offer(2, 5767168, APK, "New clock");
        HomeTestSupport home = HomeTestSupport.start();
        awaitAnswer();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = message(dialog);
        // 5767168 bytes over 1048576 bytes per MB is exactly 5.5, shown as 5.5MB.
        assertTrue(text, text.contains(home.activity.getString(R.string.upgrade_dialog_file_size) + "5.5MB"));
        assertTrue(text, text.endsWith("New clock"));
        shadowOf(home.activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(APK, download.getDataString());
        home.stop();
    }

    @Test
    public void leavingTheSettingsEndsARunningCheckWithoutAnAnswer() throws Exception {
        // The server keeps the check waiting with no answer.
        server.silence();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsTest.Preferences.click(settings.get(), "upgrade_key");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        UpgradeTest check = ReflectionHelpers.getField(settings.get(), "mUpgradeDetector");
        assertTrue(check.isAlive());
        // Pausing the settings must end the check thread.
        settings.pause();
        // Unstopped, the check would wait for the server's answer for its whole timeout, then
        // report an error.
        check.join(3000);
        assertFalse(check.isAlive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Neither an error toast nor an answer may appear, so the progress dialog stays the latest
        // dialog.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        settings.stop().destroy();
    }
}

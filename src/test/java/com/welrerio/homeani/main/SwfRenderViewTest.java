package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welrerio.flash.SwfPlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SwfRenderViewTest {
    private static final int IDLE = 0, PLAY = 2, PAUSE = 3, RESUME = 4;

    private static int state() {
        return ReflectionHelpers.<Integer>getStaticField(SwfPlayerController.class, "mPlayerState");
    }

    /** Runs the main looper, where the controller paces its frames, until the GL thread gets there. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    @Test
    public void playsPausesResumesAndRefusesAMissingFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SwfRenderView view = new SwfRenderView(activity, true, 0, true);
        activity.setContentView(view);
        final SwfPlayerController controller = ReflectionHelpers.getField(view, "mPlayController");
        waitFor(() -> ReflectionHelpers.getField(controller, "mHandler") != null);

        File swf = new File(activity.getFilesDir(), "wallpaper.swf");
        new FileOutputStream(swf).close();
        view.resetSwfFile(swf.getPath());
        waitFor(() -> state() == PLAY);
        assertEquals(swf.getPath(), ReflectionHelpers.getField(controller, "mSwfPath"));

        view.setApplicationMenuState(true);
        assertEquals(PAUSE, state());
        view.setApplicationMenuState(false);
        assertEquals(RESUME, state());

        view.resetSwfPlayMode(2);
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(controller, "mModeChange"));
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(controller, "mMode"));

        view.resetSwfFile(new File(activity.getFilesDir(), "missing.swf").getPath());
        waitFor(() -> state() == IDLE);
        view.setApplicationMenuState(false);
        assertFalse(state() == RESUME);
    }
}

/*
 * Tests for SwfRenderView and the static sound jobs of SwfPlayerController, read through
 * reflection. The first test drives the view through loading a file, pausing and resuming for the
 * menu, changing the play mode and loading a missing file, running the main looper while the GL
 * thread does its part. The sound tests make ShadowMediaPlayer report every file as a second long,
 * record each player made, in order, and then check each player's state. The controller's sound
 * state is static, so initSound runs before and after each sound test to start from no players.
 */
package com.welrerio.homeani.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welrerio.flash.SwfPlayerController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SwfRenderViewTest {
    /**
     * Values of the controller's static mPlayerState that these tests compare; no other state
     * value is checked.
     */
    private static final int IDLE = 0, PLAY = 2, PAUSE = 3, RESUME = 4;

    private static int state() {
        return ReflectionHelpers.<Integer>getStaticField(SwfPlayerController.class, "mPlayerState");
    }

    /** Runs the main looper, where the controller paces its frames, until the GL thread gets there. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, each giving 40 ms of looper time and 5 ms of real time, because the
        // GL thread runs outside the looper and needs real time to get anywhere.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(5);
        }
        // The last check makes a wait that ran out fail here instead of letting the test go on.
        assertTrue(condition.call());
    }

    @Test
    public void playsPausesResumesAndRefusesAMissingFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SwfRenderView view = new SwfRenderView(activity, true, 0, true);
        activity.setContentView(view);
        final SwfPlayerController controller = ReflectionHelpers.getField(view, "mPlayController");
        // The controller's handler must exist before any reset call is sent to it.
        waitFor(() -> ReflectionHelpers.getField(controller, "mHandler") != null);

        File swf = new File(activity.getFilesDir(), "wallpaper.swf");
        // An empty file is enough to bring the player to PLAY here.
        new FileOutputStream(swf).close();
        view.resetSwfFile(swf.getPath());
        waitFor(() -> state() == PLAY);
        assertEquals(swf.getPath(), ReflectionHelpers.getField(controller, "mSwfPath"));

        view.setApplicationMenuState(true);
        // Menu state changes take effect at once, with no wait.
        assertEquals(PAUSE, state());
        view.setApplicationMenuState(false);
        assertEquals(RESUME, state());

        view.resetSwfPlayMode(2);
        // mModeChange stays set until the player has taken the new mode.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(controller, "mModeChange"));
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(controller, "mMode"));

        view.resetSwfFile(new File(activity.getFilesDir(), "missing.swf").getPath());
        // A missing file sends the player back to IDLE, and leaving the menu then must not resume
        // it.
        waitFor(() -> state() == IDLE);
        view.setApplicationMenuState(false);
        assertFalse(state() == RESUME);
    }

    /** Every player that the sound jobs make, in order; each throws where a device's would. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Sound on, no players yet, and each sound file a second long. */
    private void soundOn() {
        // Every source lasts 1000 ms and prepares with no delay, so playback ends are set purely
        // by looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // Clears any sound state a test left behind before this test records its players.
        SwfPlayerController.initSound();
        SwfPlayerController.isPlaySound(true);
    }

    private static String sound(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        new FileOutputStream(file).close();
        return file.getPath();
    }

    /**
     * Looper time is what moves the shadow players on, including their completions.
     */
    private static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void releaseSounds() {
        SwfPlayerController.initSound();
    }

    @Test
    public void anEventSoundEndingAfterANewerOneLeavesTheNewerItsRepeat() throws Exception {
        soundOn();
        String a = sound("a.mp3");
        SwfPlayerController.eventSoundPlay(a, 0);
        playFor(500);
        SwfPlayerController.eventSoundPlay(sound("b.mp3"), 1);
        // a ends at 1000 ms, b's first play at 1500 ms; b then plays once more.
        playFor(1100);
        // At 1600 ms a has ended and been released, while b is on its repeat and still started.
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        // Stopping a after its player has ended must pass without an invalid-state error.
        SwfPlayerController.eventSoundStop(a);
    }

    @Test
    public void aStoppedEventSoundCanBeStoppedAgainPausedAndMuted() throws Exception {
        soundOn();
        String a = sound("a.mp3");
        SwfPlayerController.eventSoundPlay(a, 0);
        // A second stop, a stop of all sound and muting must each leave the ended player alone.
        SwfPlayerController.eventSoundStop(a);
        SwfPlayerController.eventSoundStop(a);
        SwfPlayerController.soundStop();
        SwfPlayerController.isPlaySound(false);
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void anEventSoundPlayedAgainReleasesItsEarlierPlayer() throws Exception {
        soundOn();
        String a = sound("a.mp3");
        SwfPlayerController.eventSoundPlay(a, 0);
        // Playing the same path again releases the first player and starts a new one.
        SwfPlayerController.eventSoundPlay(a, 0);
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
    }

    @Test
    public void initSoundReleasesTheBackgroundAndEventPlayers() throws Exception {
        soundOn();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sound");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "media.mp3")).close();
        SwfPlayerController.mp3FilePath = dir.getPath();
        // The empty buffer call makes the background player from the mp3 in that folder; with the
        // event sound that makes exactly two players.
        SwfPlayerController.audioWriteShortBuffer(new short[0]);
        SwfPlayerController.eventSoundPlay(sound("a.mp3"), 0);
        SwfPlayerController.initSound();
        // initSound releases players but creates none.
        assertEquals(2, players.size());
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.END, players.get(1).getState());
    }
}

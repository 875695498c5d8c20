/*
 * Opens the option dialog on a home icon with a long press and works the dialog's controls on the
 * dialog's own Handler thread. It then reads the object_info row back from the scene manager's
 * database to see what the dialog stored. The helpers option, iconOption, click and type all go
 * through onDialogThread, which runs the action, flushes what the action posted and then settles
 * the home's threads. Every check reads only after that flush, so it sees the label, icon blob and
 * component name as the dialog left them.
 */
package com.welrerio.homeani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.ItemInfo;
import com.welrerio.homeani.widget3D.AppObject;
import com.welrerio.homeani.widget3D.DockBox;
import com.welrerio.homeani.widget3D.NormalObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The option dialog of an icon on a wall or of a dock box (J15): a long press released where it
 * began opens it; its label, icon (a picked, a cropped or a theme's picture, or the app's own icon
 * again) and target are stored when it is confirmed. With the rule: an icon whose app is gone opens
 * no dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOptionDialogJobsTest {
    /**
     * Installed in setUp; only mMail is placed on a wall, while mMusic serves as the other target
     * an icon can be pointed at.
     */
    private ComponentName mMail;
    private ComponentName mMusic;
    /**
     * A fresh home each test, since start forgets the process-wide singletons first.
     */
    private HomeTestSupport mHome;
    /**
     * The first AppObject in tree order once mail is selected; later tests read and change its
     * object_info row.
     */
    private AppObject mApp;

    @Before
    public void setUp() {
        // The apps are installed before start so they are already in the package manager when the
        // scene loads.
        mMail = HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox");
        mMusic = HomeTestSupport.installApp("com.example.music", "com.example.music.Player");
        // The dock's first box takes the phone app.
        HomeTestSupport.installApp("com.example.phone", "com.example.phone.DialtactsActivity");
        mHome = HomeTestSupport.start();
        // Type 0 makes the selection an app, so the home places a mail icon.
        mHome.select(0, mMail);
        mApp = mHome.find(AppObject.class).get(0);
    }

    private AppOptionDialog openOptions() {
        return openOptions(mApp);
    }

    /** The option dialog, opened by a long press released without moving. */
    private AppOptionDialog openOptions(NormalObject object) {
        // Remembered so that a dialog left showing from an earlier open is not taken for the new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        mHome.longPress(object);
        // The dialog is built on another thread, so it is polled: 500 tries 10 ms apart give it
        // about 5 seconds.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog instanceof AppOptionDialog && dialog.isShowing()) {
                return (AppOptionDialog) dialog;
            }
            sleep(10);
        }
        throw new AssertionError("no option dialog");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The dialog lives on a thread of its own: what the user does there runs there, then what the
     * dialog posted to that thread meanwhile, then what it handed to the home.
     */
    private void onDialogThread(AppOptionDialog dialog, Runnable r) {
        // The Handler of the dialog's own thread, read by reflection.
        Handler handler = ReflectionHelpers.getField(dialog, "handler");
        runOn(handler, r);
        // The dialog thread runs its tasks in order, so this empty task finishing means everything
        // r posted has run too.
        runOn(handler, () -> { });
        // What the dialog handed to the home runs on the GL, loader and main threads, which settle
        // drains.
        mHome.settle();
    }

    /** Nothing runs once the dialog has been dismissed: its thread has ended. */
    private static void runOn(Handler handler, final Runnable r) {
        // The latch and the one-slot array carry completion and any error from the dialog thread
        // back to the test thread.
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        // Handler.post returns false once the looper has quit, so a dismissed dialog's thread is
        // neither run on nor waited for.
        boolean posted = handler.post(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // Caught, so that a failing assertion inside r is rethrown on the test thread;
                // finally still releases the latch.
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!posted) {
            return;
        }
        try {
            // A 5-second bound, so a stuck dialog thread fails the test instead of hanging it.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Rows as the tests use them: 0 opens the icon choices, 1 edits the label and 2 opens the app
     * grid.
     */
    private void option(final AppOptionDialog dialog, final int position) {
        onDialogThread(dialog, new Runnable() {
            @Override
            public void run() {
                ((ListView) dialog.findViewById(R.id.appoption_optionlist)).performItemClick(null, position, position);
            }
        });
    }

    /** Change the icon, then one of its rows (0 pick, 1 pick and crop, 2 original, 3 theme). */
    private void iconOption(AppOptionDialog dialog, final int row) {
        option(dialog, 0);
        // The icon choices are read right after row 0, while they are the latest dialog.
        final AlertDialog icons = (AlertDialog) ShadowDialog.getLatestDialog();
        onDialogThread(dialog, new Runnable() {
            @Override
            public void run() {
                shadowOf(icons).clickOnItem(row);
            }
        });
    }

    private void click(final AppOptionDialog dialog, final int button) {
        onDialogThread(dialog, new Runnable() {
            @Override
            public void run() {
                // button is a view id inside the dialog, such as confirm or cancel.
                dialog.findViewById(button).performClick();
            }
        });
    }

    private void type(final AppOptionDialog dialog, final String label) {
        onDialogThread(dialog, new Runnable() {
            @Override
            public void run() {
                ((EditText) dialog.findViewById(R.id.appoption_appname_input)).setText(label);
            }
        });
    }

    private Cursor row() {
        return row(mApp);
    }

    private static Cursor row(NormalObject object) {
        // Columns 0 to 2 are label, PNG icon and flattened component; each caller closes the
        // cursor.
        Cursor c = SESceneManager.getWritableDatabases().rawQuery(
                "SELECT customLabel, shortcutIcon, componentName FROM object_info WHERE _id=?",
                new String[] { String.valueOf(object.getObjectInfo().mID) });
        // The result is not checked, so the callers assume the object already has a row.
        c.moveToFirst();
        return c;
    }

    private String storedLabel() {
        return storedLabel(mApp);
    }

    private static String storedLabel(NormalObject object) {
        Cursor c = row(object);
        String label = c.getString(0);
        c.close();
        return label;
    }

    private Bitmap storedIcon() {
        Cursor c = row();
        // The icon column holds PNG bytes, which are decoded back into a bitmap.
        byte[] png = c.getBlob(1);
        c.close();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** The colour in the middle of the stored icon. */
    private int storedIconColor() {
        Bitmap icon = storedIcon();
        // For a 128 by 128 icon this is the pixel at (64, 64).
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static File picture(String path, int color) throws Exception {
        // A solid 64 by 64 picture keeps its one colour at the middle whatever size the dialog
        // scales it to.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(path);
        // The crop output path may name a folder that does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the stored colour can be compared exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void labelTypedIsStoredOnlyWhenConfirmed() {
        // Kept to show that confirming a label leaves mName unchanged.
        String name = mApp.getObjectInfo().mName;
        AppOptionDialog dialog = openOptions();
        option(dialog, 1);
        type(dialog, "Post");
        click(dialog, R.id.appoption_btn_cancel);
        assertFalse(dialog.isShowing());
        // Cancel dismissed the dialog without writing, so customLabel is still null.
        assertNull(storedLabel());

        dialog = openOptions();
        option(dialog, 1);
        type(dialog, "Post");
        click(dialog, R.id.appoption_btn_confirm);
        assertFalse(dialog.isShowing());
        assertEquals("Post", storedLabel());
        assertEquals("Post", mApp.getObjectInfo().mCustomLabel);
        // The label is shown, not taken as the object's name.
        assertEquals(name, mApp.getObjectInfo().mName);
    }

    @Test
    public void pickedAndCroppedPicturesBecomeTheIcon() throws Exception {
        AppOptionDialog dialog = openOptions();
        iconOption(dialog, 0);
        // The pick request is captured so that its requestCode can be answered.
        ShadowActivity.IntentForResult pick = shadowOf(mHome.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File red = picture(RuntimeEnvironment.getApplication().getCacheDir() + "/red.png", Color.RED);
        // The picked file's Uri comes back as the result data, delivered through onActivityResult
        // and then settled.
        mHome.activityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        click(dialog, R.id.appoption_btn_confirm);
        assertEquals(Color.RED, storedIconColor());

        // The cropper writes the square it cut into the file the dialog named.
        dialog = openOptions();
        iconOption(dialog, 1);
        ShadowActivity.IntentForResult crop = shadowOf(mHome.activity).getNextStartedActivityForResult();
        // The dialog names the file the cropper must write under the output extra.
        assertEquals("true", crop.intent.getStringExtra("crop"));
        Uri output = crop.intent.getParcelableExtra("output");
        // The test writes the blue picture at that file, so the result Intent itself carries
        // nothing.
        picture(output.getPath(), Color.BLUE);
        mHome.activityResult(crop.requestCode, Activity.RESULT_OK, new Intent());
        click(dialog, R.id.appoption_btn_confirm);
        assertEquals(Color.BLUE, storedIconColor());
    }

    @Test
    public void themeIconOrTheAppsOwnIconBecomesTheIcon() {
        // The app's own icon at full resolution: the icon resource of its activity.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo inbox = pm.addActivityIfNotPresent(mMail);
        inbox.icon = android.R.drawable.sym_def_app_icon;
        pm.addOrUpdateActivity(inbox);
        HomeTestSupport.installApp(mMail.getPackageName(), mMail.getClassName());

        AppOptionDialog dialog = openOptions();
        iconOption(dialog, 3);
        Dialog themeIcons = ShadowDialog.getLatestDialog();
        final GridView grid = (GridView) themeIcons.findViewById(R.id.gv_select_theme_icon);
        // The default theme's icons.
        assertEquals(2, grid.getAdapter().getCount());
        onDialogThread(dialog, new Runnable() {
            @Override
            public void run() {
                // A cell is seen before it is tapped.
                grid.getAdapter().getView(1, null, grid);
                grid.performItemClick(null, 1, 1);
            }
        });
        assertFalse(themeIcons.isShowing());
        click(dialog, R.id.appoption_btn_confirm);
        // The theme grid's items are file paths; sameAs compares the pixels of that file with the
        // stored icon.
        Bitmap themeIcon = BitmapFactory.decodeFile((String) grid.getAdapter().getItem(1));
        assertTrue(themeIcon.sameAs(storedIcon()));

        // The app's own icon is drawn at 128 by 128 (Robolectric draws no pixels, so only the
        // size shows).
        dialog = openOptions();
        iconOption(dialog, 2);
        click(dialog, R.id.appoption_btn_confirm);
        // Width is the only check the text allows, since no pixels are drawn.
        assertEquals(128, storedIcon().getWidth());
        // Picking the theme icon first makes a change of icon visible.
        assertFalse(themeIcon.sameAs(storedIcon()));
    }

    @Test
    public void appWithoutAnIconResourceGetsItsPackagesIcon() {
        AppOptionDialog dialog = openOptions();
        iconOption(dialog, 2);
        click(dialog, R.id.appoption_btn_confirm);
        // With no icon resource set on the activity, the stored icon still comes out 128 wide.
        assertEquals(128, storedIcon().getWidth());
    }

    @Test
    public void anotherAppBecomesTheTarget() {
        AppOptionDialog dialog = openOptions();
        option(dialog, 2);
        final Dialog apps = ShadowDialog.getLatestDialog();
        final BaseGridView grid = (BaseGridView) apps.findViewById(R.id.dialog_check_gv);
        // Three apps were installed in setUp: mail, music and phone.
        assertEquals(3, grid.getAdapter().getCount());
        int found = 0;
        // The grid order is not assumed, so music's position is searched for.
        while (!((ItemInfo) grid.getAdapter().getItem(found)).getComponentName().equals(mMusic)) {
            found++;
        }
        final int music = found;
        onDialogThread(dialog, new Runnable() {
            @Override
            public void run() {
                grid.performItemClick(null, music, music);
            }
        });
        assertFalse(apps.isShowing());
        click(dialog, R.id.appoption_btn_confirm);
        Cursor c = row();
        // The target is stored flattened and unflattened here for the comparison.
        assertEquals(mMusic, ComponentName.unflattenFromString(c.getString(2)));
        c.close();
        mHome.tap(mApp);
        // A tap on the same icon now starts the new target.
        assertEquals(mMusic, shadowOf(mHome.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void dockBoxLabelIsStored() {
        DockBox phone = null;
        // The box whose index is 2 is kept; if several match, the last one wins.
        for (DockBox box : mHome.find(DockBox.class)) {
            if (box.getIndex() == 2) {
                phone = box;
            }
        }
        AppOptionDialog dialog = openOptions(phone);
        option(dialog, 1);
        type(dialog, "Calls");
        click(dialog, R.id.appoption_btn_confirm);
        assertEquals("Calls", storedLabel(phone));
        // The dialog's thread ends with the dialog.
        Thread thread = ReflectionHelpers.<Handler>getField(dialog, "handler").getLooper().getThread();
        try {
            // Waits up to 5 seconds for the dialog's thread to end after confirm.
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse(thread.isAlive());
    }

    @Test
    public void iconWhoseAppIsGoneOpensNoDialog() {
        // Once the activity is removed, the icon's app no longer resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(mMail);
        mHome.longPress(mApp);
        // The dialog is built on a thread of its own, which then runs what is posted to it: once
        // that has run, the dialog would have been shown.
        AppOptionDialog dialog = null;
        // No dialog shows to wait for, so the icon's appOptiondialog field is polled until it is
        // built.
        for (int i = 0; i < 500 && dialog == null; i++) {
            sleep(10);
            dialog = ReflectionHelpers.getField(mApp, "appOptiondialog");
        }
        // Flushes what was posted to the dialog's thread, after which the dialog would have been
        // shown.
        runOn(ReflectionHelpers.<Handler>getField(dialog, "handler"), () -> { });
        mHome.settle();
        assertFalse(dialog.isShowing());
    }
}

package com.welrerio.homeani.widget3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welrerio.homeani.HomeTestSupport;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.main.VideoThumbnailsService;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.NativeEngine;
import com.welrerio.homeani.scene.SESceneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * What the objects on a wall do: the image frame takes a picked photo and shows it enlarged (J22),
 * an app widget is used and resized (J23, and the resize stops at occupied cells), the clock
 * follows the time (J29) and the tv shows the thumbnails of the device's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest {
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private HomeTestSupport mHome;

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /** Menu, Add, 3D object, then the object of the list (0 image frame, 1 clock, 2 tv). */
    private void addObject(int position) {
        mHome.menu(R.id.custom_option_add);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        mHome.settle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_w2)).performItemClick(null, position, position);
        mHome.settle();
    }

    private Wall wall0() {
        return mHome.find(Wall.class).get(0);
    }

    /** The screen point of the middle of a cell of the wall in front. */
    private int[] cell(int x, int y) {
        return mHome.cell(wall0(), x, y);
    }

    private static void write(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(format, 100, out);
        out.close();
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void imageFrameTakesAPickedPhotoAndShowsItEnlarged() throws Exception {
        mHome = HomeTestSupport.start();
        ImageFrame frame = mHome.find(ImageFrame.class).get(0);
        mHome.tap(frame);
        ShadowActivity.IntentForResult pick = shadowOf(mHome.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker crops a wide photo into the file the frame named.
        Uri output = pick.intent.getParcelableExtra("output");
        write(solid(200, 100, Color.GREEN), output.getPath(), Bitmap.CompressFormat.JPEG);
        mHome.activityResult(pick.requestCode, Activity.RESULT_OK, new Intent());

        String saved = ReflectionHelpers.getField(frame, "mSaveImagePath");
        assertTrue(saved.endsWith(frame.getObjectInfo().mShortcutUrl));
        // The photo letterboxed into a square (Robolectric draws no pixels, so only its size shows).
        Bitmap picture = BitmapFactory.decodeFile(saved);
        int size = ReflectionHelpers.getField(frame, "mImageSize");
        assertEquals(size, picture.getWidth());
        assertEquals(size, picture.getHeight());
        assertEquals(saved, NativeEngine.getImageKey((String) ReflectionHelpers.getField(frame, "mImageName")));

        mHome.tap(frame);
        assertTrue(mHome.scene.getStatus(32));
        SEObject enlarged = mHome.scene.getTouchDelegate();
        assertTrue(enlarged instanceof ImageFrame.ClonedImageFrame);
        assertTrue(enlarged.isVisible());
        assertFalse(frame.isVisible());
        SEVector.SEVector3f camera = mHome.scene.getCamera().getLocation();
        assertTrue(enlarged.getAbsoluteTranslate().subtract(camera).getLength() < frame.getAbsoluteTranslate()
                .subtract(camera).getLength());

        mHome.pressBack();
        assertFalse(mHome.scene.getStatus(32));
        assertNull(enlarged.getParent());
        assertTrue(frame.isVisible());

        // Home while it is enlarged only puts it back: the house stays, default wall or not.
        SettingsActivity.setDefaultScreenIndex(mHome.activity, 1);
        mHome.tap(frame);
        mHome.pressHome();
        assertFalse(mHome.scene.getStatus(32));
        assertEquals(0, mHome.find(House.class).get(0).getWallNearestIndex());
    }

    /** A 3 by 2 cells widget, picked and bound as the system's picker does. */
    private WidgetObject addWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.weather", "com.example.weather.Forecast");
        info.minWidth = 140;
        info.minHeight = 60;
        AppWidgetManager manager = AppWidgetManager.getInstance(mHome.activity);
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).bindAppWidgetId(42, info.provider);
        mHome.activityResult(2, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42));
        WidgetObject widget = mHome.find(WidgetObject.class).get(0);
        // Beside the image frame's cells (1,0 to 2,1), in the first free ones.
        assertEquals(0, widget.getObjectSlot().mStartX);
        assertEquals(2, widget.getObjectSlot().mStartY);
        assertEquals(3, widget.getObjectSlot().mSpanX);
        assertEquals(2, widget.getObjectSlot().mSpanY);
        return widget;
    }

    /** The widget's cells as its vessel row holds them: startX, startY, spanX, spanY. */
    private int[] storedSlot(WidgetObject widget) {
        Cursor c = SESceneManager.getWritableDatabases().rawQuery(
                "SELECT slot_StartX, slot_StartY, slot_SpanX, slot_SpanY FROM vessel WHERE objectID=?",
                new String[] { String.valueOf(widget.getObjectInfo().mID) });
        c.moveToFirst();
        int[] slot = { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) };
        c.close();
        return slot;
    }

    /** Press in the resize frame at a cell, drag to another cell, release. */
    private void resize(int[] from, int[] to) {
        mHome.press(from[0], from[1]);
        mHome.moveTo(to[0], to[1]);
        mHome.release();
    }

    @Test
    public void widgetGetsTheTouchesAndGrowsByItsCorner() {
        mHome = HomeTestSupport.start();
        WidgetObject widget = addWidget();
        View view = widget.getWidgetHostView();
        final List<MotionEvent> touches = new ArrayList<MotionEvent>();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touches.add(MotionEvent.obtain(event));
                return true;
            }
        });
        mHome.tap(widget);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(touches.size() - 1).getAction());
        // The middle of the widget on the screen is the middle of its view.
        int width = view.getLayoutParams().width;
        assertEquals(width / 2f, touches.get(0).getX(), width / 10f);

        // A long press released where it began shows the resize frame; its bottom right corner
        // is dragged one cell to the right.
        mHome.longPress(widget);
        assertSame(widget, mHome.scene.getTouchDelegate());
        resize(cell(2, 3), cell(3, 3));
        assertTrue(Arrays.equals(new int[] { 0, 2, 4, 2 }, storedSlot(widget)));
        assertEquals(4, widget.getObjectSlot().mSpanX);
        assertTrue(widget.getWidgetHostView().getLayoutParams().width > width);

        // A tap outside the frame ends the resizing.
        mHome.tap(cell(3, 0)[0], cell(3, 0)[1]);
        assertNull(mHome.scene.getTouchDelegate());
    }

    @Test
    public void widgetResizeStopsAtOccupiedCells() {
        mHome = HomeTestSupport.start();
        WidgetObject widget = addWidget();
        mHome.longPress(widget);
        // The top right corner, one cell right and two up: the column on the right is free, the
        // rows above hold the image frame.
        resize(cell(2, 2), cell(3, 0));
        assertTrue(Arrays.equals(new int[] { 0, 2, 4, 2 }, storedSlot(widget)));
    }

    private static void assertAngle(float expected, float actual) {
        float difference = ((actual - expected) % 360 + 540) % 360 - 180;
        assertEquals(0, difference, 1.5f);
    }

    private void assertShowsTheTime(Clock clock) {
        Calendar now = Calendar.getInstance();
        float minute = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
        assertAngle((now.get(Calendar.HOUR) + minute / 60) * 30, hand(clock, "mHourHand"));
        assertAngle(minute * 6, hand(clock, "mMinuteHand"));
    }

    private static float hand(Clock clock, String name) {
        return ReflectionHelpers.<SEObject>getField(clock, name).getUserRotate().getAngle();
    }

    @Test
    public void clockHandsFollowTheTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        mHome = HomeTestSupport.start();
        addObject(1);
        Clock clock = mHome.find(Clock.class).get(0);
        assertShowsTheTime(clock);

        // Half an hour more: the minute hand points the other way, but only once it is told.
        float minute = hand(clock, "mMinuteHand");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        mHome.settle();
        assertAngle(minute, hand(clock, "mMinuteHand"));
        mHome.activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        mHome.settle();
        assertShowsTheTime(clock);

        // A removed clock hears the time no more.
        final Clock removed = clock;
        mHome.onGL(() -> removed.getParent().removeChild(removed, true));
        assertFalse(SESceneManager.getInstance().mTimeCallBacks.contains(clock));
    }

    private String screen(TV tv) {
        return NativeEngine.getImageKey((String) ReflectionHelpers.getField(tv, "mScreenImageName"));
    }

    /** A video added to the media store; its id. */
    private static String video(String name, int color) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Cursor c = resolver.query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
        c.moveToFirst();
        ShadowMediaMetadataRetriever.addFrame(c.getString(0), 0, solid(640, 480, color));
        c.close();
        return uri.getLastPathSegment();
    }

    @Test
    public void tvShowsTheThumbnailsOfTheVideosInTurn() throws Exception {
        File[] old = new File(SEHomeUtils.THUMB_PATH).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // The thumbnail of a video that is gone.
        File gone = new File(SEHomeUtils.THUMB_PATH, "9999.jpg");
        write(solid(256, 192, Color.GRAY), gone.getPath(), Bitmap.CompressFormat.JPEG);
        // Two videos in the media store, and their first frames.
        String[] videos = { video("beach.mp4", Color.YELLOW), video("party.mp4", Color.MAGENTA) };

        mHome = HomeTestSupport.start();
        // The service the home started does its work.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoThumbnailsService.class.getName(), started.getComponent().getClassName());
        ServiceController<VideoThumbnailsService> service = Robolectric.buildService(VideoThumbnailsService.class,
                started).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        String beach = SEHomeUtils.THUMB_PATH + "/" + videos[0] + ".jpg";
        String party = SEHomeUtils.THUMB_PATH + "/" + videos[1] + ".jpg";
        assertTrue(new File(beach).isFile());
        assertTrue(new File(party).isFile());
        assertFalse(gone.exists());

        addObject(2);
        TV tv = mHome.find(TV.class).get(0);
        assertEquals(beach, screen(tv));
        mHome.pass(5000);
        assertEquals(party, screen(tv));
        mHome.pass(5000);
        assertEquals(beach, screen(tv));
    }
}

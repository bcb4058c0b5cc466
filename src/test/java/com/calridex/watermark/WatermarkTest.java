/*
 * Runs the Watermark activity under Robolectric through its user-facing jobs: the menu and tool
 * panels, typed text or a picked picture as the watermark, moving, pinching and turning it by
 * touch or by seek bars, stroke and shadow, the bug report, the rating prompt on back, the storage
 * permission request and a recreate. Most tests begin from loaded(), which clears preferences,
 * grants storage and adds a 2000x1500 blue photo through the Add menu. Results are read back from
 * imgTop's bitmap and image matrix and from PreferenceUtil.
 */
package com.calridex.watermark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calridex.watermark.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.calridex.watermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Watermark's own jobs, from its start. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    /**
     * Second finger down: the action code with pointer index 1 in its index bits, which matches
     * the pointer touch() builds from the second x, y pair.
     */
    private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private Watermark loaded() throws Exception {
        Watermark activity = startWatermark().get();
        addPhoto(activity, photo("photo.jpg", 2000, 1500, Color.BLUE));
        return activity;
    }

    @Test
    public void startShowsActionBarMenuAndButtonsAndCountsTheLaunch() throws Exception {
        Watermark activity = startWatermark().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Watermark", activity.getSupportActionBar().getTitle());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so the item
        // titles can be read directly.
        PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.imgBase));
        activity.onCreateOptionsMenu(menu.getMenu());
        assertEquals("Add", menu.getMenu().findItem(R.id.action_add).getTitle());
        assertEquals("Save", menu.getMenu().findItem(R.id.action_save).getTitle());
        assertEquals("Settings", menu.getMenu().findItem(R.id.action_settings).getTitle());
        assertEquals("About", menu.getMenu().findItem(R.id.action_about).getTitle());
        int[][] buttonPanels = {{R.id.btnType, R.id.panelType}, {R.id.btnTransform, R.id.panelTransform},
                {R.id.btnStroke, R.id.panelStroke}, {R.id.btnShadow, R.id.panelShadow}};
        // Clicking each button must leave its own panel visible and every other panel hidden; the
        // rows are compared by identity, so only the clicked row counts as a match.
        for (int[] buttonPanel : buttonPanels) {
            assertTrue(activity.findViewById(buttonPanel[0]).performClick());
            for (int[] other : buttonPanels)
                assertEquals(other == buttonPanel, activity.findViewById(other[1]).getVisibility() == View.VISIBLE);
        }
        // The shadow panel is still open from the last loop step, so its close icon has a panel to
        // hide.
        assertTrue(activity.findViewById(R.id.imgCloseShadow).performClick());
        assertEquals(View.GONE, activity.findViewById(R.id.panelShadow).getVisibility());
        // resetPreferences clears the launch counter, so this one start reads 1.
        assertEquals(1, PreferenceUtil.getLaunchCount());
    }

    @Test
    public void textFieldRedrawsAndSavesTheText() throws Exception {
        Watermark activity = loaded();
        int widthBefore = watermark(activity).getWidth();

        ((EditText) activity.findViewById(R.id.editText)).setText("Hi");

        // Expected width: the bounds of "Hi" at text size 100 with anti-aliasing, plus 150; it
        // differs from the starting width, which shows the bitmap was rebuilt.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(100);
        Rect bounds = new Rect();
        paint.getTextBounds("Hi", 0, 2, bounds);
        assertEquals(bounds.width() + 150, watermark(activity).getWidth());
        assertNotEquals(widthBefore, watermark(activity).getWidth());
        assertTrue(hasColor(watermark(activity), Color.WHITE));
        assertEquals("Hi", PreferenceUtil.getText());
    }

    @Test
    public void imageRadioShowsTheBundledPictureOrAPickedOneWithTheAlphaBar() throws Exception {
        Watermark activity = loaded();
        ImageView imgTop = activity.findViewById(R.id.imgTop);
        // Held, so the resource's bitmap stays cached while the photos change.
        BitmapDrawable bundled = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.quarter_pi);

        // Type 2 is the picture watermark: the text field is disabled and the bundled
        // 128-pixel-wide picture is shown at the default alpha of 200.
        activity.findViewById(R.id.rdImage).performClick();
        assertEquals(2, PreferenceUtil.getType());
        assertFalse(activity.findViewById(R.id.editText).isEnabled());
        assertEquals(128, watermark(activity).getWidth());
        assertTrue(isNear(watermark(activity).getPixel(64, 64), 0xFFFF9800));
        assertEquals(200, imgTop.getImageAlpha());
        ((SeekBar) activity.findViewById(R.id.seekAlpha)).setProgress(90);
        assertEquals(90, imgTop.getImageAlpha());
        assertEquals(90, PreferenceUtil.getAlpha());
        // Loading a new photo must not recycle the bundled picture's cached bitmap held above.
        addPhoto(activity, photo("next.jpg", 800, 600, Color.RED));
        assertFalse(bundled.getBitmap().isRecycled());

        // Each row is the picked width and height, then the shown width and height: 800x600 shows
        // halved at 400x300, while 200x100 keeps its size.
        int[][] sizes = {{800, 600, 400, 300}, {200, 100, 200, 100}};
        for (int[] size : sizes) {
            File picture = photo("picture.jpg", size[0], size[1], Color.GREEN);
            activity.findViewById(R.id.btnFont).performClick();
            // btnFont wraps a GET_CONTENT request in a chooser, so the inner intent is read from
            // EXTRA_INTENT and the result is returned to the chooser intent.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            assertEquals(size[2], watermark(activity).getWidth());
            assertEquals(size[3], watermark(activity).getHeight());
            assertTrue(isNear(watermark(activity).getPixel(size[2] / 2, size[3] / 2), Color.GREEN));
            assertEquals(90, imgTop.getImageAlpha());
        }

        // A picked file that is no picture leaves no watermark.
        File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
        Files.write(broken.toPath(), "no picture".getBytes());
        activity.findViewById(R.id.btnFont).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(broken)));
        assertNull(watermark(activity));
    }

    @Test
    public void touchMovesPinchZoomsAndTurnsTheWatermark() throws Exception {
        Watermark activity = loaded();
        ImageView imgTop = activity.findViewById(R.id.imgTop);

        // A one-finger drag from (10,10) to (60,110) moves the watermark by (50,100) and leaves a
        // plain translation.
        touch(imgTop, MotionEvent.ACTION_DOWN, 10, 10);
        touch(imgTop, MotionEvent.ACTION_MOVE, 60, 110);
        touch(imgTop, MotionEvent.ACTION_UP, 60, 110);
        assertArrayEquals(new float[] {1, 0, 50, 0, 1, 100, 0, 0, 1}, values(imgTop.getImageMatrix()), 0.001f);

        // The fingers start 100 apart along x and end 150 apart along y, so the watermark scales
        // by 1.5 and turns 90 degrees: MSCALE_X becomes 0 and MSKEW_Y 1.5, and the size bar and
        // saved font size read 150.
        touch(imgTop, MotionEvent.ACTION_DOWN, 100, 100);
        touch(imgTop, POINTER_DOWN, 100, 100, 200, 100);
        touch(imgTop, MotionEvent.ACTION_MOVE, 100, 100, 100, 250);
        touch(imgTop, MotionEvent.ACTION_UP, 100, 100);
        float[] pinched = values(imgTop.getImageMatrix());
        assertEquals(0, pinched[Matrix.MSCALE_X], 0.001f);
        assertEquals(1.5f, pinched[Matrix.MSKEW_Y], 0.001f);
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.seekSize)).getProgress());
        assertEquals(150, PreferenceUtil.getFontSize());

        // The bars go on from where the pinch left the turned watermark.
        ((SeekBar) activity.findViewById(R.id.seekSize)).setProgress(180);
        // From 150 at scale 1.5, the bar at 180 gives 1.8 while the 90-degree turn stays, so the
        // scale shows on MSKEW_Y.
        assertEquals(1.8f, values(imgTop.getImageMatrix())[Matrix.MSKEW_Y], 0.001f);
        SeekBar seekRotation = activity.findViewById(R.id.seekRotation);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekRotation).getOnSeekBarChangeListener();
        // The turn is applied between the start and stop of a drag: adding 30 to the bar adds 30
        // degrees to the pinch's 90, giving 120.
        listener.onStartTrackingTouch(seekRotation);
        seekRotation.setProgress(seekRotation.getProgress() + 30);
        listener.onStopTrackingTouch(seekRotation);
        float[] turned = values(imgTop.getImageMatrix());
        assertEquals(120, Math.toDegrees(Math.atan2(turned[Matrix.MSKEW_Y], turned[Matrix.MSCALE_X])), 0.5);
    }

    @Test
    public void transformBarsSetTransparencySizeAndTheShorterTurnWhileDragged() throws Exception {
        Watermark activity = loaded();
        ImageView imgTop = activity.findViewById(R.id.imgTop);
        activity.findViewById(R.id.btnTransform).performClick();

        ((SeekBar) activity.findViewById(R.id.seekAlpha)).setProgress(60);
        // The alpha is drawn into the watermark bitmap itself, so after 60 no pixel keeps the
        // earlier 200.
        assertTrue(hasAlpha(watermark(activity), 60));
        assertFalse(hasAlpha(watermark(activity), 200));
        SeekBar seekSize = activity.findViewById(R.id.seekSize);
        // From the starting size, 190 gives scale 2 and 95 gives 1 again.
        seekSize.setProgress(190);
        assertEquals(2f, values(imgTop.getImageMatrix())[Matrix.MSCALE_X], 0.001f);
        seekSize.setProgress(95);
        assertEquals(1f, values(imgTop.getImageMatrix())[Matrix.MSCALE_X], 0.001f);

        SeekBar seekRotation = activity.findViewById(R.id.seekRotation);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekRotation).getOnSeekBarChangeListener();
        // With no drag in progress, the rotation bar leaves the matrix unturned, so MSCALE_X is
        // still 1.
        seekRotation.setProgress(30);
        assertEquals(1f, values(imgTop.getImageMatrix())[Matrix.MSCALE_X], 0.001f);
        // Dragging from 30 to 300 is a 270-degree change, applied as the shorter turn of -90
        // degrees, while the saved rotation keeps the bar's 300.
        listener.onStartTrackingTouch(seekRotation);
        seekRotation.setProgress(300);
        listener.onStopTrackingTouch(seekRotation);
        float[] turned = values(imgTop.getImageMatrix());
        assertEquals(-90, Math.toDegrees(Math.atan2(turned[Matrix.MSKEW_Y], turned[Matrix.MSCALE_X])), 0.01);
        assertEquals(300f, PreferenceUtil.getRotation(), 0f);
    }

    @Test
    public void sizeBarAndPinchStopAtTheirZoomLimits() throws Exception {
        Watermark activity = loaded();
        ImageView imgTop = activity.findViewById(R.id.imgTop);
        SeekBar seekSize = activity.findViewById(R.id.seekSize);

        // From scale 2 at 190, going down to 10 would shrink the watermark below 0.2, where the
        // bar stops.
        seekSize.setProgress(190);
        seekSize.setProgress(10);
        assertEquals(0.2f, values(imgTop.getImageMatrix())[Matrix.MSCALE_X], 0.001f);

        // Moving the second finger from 300 to 20 away shrinks past the pinch's lower limit of
        // 0.1, and spreading to 6000 goes past its upper limit of 2; on release the bar shows the
        // final scale as 200.
        touch(imgTop, MotionEvent.ACTION_DOWN, 0, 0);
        touch(imgTop, POINTER_DOWN, 0, 0, 300, 0);
        touch(imgTop, MotionEvent.ACTION_MOVE, 0, 0, 20, 0);
        assertEquals(0.1f, values(imgTop.getImageMatrix())[Matrix.MSCALE_X], 0.001f);
        touch(imgTop, MotionEvent.ACTION_MOVE, 0, 0, 6000, 0);
        assertEquals(2f, values(imgTop.getImageMatrix())[Matrix.MSCALE_X], 0.001f);
        touch(imgTop, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(200, seekSize.getProgress());
    }

    @Test
    public void strokePanelEnablesAndDrawsTheStroke() throws Exception {
        Watermark activity = loaded();
        activity.findViewById(R.id.btnStroke).performClick();
        // The width bar stays hidden until the stroke is enabled, and until then the watermark has
        // no pixel near blue.
        assertEquals(View.GONE, activity.findViewById(R.id.seekWidth).getVisibility());
        assertFalse(hasColor(watermark(activity), Color.BLUE));

        // Enabling the stroke shows its width bar and colour button and saves both settings; the
        // watermark then gains blue pixels, the colour its stroke is drawn in here.
        activity.findViewById(R.id.chkEnableStroke).performClick();
        ((SeekBar) activity.findViewById(R.id.seekWidth)).setProgress(8);

        assertTrue(PreferenceUtil.getEnableStroke());
        assertEquals(8, PreferenceUtil.getStrokeWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPickStrokeColor).getVisibility());
        assertTrue(hasColor(watermark(activity), Color.BLUE));
    }

    @Test
    public void shadowPanelEnablesAndDrawsTheShadowInThePickedColour() throws Exception {
        Watermark activity = loaded();
        activity.findViewById(R.id.btnShadow).performClick();
        activity.findViewById(R.id.chkEnableShadow).performClick();
        ((SeekBar) activity.findViewById(R.id.seekRadius)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.seekOffsetX)).setProgress(12);
        ((SeekBar) activity.findViewById(R.id.seekOffsetY)).setProgress(14);

        // The colour picker is started with the current shadow colour, magenta here, under the
        // extra "color", and it returns the new colour under the same key.
        activity.findViewById(R.id.btnPickShadowColor).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Color.MAGENTA, pick.getIntExtra("color", 0));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("color", Color.GREEN));

        assertTrue(PreferenceUtil.getEnableShadow());
        assertEquals(3, PreferenceUtil.getShadowRadius());
        assertEquals(12, PreferenceUtil.getXOffset());
        assertEquals(14, PreferenceUtil.getYOffset());
        assertEquals(Color.GREEN, PreferenceUtil.getShadowColor());
        // The shadow settings leave the watermark alpha at its default 200, and the green shadow
        // shows in the bitmap.
        assertEquals(200, PreferenceUtil.getAlpha());
        assertTrue(hasColor(watermark(activity), Color.GREEN));
    }

    @Test
    public void bugButtonReportsByEmail() throws Exception {
        Watermark activity = startWatermark().get();
        activity.findViewById(R.id.imgBug).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Report A Bug", shadowOf(dialog).getTitle());

        // idle() runs the main looper so that the email intent, started after the click, can be
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("Feedback about Watermark", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Starts the activity with a chosen launch count and, when online is false, no active network,
     * then presses back. The start itself adds a launch, as the count of 1 in the first test
     * shows, so 2 here makes the third. Dialogs from the start are cleared, so only one opened by
     * back is found.
     */
    private Watermark startedBefore(int launches, boolean online) throws Exception {
        resetPreferences();
        PreferenceUtil.setLaunchCount(launches);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online)
            shadowOf(manager).setActiveNetworkInfo(null);
        Watermark activity = Robolectric.buildActivity(Watermark.class).setup().get();
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        return activity;
    }

    @Test
    public void backAsksForARatingWithItsThreeAnswers() throws Exception {
        String[] answers = {"Rate", "Never Ask Again", "Later"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // Each answer gets a fresh start. Every answer finishes the activity, only Later leaves
        // the rating prompt enabled, and only Rate starts the store page intent.
        for (int i = 0; i < 3; i++) {
            String answer = answers[i];
            Watermark activity = startedBefore(2, true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(answer, dialog.getButton(buttons[i]).getText().toString());

            dialog.getButton(buttons[i]).performClick();
            idle();

            assertTrue(activity.isFinishing());
            assertEquals(answer.equals("Later"), PreferenceUtil.getShowRate());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(answer.equals("Rate") ? "market://details?id=com.calridex.watermarkfree" : null,
                    started == null ? null : started.getDataString());
        }
    }

    @Test
    public void backExitsWithoutAskingOfflineOrBeforeThreeLaunches() throws Exception {
        // Offline, even five earlier launches bring no prompt; online, one earlier launch is too
        // few; in both cases back simply finishes.
        Watermark offline = startedBefore(5, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(offline.isFinishing());

        Watermark early = startedBefore(1, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(early.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedForAndTheLoadRetriedOnGrant() throws Exception {
        Watermark activity = startWatermark().get();
        // Storage is denied after the start, so adding a photo requests the permission and shows a
        // toast instead of loading the photo.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        addPhoto(activity, photo("photo.jpg", 2000, 1500, Color.BLUE));
        assertNull(((ImageView) activity.findViewById(R.id.imgBase)).getDrawable());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Storage permission needed for the app to work properly.", ShadowToast.getTextOfLatestToast());

        grantStorage();
        // Answering with the last request code and a grant makes the activity retry the pending
        // load, which shows the photo and its full 2000 x 1500 resolution.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertNotNull(((ImageView) activity.findViewById(R.id.imgBase)).getDrawable());
        assertEquals("Resolution: 2000 x 1500", ((TextView) activity.findViewById(R.id.txtResolution)).getText().toString());
    }

    @Test
    public void turningTheDeviceKeepsThePhotoAndTheWatermarkPlace() throws Exception {
        ActivityController<Watermark> controller = startWatermark();
        addPhoto(controller.get(), photo("photo.jpg", 2000, 1500, Color.BLUE));
        ImageView imgTop = controller.get().findViewById(R.id.imgTop);
        // A drag by (30,60) gives the watermark a position of its own to keep.
        touch(imgTop, MotionEvent.ACTION_DOWN, 10, 10);
        touch(imgTop, MotionEvent.ACTION_MOVE, 40, 70);
        touch(imgTop, MotionEvent.ACTION_UP, 40, 70);
        // The array is taken from the old activity before recreate, to compare with the new
        // activity's.
        int[] offsets = controller.get().offsets;

        // recreate destroys and rebuilds the activity as a configuration change does; idle lets
        // the restored photo finish loading before the checks.
        controller.recreate();
        idle();

        Watermark turned = controller.get();
        assertNotNull(((ImageView) turned.findViewById(R.id.imgBase)).getDrawable());
        assertArrayEquals(new float[] {1, 0, 30, 0, 1, 60, 0, 0, 1},
                values(((ImageView) turned.findViewById(R.id.imgTop)).getImageMatrix()), 0.001f);
        assertArrayEquals(offsets, turned.offsets);
    }
}

/*
 * Robolectric tests of Watermark's Save menu action. Each test loads a photo, clicks Save, lets
 * pending work run, and decodes the written file from the preference target folder. The checks
 * cover the file's size, where the watermark lands, EXIF tags and transparency. They also cover
 * the dialog, toast or share intent that follows, and what happens when no photo is loaded.
 */
package com.calridex.watermark;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calridex.watermark.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.calridex.watermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Menu Save (SaveTask): the photo at full size with the watermark where the preview shows it. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Before
    public void runTasksAtOnce() {
        // The AsyncTask executor runs each task on the calling thread, so SaveTask finishes inside
        // the click, before save() decodes the file.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Watermark loaded(File photo) throws Exception {
        Watermark activity = startWatermark().get();
        addPhoto(activity, photo);
        return activity;
    }

    /**
     * Reads the result back by name from the target folder; decodeFile gives null when nothing was
     * written.
     */
    private static Bitmap save(Watermark activity, String savedName) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        return BitmapFactory.decodeFile(new File(PreferenceUtil.getTargetFolder(), savedName).getPath());
    }

    @Test
    public void saveDrawsTheWatermarkOnTheFullSizePhotoWhereThePreviewShowsIt() throws Exception {
        Watermark activity = loaded(photo("beach.jpg", 2000, 1500, Color.BLUE));
        ImageView imgTop = activity.findViewById(R.id.imgTop);
        // A drag of 40 by 60 from the origin moves the watermark on imgTop, so the check below
        // tests a moved position, not the starting one.
        touch(imgTop, MotionEvent.ACTION_DOWN, 0, 0);
        touch(imgTop, MotionEvent.ACTION_MOVE, 40, 60);
        touch(imgTop, MotionEvent.ACTION_UP, 40, 60);

        Bitmap saved = save(activity, "beach_wm.jpg");

        // The saved file keeps the photo's full size, even though the preview shows it sampled
        // down.
        assertEquals(2000, saved.getWidth());
        assertEquals(1500, saved.getHeight());
        assertWatermarkOnPhoto(activity, saved);
        String path = new File(PreferenceUtil.getTargetFolder(), "beach_wm.jpg").getPath();
        // With default preferences the save ends in the "Open Target Image" dialog, and the saved
        // path goes to the media scanner.
        assertEquals("Open Target Image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    @Test
    public void quickShareComesFirstThenTheToastWhenConfirmationIsOff() throws Exception {
        Watermark activity = loaded(photo("beach.jpg", 2000, 1500, Color.BLUE));
        String path = new File(PreferenceUtil.getTargetFolder(), "beach_wm.jpg").getPath();
        PreferenceUtil.saveEnableQuickShare(true);
        save(activity, "beach_wm.jpg");
        // The started activity is a chooser wrapping ACTION_SEND, and its stream is a file Uri of
        // the saved path.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + path, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        PreferenceUtil.saveEnableQuickShare(false);
        PreferenceUtil.saveSaveConfirmation(false);
        save(activity, "beach_wm.jpg");
        // With sharing and confirmation both off, nothing is started and a toast names the target
        // folder instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Image Saved Successfully at \n" + PreferenceUtil.getTargetFolder(), ShadowToast.getTextOfLatestToast());
        assertEquals("Processing ...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void savingAgainDoesNotAddThePostfixTwice() throws Exception {
        Watermark activity = loaded(photo("beach.jpg", 2000, 1500, Color.BLUE));
        save(activity, "beach_wm.jpg");
        save(activity, "beach_wm.jpg");

        // A second save of the same photo overwrites the one output file rather than adding
        // another "_wm" to its name.
        assertArrayEquals(new String[] {"beach_wm.jpg"}, new File(PreferenceUtil.getTargetFolder()).list());
    }

    @Test
    public void downsizingFitsALargerPhotoToTheMaxSizeAndLeavesASmallerOne() throws Exception {
        Watermark activity = loaded(photo("beach.jpg", 2000, 1500, Color.BLUE));
        PreferenceUtil.saveEnableDownsize(true);
        PreferenceUtil.saveMaxSize(500);
        Bitmap saved = save(activity, "beach_wm.jpg");
        // 500 becomes the longer side, and 1500 × 500 / 2000 = 375 keeps the 4:3 ratio, as
        // Util.getScaledDimensions works it out.
        assertEquals(500, saved.getWidth());
        assertEquals(375, saved.getHeight());

        addPhoto(activity, photo("small.jpg", 300, 400, Color.BLUE));
        saved = save(activity, "small_wm.jpg");
        // 400 is already under the maximum of 500, and downsizing never enlarges, so the photo
        // stays 300 by 400.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
    }

    @Test
    public void exifTagsAreCarriedOverOnlyWhenEnabled() throws Exception {
        File photo = photo("beach.jpg", 2000, 1500, Color.BLUE);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Watermark activity = loaded(photo);
        String saved = new File(PreferenceUtil.getTargetFolder(), "beach_wm.jpg").getPath();

        save(activity, "beach_wm.jpg");
        // EXIF copying is off by default, so the first save carries no make tag.
        assertNull(new ExifInterface(saved).getAttribute(ExifInterface.TAG_MAKE));

        PreferenceUtil.saveEnableEXIF(true);
        save(activity, "beach_wm.jpg");
        ExifInterface copied = new ExifInterface(saved);
        assertEquals("TestCam", copied.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("2026:01:02 03:04:05", copied.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("6", copied.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    @Test
    public void aPictureWatermarkKeepsItsTransparency() throws Exception {
        Watermark activity = loaded(photo("beach.jpg", 2000, 1500, Color.BLUE));
        // The image radio button switches to a picture watermark. The alpha of 100 set next is
        // applied when that picture is drawn on the photo.
        activity.findViewById(R.id.rdImage).performClick();
        ((SeekBar) activity.findViewById(R.id.seekAlpha)).setProgress(100);

        Bitmap saved = save(activity, "beach_wm.jpg");

        // Maps point 64,64 of the watermark into the 2000-wide saved photo, so the pixel there can
        // be compared with the expected blended colour.
        float[] centre = toPhoto(activity, 2000, 64, 64);
        assertTrue(isNear(saved.getPixel((int) centre[0], (int) centre[1]), Color.rgb(100, 60, 155)));
    }

    @Test
    public void saveWithNoPhotoWritesAndReportsNothing() throws Exception {
        Watermark activity = startWatermark().get();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();

        String[] files = new File(PreferenceUtil.getTargetFolder()).list();
        // The target folder may not exist at all, so null counts as empty.
        assertTrue(files == null || files.length == 0);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Processing ...", shadowOf(latest).getTitle());
        // The progress dialog is created but closed, and neither a toast nor a media scan follows.
        assertFalse(latest.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}

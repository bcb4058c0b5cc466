/*
 * Robolectric tests that drive the secondary screens as Watermark opens them. Each test takes the
 * intent Watermark started, builds the target activity from it, works its views, and passes the
 * activity's result back with receiveResult. They cover one and several photos picked through
 * SelectImage, font and text colour in Editor, stroke colour in ColorPicker, and the app name on
 * About.
 */
package com.calridex.watermark;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calridex.watermark.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

import static com.calridex.watermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SelectImage, Editor, ColorPicker and About, as the user reaches them from Watermark. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Menu Add, a button of SelectImage, and the picker's answer handed back to Watermark. */
    private static void pickThroughSelectImage(Watermark activity, int button, Intent picked) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        Intent toSelectImage = shadowOf(activity).getNextStartedActivity();
        SelectImage selectImage = Robolectric.buildActivity(SelectImage.class, toSelectImage).setup().get();
        selectImage.findViewById(button).performClick();
        // SelectImage starts a chooser. The ACTION_GET_CONTENT request inside it is its
        // EXTRA_INTENT, whose type and multiple flag are checked against the button pressed.
        Intent chooser = shadowOf(selectImage).getNextStartedActivity();
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", getContent.getType());
        assertEquals(button == R.id.btnSeveralPhotos, getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Stands in for the system picker by answering the chooser with the given intent;
        // SelectImage turns that into its own result and finishes.
        shadowOf(selectImage).receiveResult(chooser, Activity.RESULT_OK, picked);

        assertTrue(selectImage.isFinishing());
        // Whatever SelectImage set, including a cancel code, reaches Watermark unchanged.
        shadowOf(activity).receiveResult(toSelectImage, shadowOf(selectImage).getResultCode(), shadowOf(selectImage).getResultIntent());
        idle();
    }

    @Test
    public void addOnePhotoShowsItWithItsPathsAndResolution() throws Exception {
        Watermark activity = startWatermark().get();
        File photo = photo("beach.jpg", 2000, 1500, Color.BLUE);

        // A single pick carries a file Uri in data, which SelectImage returns as it is.
        pickThroughSelectImage(activity, R.id.btnOnePhoto, new Intent().setData(Uri.fromFile(photo)));

        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgBase)).getDrawable()).getBitmap();
        // The preview is 500 wide, while the resolution line gives the original 2000 by 1500.
        assertEquals(500, preview.getWidth());
        assertNotNull(((ImageView) activity.findViewById(R.id.imgTop)).getDrawable());
        assertEquals("Source: " + photo.getPath(), ((TextView) activity.findViewById(R.id.txtPath)).getText().toString());
        assertEquals("Target: " + PreferenceUtil.getTargetFolder() + "/", ((TextView) activity.findViewById(R.id.txtTargetPath)).getText().toString());
        assertEquals("Resolution: 2000 x 1500", ((TextView) activity.findViewById(R.id.txtResolution)).getText().toString());
    }

    @Test
    public void addSeveralPhotosSavesEachWithTheWatermark() throws Exception {
        // Batch tasks run on the calling thread, so the saved files exist when the loop below
        // reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Watermark activity = startWatermark().get();
        addPhoto(activity, photo("first-loaded.jpg", 2000, 1500, Color.BLUE));
        Intent picked = new Intent();
        // Two file Uris in ClipData, the form a multi-select answer takes. SelectImage turns them
        // into paths, and their saved names become one_wm.jpg and two_wm.jpg.
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(photo("one.jpg", 1500, 2000, Color.BLUE)));
        clip.addItem(new ClipData.Item(Uri.fromFile(photo("two.jpg", 1500, 2000, Color.BLUE))));
        picked.setClipData(clip);

        pickThroughSelectImage(activity, R.id.btnSeveralPhotos, picked);

        for (String name : new String[] {"one_wm.jpg", "two_wm.jpg"}) {
            Bitmap saved = BitmapFactory.decodeFile(new File(PreferenceUtil.getTargetFolder(), name).getPath());
            // Each saved file keeps the 1500 width of its source.
            assertEquals(1500, saved.getWidth());
            assertWatermarkOnPhoto(activity, saved);
        }
    }

    @Test
    public void editorFontAndColourAreWhatWatermarkDrawsWithAfterItResumes() throws Exception {
        ActivityController<Watermark> controller = startWatermark();
        Watermark activity = controller.get();
        addPhoto(activity, photo("beach.jpg", 2000, 1500, Color.BLUE));

        activity.findViewById(R.id.btnFont).performClick();
        // Pausing first means the later resume is when Watermark redraws with the saved font and
        // colour.
        controller.pause();
        Editor editor = Robolectric.buildActivity(Editor.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView fonts = editor.findViewById(R.id.lstFonts);
        assertEquals("Default", fonts.getItemAtPosition(0));
        int serif = 0;
        // The font is found by its listed name, because its position depends on what assets/fonts
        // holds.
        while (!"dejavu serif".equals(fonts.getItemAtPosition(serif)))
            serif++;
        shadowOf(fonts).performItemClick(serif);
        editor.findViewById(R.id.btnTextColor).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The picker opens with the saved text colour, which is white before any change.
        assertEquals(Color.WHITE, pick.getIntExtra("color", 0));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("color", Color.RED));
        controller.resume();

        assertEquals("dejavu serif", PreferenceUtil.getFontName());
        assertEquals(Color.RED, PreferenceUtil.getColor());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/dejavu_serif.ttf"));
        paint.setTextSize(100);
        Rect bounds = new Rect();
        paint.getTextBounds("Watermark", 0, 9, bounds);
        // The expected width is the text bounds in the chosen font at size 100, plus 150, so only
        // the font choice decides it.
        assertEquals(bounds.width() + 150, watermark(activity).getWidth());
        // Red present and white absent show that the new colour replaced the old one.
        assertTrue(hasColor(watermark(activity), Color.RED));
        assertFalse(hasColor(watermark(activity), Color.WHITE));
    }

    @Test
    public void colorPickerHandsBackTheUserColourForTheStroke() throws Exception {
        Watermark activity = startWatermark().get();
        activity.findViewById(R.id.btnPickStrokeColor).performClick();
        Intent toPicker = shadowOf(activity).getNextStartedActivity();
        ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, toPicker).setup().get();
        // Watermark hands over the current stroke colour, blue here, and both the swatch and the
        // blue bar show it.
        assertEquals(Color.BLUE, ((ColorDrawable) picker.findViewById(R.id.viewColor).getBackground()).getColor());
        assertEquals(255, ((SeekBar) picker.findViewById(R.id.seekBlue)).getProgress());

        ((SeekBar) picker.findViewById(R.id.seekRed)).setProgress(200);
        ((SeekBar) picker.findViewById(R.id.seekBlue)).setProgress(40);
        // Green stays at 0 from the blue start, so the result is rgb(200, 0, 40).
        picker.findViewById(R.id.btnOk).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passing the picker's result to Watermark is what stores it as the stroke colour.
        shadowOf(activity).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(Color.rgb(200, 0, 40), PreferenceUtil.getStrokeColor());

        // A second picker built from the same intent shows that Back leaves RESULT_CANCELED.
        ColorPicker cancelled = Robolectric.buildActivity(ColorPicker.class, toPicker).setup().get();
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void aboutOpensFromTheMenuWithTheAppName() throws Exception {
        Watermark activity = startWatermark().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent toAbout = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), toAbout.getComponent().getClassName());

        About about = Robolectric.buildActivity(About.class, toAbout).setup().get();
        ArrayList<View> texts = new ArrayList<View>();
        // Finds every view whose text contains "Watermark", then requires one whose text is
        // exactly that.
        about.getWindow().getDecorView().findViewsWithText(texts, "Watermark", View.FIND_VIEWS_WITH_TEXT);
        boolean named = false;
        for (View text : texts)
            named |= "Watermark".equals(((TextView) text).getText().toString());
        assertTrue(named);
    }
}

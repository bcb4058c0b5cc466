package com.calridex.watermark;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calridex.watermark.util.PreferenceUtil;
import com.calridex.watermark.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.IntPredicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: a clean start, a photo on the device, and loading it as the app does. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Points Util at this test's application and clears the saved preferences. PreferenceUtil keeps
     * the first context it ever saw, so they are cleared through that one.
     */
    static void resetPreferences() throws Exception {
        Util.getInstance(RuntimeEnvironment.getApplication());
        Field field = PreferenceUtil.class.getDeclaredField("context");
        field.setAccessible(true);
        ((Context) field.get(null)).getSharedPreferences(PreferenceUtil.PREFS_PRIVATE, Context.MODE_PRIVATE)
                .edit().clear().commit();
        PreferenceUtil.saveTargetFolder(new File(Environment.getExternalStorageDirectory(), "Watermark").getPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<Watermark> startWatermark() throws Exception {
        resetPreferences();
        grantStorage();
        ActivityController<Watermark> controller = Robolectric.buildActivity(Watermark.class).setup();
        idle();
        return controller;
    }

    /** A JPEG photo of one colour in DCIM. */
    static File photo(String name, int width, int height, int color) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Menu Add, and the one photo SelectImage hands back. */
    static void addPhoto(Activity activity, File photo) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    /** The watermark bitmap that imgTop shows. */
    static Bitmap watermark(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgTop)).getDrawable()).getBitmap();
    }

    static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** Sends a touch with one pointer per x, y pair. */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Whether the bitmap has a pixel of about this colour, drawn at least half opaque. */
    static boolean hasColor(Bitmap bitmap, int color) {
        return hasPixel(bitmap, pixel -> Color.alpha(pixel) > 128 && isNear(pixel, color));
    }

    /** Maps a point of the watermark bitmap to the full-size photo, through the two views. */
    static float[] toPhoto(Activity activity, int photoWidth, float x, float y) {
        ImageView imgBase = activity.findViewById(R.id.imgBase);
        Matrix inverse = new Matrix();
        imgBase.getImageMatrix().invert(inverse);
        Matrix matrix = new Matrix(((ImageView) activity.findViewById(R.id.imgTop)).getImageMatrix());
        matrix.postConcat(inverse);
        float sample = (float) photoWidth / ((BitmapDrawable) imgBase.getDrawable()).getBitmap().getWidth();
        matrix.postScale(sample, sample);
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    /**
     * Checks the saved blue photo against the white text watermark: where the preview shows its
     * ink the photo is light, and where it is clear the photo stays blue.
     */
    static void assertWatermarkOnPhoto(Activity activity, Bitmap saved) {
        Bitmap mark = watermark(activity);
        int inked = 0;
        int clear = 0;
        for (int y = 2; y < mark.getHeight() - 2; y += 3) {
            for (int x = 2; x < mark.getWidth() - 2; x += 3) {
                int alpha = Color.alpha(mark.getPixel(x, y));
                boolean uniform = true;
                for (int i = -2; i <= 2; i++)
                    uniform &= Color.alpha(mark.getPixel(x + i, y - i)) == alpha && Color.alpha(mark.getPixel(x + i, y + i)) == alpha;
                float[] point = toPhoto(activity, saved.getWidth(), x + 0.5f, y + 0.5f);
                if (!uniform || point[0] < 0 || point[1] < 0 || point[0] >= saved.getWidth() || point[1] >= saved.getHeight())
                    continue;
                int red = Color.red(saved.getPixel((int) point[0], (int) point[1]));
                if (alpha == 200) {
                    assertTrue(red > 150);
                    inked++;
                } else if (alpha == 0) {
                    assertTrue(red < 60);
                    clear++;
                }
            }
        }
        assertTrue(inked > 20 && clear > 20);
    }

    /** Whether the bitmap has a pixel of this alpha. */
    static boolean hasAlpha(Bitmap bitmap, int alpha) {
        return hasPixel(bitmap, pixel -> Color.alpha(pixel) == alpha);
    }

    private static boolean hasPixel(Bitmap bitmap, IntPredicate test) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (test.test(bitmap.getPixel(x, y)))
                    return true;
            }
        }
        return false;
    }

    static boolean isNear(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }
}

/*
 * Draws a CustomImageView holding an all-white 500 by 500 bitmap into an offscreen bitmap and
 * checks where pure black pixels land. Every black pixel must lie in the band from x 100 to 399 at
 * y 300 or below. There must be more than 100 of them, and the point 50,50 must stay white.
 */
package com.calridex.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CustomImageViewTest {

    @Test
    public void drawsItsTextBlockOverItsImage() {
        CustomImageView view = new CustomImageView(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        view.setImageBitmap(image);
        // Exact measure specs and the layout call fix the view at 500 by 500, so the pixel bounds
        // checked below are absolute.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 500);
        Bitmap shown = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);

        view.draw(new Canvas(shown));

        int black = 0;
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 500; x++) {
                if (shown.getPixel(x, y) == Color.BLACK) {
                    assertTrue(x >= 100 && x < 400 && y >= 300);
                    black++;
                }
            }
        }
        assertTrue(black > 100);
        assertEquals(Color.WHITE, shown.getPixel(50, 50));
    }
}

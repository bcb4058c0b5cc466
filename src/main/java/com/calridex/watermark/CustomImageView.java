/*
 * Draws a fixed block of black text with a cyan shadow on top of the image this view shows. Each
 * constructor builds a TextView that holds sample text at (100, 300). onDraw uses that field only
 * as a non-null check. It then lays out and draws its own hard-coded string at the same offset.
 */
package com.calridex.watermark;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomImageView extends ImageView implements View.OnTouchListener{

	private TextView txtWatermark;

	public CustomImageView(Context context) {
		super(context);
		this.txtWatermark = new TextView(context);
		txtWatermark.setText("Sample Watermark");
		txtWatermark.setX(100);
		txtWatermark.setY(300);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.txtWatermark = new TextView(context, attrs);
		txtWatermark.setText("Sample Watermark");
		txtWatermark.setX(100);
		txtWatermark.setY(300);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.txtWatermark = new TextView(context, attrs, defStyleAttr);
		txtWatermark.setText("Sample Watermark");
		txtWatermark.setX(100);
		txtWatermark.setY(300);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.txtWatermark = new TextView(context, attrs, defStyleAttr, defStyleRes);
		txtWatermark.setText("Sample Watermark");
		txtWatermark.setX(100);
		txtWatermark.setY(300);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The field is only tested here. The text that is drawn comes from the StaticLayout below,
		// not from the TextView.
		if (txtWatermark != null) {
			TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			tp.setColor(Color.BLACK);
			tp.setTextSize(30);
			tp.setShadowLayer(5, 2, 2, Color.CYAN);

			// Wraps the string into lines at most 300 pixels wide, with normal line spacing
			// (multiplier 1.0, no extra spacing) and no font padding.
			StaticLayout sl = new StaticLayout("This is the first sample text which will be wrapped within the text box.", tp, 300, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

			// Saving and restoring around the translation keeps the shift to (100, 300) from
			// carrying over to anything drawn on this canvas later.
			canvas.save();
			canvas.translate(100, 300);
			sl.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Returning false leaves every touch event unconsumed, so it passes on to other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}

/*
 * Lays a text or picture watermark over a photo, lets the user place it by touch and by sliders,
 * and writes the merged image through Util.saveImage. The photo sits in imgBase and the watermark
 * bitmap bmpTop in imgTop. The shared matrix field holds the watermark's placement: onTouch and
 * the size and rotation bars change it, and the save tasks pass it on. Styling (type, text, font,
 * colors, stroke, shadow) is kept in PreferenceUtil and read back on each redraw, while alpha also
 * lives in a field. Picked pictures arrive in onActivityResult, which calls loadImage or
 * loadTopImage to rebuild the layers, and saving runs off the UI thread in SaveTask, or in
 * SaveBatchTask for a list of files.
 */
package com.calridex.watermark;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.luminous.pick.CustomGallery;
import com.calridex.watermark.util.BitmapUtils;
import com.calridex.watermark.util.Constants;
import com.calridex.watermark.util.PreferenceUtil;
import com.calridex.watermark.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements OnTouchListener for both imgTop and txtWatermark, which prepareUI registers.
 */
public class Watermark extends AppCompatActivity implements OnTouchListener {

    private static final String TAG = "Watermark";
    /**
     * Request code for the SelectImage screen; its results fall to the default branch of
     * onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Request code for the system chooser that picks the watermark picture in image mode.
     */
    private static final int SELECT_PICTURE_FROM_GALLERY = 2;

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 60;
    /**
     * URI of the photo being watermarked; null until one is picked, and kept across recreation by
     * onSaveInstanceState.
     */
    private Uri selectedImageUri;
    /**
     * URI of the picture used as watermark in image mode; while it is null, a copy of the
     * quarter_pi drawable is used instead.
     */
    private Uri selectWatermarkUri;
    /**
     * Watermark bitmap shown in imgTop and handed to Util.saveImage. loadImage, loadTopImage and
     * the TextWatcher replace it, and rotateText redraws it in place.
     */
    private Bitmap bmpTop;
    /**
     * Canvas over the current text bitmap; rotateText skips its work while this is null.
     */
    private Canvas canvas;
    /**
     * Paint for the text watermark, created anew by loadImage and loadTopImage; the TextWatcher
     * renders nothing until one exists.
     */
    private Paint paint;
    private View panelType;
    private View panelTransform;
    private View panelStroke;
    private View panelShadow;
    /**
     * Last seekSize progress applied to the matrix; the size bar scales by the ratio of its new
     * progress to this value.
     */
    private int size;
    private RadioButton rdText;
    private RadioButton rdImage;
    private ImageView btnType;
    private ImageView btnTransform;
    private ImageView btnStroke;
    private ImageView btnShadow;
    private ImageView btnFont;
    private ImageView btnPickStrokeColor;
    private ImageView btnPickShadowColor;
    private ImageView imgCloseType;
    private ImageView imgCloseTransform;
    private ImageView imgCloseStroke;
    private ImageView imgCloseShadow;

    private EditText editText;
    private TextView txtWatermark;
    private SeekBar seekAlpha;
    private SeekBar seekRotate;
    private SeekBar seekSize;

    private CheckBox chkEnableShadow;
    private CheckBox chkEnableStroke;
    private SeekBar seekStrokeWidth;
    private SeekBar seekShadowRadius;
    private SeekBar seekOffsetX;
    private SeekBar seekOffsetY;
    private String selectedImagePath;
    private String selectWatermarkPath;
    private ImageView imgBase;
    private ImageView imgTop;
    /**
     * Decode subsampling factor, computed in the save tasks' onPreExecute from the source's bounds
     * and imgBase's size.
     */
    private int sampleSize = 1;
    /**
     * Dialog id shared by showDialog, onCreateDialog and removeDialog.
     */
    private final int DIALOG_RATE_APP = 6;
    /**
     * Added once to the width and once to the height of every text bitmap; the TextWatcher shows a
     * worked size.
     */
    private final int margin = 150;
    private TextView txtResolution;
    private TextView txtPath;
    private TextView txtRadius;
    private TextView txtShadowColor;
    private TextView txtXoffset;
    private TextView txtYoffset;
    private TextView txtTargetPath;
    private TextView txtStrokeColor;
    private TextView txtWidth;
    /**
     * Body text of the feedback email that reportBug prepares.
     */
    private String emailMessage = "Hi Team,\n\nHere is something I found that might help you improve the app.\n\n";
    private int orientationOriginal;
    /**
     * File name of the current photo, the part after the last path separator; SaveTask rewrites it
     * with the postfix.
     */
    private String imageName = null;
    /**
     * Interstitial shown on exit; created in onCreate and requested in onResume.
     */
    private InterstitialAd interstitial;
    /**
     * Target size for decoding the photo: imgBase's measured size, captured before its first draw,
     * with 720 × 850 as the fallback after a restore.
     */
    private int reqWidth;
    private int reqHeight;
    /**
     * imgBase's image offset {top, left} from getBitmapOffset. It is captured when a photo is
     * picked, kept across recreation, and passed to Util.saveImage.
     */
    int[] offsets = null;
    BitmapUtils.RotateBitmapResult rotateBitmapResult;


    /**
     * Builds the UI, restores the saved watermark type and wires every control. Each styling
     * control saves its value through PreferenceUtil and then redraws, since the drawing code
     * reads the values back from there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        Util.getInstance(getApplicationContext());
        // prepareUI must run first: each setOn...Listener call below is made on a view field that
        // it fills.
        prepareUI();

        // The panel listeners are empty, but setting one makes each panel clickable, so a tap on
        // an open panel is consumed by it instead of reaching the views beneath.
        panelType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        panelTransform.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        panelStroke.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        panelShadow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Watermark type: 1 = text, 2 = image
        if (PreferenceUtil.getType() == 1)
            rdText.setChecked(true); // Checked by Default
        else
            rdImage.setChecked(true);

        // Each close icon only hides its panel; the controls inside keep their state.
        imgCloseType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                panelType.setVisibility(View.GONE);
            }
        });

        imgCloseTransform.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                panelTransform.setVisibility(View.GONE);
            }
        });

        imgCloseStroke.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                panelStroke.setVisibility(View.GONE);
            }
        });

        imgCloseShadow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                panelShadow.setVisibility(View.GONE);
            }
        });

        // Each of the four toolbar buttons toggles its own panel and hides the other three, so at
        // most one panel is open at a time.
        btnType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (panelType.getVisibility() == View.VISIBLE)
                    panelType.setVisibility(View.GONE);
                else
                    panelType.setVisibility(View.VISIBLE);
                panelTransform.setVisibility(View.GONE);
                panelStroke.setVisibility(View.GONE);
                panelShadow.setVisibility(View.GONE);
            }
        });

        btnTransform.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (panelTransform.getVisibility() == View.VISIBLE)
                    panelTransform.setVisibility(View.GONE);
                else
                    panelTransform.setVisibility(View.VISIBLE);
                panelType.setVisibility(View.GONE);
                panelStroke.setVisibility(View.GONE);
                panelShadow.setVisibility(View.GONE);
            }
        });

        btnStroke.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (panelStroke.getVisibility() == View.VISIBLE)
                    panelStroke.setVisibility(View.GONE);
                else {
                    // The checkbox is refreshed from the saved preference before the panel opens.
                    // setChecked fires the listener only when the state changes, so
                    // showHideStrokeControls is called directly to match the controls either way.
                    chkEnableStroke.setChecked(PreferenceUtil.getEnableStroke());
                    showHideStrokeControls(chkEnableStroke.isChecked());
                    panelStroke.setVisibility(View.VISIBLE);
                }
                panelType.setVisibility(View.GONE);
                panelTransform.setVisibility(View.GONE);
                panelShadow.setVisibility(View.GONE);
            }
        });

        btnShadow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (panelShadow.getVisibility() == View.VISIBLE)
                    panelShadow.setVisibility(View.GONE);
                else {
                    // Same refresh as the stroke panel, applied to the shadow settings.
                    chkEnableShadow.setChecked(PreferenceUtil.getEnableShadow());
                    showHideShadowControls(chkEnableShadow.isChecked());
                    panelShadow.setVisibility(View.VISIBLE);
                }
                panelType.setVisibility(View.GONE);
                panelTransform.setVisibility(View.GONE);
                panelStroke.setVisibility(View.GONE);
            }
        });

        btnPickStrokeColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ColorPicker receives the current stroke color under "color" and returns the
                // choice under the same key; request code 12 routes it to saveStrokeColor in
                // onActivityResult.
                Intent pickColor = new Intent(Watermark.this, ColorPicker.class);
                pickColor.putExtra("color", PreferenceUtil.getStrokeColor());
                startActivityForResult(pickColor, 12);
            }
        });

        btnPickShadowColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 13 routes the picked color to saveShadowColor.
                Intent pickColor = new Intent(Watermark.this, ColorPicker.class);
                pickColor.putExtra("color", PreferenceUtil.getShadowColor());
                startActivityForResult(pickColor, 13);
            }
        });

        btnFont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In text mode Editor is started without expecting a result; onResume then
                // re-applies the saved text, which rebuilds the text bitmap. In image mode the
                // system is asked for any image to use as the watermark.
                if (PreferenceUtil.getType() == 1) {
                    Intent editor = new Intent(Watermark.this, Editor.class);
                    startActivity(editor);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Watermark Picture"),
                            SELECT_PICTURE_FROM_GALLERY);
                }
            }
        });

        chkEnableStroke.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved before rotateText runs because rotateText reads it from
                // PreferenceUtil, not from the checkbox.
                PreferenceUtil.saveEnableStroke(isChecked);
                showHideStrokeControls(isChecked);
                rotateText();
                imgTop.invalidate();
            }
        });

        chkEnableShadow.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.saveEnableShadow(isChecked);
                showHideShadowControls(isChecked);
                // Setting the alpha bar one up and then back down fires its listener twice and
                // leaves alpha where it was. With alpha 200, the first call sets alpha to 201 and
                // the second to 201 - 1 = 200. Each call redraws the watermark for the current
                // type.
                seekAlpha.setProgress(alpha + 1);
                seekAlpha.setProgress(alpha - 1);
                rotateText();
                imgTop.invalidate();
            }
        });

        seekStrokeWidth.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The width is saved before rotateText reads it back. rotateText redraws into the
                // existing bitmap without resizing it.
                PreferenceUtil.saveStrokeWidth(progress);
                rotateText();
                imgTop.invalidate();
            }
        });

        // Attached after the initial check above, so that check neither saves the type again nor
        // reloads the watermark; any exception from loadTopImage is only printed.
        rdText.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtil.saveType(1);
                    editText.setEnabled(true);
                    try {
                        loadTopImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        rdImage.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtil.saveType(2);
                    editText.setEnabled(false);
                }

                // Unlike rdText's listener, this part runs on both check and uncheck. The canvas
                // is cleared and drawn only when a text bitmap exists, and loadTopImage then
                // rebuilds bmpTop for whichever type is saved now.
                try {
                    if (canvas != null) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.drawBitmap(bmpTop, imgTop.getMatrix(), paint);
                    }
                    loadTopImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        seekAlpha.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is used directly as the 0–255 alpha taken by Paint and ImageView.
                // In text mode the view stays opaque and the alpha reaches the pixels through
                // rotateText. In image mode the view's alpha fades the picture and the bitmap is
                // set again.
                alpha = progress;
                if (PreferenceUtil.getType() == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        imgTop.setImageAlpha(255);
                    else {
                        imgTop.setAlpha(255);
                    }
                    rotateText();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        imgTop.setImageAlpha(alpha);
                    else
                        imgTop.setAlpha(alpha);
                    imgTop.setImageBitmap(bmpTop);
                }
                PreferenceUtil.saveAlpha(alpha);
                imgTop.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // size starts from the saved font size, so the first bar move scales relative to that
        // value.
        size = PreferenceUtil.getFontSize();
        seekSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 would give a scale of 0 and collapse the matrix, so values below
                // 10 are treated as 10.
                if (progress < 10)
                    progress = 10;

                // Moves apply only while no gesture runs. The pinch in onTouch sets this bar's
                // progress while mode is ZOOM, and this guard keeps that from scaling the matrix a
                // second time.
                if (mode == NONE) {
                    // The step is relative to the last applied progress: size 100 and progress 150
                    // give 1.5. If the matrix already has scale 1.5, then 1.5 × 1.5 = 2.25 exceeds
                    // 2, so the step becomes 2 / 1.5 ≈ 1.33 and the watermark ends at scale 2. The
                    // 0.2 floor works the same way.
                    float scale = (float) progress / size;
                    matrix.getValues(currentValues);
                    // Read as the length of (MSCALE_X, MSKEW_Y), as the pinch does, so a turned
                    // watermark keeps its limits.
                    currentScale = (float) Math.hypot(currentValues[Matrix.MSCALE_X], currentValues[Matrix.MSKEW_Y]);
                    if (currentScale * scale > 2)
                        scale = 2 / currentScale;
                    else if (currentScale * scale < 0.2f)
                        scale = 0.2f / currentScale;
                    // The scale pivots on imgTop's center, and size records the progress even when
                    // the step was clamped.
                    matrix.postScale(scale, scale, imgTop.getWidth() / 2, imgTop.getHeight() / 2);
                    imgTop.setImageMatrix(matrix);
                    size = progress;

                    PreferenceUtil.saveFontSize(size);
                }
            }
        });

        // The rotation bar turns the matrix by the difference between its new progress and the
        // last applied angle, about a pivot taken when the drag starts.
        seekRotate.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // offsetTopImage exists only while the bar is being dragged, so a progress change
                // without a preceding onStartTrackingTouch skips the turn but still updates
                // rotation.
                offsetTopImage = null;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The pivot is imgTop's image translation plus its top and left margin and
                // padding, taken once per drag.
                offsetTopImage = getBitmapOffset(imgTop, true);
                Log.i("offsetTopImage", "X =" + offsetTopImage[1] + " Y = " + offsetTopImage[0]);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mode == NONE) {
                    // r is the change since the last applied angle, and above 180 it is taken the
                    // other way round. Going from 10 to 350 gives r = 340, which becomes -20.
                    // Going from 350 to 10 gives r = -340, which is kept and ends at the same
                    // place as +20.
                    float r = (progress - rotation);
                    if (r > 180)
                        r = r - 360;
                    matrix.getValues(currentValues);
                    // getBitmapOffset returns {top, left}, so index 1 is the x pivot and index 0
                    // the y pivot.
                    if (offsetTopImage != null)
                        matrix.postRotate(r, offsetTopImage[1], offsetTopImage[0]);
                    imgTop.setImageMatrix(matrix);
                    // rotation is shared with the pinch gesture, which overwrites it on
                    // ACTION_POINTER_DOWN and sets it back to the bar's progress when it ends.
                    rotation = progress;
                    PreferenceUtil.saveRotation(rotation);
                }
            }
        });

        // The shadow radius, both offsets and the stroke width follow one pattern: save the value,
        // then redraw the text bitmap in place.
        seekShadowRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PreferenceUtil.saveShadowRadius(progress);
                rotateText();
                imgTop.invalidate();
            }
        });

        seekOffsetX.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offsets reach setShadowLayer as pixel offsets within the text bitmap.
                PreferenceUtil.saveXOffset(progress);
                rotateText();
                imgTop.invalidate();
            }
        });

        seekOffsetY.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PreferenceUtil.saveYOffset(progress);
                rotateText();
                imgTop.invalidate();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each keystroke rebuilds bmpTop from scratch, so the bitmap fits the new text.
            // Nothing is drawn or saved until loadImage or loadTopImage has created paint, but
            // text is kept for them.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 0) {
                    text = s.toString();
                    if (paint != null) {
                        // The font name becomes an asset name: spaces turn into underscores and
                        // the result is lowercased, so "Big Title" loads fonts/big_title.ttf. A
                        // name containing "default" keeps the current typeface, and a missing
                        // asset is only printed.
                        String name = PreferenceUtil.getFontName();
                        if (name != null && name.length() > 0) {
                            String font = name.replaceAll(" ", "_");
                            font = font.toLowerCase() + ".ttf";
                            if (font != null && !font.contains("default")) {
                                try {
                                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + font);
                                    paint.setTypeface(typeface);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Text is rendered at 100 px in each render path; the displayed size comes
                        // from the matrix scale set by the size bar and the pinch.
                        paint.setTextSize(100);
                        Rect bounds = new Rect();
                        paint.getTextBounds(text, 0, text.length(), bounds);
                        textWidth = bounds.width();
                        textHeight = bounds.height();

                        // The bitmap is the text bounds plus margin on each axis, e.g. bounds 400
                        // × 70 become 550 × 220. The spare room below and to the right holds the
                        // stroke and shadow.
                        bmpTop = Bitmap.createBitmap(textWidth + margin, textHeight + margin,
                                Config.ARGB_8888);
                        canvas = new Canvas(bmpTop);

                        // Draw Stroke
                        if (PreferenceUtil.getEnableStroke()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                imgTop.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
                            paint.setColor(PreferenceUtil.getStrokeColor());
                            paint.setStyle(Style.FILL_AND_STROKE);
                            paint.setStrokeJoin(Join.ROUND);

                            paint.setStrokeWidth(PreferenceUtil.getStrokeWidth());
                            paint.setStrokeCap(Paint.Cap.ROUND);
                            // setColor replaces the paint's alpha with the color's own, so alpha
                            // is applied after it.
                            paint.setAlpha(alpha);
                            // The baseline is placed at y = textHeight, which keeps the tops of
                            // the glyphs inside the bitmap; anything below the baseline lands in
                            // the margin.
                            canvas.drawText(text, 0, textHeight, paint);
                        }

                        // Draw Shadow
                        if (PreferenceUtil.getEnableShadow())
                            paint.setShadowLayer(PreferenceUtil.getShadowRadius(), PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(),
                                    PreferenceUtil.getShadowColor());
                        else
                            paint.setShadowLayer(0.0f, PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(), Color.MAGENTA);

                        // The shadow layer stays on the paint for later draws, including those of
                        // rotateText. A zero radius removes the shadow layer, so the disabled
                        // branch's color and offsets draw nothing.
                        paint.setStyle(Style.FILL);
                        paint.setColor(PreferenceUtil.getColor());
                        paint.setTextSize(100);

                        // In text mode the view stays opaque; transparency is carried in the
                        // pixels through the paint's alpha.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            imgTop.setImageAlpha(255);
                        else {
                            imgTop.setAlpha(255);
                        }

                        // Applied again because setColor just above reset the alpha from the
                        // color.
                        paint.setAlpha(alpha);
                        canvas.drawText(text, 0, textHeight, paint);

                        imgTop.setImageBitmap(bmpTop);

                        // The text is saved only after a render, so onResume restores the last
                        // text that was actually drawn.
                        PreferenceUtil.saveText(text);
                    }
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

        // A counter of 5 or less is incremented, so it reaches 6 and then stays there;
        // onBackPressed offers rating once it is at least 3.
        int launchCount = PreferenceUtil.getLaunchCount();
        if (launchCount <= 5) {
            PreferenceUtil.setLaunchCount(launchCount + 1);
        }

        // Build Interstitial Ad
        interstitial = new InterstitialAd(this);
        // The interstitial only gets its unit id and listener here; onResume requests the ad.
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitial.setAdListener(new MyAdListener());
    }

    /**
     * Closing the interstitial finishes the activity, completing the exit that exit() began by
     * showing it.
     */
    private class MyAdListener extends AdListener {

        public void onAdClosed() {
            super.onAdClosed();
            finish();
        }
    }

    /**
     * Looks up every view this screen uses and sets starting values before onCreate attaches
     * listeners, so none of the setText or setProgress calls here reach a listener.
     */
    private void prepareUI() {
        ImageView imgBug = (ImageView) findViewById(R.id.imgBug);
        imgBug.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportBug();
            }
        });

        btnType = (ImageView) findViewById(R.id.btnType);
        btnTransform = (ImageView) findViewById(R.id.btnTransform);
        btnStroke = (ImageView) findViewById(R.id.btnStroke);
        btnShadow = (ImageView) findViewById(R.id.btnShadow);
        rdText = (RadioButton) findViewById(R.id.rdText);
        rdImage = (RadioButton) findViewById(R.id.rdImage);
        editText = (EditText) findViewById(R.id.editText);
        // The default text is set while no TextWatcher is attached, so it is neither rendered nor
        // saved.
        editText.setText("Watermark");
        txtPath = (TextView) findViewById(R.id.txtPath);
        txtTargetPath = (TextView) findViewById(R.id.txtTargetPath);
        txtResolution = (TextView) findViewById(R.id.txtResolution);
        btnPickShadowColor = (ImageView) findViewById(R.id.btnPickShadowColor);
        btnPickStrokeColor = (ImageView) findViewById(R.id.btnPickStrokeColor);
        btnFont = (ImageView) findViewById(R.id.btnFont);

        chkEnableShadow = (CheckBox) findViewById(R.id.chkEnableShadow);
        chkEnableStroke = (CheckBox) findViewById(R.id.chkEnableStroke);
        seekOffsetX = (SeekBar) findViewById(R.id.seekOffsetX);
        seekOffsetY = (SeekBar) findViewById(R.id.seekOffsetY);
        seekStrokeWidth = (SeekBar) findViewById(R.id.seekWidth);
        seekShadowRadius = (SeekBar) findViewById(R.id.seekRadius);
        txtRadius = (TextView) findViewById(R.id.txtShadowRadius);
        txtXoffset = (TextView) findViewById(R.id.txtShadowOffsetX);
        txtYoffset = (TextView) findViewById(R.id.txtShadowOffsetY);
        txtShadowColor = (TextView) findViewById(R.id.txtShadowColor);
        txtWidth = (TextView) findViewById(R.id.txtStrokeWidth);
        txtStrokeColor = (TextView) findViewById(R.id.txtStrokeColor);

        imgCloseType = (ImageView) findViewById(R.id.imgClose);
        imgCloseTransform = (ImageView) findViewById(R.id.imgCloseTransform);
        imgCloseStroke = (ImageView) findViewById(R.id.imgCloseStroke);
        imgCloseShadow = (ImageView) findViewById(R.id.imgCloseShadow);

        panelType = findViewById(R.id.panelType);
        panelTransform = findViewById(R.id.panelTransform);
        panelStroke = findViewById(R.id.panelStroke);
        panelShadow = findViewById(R.id.panelShadow);

        imgBase = (ImageView) findViewById(R.id.imgBase);
        imgTop = (ImageView) findViewById(R.id.imgTop);
        // imgTop and txtWatermark both feed onTouch, which moves the shared matrix.
        imgTop.setOnTouchListener(this);

        seekAlpha = (SeekBar) findViewById(R.id.seekAlpha);
        seekRotate = (SeekBar) findViewById(R.id.seekRotation);
        seekSize = (SeekBar) findViewById(R.id.seekSize);

        // The stroke and shadow bars start from the saved values; their listeners are attached
        // later in onCreate.
        seekStrokeWidth.setProgress(PreferenceUtil.getStrokeWidth());
        seekShadowRadius.setProgress(PreferenceUtil.getShadowRadius());
        seekOffsetX.setProgress(PreferenceUtil.getXOffset());
        seekOffsetY.setProgress(PreferenceUtil.getYOffset());

        // Alpha is reset to 200 on each creation and written back, which replaces any alpha saved
        // earlier.
        alpha = 200;
        PreferenceUtil.saveAlpha(alpha);
        seekAlpha.setProgress(alpha);

        txtWatermark = (TextView) findViewById(R.id.txtWatermark);
        txtWatermark.setOnTouchListener(this);

        // All four panels start hidden, and the toolbar buttons open them.
        panelType.setVisibility(View.GONE);
        panelStroke.setVisibility(View.GONE);
        panelTransform.setVisibility(View.GONE);
        panelShadow.setVisibility(View.GONE);

        // The listener removes itself on the first pre-draw, so reqWidth and reqHeight hold
        // imgBase's size from its first layout; until then both are 0.
        ViewTreeObserver vto = imgBase.getViewTreeObserver();
        vto.addOnPreDrawListener(new OnPreDrawListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreDraw() {
                imgBase.getViewTreeObserver().removeOnPreDrawListener(this);
                reqHeight = imgBase.getMeasuredHeight();
                reqWidth = imgBase.getMeasuredWidth();
                return true;
            }
        });
    }

    /**
     * Scales each axis separately to the requested size, with filtering. For example, 1000 × 500
     * to 500 × 500 uses 0.5 horizontally and 1.0 vertically, so the aspect ratio changes.
     */
    private Bitmap resize(Bitmap bm, int w, int h) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth = w;
        int newHeight = h;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * Asks first: only Report builds the email, and Close just dismisses the dialog.
     */
    private void reportBug() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The message/rfc822 type lets the chooser offer email apps; the
                        // recipient, a subject carrying the app name and the emailMessage body are
                        // filled in.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback about " + getResources().getString(R.string.app_name));
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
                        sendIntent.setType("message/rfc822");
                        startActivity(sendIntent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Report A Bug");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(
                "We are committed to make this app the best Watermark app available at Play store. You can help us with your feedback, a bug / issue report or a feature request. We will get back to you real soon.")
                .setPositiveButton("Report", dialogClickListener).setNegativeButton("Close", dialogClickListener)
                .show();

    }

    /**
     * Shows or hides the stroke width and color controls together.
     */
    private void showHideStrokeControls(boolean show) {
        if (show) {
            txtWidth.setVisibility(View.VISIBLE);
            txtStrokeColor.setVisibility(View.VISIBLE);
            seekStrokeWidth.setVisibility(View.VISIBLE);
            btnPickStrokeColor.setVisibility(View.VISIBLE);
        } else {
            txtWidth.setVisibility(View.GONE);
            txtStrokeColor.setVisibility(View.GONE);
            seekStrokeWidth.setVisibility(View.GONE);
            btnPickStrokeColor.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides every shadow control (radius, both offsets, color) together.
     */
    private void showHideShadowControls(boolean show) {
        if (show) {
            txtRadius.setVisibility(View.VISIBLE);
            txtXoffset.setVisibility(View.VISIBLE);
            txtYoffset.setVisibility(View.VISIBLE);
            txtShadowColor.setVisibility(View.VISIBLE);
            btnPickShadowColor.setVisibility(View.VISIBLE);
            seekShadowRadius.setVisibility(View.VISIBLE);
            seekOffsetX.setVisibility(View.VISIBLE);
            seekOffsetY.setVisibility(View.VISIBLE);
        } else {
            txtRadius.setVisibility(View.GONE);
            txtXoffset.setVisibility(View.GONE);
            txtYoffset.setVisibility(View.GONE);
            txtShadowColor.setVisibility(View.GONE);
            btnPickShadowColor.setVisibility(View.GONE);
            seekShadowRadius.setVisibility(View.GONE);
            seekOffsetX.setVisibility(View.GONE);
            seekOffsetY.setVisibility(View.GONE);
        }
    }

    /**
     * setText fires the TextWatcher, which rebuilds the text bitmap from the current font, color
     * and text once paint exists. That is how settings saved while another screen was open show up
     * on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PreferenceUtil.getType() == 1) {
            if (editText != null)
                editText.setText(PreferenceUtil.getText());
            // In text mode the saved alpha goes into the paint; in image mode the view carries it
            // instead.
            if (paint != null)
                paint.setAlpha(PreferenceUtil.getAlpha());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imgTop.setImageAlpha(PreferenceUtil.getAlpha());
            else
                imgTop.setAlpha(PreferenceUtil.getAlpha());
        }

        // If Google Play services is missing or unusable, the library's error dialog is shown. An
        // interstitial is then requested unless one is already loaded, and any exception here is
        // only printed.
        try {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            if (errorCode != ConnectionResult.SUCCESS) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, Watermark.this, 7890);
                if (errorDialog != null)
                    errorDialog.show();
            }
            if (interstitial != null && !interstitial.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what onRestoreInstanceState needs to rebuild the screen: both URIs as strings,
        // the decode size, the matrix values and the photo offsets.
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        if (selectedImageUri != null)
            outState.putString("selectedImageUri", selectedImageUri.toString());
        if (selectWatermarkUri != null)
            outState.putString("selectWatermarkUri", selectWatermarkUri.toString());

        outState.putInt("reqWidth", reqWidth);
        outState.putInt("reqHeight", reqHeight);

        if (matrix != null && currentValues != null) {
            // currentValues also serves as scratch space elsewhere, so the values are read fresh
            // from the matrix here.
            matrix.getValues(currentValues);
            outState.putFloatArray("matrix", currentValues);
        }
        if (offsets != null)
            outState.putIntArray("offsets", offsets);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has built the views, so imgTop and the matrix already exist.
        String imgUri = savedInstanceState.getString("selectedImageUri");
        if (imgUri != null)
            selectedImageUri = Uri.parse(imgUri);

        String watermarkUri = savedInstanceState.getString("selectWatermarkUri");
        if (watermarkUri != null)
            selectWatermarkUri = Uri.parse(watermarkUri);

        reqWidth = savedInstanceState.getInt("reqWidth");
        reqHeight = savedInstanceState.getInt("reqHeight");
        // A zero size means the pre-draw listener had not run before the state was saved, so 720 ×
        // 850 is used instead.
        if (reqWidth == 0 || reqHeight == 0) {
            reqWidth = 720;
            reqHeight = 850;
        }

        // The saved placement is put back into the shared matrix and shown on imgTop before the
        // photo is reloaded.
        if (savedInstanceState.containsKey("matrix")) {
            currentValues = savedInstanceState.getFloatArray("matrix");
            matrix.setValues(currentValues);
            imgTop.setImageMatrix(matrix);
        }

        if (selectedImageUri != null)
            loadImage();

        // Restored after loadImage, which does not compute offsets itself.
        if (savedInstanceState.containsKey("offsets"))
            offsets = savedInstanceState.getIntArray("offsets");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watermark, menu);
        return true;
    }

    /**
     * Every item returns true, including unknown ones. action_add opens SelectImage for a result
     * that the default branch of onActivityResult handles, and action_save starts SaveTask.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                Intent settings = new Intent(this, GeneralSettings.class);
                startActivity(settings);
                break;

            case R.id.action_add:
                Intent selectImage = new Intent(this, SelectImage.class);
                startActivityForResult(selectImage, SELECT_PICTURE);
                break;
            case R.id.action_save:
                new SaveTask().execute();
                break;
            case R.id.action_about:
                Intent about = new Intent(this, About.class);
                startActivity(about);
                break;
            default:
                break;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_RATE_APP:
                dialog = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name)
                        .setMessage(
                                "We hope you like " + getResources().getString(R.string.app_name)
                                        + " application. Please spare a minute to rate us.")
                        .setPositiveButton("Rate", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(DIALOG_RATE_APP);
                                Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                        + Constants.APPLICATION_ID));
                                // Rate and Never Ask Again clear the flag that onBackPressed
                                // checks; Later leaves it set, so the dialog comes back on the
                                // next back press.
                                PreferenceUtil.setShowRate(false);
                                startActivity(updateIntent);
                                finish();
                            }
                        }).setNegativeButton("Never Ask Again", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_RATE_APP);
                                PreferenceUtil.setShowRate(false);
                                finish();
                            }
                        }).setNeutralButton("Later", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_RATE_APP);
                                finish();
                            }
                        }).create();
                break;
        }
        return dialog;
    }

    // These matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts; each move rebuilds the matrix from it.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * imgBase's image matrix as of the last load or save start, passed to Util.saveImage.
     */
    Matrix baseMatrix = new Matrix();

    // The touch gesture states the user can be in
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int ROTATE = 3;
    /**
     * mode is static, so it is shared by every instance of this class; the size and rotation bars
     * act only while it is NONE.
     */
    public static int mode = NONE;


    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * The pinch midpoint and pivot for scaling, also static.
     */
    public static PointF mid = new PointF();

    /**
     * An angle in degrees: during a pinch, the finger angle from when the second finger went down;
     * otherwise, the rotation bar's last applied progress.
     */
    private float rotation;
    private float newRot = 0;
    /**
     * Finger spacing when the second finger went down; the pinch scale is measured against it.
     */
    float oldDist;

    /**
     * Set when a second finger goes down and cleared on any up or new down; in this class it is
     * read only as a null check that turns pinch rotation on.
     */
    private float lastEvent[];

    /**
     * Pinch limits for the matrix scale; the size bar clamps to 0.2 and 2 instead.
     */
    private final float MIN_ZOOM = 0.1f;
    private final float MAX_ZOOM = 2f;

    private float[] matrixValues = new float[9];
    private float[] currentValues = new float[9];
    /**
     * The matrix scale, measured as the length of the first column, which stays correct when the
     * matrix is turned: scale 2 at 90° gives MSCALE_X 0 and MSKEW_Y 2, so the length is 2.
     */
    private float currentScale = 1f;
    /**
     * Alpha from 0 to 255, applied to the paint in text mode and to imgTop in image mode.
     */
    private int alpha;
    /**
     * The current watermark text, updated on each edit even before paint exists.
     */
    private String text = "Watermark";
    /**
     * Text bounds at 100 px, measured when the bitmap was built; rotateText reuses textHeight as
     * the baseline.
     */
    private int textWidth;
    private int textHeight;
    /**
     * Rotation pivot taken when the rotation bar is grabbed and cleared when it is released.
     */
    int[] offsetTopImage;

    /**
     * Tracks one- and two-finger gestures. Each move rebuilds the matrix from savedMatrix, so
     * translation, scale and angle are measured from the gesture's start instead of being added up
     * step by step.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot taken at the first finger; a drag applies the total offset from start
                // to this matrix.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture, so a remaining finger does not drag until a new
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                // A pinch used rotation for the finger angle; the rotation bar goes on from its own
                // progress.
                rotation = seekRotate.getProgress();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Two fingers closer than 10 px are not used for scaling: mode stays DRAG and the
                // first finger keeps moving the watermark.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                rotation = rotation(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // For example, a down at (100, 100) and a move to (130, 80) translate the
                    // saved matrix by (30, -20).
                    matrix.set(savedMatrix);
                    float dx = event.getX() - start.x; // create the transformation in the matrix of points
                    float dy = event.getY() - start.y;
                    matrix.postTranslate(dx, dy); // apply the translation to the matrix
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    // Moves that bring the fingers within 10 px are ignored, which also avoids a
                    // near-zero ratio.
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // With saved scale 1 and fingers 200 px apart at the start, 300 px gives
                        // 1.5 and a bar progress of 150. At 500 px the ratio 2.5 would exceed the
                        // limit, so scale becomes 2 / 1 and the progress 200.
                        float scale = (newDist / oldDist);
                        float[] values = new float[9];
                        matrix.getValues(values);
                        float x = values[Matrix.MSCALE_X];
                        float y = values[Matrix.MSKEW_Y];
                        currentScale = (float) Math.sqrt(x * x + y * y);
                        Log.i("currentScale", currentScale + "");
                        float newScale = currentScale * scale;
                        if (newScale > MAX_ZOOM) { // Upper bound set
                            scale = MAX_ZOOM / currentScale;
                        } else if (newScale < MIN_ZOOM) {
                            scale = MIN_ZOOM / currentScale;
                        }
                        matrix.postScale(scale, scale, mid.x, mid.y);
                        // The size bar and the stored font size follow the pinch as scale × 100.
                        // The bar's listener ignores this while mode is ZOOM, and size is updated
                        // so that the next bar move is relative to it.
                        seekSize.setProgress((int) ((currentScale * scale) * 100));
                        PreferenceUtil.saveFontSize((int) ((currentScale * scale) * 100));
                        size = (int) ((currentScale * scale) * 100);
                        if (lastEvent != null) {
                            newRot = rotation(event);
                            // r is the total turn since the second finger went down, applied about
                            // the view's center; rotation keeps the starting finger angle for the
                            // whole pinch.
                            float r = newRot - rotation;
                            matrix.postRotate(r, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
                            float[] vv = new float[9];
                            matrix.getValues(vv);
                            // The angle comes from MSKEW_Y (the sine) and MSCALE_X, so the uniform
                            // scale cancels out in atan2.
                            float angleSkewY = vv[Matrix.MSKEW_Y];
                            float angleScaleX = vv[Matrix.MSCALE_X];
                            // The angle is rounded to whole degrees and mapped into 0 to 360: a
                            // matrix turned by -30° reads as -30 and is stored as 330.
                            float rAngle = Math.round(Math.atan2(angleSkewY, angleScaleX) * (180 / Math.PI));
                            Log.i("Rotation", rAngle + "");
                            if (rAngle < 0) {
                                rAngle = 360 + rAngle;
                            }
                            PreferenceUtil.saveRotation(rAngle);
                            // The bar's listener skips this update while mode is ZOOM; on release
                            // the up branch takes rotation from this progress.
                            seekRotate.setProgress((int) rAngle);
                        }
                    }
                }

                break;
        }

        // The matrix is applied to whichever image view was touched, on every event, including DOWN
        // and UP. The text view only moves the shared matrix.
        if (view instanceof ImageView)
            ((ImageView) view).setImageMatrix(matrix); // display the transformation on screen
        return true; // indicate event was handled
    }

    /**
     * Calculate the degree to be rotated by.
     */
    private float rotation(MotionEvent event) {
        // Angle of the line from the second finger to the first, between -180° and 180°: fingers
        // at (100, 100) and (0, 0) give atan2(100, 100) = 45°.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        Log.i("Delta", "x = " + delta_x + " y = " + delta_y);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // For example, fingers at (0, 0) and (30, 40) are 50 px apart.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        // For example, fingers at (100, 200) and (300, 400) give (200, 300).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK results are handled; a cancelled pick changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PICTURE_FROM_GALLERY:
                // Request code 14 is handled the same way as the gallery pick.
                case 14:
                    selectWatermarkUri = intent.getData();
                    // Without a photo only the watermark layer is built.
                    if (selectedImageUri == null) {
                        try {
                            loadTopImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        loadImage();
                    break;

                case 11: // Color Picker
                    // The text color is only saved here; onResume, which runs next, re-renders the
                    // text with it through the TextWatcher.
                    int color = intent.getIntExtra("color", Color.BLACK);
                    PreferenceUtil.saveColor(color);
                    break;


                // Stroke color
                case 12:
                    int strokeColor = intent.getIntExtra("color", Color.BLACK);
                    PreferenceUtil.saveStrokeColor(strokeColor);
                    // The bar nudge redraws the watermark with the new color; the shadow checkbox
                    // listener traces how alpha ends unchanged.
                    seekAlpha.setProgress(alpha + 1);
                    seekAlpha.setProgress(alpha - 1);
                    break;

                // Shadow color
                case 13:
                    int shadowColor = intent.getIntExtra("color", Color.BLACK);
                    PreferenceUtil.saveShadowColor(shadowColor);
                    seekAlpha.setProgress(alpha + 1);
                    seekAlpha.setProgress(alpha - 1);
                    break;

                default:

                    // Results from SelectImage arrive here: actionCode 200 carries an array of
                    // file paths for a batch save, and anything else carries a single image URI.
                    int actionType = intent.getIntExtra("actionCode", 1);

                    if (actionType == 200) {
                        String[] all_path = intent.getStringArrayExtra("all_path");
                        ArrayList<CustomGallery> photos = new ArrayList<CustomGallery>();
                        // Each path becomes a CustomGallery entry holding only sdcardPath, in the
                        // order of the array.
                        for (String string : all_path) {
                            CustomGallery item = new CustomGallery();
                            item.sdcardPath = string;
                            photos.add(item);
                        }
                        SaveBatchTask saveBatchTask = new SaveBatchTask(photos);
                        saveBatchTask.execute();
                    } else {
                        selectedImageUri = intent.getData();
                        if (selectedImageUri != null) {
                            loadImage();
                            // offsets is read right after loadImage sets the new bitmap, from
                            // imgBase's current matrix and layout.
                            offsets = getBitmapOffset(imgBase, true);
                        } else
                            Toast.makeText(getApplicationContext(), "Image couldn't be loaded.", Toast.LENGTH_LONG)
                                    .show();
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds both layers for the current photo: a reduced copy of the photo in imgBase, and a
     * fresh paint and bmpTop for the saved type. getImagePath returns null while storage
     * permission is missing, and then nothing changes here until onRequestPermissionsResult calls
     * this again.
     */
    private void loadImage() {
        if (selectedImageUri != null) {
            selectedImagePath = getImagePath(selectedImageUri);
            if (selectedImagePath != null) {
                // For example, /storage/pics/beach.jpg gives the imageName beach.jpg.
                imageName = selectedImagePath.substring(selectedImagePath.lastIndexOf(File.separator) + 1);
                // The old watermark and photo bitmaps are recycled before new ones are decoded; a
                // failure while recycling the photo is only printed.
                if (bmpTop != null) {
                    bmpTop.recycle();
                    bmpTop = null;
                    System.gc();
                }
                try {
                    if (imgBase != null && imgBase.getDrawable() != null)
                        ((BitmapDrawable) imgBase.getDrawable()).getBitmap().recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The photo is decoded down toward reqWidth × reqHeight for display, and its full
                // size is read separately for the resolution label.
                Bitmap bmpBase = Util.lessResolution(selectedImagePath, reqWidth, reqHeight);
                int[] size = Util.getOriginalSize(selectedImagePath);
                txtPath.setText("Source: " + selectedImagePath);
                txtTargetPath.setText("Target: " + PreferenceUtil.getTargetFolder() + File.separator);
                txtResolution.setText("Resolution: " + size[0] + " x " + size[1]);

                paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // The text branch renders the same way as the TextWatcher; a change to how text is
                // drawn has to be made there, in loadTopImage and in rotateText as well.
                if (PreferenceUtil.getType() == 1) {
                    String name = PreferenceUtil.getFontName();
                    if (name != null && name.length() > 0) {
                        String font = name.replaceAll(" ", "_");
                        font = font.toLowerCase() + ".ttf";
                        if (font != null && !font.contains("default")) {
                            try {
                                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + font);
                                paint.setTypeface(typeface);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    paint.setTextSize(100);
                    Rect bounds = new Rect();
                    paint.getTextBounds(text, 0, text.length(), bounds);
                    textWidth = bounds.width();
                    textHeight = bounds.height();

                    bmpTop = Bitmap.createBitmap(textWidth + margin, textHeight + margin, Config.ARGB_8888);
                    canvas = new Canvas(bmpTop);

                    // Draw Stroke
                    if (PreferenceUtil.getEnableStroke()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            imgTop.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
                        paint.setColor(PreferenceUtil.getStrokeColor());
                        paint.setStyle(Style.FILL_AND_STROKE);
                        paint.setStrokeJoin(Join.ROUND);

                        paint.setStrokeWidth(PreferenceUtil.getStrokeWidth());
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setAlpha(alpha);
                        canvas.drawText(text, 0, textHeight, paint);
                    }
                    // Draw Shadow
                    if (PreferenceUtil.getEnableShadow())
                        paint.setShadowLayer(PreferenceUtil.getShadowRadius(), PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(),
                                PreferenceUtil.getShadowColor());
                    else
                        paint.setShadowLayer(0.0f, PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(), Color.MAGENTA);

                    paint.setStyle(Style.FILL);
                    paint.setColor(PreferenceUtil.getColor());
                    paint.setTextSize(100);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        imgTop.setImageAlpha(255);
                    else {
                        imgTop.setAlpha(255);
                    }

                    paint.setAlpha(alpha);
                    canvas.drawText(text, 0, textHeight, paint);

                } else {
                    // In image mode the paint stays opaque, and imgTop's alpha fades the picture
                    // instead.
                    paint.setAlpha(255);
                    if (selectWatermarkUri != null) {
                        selectWatermarkPath = getImagePath(selectWatermarkUri);
                        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                        bmpFactoryOptions.inJustDecodeBounds = false;
                        // A picture that can't be opened or decoded leaves no watermark.
                        try {
                            InputStream stream = getContentResolver().openInputStream(selectWatermarkUri);
                            bmpTop = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
                            stream.close();
                            // The decoded picture is replaced by a copy at the size that
                            // Util.getScaledDimensions returns.
                            int[] dimens = Util.getScaledDimensions(bmpTop.getWidth(), bmpTop.getHeight(), 400, false);
                            bmpTop = Bitmap.createScaledBitmap(bmpTop, dimens[0], dimens[1], false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.quarter_pi);
                        // A copy, as the resource's cached bitmap would be recycled with bmpTop
                        // on the next load.
                        bmpTop = drawable.getBitmap().copy(Config.ARGB_8888, false);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        imgTop.setImageAlpha(alpha);
                    else
                        imgTop.setAlpha(alpha);
                }
                // baseMatrix is read from imgBase right after the new bitmap is set; SaveTask
                // reads it again before saving.
                imgBase.setImageBitmap(bmpBase);
                imgBase.invalidate();
                baseMatrix = imgBase.getImageMatrix();
                baseMatrix.getValues(matrixValues);

                imgTop.setImageBitmap(bmpTop);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Image couldn't be loaded.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds only the watermark layer, without touching the photo, and shows it with the current
     * matrix so its placement is kept. Unlike loadImage it lets exceptions escape, and each caller
     * in this class wraps it.
     */
    private void loadTopImage() throws IOException {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (PreferenceUtil.getType() == 1) {
            paint.setTextSize(100);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
            textHeight = bounds.height();

            bmpTop = Bitmap.createBitmap(textWidth + margin, textHeight + margin, Config.ARGB_8888);
            canvas = new Canvas(bmpTop);

            String name = PreferenceUtil.getFontName();
            if (name != null && name.length() > 0) {
                String font = name.replaceAll(" ", "_");
                font = font.toLowerCase() + ".ttf";
                if (font != null && !font.contains("default")) {
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + font);
                    paint.setTypeface(typeface);
                }
            }
            // Draw Stroke
            if (PreferenceUtil.getEnableStroke()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    imgTop.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
                paint.setColor(PreferenceUtil.getStrokeColor());
                paint.setStyle(Style.FILL_AND_STROKE);
                paint.setStrokeJoin(Join.ROUND);

                paint.setStrokeWidth(PreferenceUtil.getStrokeWidth());
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAlpha(alpha);
                canvas.drawText(text, 0, textHeight, paint);
            }
            // Draw Shadow
            if (PreferenceUtil.getEnableShadow())
                paint.setShadowLayer(PreferenceUtil.getShadowRadius(), PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(),
                        PreferenceUtil.getShadowColor());
            else
                paint.setShadowLayer(0.0f, PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(), Color.MAGENTA);

            paint.setStyle(Style.FILL);
            paint.setColor(PreferenceUtil.getColor());
            paint.setTextSize(100);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imgTop.setImageAlpha(255);
            else {
                imgTop.setAlpha(255);
            }
            paint.setAlpha(alpha);
            canvas.drawText(text, 0, textHeight, paint);
        } else {
            paint.setAlpha(255);
            if (selectWatermarkUri != null) {
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inJustDecodeBounds = false;
                InputStream stream = getContentResolver().openInputStream(selectWatermarkUri);
                bmpTop = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
                stream.close();

                int[] dimens = Util.getScaledDimensions(bmpTop.getWidth(), bmpTop.getHeight(), 400, false);
                bmpTop = Bitmap.createScaledBitmap(bmpTop, dimens[0], dimens[1], false);
            } else {
                BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.quarter_pi);
                bmpTop = drawable.getBitmap().copy(Config.ARGB_8888, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imgTop.setImageAlpha(alpha);
            else
                imgTop.setAlpha(alpha);
        }
        imgTop.setImageBitmap(bmpTop);
        // Applying the matrix keeps the watermark's position, scale and angle on the new bitmap.
        imgTop.setImageMatrix(matrix);
    }

    /**
     * Redraws the text into the existing bitmap with the current stroke, shadow, color and alpha,
     * without resizing it. In image mode, or before any text bitmap exists, it does nothing; a
     * change of text or font needs the TextWatcher's rebuild instead.
     */
    private void rotateText() {
        if (PreferenceUtil.getType() == 1 && canvas != null) {
            // CLEAR wipes every pixel to transparent first; otherwise each redraw would stack on
            // the previous one.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.save();

            if (PreferenceUtil.getEnableStroke()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    imgTop.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
                paint.setColor(PreferenceUtil.getStrokeColor());
                // This pass draws only the outline; the fill pass below covers its inner half.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);

                paint.setStrokeWidth(PreferenceUtil.getStrokeWidth());
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAlpha(alpha);
                canvas.drawText(text, 0, textHeight, paint);
            }
            // Draw Shadow
            if (PreferenceUtil.getEnableShadow())
                paint.setShadowLayer(PreferenceUtil.getShadowRadius(), PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(),
                        PreferenceUtil.getShadowColor());
            else
                paint.setShadowLayer(0.0f, PreferenceUtil.getXOffset(), PreferenceUtil.getYOffset(), Color.MAGENTA);

            paint.setStyle(Style.FILL);
            paint.setColor(PreferenceUtil.getColor());
            paint.setAlpha(alpha);
            canvas.drawText(text, 0, textHeight, paint);
            // The paint is left opaque afterwards; the next render sets alpha again before
            // drawing.
            paint.setAlpha(255);
            canvas.restore();
        }
    }

    /**
     * Shares a saved JPEG through the system chooser, using a file URI built from the path.
     */
    private void shareImage(String path) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        Uri uri = Uri.parse("file://" + path);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share Product via:"));
    }

    @SuppressWarnings("unused")
    private void shareImages(ArrayList<Uri> uris) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, "Share images to.."));
    }

    /**
     * Returns {top, left}: the image matrix's Y translation and its X
     * translation. With includeLayout the view's top/left margin and padding are added. The layout
     * params must be MarginLayoutParams, or the cast throws.
     */
    public static int[] getBitmapOffset(ImageView img, Boolean includeLayout) {
        // For example, MTRANS_Y 40.7 and MTRANS_X 12.3 truncate to 40 and 12; with topMargin 8,
        // paddingTop 4, leftMargin 0 and paddingLeft 2, the result is {52, 14}.
        int[] offset = new int[2];
        float[] values = new float[9];

        Matrix m = img.getImageMatrix();
        m.getValues(values);

        offset[0] = (int) values[Matrix.MTRANS_Y];
        offset[1] = (int) values[Matrix.MTRANS_X];

        if (includeLayout) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
            int paddingTop = img.getPaddingTop();
            int paddingLeft = img.getPaddingLeft();

            offset[0] += lp.topMargin + paddingTop;
            offset[1] += lp.leftMargin + paddingLeft;
        }

        return offset;
    }

    /**
     * Resolves a content URI to a file path through MediaStore. Returns null while storage
     * permission is missing (after requesting it), when the first query finds no row, or when no
     * MediaStore image matches.
     */
    public String getImagePath(Uri uri) {
        String path = null;
        if (showPermissionDialog()) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                // When the resolver returns no cursor, the URI's own path is used.
                path = uri.getPath();
            } else if (cursor.moveToFirst()) {
                // The first column's value is cut after its last colon, so image:42 becomes 42,
                // which is then looked up as a MediaStore image _ID.
                String document_id = cursor.getString(0);
                document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
                cursor.close();

                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Media._ID + " = ? ", new String[] {document_id}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();
                }
            }
            // An empty cursor, of either query, is closed here.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } else {
            Toast.makeText(this, "Storage permission needed for the app to work properly.", Toast.LENGTH_LONG)
                    .show();
        }
        return path;
    }

    /**
     * Returns whether READ_EXTERNAL_STORAGE is held. When it is not, the request is started and
     * false is returned at once; the answer arrives later in onRequestPermissionsResult.
     */
    private boolean showPermissionDialog() {
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On grant the photo load is retried; if no photo has been picked yet,
                    // loadImage shows its failure toast.
                    loadImage();
                    Toast.makeText(getApplicationContext(), "Permission granted.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The rating dialog is offered only with a network, while showRate is set and after at
        // least 3 launches; otherwise exit() runs.
        if (Util.isNetworkAvailable()) {
            if (PreferenceUtil.getShowRate() && PreferenceUtil.getLaunchCount() >= 3) {
                showDialog(DIALOG_RATE_APP);
            } else {
                exit();
            }
        } else {
            exit();
        }
    }

    /**
     * A loaded interstitial is shown first; MyAdListener finishes the activity when it closes.
     */
    private void exit() {
        if (interstitial != null && interstitial.isLoaded())
            interstitial.show();
        else
            finish();
    }

    /**
     * Writes the watermarked photo to the target folder. onPreExecute gathers view state on the UI
     * thread, doInBackground builds the file name and calls Util.saveImage, and onPostExecute
     * reports or shares the result.
     */
    private class SaveTask extends AsyncTask<Void, Boolean, Boolean> {
        private ProgressDialog mProgressDialog = null;
        String outputFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(Watermark.this);
            // Cancelling the dialog cancels the task; onCancelled then runs in place of
            // onPostExecute, so nothing is reported.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Processing ...");
            mProgressDialog.setMessage("Please wait while saving image ...");
            mProgressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mProgressDialog.show();
            // These reads touch views, so they run here on the UI thread rather than in
            // doInBackground.
            baseMatrix = imgBase.getImageMatrix();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the photo's dimensions are decoded, to choose a sample size against imgBase's
            // current size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, options);
            sampleSize = Util.calculateInSampleSize(options, imgBase.getWidth(), imgBase.getHeight());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            // outputFile starts as the folder, and the file name is appended below.
            outputFile = PreferenceUtil.getTargetFolder();
            String postfix = PreferenceUtil.getPostfix();
            // The postfix goes before the extension unless the name already ends with it:
            // beach.jpg with _wm becomes beach_wm.jpg. imageName keeps the new name, so the next
            // save sees beach_wm and leaves it as it is. Names without a dot stay unchanged.
            if (postfix != null && postfix.length() > 0 && imageName != null) {
                int index = imageName.lastIndexOf(".");
                if (index != -1) {
                    String name = imageName.substring(0, index);
                    if (name != null && !name.endsWith(postfix)) {
                        String ext = imageName.substring(index + 1);
                        imageName = name + postfix + "." + ext;
                    }
                }
            }

            // With no photo loaded imageName is null, nothing is written and the task reports
            // false.
            if (imageName != null) {
                outputFile += File.separator + imageName;
                result = Util.saveImage(outputFile, selectedImagePath, sampleSize, baseMatrix, matrix, offsets, bmpTop);
                // EXIF copying is tried when enabled, and its outcome does not change the result.
                if (PreferenceUtil.getEnableEXIF()) {
                    File sourceFile = new File(selectedImagePath);
                    File destFile = new File(outputFile);
                    if (Util.copyExifData(sourceFile, destFile, null)) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Quick share takes precedence over the save confirmation and the toast. Nothing is
            // reported when nothing was written.
            if (result) {
                if (PreferenceUtil.getEnableQuickShare())
                    shareImage(outputFile);
                else {
                    if (PreferenceUtil.getSaveConfirmation()) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);

                                        intent.setDataAndType(Uri.fromFile(new File(outputFile)), "image/*");
                                        startActivity(intent);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if (dialog != null)
                                            dialog.dismiss();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Watermark.this);
                        builder.setTitle("Open Target Image");
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage("Image saved at \n" + PreferenceUtil.getTargetFolder() + "\n\n (This box can be disabled from Settings.)")
                                .setPositiveButton("View Image", dialogClickListener)
                                .setNegativeButton("Close", dialogClickListener).show();

                    } else {
                        Toast.makeText(Watermark.this, "Image Saved Successfully at \n" + PreferenceUtil.getTargetFolder(),
                                Toast.LENGTH_LONG).show();
                    }
                }

                File file = new File(PreferenceUtil.getTargetFolder());
                if (file.exists() && file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        if (file.length() > 0) {
                        }
                    }
                }
                // The media scanner is told about the new file so that other apps can find it; the
                // callback only logs.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[] {outputFile}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("Scan", path);
                            }
                        });
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel, so the dialog is dismissed here.
            super.onCancelled();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * A batch save that works the same way as SaveTask. Its onPreExecute loads the first entry
     * into imgBase before saving every entry.
     */
    private class SaveBatchTask extends AsyncTask<Void, Boolean, Boolean> {
        private ProgressDialog mProgressDialog = null;
        String outputFile = null;
        ArrayList<CustomGallery> photos;

        /**
         * Keeps the list as given; onPreExecute reads its first entry.
         */
        public SaveBatchTask(ArrayList<CustomGallery> photos) {
            this.photos = photos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(Watermark.this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Processing ...");
            mProgressDialog.setMessage("Please wait while saving images ...");
            mProgressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mProgressDialog.show();
            // photos must not be empty; only its first entry is loaded, and its preview geometry
            // serves every entry.
            selectedImagePath = photos.get(0).sdcardPath;
            if (selectedImagePath != null)
                imageName = selectedImagePath.substring(selectedImagePath.lastIndexOf(File.separator) + 1);

            Bitmap bmpBase = Util.lessResolution(selectedImagePath, reqWidth, reqHeight);
            imgBase.setImageBitmap(bmpBase);
            baseMatrix = imgBase.getImageMatrix();
            offsets = getBitmapOffset(imgBase, true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, options);
            sampleSize = Util.calculateInSampleSize(options, imgBase.getWidth(), imgBase.getHeight());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Each entry is saved as its own file, with the watermark where the first one shows it.
            // The two locals stand in for the activity's fields, which keep the entry imgBase shows.
            for (CustomGallery item : photos) {
                String selectedImagePath = item.sdcardPath;
                String imageName = selectedImagePath == null ? null
                        : selectedImagePath.substring(selectedImagePath.lastIndexOf(File.separator) + 1);
                // The same postfix rule as in SaveTask, applied to each entry's own name.
                outputFile = PreferenceUtil.getTargetFolder();
                String postfix = PreferenceUtil.getPostfix();
                if (postfix != null && postfix.length() > 0 && imageName != null) {
                    int index = imageName.lastIndexOf(".");
                    if (index != -1) {
                        String name = imageName.substring(0, index);
                        if (name != null && !name.endsWith(postfix)) {
                            String ext = imageName.substring(index + 1);
                            imageName = name + postfix + "." + ext;
                        }
                    }
                }

                if (imageName != null) {
                    outputFile += File.separator + imageName;
                    // result holds only the last entry's outcome: with three entries where only
                    // the last fails, the task reports false.
                    result = Util.saveImage(outputFile, selectedImagePath, sampleSize, baseMatrix, matrix, offsets, bmpTop);
                    if (PreferenceUtil.getEnableEXIF()) {
                        File sourceFile = new File(selectedImagePath);
                        File destFile = new File(outputFile);
                        if (Util.copyExifData(sourceFile, destFile, null)) {
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Without quick share a batch save ends silently, with no dialog, toast or media scan.
            // Quick share sends the last file, when it was written.
            if (result && PreferenceUtil.getEnableQuickShare())
                shareImage(outputFile);
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog when the batch is cancelled.
            super.onCancelled();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }
}

/*
 * Edits one colour with three seek bars, one each for red, green and blue, and a swatch view that
 * shows the current value. The colour comes in the "color" extra, or white when that is absent.
 * Every bar change rebuilds it from the current progress of all three bars and keeps its alpha. OK
 * returns whatever the field holds at that moment.
 */
package com.calridex.watermark;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

/**
 * Shows the colour given in the "color" extra and lets the user change its red, green and blue. OK
 * returns it in the "color" extra with RESULT_OK; Back cancels.
 */
public class ColorPicker extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * The colour being edited, shared by the bar listener and the OK button. Only its red, green
     * and blue parts change after onCreate.
     */
    private int color;
    private View viewColor;
    private SeekBar seekRed;
    private SeekBar seekGreen;
    private SeekBar seekBlue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        color = getIntent().getIntExtra("color", Color.WHITE);
        viewColor = findViewById(R.id.viewColor);
        seekRed = (SeekBar) findViewById(R.id.seekRed);
        seekGreen = (SeekBar) findViewById(R.id.seekGreen);
        seekBlue = (SeekBar) findViewById(R.id.seekBlue);

        // The bars are set before their listener is attached, so the given colour is kept as is.
        seekRed.setProgress(Color.red(color));
        seekGreen.setProgress(Color.green(color));
        seekBlue.setProgress(Color.blue(color));
        viewColor.setBackgroundColor(color);
        seekRed.setOnSeekBarChangeListener(this);
        seekGreen.setOnSeekBarChangeListener(this);
        seekBlue.setOnSeekBarChangeListener(this);

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("color", color);
                // setResult has to come before finish, so that the caller receives the colour with
                // RESULT_OK.
                setResult(RESULT_OK, result);
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three bars are read, not only the one that moved, so each change gives a whole
        // colour. From opaque blue, red at 200 and blue at 40 give Color.rgb(200, 0, 40).
        color = Color.argb(Color.alpha(color), seekRed.getProgress(), seekGreen.getProgress(), seekBlue.getProgress());
        viewColor.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * Lets the user choose the text watermark's font from the .ttf files under assets/fonts, plus a
 * "Default" entry, and choose its text colour through ColorPicker. Each choice goes to
 * PreferenceUtil as soon as it is made: the font on a list click, the colour when ColorPicker
 * answers OK. There is no separate save step. The screen reads preferences only to show the
 * current choices.
 */
package com.calridex.watermark;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calridex.watermark.util.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The font and text colour of the text watermark. A font is listed by the name that Watermark turns
 * back into its file name in assets/fonts (lower case, spaces as _, .ttf). Both are saved at once;
 * Watermark redraws with them when it resumes.
 */
public class Editor extends AppCompatActivity {

    /**
     * Request code that matches the ColorPicker answer in onActivityResult.
     */
    private static final int PICK_TEXT_COLOR = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        final ArrayList<String> fonts = new ArrayList<String>();
        // Default always sits at index 0, which makes it the fallback selection.
        fonts.add("Default");
        try {
            for (String file : getAssets().list("fonts")) {
                // Turns a file name into its listed name, for example dejavu_serif.ttf into
                // "dejavu serif"; the four characters removed are ".ttf".
                if (file.endsWith(".ttf"))
                    fonts.add(file.substring(0, file.length() - 4).replace('_', ' '));
            }
        } catch (IOException e) {
            // If the folder can't be listed, Default is the only entry offered.
            e.printStackTrace();
        }

        ListView lstFonts = (ListView) findViewById(R.id.lstFonts);
        lstFonts.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, fonts));
        // indexOf gives -1 for a saved name that is no longer listed, and Math.max turns that into
        // Default at 0.
        lstFonts.setItemChecked(Math.max(0, fonts.indexOf(PreferenceUtil.getFontName())), true);
        lstFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreferenceUtil.saveFontName(fonts.get(position));
            }
        });

        findViewById(R.id.btnTextColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickColor = new Intent(Editor.this, ColorPicker.class);
                pickColor.putExtra("color", PreferenceUtil.getColor());
                startActivityForResult(pickColor, PICK_TEXT_COLOR);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the saved colour unchanged. If the extra is
        // absent, the current colour is saved again.
        if (requestCode == PICK_TEXT_COLOR && resultCode == RESULT_OK && data != null) {
            PreferenceUtil.saveColor(data.getIntExtra("color", PreferenceUtil.getColor()));
        }
    }
}

/*
 * Drives GeneralSettings and its folder browser under Robolectric, checking that saved preferences
 * fill the settings controls, that each control writes its own preference back, and that a folder
 * picked in the explorer becomes the target folder. Each test first clears the preferences so
 * values from earlier tests do not carry over. The folder test also grants storage and builds a
 * small folder tree under the default target folder before opening the explorer from the settings
 * button.
 */
package com.calridex.watermark;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calridex.watermark.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.calridex.watermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GeneralSettings and its folder browser, FileExplorer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void settingsShowTheSavedValuesAndEachControlSavesItsOwn() throws Exception {
        resetPreferences();
        PreferenceUtil.saveJPEGQuality(70);
        PreferenceUtil.savePostfix("_x");
        PreferenceUtil.saveEnableDownsize(true);
        PreferenceUtil.saveMaxSize(800);
        PreferenceUtil.saveSaveConfirmation(false);
        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        SeekBar quality = settings.findViewById(R.id.seekJpegQuality);
        EditText postfix = settings.findViewById(R.id.editPostfix);
        EditText maxSize = settings.findViewById(R.id.editMaxSize);
        String help = settings.getString(R.string.jpeg_help);

        // The bar holds the quality minus 20, so the saved 70 shows as progress 50, while the
        // label shows the quality itself.
        assertEquals(50, quality.getProgress());
        assertEquals("70", text(settings.findViewById(R.id.txtJpegQualityPercent)));
        assertEquals("_x " + help, text(settings.findViewById(R.id.txtFileNamePostfixHelp)));
        assertEquals("800", text(maxSize));
        assertTrue(maxSize.isEnabled());
        assertFalse(((CheckBox) settings.findViewById(R.id.chkExifData)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.chkImageSavedConfirmation)).isChecked());
        assertEquals(PreferenceUtil.getTargetFolder(), text(settings.findViewById(R.id.txtTargetFolderPath)));

        quality.setProgress(0);
        // setProgress fires no stop-tracking callback, so the test calls it by hand before reading
        // the saved value; progress 0 gives quality 20, the same offset as above.
        shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
        assertEquals(20, PreferenceUtil.getJPEGQuality());
        // The postfix is saved and its help line redrawn on each text change, without leaving the
        // field.
        postfix.setText("_y");
        assertEquals("_y", PreferenceUtil.getPostfix());
        assertEquals("_y " + help, text(settings.findViewById(R.id.txtFileNamePostfixHelp)));
        settings.findViewById(R.id.chkExifData).performClick();
        settings.findViewById(R.id.chkEnableShare).performClick();
        settings.findViewById(R.id.chkImageSavedConfirmation).performClick();
        assertTrue(PreferenceUtil.getEnableEXIF() && PreferenceUtil.getEnableQuickShare() && PreferenceUtil.getSaveConfirmation());
        // Each pair is the typed text and the max size then read back: a plain number is saved,
        // while an empty field or a number beyond int range leaves 512.
        String[][] entries = {{"640", "640"}, {"", "512"}, {"99999999999", "512"}};
        for (String[] entry : entries) {
            maxSize.setText(entry[0]);
            assertEquals(Integer.parseInt(entry[1]), PreferenceUtil.getMaxSize());
        }
        // Downsizing was saved as on, so this click turns it off and also disables the max size
        // field.
        settings.findViewById(R.id.chkResize).performClick();
        assertFalse(PreferenceUtil.getEnableDownsize());
        assertFalse(maxSize.isEnabled());
    }

    @Test
    public void folderBrowserGoesInAndUpAndBackSavesTheTargetFolder() throws Exception {
        resetPreferences();
        grantStorage();
        File root = new File(PreferenceUtil.getTargetFolder());
        // Gives three top-level folders and one nested in b; the JPEG beside them must not be
        // listed, which is why the count below is 3.
        String[] folders = {"b", "A", "c", "b/inner"};
        for (String folder : folders)
            new File(root, folder).mkdirs();
        new File(root, "file.jpg").createNewFile();
        ActivityController<GeneralSettings> settings = Robolectric.buildActivity(GeneralSettings.class).setup();
        settings.get().findViewById(R.id.btnFileExplorer).performClick();
        ActivityController<FileExplorer> explorer =
                Robolectric.buildActivity(FileExplorer.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
        ListView names = explorer.get().findViewById(R.id.lstNames);
        TextView path = explorer.get().findViewById(R.id.txtPath);

        // Sorted, the entries are A, b, c, so position 1 below is b and position 2 is c; shown
        // paths end in a slash, unlike the saved folder checked at the end.
        assertEquals(3, names.getCount());
        assertEquals("A", names.getItemAtPosition(0));
        assertEquals("b", names.getItemAtPosition(1));
        shadowOf(names).performItemClick(1);
        assertEquals(root.getPath() + "/b/", text(path));
        assertEquals(1, names.getCount());
        assertEquals("inner", names.getItemAtPosition(0));
        explorer.get().findViewById(R.id.btnUp).performClick();
        assertEquals(root.getPath() + "/", text(path));
        assertEquals(3, names.getCount());
        shadowOf(names).performItemClick(2);

        // Back from the explorer saves the folder last clicked, c; pausing and resuming the
        // settings matches returning to them, so the path label is read after that refresh.
        explorer.get().onBackPressed();
        settings.pause().resume();

        assertEquals(root.getPath() + "/c", PreferenceUtil.getTargetFolder());
        assertEquals(root.getPath() + "/c", text(settings.get().findViewById(R.id.txtTargetFolderPath)));
    }
}

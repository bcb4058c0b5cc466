/*
 * Shows the saved general settings and writes each change back through PreferenceUtil as soon as
 * the user makes it. onCreate fills each control from PreferenceUtil before attaching its
 * listener, so loading the saved values does not save them again. The JPEG quality bar stores its
 * value offset by 20, and the postfix and maximum size are saved on each text change. The resize
 * box also turns the size field on or off. The target folder is picked in FileExplorer and read
 * again in onResume.
 */
package com.calridex.watermark;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calridex.watermark.util.PreferenceUtil;

public class GeneralSettings extends AppCompatActivity {

	private Button btnChange;
	private CheckBox chkEnableEXIF;
	private CheckBox chkResize;
	private CheckBox chkQuickShare;
	private CheckBox chkImageSavedConfirmation;
	private EditText editPostfix;
	private EditText editMaxSize;
	private TextView txtPostfixHelp;
	private TextView txtJpegQualityPercent;
	private TextView txtTargetFolderPath;
	private SeekBar seekJpegQuality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_settings);

		txtJpegQualityPercent = (TextView) findViewById(R.id.txtJpegQualityPercent);
		txtPostfixHelp = (TextView) findViewById(R.id.txtFileNamePostfixHelp);
		seekJpegQuality = (SeekBar) findViewById(R.id.seekJpegQuality);
		editPostfix = (EditText) findViewById(R.id.editPostfix);
		chkEnableEXIF = (CheckBox) findViewById(R.id.chkExifData);
		chkResize = (CheckBox) findViewById(R.id.chkResize);
		chkQuickShare = (CheckBox) findViewById(R.id.chkEnableShare);
		chkImageSavedConfirmation = (CheckBox) findViewById(R.id.chkImageSavedConfirmation);
		editMaxSize = (EditText) findViewById(R.id.editMaxSize);
		txtTargetFolderPath = (TextView) findViewById(R.id.txtTargetFolderPath);
		btnChange = (Button) findViewById(R.id.btnFileExplorer);

		btnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FileExplorer does not return the chosen folder here. It saves the folder itself
				// when the user backs out.
				Intent fileExplorer = new Intent(GeneralSettings.this, FileExplorer.class);
				startActivity(fileExplorer);
			}
		});

		//Setup initial values for all feature settings
		seekJpegQuality.setProgress(PreferenceUtil.getJPEGQuality() - 20);
		// The seek bar holds quality minus 20. A stored quality of 85 sets progress 65, and
		// progress 0 stands for quality 20.
		txtJpegQualityPercent.setText("" + PreferenceUtil.getJPEGQuality());
		editPostfix.setText(PreferenceUtil.getPostfix());
		chkEnableEXIF.setChecked(PreferenceUtil.getEnableEXIF());

		//Setup listener on all feature settings on the screen
		seekJpegQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows the drag. The value is saved once, when the drag ends in
				// onStopTrackingTouch.
				txtJpegQualityPercent.setText("" + (progress + 20));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				PreferenceUtil.saveJPEGQuality(seekBar.getProgress() + 20);
			}
		});

		// The help line is the current postfix followed by this string, and it is rebuilt on every
		// edit.
		String help = GeneralSettings.this.getResources().getString(R.string.jpeg_help);
		txtPostfixHelp.setText(editPostfix.getText().toString() + " " + help);

		editPostfix.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				txtPostfixHelp.setText(s.toString() + " " + help);
				// Saved on every keystroke, so clearing the field stores an empty postfix.
				PreferenceUtil.savePostfix(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The field is filled before its watcher is attached, so loading the value does not save
		// it again.
		editMaxSize.setText("" + PreferenceUtil.getMaxSize());
		editMaxSize.setEnabled(PreferenceUtil.getEnableDownsize());

		editMaxSize.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty or unparsable input, e.g. "12a" or a number too large for int, falls back
				// to 512, while "1024" stores 1024.
				try {
					if (s.length() > 0) {
						PreferenceUtil.saveMaxSize(Integer.parseInt(s.toString()));
					}
					else {
						PreferenceUtil.saveMaxSize(512);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					PreferenceUtil.saveMaxSize(512);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		chkEnableEXIF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.saveEnableEXIF(isChecked);
			}
		});

		chkResize.setChecked(PreferenceUtil.getEnableDownsize());

		chkResize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.saveEnableDownsize(isChecked);
				// The size field can only be edited while resizing is on, which matches the
				// enabled state set when the screen loads.
				editMaxSize.setEnabled(isChecked);
			}
		});

		chkQuickShare.setChecked(PreferenceUtil.getEnableQuickShare());

		chkQuickShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.saveEnableQuickShare(isChecked);
			}
		});

		chkImageSavedConfirmation.setChecked(PreferenceUtil.getSaveConfirmation());
		chkImageSavedConfirmation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.saveSaveConfirmation(isChecked);
			}
		});

		// Keeps the keyboard hidden when the screen opens, even though the screen has text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		}
	}

	@Override
	protected void onResume() {
		// The target folder is written by FileExplorer's onBackPressed, so it must be read again
		// each time this screen comes back to the front.
		super.onResume();
		//Called here instead of onCreate because necessary when the screen is shown again after returning from the file explorer

		txtTargetFolderPath.setText(PreferenceUtil.getTargetFolder());
	}
}

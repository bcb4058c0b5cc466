/*
 * Persists watermark appearance and output settings, plus a launch counter and a rating-prompt
 * flag, in one private SharedPreferences file named by PREFS_PRIVATE. Each key has a static reader
 * that returns the stored value or a hard-coded fallback, and a static writer that stores a new
 * value through an Editor; the two must agree on both the key and the stored type. Every method
 * goes through the single context captured when the class is initialized. If that context is null,
 * each reader returns its local default and each writer does nothing. Writers use apply, except
 * setShowRate and setLaunchCount, which use commit.
 */
package com.calridex.watermark.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

public class PreferenceUtil
{
	/**
	 * Name of the preferences file every method opens. Renaming it points all methods at a new,
	 * empty file, so each reader would fall back to its default until values are saved again.
	 */
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";


	/**
	 * Each key is the application id followed by a suffix. Because both parts are compile-time
	 * constants, the result is a constant inlined wherever it is used. Changing APPLICATION_ID
	 * changes every prefixed key, and values stored under the old keys would no longer be read.
	 */
	public static final String KEY_MAXSIZE = Constants.APPLICATION_ID + ".KEY_MAXSIZE";
	public static final String KEY_JPEG_QUALITY = Constants.APPLICATION_ID + ".KEY_JPEG_QUALITY";
	public static final String KEY_TARGET_FOLDER = Constants.APPLICATION_ID + ".KEY_TARGET_FOLDER";
	public static final String KEY_ENABLE_EXIF = Constants.APPLICATION_ID + ".KEY_ENABLE_EXIF";
	public static final String KEY_SHOW_SAVE_CONFIRMATION = Constants.APPLICATION_ID + ".KEY_SHOW_SAVE_CONFIRMATION";
	public static final String KEY_ENABLE_DOWNSIZE = Constants.APPLICATION_ID + ".KEY_ENABLE_DOWNSIZE";
	public static final String KEY_TARGET_POSTFIX = Constants.APPLICATION_ID + ".KEY_TARGET_POSTFIX";
	public static final String KEY_TEXT = Constants.APPLICATION_ID + ".KEY_TEXT";
	public static final String KEY_ENABLE_Quick_SHARE = Constants.APPLICATION_ID + ".KEY_ENABLE_Quick_SHARE";
	/**
	 * Unlike the other keys, this one has no application-id prefix. getFontSize and saveFontSize
	 * both use exactly this string, so stored font sizes are found only under it; adding a prefix
	 * would make getFontSize return its fallback of 1.
	 */
	public static final String KEY_FONT_SIZE = ".KEY_FONT_SIZE";
	public static final String KEY_FONT_NAME = Constants.APPLICATION_ID + ".KEY_FONT_NAME";
	public static final String KEY_TYPE = Constants.APPLICATION_ID + ".KEY_TYPE";
	public static final String KEY_THEME = Constants.APPLICATION_ID + ".KEY_THEME";

	public static final String KEY_ALPHA = Constants.APPLICATION_ID + ".KEY_ALPHA";
	public static final String KEY_ROTATION = Constants.APPLICATION_ID + ".KEY_ROTATION";
	public static final String KEY_FONT_COLOR = Constants.APPLICATION_ID + ".KEY_FONT_COLOR";
	public static final String KEY_STROKE_COLOR = Constants.APPLICATION_ID + ".KEY_STROKE_COLOR";
	public static final String KEY_SHADOW_COLOR = Constants.APPLICATION_ID + ".KEY_SHADOW_COLOR";
	public static final String KEY_SHADOW_RADIUS = Constants.APPLICATION_ID + ".KEY_SHADOW_RADIUS";
	public static final String KEY_SHADOW_X_OFFSET = Constants.APPLICATION_ID + ".KEY_SHADOW_X_OFFSET";
	public static final String KEY_SHADOW_Y_OFFSET = Constants.APPLICATION_ID + ".KEY_SHADOW_Y_OFFSET";
	public static final String KEY_STROKE_WIDTH = Constants.APPLICATION_ID + ".KEY_STROKE_WIDTH";
	public static final String KEY_ENABLE_STROKE = Constants.APPLICATION_ID + ".KEY_ENABLE_STROKE";
	public static final String KEY_ENABLE_SHADOW = Constants.APPLICATION_ID + ".KEY_ENABLE_SHADOW";
	public static final String KEY_IMAGE_COLOR = Constants.APPLICATION_ID + ".KEY_IMAGE_COLOR";

	/**
	 * These two keys are written with commit rather than apply; see setShowRate and
	 * setLaunchCount.
	 */
	public static final String KEY_LAUNCH_COUNT = Constants.APPLICATION_ID + ".KEY_LAUNCH_COUNT";
	public static final String KEY_SHOW_RATE = Constants.APPLICATION_ID + ".KEY_SHOW_RATE";

	/**
	 * Read once, when the class is initialized, and never reassigned because it is final. If
	 * Util.getContext() returns null at that moment, every method in this class keeps taking its
	 * no-context branch for as long as the class stays loaded.
	 */
	private static final Context context = Util.getContext();


	/**
	 * Returns 1 both when there is no context and when the key has never been written, so callers
	 * cannot tell those cases apart.
	 */
	public static int getSelectedTheme ()
	{
		int theme = 1;

		if (context != null)
		{
			// Android hands back the same SharedPreferences instance for a given file name within
			// a process. Reopening it on every call is therefore cheap, and it already reflects
			// earlier apply calls.
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			theme = prefsPrivate.getInt (KEY_THEME, 1);
		}

		return theme;
	}

	/**
	 * apply updates the in-memory values at once and writes to disk in the background. A following
	 * getSelectedTheme sees the new value even before the disk write finishes, but no success or
	 * failure is reported.
	 */
	public static void saveSelectedTheme (int theme)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_THEME, theme);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * There are two different fallbacks: null when there is no context, and the empty string when
	 * the key is absent. Callers must handle both.
	 */
	public static String getFontName ()
	{
		String fontName = null;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			fontName = prefsPrivate.getString (KEY_FONT_NAME, "");
		}

		return fontName;
	}

	/**
	 * Passing null to putString removes the key, so after saveFontName(null) a later getFontName
	 * returns the empty string.
	 */
	public static void saveFontName (String fontName)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putString (KEY_FONT_NAME, fontName);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Reads the unprefixed KEY_FONT_SIZE and falls back to 1.
	 */
	public static int getFontSize ()
	{
		int size = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			size = prefsPrivate.getInt (KEY_FONT_SIZE, 1);
		}

		return size;
	}

	public static void saveFontSize (int fontSize)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_FONT_SIZE, fontSize);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Rotation is stored with getFloat and putFloat. If the key ever held a value of another type,
	 * getFloat would throw ClassCastException; the same type rule holds for every getter and saver
	 * pair here.
	 */
	public static float getRotation ()
	{
		float rotation = 0;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			rotation = prefsPrivate.getFloat (KEY_ROTATION, 0);
		}

		return rotation;
	}

	public static void saveRotation (float rotation)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putFloat (KEY_ROTATION, rotation);
			prefsPrivateEditor.apply ();
		}
	}


	public static int getType ()
	{
		int type = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			type = prefsPrivate.getInt (KEY_TYPE, 1);
		}

		return type;
	}

	public static void saveType (int type)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_TYPE, type);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Falls back to 200 both without a context and when the key is unset.
	 */
	public static int getAlpha ()
	{
		int alpha = 200;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			alpha = prefsPrivate.getInt (KEY_ALPHA, 200);
		}

		return alpha;
	}

	public static void saveAlpha (int alpha)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_ALPHA, alpha);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Despite the generic name, this reads KEY_FONT_COLOR. The value is a packed ARGB int, so the
	 * fallback Color.WHITE is 0xFFFFFFFF, which is -1 as a signed int.
	 */
	public static int getColor ()
	{
		int color = Color.WHITE;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			color = prefsPrivate.getInt (KEY_FONT_COLOR, Color.WHITE);
		}

		return color;
	}

	/**
	 * Writes KEY_FONT_COLOR, the key that getColor reads.
	 */
	public static void saveColor (int color)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_FONT_COLOR, color);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Stroke color is a packed ARGB int; the fallback is Color.BLUE, 0xFF0000FF.
	 */
	public static int getStrokeColor ()
	{
		int color = Color.BLUE;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			color = prefsPrivate.getInt (KEY_STROKE_COLOR, Color.BLUE);
		}

		return color;
	}

	public static void saveStrokeColor (int color)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_STROKE_COLOR, color);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Shadow color falls back to Color.MAGENTA, 0xFFFF00FF, in both branches.
	 */
	public static int getShadowColor ()
	{
		int color = Color.MAGENTA;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			color = prefsPrivate.getInt (KEY_SHADOW_COLOR, Color.MAGENTA);
		}

		return color;
	}

	public static void saveShadowColor (int color)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_SHADOW_COLOR, color);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Falls back to 1 in both branches.
	 */
	public static int getStrokeWidth ()
	{
		int width = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			width = prefsPrivate.getInt (KEY_STROKE_WIDTH, 1);
		}

		return width;
	}


	public static void saveStrokeWidth (int width)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_STROKE_WIDTH, width);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Falls back to 1; the value is stored as an int, not a float.
	 */
	public static int getShadowRadius ()
	{
		int radius = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			radius = prefsPrivate.getInt (KEY_SHADOW_RADIUS, 1);
		}

		return radius;
	}


	public static void saveShadowRadius (int radius)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_SHADOW_RADIUS, radius);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Reads KEY_SHADOW_X_OFFSET and falls back to 1.
	 */
	public static int getXOffset ()
	{
		int xOffset = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			xOffset = prefsPrivate.getInt (KEY_SHADOW_X_OFFSET, 1);
		}

		return xOffset;
	}


	public static void saveXOffset (int xOffset)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_SHADOW_X_OFFSET, xOffset);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Reads KEY_SHADOW_Y_OFFSET and falls back to 1, mirroring getXOffset.
	 */
	public static int getYOffset ()
	{
		int yOffset = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			yOffset = prefsPrivate.getInt (KEY_SHADOW_Y_OFFSET, 1);
		}

		return yOffset;
	}


	public static void saveYOffset (int yOffset)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_SHADOW_Y_OFFSET, yOffset);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Falls back to 90 in both branches.
	 */
	public static int getJPEGQuality ()
	{
		int jpegQuality = 90;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			jpegQuality = prefsPrivate.getInt (KEY_JPEG_QUALITY, 90);
		}

		return jpegQuality;
	}

	public static void saveJPEGQuality (int jpegQuality)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_JPEG_QUALITY, jpegQuality);
			prefsPrivateEditor.apply ();
		}
	}


	/**
	 * Falls back to 1024 in both branches.
	 */
	public static int getMaxSize ()
	{
		int maxSize = 1024;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			maxSize = prefsPrivate.getInt (KEY_MAXSIZE, 1024);
		}

		return maxSize;
	}

	public static void saveMaxSize (int maxSize)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_MAXSIZE, maxSize);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Stored as an int with a fallback of 1, read and written only through this pair.
	 */
	public static int getImageColor ()
	{
		int imageColor = 1;

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			imageColor = prefsPrivate.getInt (KEY_IMAGE_COLOR, 1);
		}

		return imageColor;
	}

	public static void saveImageColor (int imageColor)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_IMAGE_COLOR, imageColor);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Off by default, both without a context and when the key is unset.
	 */
	public static boolean getEnableStroke ()
	{
		boolean enable = false;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			enable = prefsPrivate.getBoolean (KEY_ENABLE_STROKE, false);
		}
		return enable;
	}


	public static void saveEnableStroke (boolean enable)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_ENABLE_STROKE, enable);
			prefsPrivateEditor.apply ();
		}
	}


	public static boolean getEnableShadow ()
	{
		boolean enable = false;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			enable = prefsPrivate.getBoolean (KEY_ENABLE_SHADOW, false);
		}
		return enable;
	}


	public static void saveEnableShadow (boolean enable)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_ENABLE_SHADOW, enable);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Its saver, saveEnableEXIF, appears further down, after saveSaveConfirmation.
	 */
	public static boolean getEnableEXIF ()
	{
		boolean enableEXIF = false;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			enableEXIF = prefsPrivate.getBoolean (KEY_ENABLE_EXIF, false);
		}
		return enableEXIF;
	}

	/**
	 * Writes KEY_ENABLE_DOWNSIZE, which getEnableDownsize reads.
	 */
	public static void saveEnableDownsize (boolean enable)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_ENABLE_DOWNSIZE, enable);
			prefsPrivateEditor.apply ();
		}
	}

	public static boolean getEnableDownsize ()
	{
		boolean downsize = false;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			downsize = prefsPrivate.getBoolean (KEY_ENABLE_DOWNSIZE, false);
		}
		return downsize;
	}

	/**
	 * Reads KEY_ENABLE_Quick_SHARE, whose mixed-case suffix must match exactly in the saver.
	 */
	public static boolean getEnableQuickShare ()
	{
		boolean enableQuickShare = false;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			enableQuickShare = prefsPrivate.getBoolean (KEY_ENABLE_Quick_SHARE, false);
		}
		return enableQuickShare;
	}

	public static void saveEnableQuickShare (boolean enable)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_ENABLE_Quick_SHARE, enable);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * The two fallbacks differ: false when there is no context, but true when the key has never
	 * been written. On a fresh install with a context, this returns true.
	 */
	public static boolean getSaveConfirmation ()
	{
		boolean showSaveConfirmation = false;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			showSaveConfirmation = prefsPrivate.getBoolean (KEY_SHOW_SAVE_CONFIRMATION, true);
		}
		return showSaveConfirmation;
	}

	/**
	 * Writes the flag that getSaveConfirmation reads.
	 */
	public static void saveSaveConfirmation (boolean enable)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_SHOW_SAVE_CONFIRMATION, enable);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Pairs with getEnableEXIF and writes the same KEY_ENABLE_EXIF.
	 */
	public static void saveEnableEXIF (boolean enable)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_ENABLE_EXIF, enable);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * The two fallbacks differ: the empty string when there is no context, and "_wm" when the key
	 * is unset.
	 */
	public static String getPostfix ()
	{
		String postfix = "";

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			postfix = prefsPrivate.getString (KEY_TARGET_POSTFIX, "_wm");
		}

		return postfix;
	}

	public static void savePostfix (String postfix)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			// A null postfix is stored as the empty string. After savePostfix(null), getPostfix
			// returns "" rather than falling back to "_wm".
			prefsPrivateEditor.putString (KEY_TARGET_POSTFIX, (postfix == null) ? "" : postfix);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * The two fallbacks differ: the empty string when there is no context, and "Watermark" when
	 * the key is unset.
	 */
	public static String getText ()
	{
		String text = "";

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			text = prefsPrivate.getString (KEY_TEXT, "Watermark");
		}

		return text;
	}

	public static void saveText (String text)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			// A null text is stored as "Watermark", which matches the getter's fallback for an
			// unset key, so both cases read back the same way.
			prefsPrivateEditor.putString (KEY_TEXT, (text == null) ? "Watermark" : text);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * Without a context this returns the empty string; otherwise it returns the stored folder, or
	 * a Watermark folder under the external storage root.
	 */
	public static String getTargetFolder ()
	{
		String targetFolder = "";

		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			// Java evaluates the fallback path before getString runs, so
			// getExternalStorageDirectory is called even when a folder is already stored. For
			// example, a root reported as /sdcard yields /sdcard/Watermark.
			targetFolder = prefsPrivate.getString (KEY_TARGET_FOLDER, Environment.getExternalStorageDirectory
					().toString () + "/Watermark");
		}

		return targetFolder;
	}

	public static void saveTargetFolder (String targetFolder)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			// A null folder is replaced by the default path as it resolves now. That string is
			// stored and kept, even if the storage root is reported differently later.
			prefsPrivateEditor.putString (KEY_TARGET_FOLDER, (targetFolder == null) ? Environment
					.getExternalStorageDirectory ()
					.toString () + "/Watermark" : targetFolder);
			prefsPrivateEditor.apply ();
		}
	}

	/**
	 * commit writes to disk synchronously on the calling thread. Its boolean success result is
	 * discarded here.
	 */
	public static void setShowRate (boolean showRate)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putBoolean (KEY_SHOW_RATE, showRate);
			prefsPrivateEditor.commit ();
		}
	}

	/**
	 * Defaults to true in both branches, so the flag reads as true until setShowRate(false) is
	 * stored.
	 */
	public static boolean getShowRate ()
	{
		boolean enableDialog = true;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			enableDialog = prefsPrivate.getBoolean (KEY_SHOW_RATE, true);
		}
		return enableDialog;
	}

	/**
	 * Stores the given count as is and does no incrementing. If getLaunchCount returns 4 and the
	 * caller passes 5, the stored count becomes 5. Like setShowRate, it writes synchronously with
	 * commit.
	 */
	public static void setLaunchCount (int launchCount)
	{
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit ();
			prefsPrivateEditor.putInt (KEY_LAUNCH_COUNT, launchCount);
			prefsPrivateEditor.commit ();
		}
	}

	/**
	 * Returns 0 both without a context and before any count has been stored.
	 */
	public static int getLaunchCount ()
	{
		int launchCount = 0;
		if (context != null)
		{
			SharedPreferences prefsPrivate = context.getSharedPreferences (PREFS_PRIVATE, Context.MODE_PRIVATE);
			launchCount = prefsPrivate.getInt (KEY_LAUNCH_COUNT, 0);
		}
		return launchCount;
	}
}

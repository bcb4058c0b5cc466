package com.calridex.watermark.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Keeps the application context for PreferenceUtil and holds the bitmap, file and network helpers
 * of the watermark screen.
 */
public class Util
{
	private static final Util instance = new Util ();

	/**
	 * The EXIF tags carried from a photo to its watermarked copy. The image size tags are left out:
	 * the saved file has its own.
	 */
	private static final String[] EXIF_TAGS = {
			ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
			ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH,
			ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
			ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD};

	private Context context;

	private Util ()
	{
	}

	/**
	 * Keeps the application context of the given one. PreferenceUtil reads it once, when it is first
	 * used, so this must be called before that.
	 */
	public static Util getInstance (Context context)
	{
		instance.context = context.getApplicationContext ();
		return instance;
	}

	public static Context getContext ()
	{
		return instance.context;
	}

	public static boolean isNetworkAvailable ()
	{
		if (instance.context == null)
			return false;

		ConnectivityManager manager = (ConnectivityManager) instance.context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo () : null;
		return info != null && info.isConnected ();
	}

	/**
	 * The largest power of two that keeps the decoded width and height no smaller than asked; 1 when
	 * the picture is small already or no size is asked.
	 */
	public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;

		if (reqWidth > 0 && reqHeight > 0)
		{
			while ((options.outWidth / (inSampleSize * 2)) >= reqWidth && (options.outHeight / (inSampleSize * 2)) >= reqHeight)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes the file at the sample size that fits it to the asked size.
	 */
	public static Bitmap lessResolution (String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options ();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile (path, options);

		options.inSampleSize = calculateInSampleSize (options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile (path, options);
	}

	/**
	 * {width, height} of the picture in the file, read from its bounds alone.
	 */
	public static int[] getOriginalSize (String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options ();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile (path, options);

		return new int[] {options.outWidth, options.outHeight};
	}

	/**
	 * {width, height} fitted so that the longer side is max, with the aspect ratio kept. A picture
	 * that fits already keeps its size unless enlarge is set.
	 */
	public static int[] getScaledDimensions (int width, int height, int max, boolean enlarge)
	{
		int longer = Math.max (width, height);
		if (longer <= 0 || (longer <= max && !enlarge))
			return new int[] {width, height};

		float scale = (float) max / longer;
		return new int[] {Math.max (1, Math.round (width * scale)), Math.max (1, Math.round (height * scale))};
	}

	/**
	 * Draws the watermark onto the photo at full size where the preview shows it, and writes the
	 * result as JPEG. The preview is the photo sampled by sampleSize and drawn by baseMatrix, offset
	 * by offsets ({top, left}) inside imgBase; the watermark lies over it in imgTop, drawn by
	 * watermarkMatrix. Returns whether the file was written.
	 */
	public static boolean saveImage (String outputFile, String sourcePath, int sampleSize, Matrix baseMatrix,
									 Matrix watermarkMatrix, int[] offsets, Bitmap watermark)
	{
		BitmapFactory.Options options = new BitmapFactory.Options ();
		options.inMutable = true;
		Bitmap image = BitmapFactory.decodeFile (sourcePath, options);
		if (image == null)
			return false;

		if (watermark != null)
		{
			float[] values = new float[9];
			baseMatrix.getValues (values);
			int top = (offsets != null) ? offsets[0] : 0;
			int left = (offsets != null) ? offsets[1] : 0;
			float scale = sampleSize / values[Matrix.MSCALE_X];

			Matrix matrix = new Matrix (watermarkMatrix);
			matrix.postTranslate (-left, -top);
			matrix.postScale (scale, scale);

			// A picture watermark has its transparency on imgTop, not in its pixels.
			Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			if (PreferenceUtil.getType () == 2)
				paint.setAlpha (PreferenceUtil.getAlpha ());
			new Canvas (image).drawBitmap (watermark, matrix, paint);
		}

		if (PreferenceUtil.getEnableDownsize () && PreferenceUtil.getMaxSize () > 0)
		{
			int[] size = getScaledDimensions (image.getWidth (), image.getHeight (), PreferenceUtil.getMaxSize (), false);
			if (size[0] != image.getWidth () || size[1] != image.getHeight ())
				image = Bitmap.createScaledBitmap (image, size[0], size[1], true);
		}

		File file = new File (outputFile);
		File folder = file.getParentFile ();
		if (folder != null && !folder.exists ())
			folder.mkdirs ();

		try (FileOutputStream out = new FileOutputStream (file))
		{
			return image.compress (Bitmap.CompressFormat.JPEG, PreferenceUtil.getJPEGQuality (), out);
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			return false;
		}
	}

	/**
	 * Copies the source's EXIF tags into the saved JPEG, leaving out those named in excluded (null:
	 * none). Returns false when they could not be read or written.
	 */
	public static boolean copyExifData (File sourceFile, File destFile, List<String> excluded)
	{
		try
		{
			ExifInterface source = new ExifInterface (sourceFile.getAbsolutePath ());
			ExifInterface dest = new ExifInterface (destFile.getAbsolutePath ());
			for (String tag : EXIF_TAGS)
			{
				String value = source.getAttribute (tag);
				if (value != null && (excluded == null || !excluded.contains (tag)))
					dest.setAttribute (tag, value);
			}
			dest.saveAttributes ();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			return false;
		}
	}
}

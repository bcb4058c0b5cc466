package com.calridex.watermark.util;

public class BitmapUtils
{
	/**
	 * The result of turning a bitmap; Watermark keeps a field of this type.
	 */
	public static class RotateBitmapResult
	{
	}
}

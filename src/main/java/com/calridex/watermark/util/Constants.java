/*
 * Two compile-time constants; APPLICATION_ID prefixes nearly all PreferenceUtil preference keys.
 */
package com.calridex.watermark.util;

public class Constants {
    public static final String APPLICATION_ID = "com.calridex.watermarkfree";
    public static final boolean IsPro  = false;
}

/*
 * Reads the theme's primary colour through ThemeUtils and formats colours as hex codes for
 * display.
 */
package com.renveria.alanwalkernewalbum;

import android.content.Context;

import java.util.Locale;

/**
 * The app's theme colours
 */
public final class AppColors {

	private AppColors() { }

	/**
	 * Returns the theme's primary colour
	 */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * Returns a colour's name as its hex code, for example "#1565C0"
	 */
	public static String getColorName(Context context, int color) {
		// Masking with 0xffffff drops the alpha byte, so 0xFF1565C0 gives "#1565C0". %06X keeps
		// leading zeros, so 0xFF0000FF gives "#0000FF".
		return String.format(Locale.US, "#%06X", color & 0xffffff);
	}
}

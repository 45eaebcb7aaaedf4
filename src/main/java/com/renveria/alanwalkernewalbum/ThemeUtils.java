/*
 * Resolves theme attributes into style ids and ARGB colours. getTheme builds a derived theme, and
 * getPrimaryColor and getTintColor can then read from it. Every TypedArray is recycled right after
 * its one value is read.
 */
package com.renveria.alanwalkernewalbum;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes
 */
public final class ThemeUtils {

	private ThemeUtils() { }

	/**
	 * Returns the style a theme attribute names
	 *
	 * @return The style's resource id, or 0 when the attribute is unset
	 */
	public static int getThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references down to the final value, whose resourceId
		// names the style.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * Returns the context's theme with a style applied over it
	 */
	public static Resources.Theme getTheme(Context context, int resId) {
		// The new theme is a copy of the context's theme, so applying the style leaves the
		// context's own theme unchanged. The force flag true lets the style override attributes
		// that are already set.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(resId, true);
		return theme;
	}

	/**
	 * Returns a theme's primary colour
	 */
	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, R.attr.colorPrimary);
	}

	/**
	 * Returns a colour faded by the theme's disabled alpha, for controls that are off
	 */
	public static int getTintColor(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		// Uses 0.5 when the theme gives no disabledAlpha.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha byte is scaled. For example, alpha 0.5 turns opaque 0xFF336699 into
		// (int)(0.5 * 255) = 127, which gives 0x7F336699. The unsigned shift >>> keeps colours
		// whose top bit is set from turning negative.
		return ((int)(alpha * (color >>> 24)) << 24) | (color & 0x00ffffff);
	}

	/**
	 * Returns the colour a theme attribute holds in the context's theme
	 */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr);
	}

	/**
	 * Returns the colour of a theme attribute, or -1 when it holds none
	 */
	static int getColor(Resources.Theme theme, int attr) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}
}

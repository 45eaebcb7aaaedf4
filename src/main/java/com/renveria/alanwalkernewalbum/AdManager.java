/*
 * Gives screens two static calls, one to load ads into a layout and one to resume them. Both
 * return at once without touching the layout or any view.
 */
package com.renveria.alanwalkernewalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it shows no ad. The screen
 * keeps its calls, so an ad network can be put behind them.
 */
public final class AdManager {

	/**
	 * A private constructor, because the class only holds static calls and is never instantiated.
	 */
	private AdManager() { }

	/**
	 * Would load an ad into the layout; the stand-in leaves the layout empty
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would resume the ad views
	 */
	public static void resume() {
	}
}

/*
 * Gives every screen the same creation sequence. onCreate asks the subclass for its content view,
 * then shows or hides the support action bar and enables the up arrow only when isParentReachable
 * says so. It then posts onDelayedAdLoad about one second later, skipped if the screen is
 * finishing. onPostCreate reads the toolbar_theme attribute and, when that gives a non-zero theme,
 * passes the theme's primary and text colours to onToolbarSwatchReady. Subclasses supply content,
 * titles and navigation answers through the abstract methods, and NavigationHelper reads
 * getParentClassNamesArray to decide whether a parent is reachable.
 */
package com.renveria.alanwalkernewalbum;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content and the action bar, and tells the screen the
 * action bar's colours once it is created
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Finds out whether a screen's parents are part of the app
	 */
	static class NavigationHelper {

		/**
		 * Returns true when a class named in the activity's parent array exists
		 */
		boolean isReachable(Activity activity, String type) {
			// Only AndromoActivity subclasses expose parent names, so any other activity gives
			// false.
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
					try {
						Class.forName(className);
						// The first name that loads ends the search. An empty array, or names that
						// all fail to load, give false.
						return true;
					} catch (ClassNotFoundException e) {
						// Not in this app
					}
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the action bar is read, so the subclass's layout is in place when
		// getSupportActionBar is called.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// A theme without an action bar gives null here, and then neither show nor hide is called.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// Handler() binds to the looper of the thread running onCreate, so onDelayedAdLoad runs on
		// that thread about 1000 ms later. isFinishing skips it for a screen that closed in the
		// meantime.
		new Handler().postDelayed(new Runnable() {

			@Override
			public final void run() {
				if (!isFinishing()) onDelayedAdLoad();
			}
		}, 1000L);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the screen's onCreate, so its views are in place.
		int id = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		// A zero id means no swatch is reported, and onToolbarSwatchReady is never called for this
		// screen.
		if (id != 0) {
			android.content.res.Resources.Theme theme = ThemeUtils.getTheme(this, id);
			onToolbarSwatchReady(ThemeUtils.getPrimaryColor(theme), ThemeUtils.getColor(theme, android.R.attr.textColorPrimary));
		}
	}

	/**
	 * Sets the action bar's title
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes creating the options menu
	 *
	 * @param hideMenu Whether to hide the menu the screen inflated
	 * @return Whether to show the menu
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
		// Short-circuits: when hideMenu is true, the superclass is not consulted and false hides
		// the menu.
		return !hideMenu && super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called a short time after creation to load ads
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the action bar's background and text colours, -1 where unknown
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}
}

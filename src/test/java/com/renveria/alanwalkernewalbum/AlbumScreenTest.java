/*
 * Checks the album screen right after launch through Host: the action bar title, the row titles,
 * the empty control bar, its theme colours, and the checked modes in the options menu for the
 * built-in album. Each test builds a new Host, so the statics the constructor resets start fresh.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

	static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	/**
	 * Lays the list out and returns its rows' titles
	 */
	static String rowTitles(Audio508196 activity) {
		// Lays the list out first, since an unmeasured RecyclerView has no children.
		RecyclerView list = Host.rows(activity);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Joins the titles with ", " so that the result compares directly with a string such
			// as "A, B, C".
			titles.append(i == 0 ? "" : ", ").append(text(list.getChildAt(i), R.id.track_row_title));
		}
		return titles.toString();
	}

	@Test
	public void launchedScreenListsTheAlbumWithAnEmptyControlBar() throws Exception {
		Audio508196 activity = new Host().launch(null);
		assertEquals("New Album", activity.getSupportActionBar().getTitle());
		assertEquals("First Tone, Second Tone, Third Tone", rowTitles(activity));
		// With nothing played yet, the bar shows the placeholder title and zero times, which is
		// TimeFormatter's output for 0 ms.
		assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void controlBarTakesTheToolbarThemeColours() throws Exception {
		Audio508196 activity = new Host().launch(null);
		int primary = activity.getResources().getColor(R.color.primary);
		// The background must be a ColorDrawable for this cast to hold.
		assertEquals(primary, ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(activity.getResources().getColor(R.color.toolbar_text), ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test
	public void optionsMenuShowsTheSavedModesWithoutRefreshForTheBuiltInAlbum() throws Exception {
		Audio508196 activity = new Host().launch(null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called directly so that the checks and visibility reflect the screen's state before they
		// are read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.share).isVisible());
		// Null means the built-in album's menu has no refresh item at all, rather than a hidden
		// one.
		assertNull(menu.findItem(R.id.refresh));
	}
}

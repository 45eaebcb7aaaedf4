/*
 * Drives one launch through Host and prints the action bar title, each laid-out row's title and
 * description, and the control bar's track title and times. It asserts nothing, so only a crash
 * fails it.
 */
package com.renveria.alanwalkernewalbum;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches the manifest's launcher activity under Robolectric and
 * prints what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Null extras start the activity as the launcher would.
		Activity activity = new Host().launch(null);
		System.out.println("Action bar: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
		// Only rows that fit the 1080 by 1920 area become children, so a long list prints just its
		// visible part.
		RecyclerView list = Host.rows(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("Row " + (i + 1) + ": " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description));
		}
		System.out.println("Control bar: " + text(activity.getWindow().getDecorView(), R.id.track_title)
				+ "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
				+ " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
	}

	/**
	 * A missing view or one that is not a TextView throws here, which ends the run.
	 */
	private static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}

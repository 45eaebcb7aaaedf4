/*
 * Reads playback settings from one private shared-preferences file, where the stream mode is
 * stored under STREAM_MODE by its enum constant's name.
 */
package com.renveria.alanwalkernewalbum;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences
 */
public final class PodcastPreferences {

	private PodcastPreferences() { }

	/**
	 * Returns the saved stream mode, STREAM when none is saved
	 */
	public static StreamMode getStreamMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.renveria.alanwalkernewalbum.PodcastPreferences", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored name matches no StreamMode
		// constant.
		return StreamMode.valueOf(prefs.getString("STREAM_MODE", StreamMode.STREAM.name()));
	}
}

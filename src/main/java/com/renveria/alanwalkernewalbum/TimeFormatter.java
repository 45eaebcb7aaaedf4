/*
 * Turns millisecond positions into minute:second text, and shows negative input as 0:00.
 */
package com.renveria.alanwalkernewalbum;

import java.util.Locale;

/**
 * Formats playback times
 */
public final class TimeFormatter {

	private TimeFormatter() { }

	/**
	 * Formats a time as minutes and seconds, for example 75000 ms gives "1:15"
	 *
	 * @param ms Time in milliseconds
	 * @return The time as "m:ss"
	 */
	public static String formatTime(int ms) {
		// Seconds are truncated and minutes never roll into hours. For example, 59999 ms gives
		// "0:59" and 3725000 ms gives "62:05". Locale.US keeps the digits ASCII.
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

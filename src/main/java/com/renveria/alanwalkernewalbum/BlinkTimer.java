/*
 * Repeats a task on the creating thread's Handler by having the wrapper post itself again after
 * each run.
 */
package com.renveria.alanwalkernewalbum;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner posts runnable to start it and
 * clears running to stop it.
 */
public class BlinkTimer {

	final Handler handler = new Handler();
	long interval = 500L;
	boolean running;
	final Runnable runnable;

	public BlinkTimer(final Runnable task) {
		runnable = new Runnable() {

			@Override
			public final void run() {
				if (!running) return;
				task.run();
				// Posting after the task makes the period the task's time plus interval, e.g. a
				// 100 ms task repeats about every 600 ms.
				handler.postDelayed(this, interval);
			}
		};
	}
}

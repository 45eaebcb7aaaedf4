/*
 * Runs the deletions on AsyncTask's background thread and passes one combined result to the
 * callback once they end.
 */
package com.renveria.alanwalkernewalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true, so a call with no paths reports success.
		boolean result = true;
		for (String path : paths) {
			// A file that is already gone counts as deleted.
			File file = new File(path);
			// One failed path makes the result false, but the loop still tries the rest.
			if (!file.delete() && file.exists())
				result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null callback just drops the result.
		if (callback != null)
			callback.onDeleted(result);
	}
}

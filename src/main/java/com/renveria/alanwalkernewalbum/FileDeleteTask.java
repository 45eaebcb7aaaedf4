package com.renveria.alanwalkernewalbum;

import android.os.AsyncTask;

// STUB for the base build: replaced whole by the cache work (issue 5).
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback { void onDeleted(boolean result); }
	private final DeleteCallback callback;
	public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }
	@Override protected Boolean doInBackground(String... paths) { return false; }
}

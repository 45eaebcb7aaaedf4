package com.renveria.alanwalkernewalbum;

import android.os.AsyncTask;

// STUB for the base build: replaced whole by the track info work (issue 6).
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastMetadata> {
	public interface Callback { void onTrackInfo(ShoutcastMetadata metadata); }
	final Callback callback;
	TrackInfoTask(Callback callback) { this.callback = callback; }
	@Override protected void onPostExecute(ShoutcastMetadata m) { callback.onTrackInfo(m); }
}

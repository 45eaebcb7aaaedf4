package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the track info work (issue 6).
public class UriTask extends TrackInfoTask<String> {
	public UriTask(Callback callback) { super(callback); }
	@Override protected ShoutcastMetadata doInBackground(String... uris) { return ShoutcastMetadata.empty(); }
}

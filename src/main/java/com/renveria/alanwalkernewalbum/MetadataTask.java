package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the track info work (issue 6).
public class MetadataTask extends TrackInfoTask<String> {
	public MetadataTask(Callback callback) { super(callback); }
	@Override protected ShoutcastMetadata doInBackground(String... urls) { return ShoutcastMetadata.empty(); }
}

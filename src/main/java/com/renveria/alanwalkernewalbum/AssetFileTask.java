package com.renveria.alanwalkernewalbum;

import android.content.res.AssetFileDescriptor;

// STUB for the base build: replaced whole by the track info work (issue 6).
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetFileTask(Callback callback) { super(callback); }
	@Override protected ShoutcastMetadata doInBackground(AssetFileDescriptor... fds) { return ShoutcastMetadata.empty(); }
}

/*
 * Normalizes its single argument and picks the URL form of setDataSource for http and https or the
 * path form otherwise. The retriever is released on every path out.
 */
package com.renveria.alanwalkernewalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on the device, or of a remote track by its URL, with
 * MediaMetadataRetriever
 */
public class UriTask extends TrackInfoTask<String> {

	public UriTask(Callback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first argument is read, and any further ones are ignored.
			String uri = AudioItem.normalize(uris[0]);
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// The overload that takes request headers is needed for remote sources, and an
				// empty map adds no headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			// Any RuntimeException from normalizing, setting the source or reading the tags is
			// caught below and becomes the empty metadata.
			return readTags(retriever);
		} catch (RuntimeException e) {
			// No such file, or not a media file the retriever can read
			return ShoutcastMetadata.empty();
		} finally {
			release(retriever);
		}
	}
}

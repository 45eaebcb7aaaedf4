/*
 * Runs TrackInfoTask's background step for an asset. It points a MediaMetadataRetriever at the
 * first descriptor's byte range and hands the retriever to readTags.
 */
package com.renveria.alanwalkernewalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset with MediaMetadataRetriever, then closes the asset
 */
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetFileTask(Callback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length matter because an asset descriptor can cover a slice of a
			// larger packed file. Reading the whole descriptor would pick up other data.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever can read
			return ShoutcastMetadata.empty();
		} finally {
			// The retriever is released and the descriptor closed on every path, including the
			// empty-result one.
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				// Already read
			}
		}
	}
}

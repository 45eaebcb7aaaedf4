/*
 * Subclasses supply doInBackground for their kind of source, build the result with readTags and
 * free the retriever with release. AsyncTask then runs onPostExecute on the main thread, which
 * passes the result to the callback fixed at construction.
 */
package com.renveria.alanwalkernewalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets the info that the track info dialog shows for one track on a background thread, and
 * hands it to its callback on the main thread. A cancelled task calls back nothing.
 *
 * @param <Params> What the task reads: a stream's URL, an asset or a file's path
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

	/**
	 * Receives the track info: ShoutcastMetadata.empty() when there is nothing to show
	 */
	public interface Callback {
		void onTrackInfo(ShoutcastMetadata metadata);
	}

	private final Callback callback;

	protected TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * AsyncTask calls this only for a task that was not cancelled, and it calls onCancelled
	 * otherwise.
	 */
	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		callback.onTrackInfo(metadata);
	}

	/**
	 * Reads a file's tags in the form of a stream's status: "artist - title" as the song title,
	 * the bitrate, and online, since the file is there
	 *
	 * @param retriever Retriever whose data source is set
	 *
	 * @return The tags, or the empty metadata when the file has no title
	 */
	static ShoutcastMetadata readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// A missing or blank title yields the shared empty instance, even when an artist tag is
		// present.
		if (title == null || title.trim().length() == 0) return ShoutcastMetadata.empty();
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// Both parts are trimmed when they are joined. For example, artist " A " and title "B"
		// give "A - B", while a blank artist leaves the title alone.
		if (artist != null && artist.trim().length() > 0) title = artist.trim() + " - " + title.trim();
		int bitrate = 0;
		try {
			// The tag gives bits per second
			bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
		} catch (NumberFormatException e) {
			// No bitrate: shown as 0
		}
		// Sets online to 1 and all listener counts to 0, since a file has no server.
		return new ShoutcastMetadata(1, 0, 0, 0, 0, bitrate, title.trim());
	}

	/**
	 * Frees a retriever's native resources
	 */
	static void release(MediaMetadataRetriever retriever) {
		// The exception is swallowed, so a release in a finally block cannot replace the task's
		// result with an exception.
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing left to free
		}
	}
}

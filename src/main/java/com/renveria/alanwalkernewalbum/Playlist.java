/*
 * Holds a playlist's tracks and playing position and moves through them in track order or shuffled
 * order, under the repeat mode. PlaylistExpander builds a new playlist from parallel string
 * arrays. PlaylistLoader reads and writes a playlist as JSON in the app's files, and the loader
 * constructor copies a loaded playlist's fields. currentIndex is kept valid or -1 through
 * setCurrentIndex and getCurrentIndex. shuffleOrder is rebuilt whenever its size no longer matches
 * the tracks.
 */
package com.renveria.alanwalkernewalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, current track and modes
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: MANUAL for the user's next, AUTOMATIC at the end of a track
	 */
	public enum Advance {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * Shared by all playlists; reset replaces it, so the shuffles after that follow a new random
	 * sequence.
	 */
	private static Random random = new Random();

	public String id;
	public String name;
	public String title;
	public String artist;
	public String description;
	public String artwork;
	public String ownerClassName;
	public PlaylistSource source;
	/**
	 * Asset folder that asset tracks are relative to, or null for the assets' root
	 */
	public String folder;
	public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistExpander.ExpandState expandState;
	public int flags;
	public List<AudioItem> tracks;
	/**
	 * Track indexes in shuffled play order
	 */
	public List<Integer> shuffleOrder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * -1 means no current track; readers go through getCurrentIndex, which turns an index left out
	 * of range by a change to tracks into -1.
	 */
	private int currentIndex = -1;

	/**
	 * Package-private: outside this package, playlists come from PlaylistExpander.build or from a
	 * loader.
	 */
	Playlist() {
	}

	/**
	 * Makes the playlist a loader read from its file
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		this();
		// loader must hold a playlist, either a loaded one or the one it was built with; otherwise
		// p is null and the next line throws.
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		title = p.title;
		artist = p.artist;
		description = p.description;
		artwork = p.artwork;
		ownerClassName = p.ownerClassName;
		source = p.source;
		folder = p.folder;
		mode = p.mode;
		repeatMode = p.repeatMode;
		expandState = p.expandState;
		flags = p.flags;
		// The track list and shuffle order are shared with the loader's playlist, not copied.
		tracks = p.tracks;
		shuffleOrder = p.shuffleOrder;
		currentIndex = p.currentIndex;
	}

	/**
	 * Whether a screen's saved playlist file exists
	 *
	 * @param context The screen whose playlist is asked for
	 */
	public static boolean hasSaved(Context context) {
		// The name comes from the class of the context passed, so a context of a different class
		// looks for a different file.
		return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/**
	 * Starts a new series of shuffles
	 */
	public static void reset() {
		random = new Random();
	}

	/**
	 * Whether p is the same playlist, by its id
	 */
	public boolean matches(Playlist p) {
		// Two playlists that both have a null id count as matching.
		return p != null && ObjectUtils.equals(id, p.id);
	}

	public int size() {
		return tracks == null ? 0 : tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * Returns the track at index, or null when the index is not valid
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean canPlayAt(int index) {
		String uri = getUri(index);
		// An empty uri counts as not playable, the same as an invalid index.
		return uri != null && uri.length() > 0;
	}

	public AudioItem getCurrent() {
		return getItem(currentIndex);
	}

	/**
	 * Returns the current track's index, -1 when there is none
	 */
	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int index) {
		// An index out of range, e.g. 5 in a 3-track list, clears the current track to -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * Makes a new shuffled play order of all tracks
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>(size());
		for (int i = 0; i < size(); i++) order.add(i);
		// Every index appears once; with no tracks the order is empty.
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Returns the play order: the shuffled one in SHUFFLE mode, else the track order
	 */
	private List<Integer> order() {
		if (mode == PlaylistMode.SHUFFLE) {
			// A missing order, or one left from another track count (e.g. a 3-entry order on 4
			// tracks), is rebuilt before use.
			if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
			return shuffleOrder;
		}
		// A new list on each call, so changing it doesn't affect the playlist.
		List<Integer> order = new ArrayList<Integer>(size());
		for (int i = 0; i < size(); i++) order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; after
	 * the last track only ALL_TRACKS starts again from the first.
	 *
	 * @return The new current index, or -1 when there is no next track
	 */
	public int advance(Advance advance) {
		if (size() == 0) return -1;
		// The user's next still moves on under ONE_TRACK, and at the end it stops as OFF does.
		if (advance != Advance.MANUAL && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
			return currentIndex;
		}
		List<Integer> order = order();
		// indexOf gives -1 when there is no current track, so position 0 picks the first in play
		// order. With order [2,0,1] and current 0, position is 2, which picks track 1.
		int position = order.indexOf(getCurrentIndex()) + 1;
		if (position >= order.size()) {
			// Returning here leaves currentIndex unchanged.
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order; before the first only ALL_TRACKS goes on to the
	 * last
	 *
	 * @return The new current index, or -1 when there is no previous track
	 */
	public int previous() {
		if (size() == 0) return -1;
		List<Integer> order = order();
		// With no current track, position is -2, so this gives -1 unless ALL_TRACKS picks the last
		// in play order. With order [2,0,1] and current 2, position is -1, which wraps or stops
		// the same way.
		int position = order.indexOf(getCurrentIndex()) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Builds a playlist from the resource arrays of its tracks
	 */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String id;
		public String name;
		/**
		 * volatile so a cancel from another thread is seen at the next check inside addTracks.
		 */
		public volatile ExpandState state = ExpandState.PENDING;
		public List<AudioItem> tracks;
		public long timestamp;
		public PlaylistSource source;
		public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String title;
		public String artist;
		public String description;
		public String artwork;

		public PlaylistExpander(Context context) {
			// Stores the full class name, whereas hasSaved uses the simple name.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each entry of the arrays, which must all have the same length; the
		 * type names are ItemType constants
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Once cancelled, further calls leave the tracks and state as they are.
			if (state == ExpandState.CANCELLED) return this;
			state = ExpandState.RUNNING;
			// Earlier tracks are dropped. A null array or arrays of unequal length leave tracks
			// null, which build turns into an empty list.
			tracks = null;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				tracks = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++) {
					// A cancel part-way through returns the tracks added so far, with state
					// CANCELLED.
					if (state == ExpandState.CANCELLED) return this;
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// valueOf throws IllegalArgumentException for a name ItemType doesn't have,
					// which leaves state RUNNING.
					itemBuilder.type = AudioItem.ItemType.valueOf(types[i]);
					tracks.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = ExpandState.DONE;
			return this;
		}

		/**
		 * Folder, flags and current index are not set, so the new playlist has no current track.
		 */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.title = title;
			p.artist = artist;
			p.description = description;
			p.artwork = artwork;
			p.ownerClassName = ownerClassName;
			p.source = source;
			p.mode = mode;
			p.repeatMode = repeatMode;
			p.expandState = state;
			p.tracks = tracks != null ? tracks : new ArrayList<AudioItem>();
			// Runs after tracks is set, because shuffle takes its size from them.
			if (mode == PlaylistMode.SHUFFLE) p.shuffle();
			return p;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist file: JSON holding the playlist, its tracks and the time it
	 * was written
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING,
			RUNNING,
			DONE,
			ERROR,
			CANCELLED
		}

		/**
		 * volatile so a change made by another thread during load is seen, and load then keeps it.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * When the file was written
		 */
		public long timestampMillis;
		/**
		 * Null until load succeeds unless it was given to the constructor; write needs it set.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads a playlist file from the app's files
		 *
		 * @throws java.io.FileNotFoundException When there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			// openFileInput reads from the app's private files directory, so filename must be a
			// bare name with no path.
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A missing timestamp, playlist, mode, repeatMode or tracks, or a track without a
				// uri or type, gives ERROR; the other fields are optional.
				timestampMillis = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				// A state changed while reading, e.g. to CANCELLED, is kept rather than
				// overwritten with DONE.
				if (state == LoadState.RUNNING) state = LoadState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist with the time now
		 */
		public void write(DataOutputStream out) throws IOException {
			// The time is taken first, so timestampMillis is set even when the write fails.
			timestampMillis = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestampMillis);
				json.put("playlist", toJson(playlist));
				// out is neither flushed nor closed here, so the caller has to do that.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("title", p.title);
			json.put("artist", p.artist);
			json.put("description", p.description);
			json.put("artwork", p.artwork);
			json.put("ownerClassName", p.ownerClassName);
			json.put("folder", p.folder);
			// JSONObject.put removes the key for a null value, so null fields are left out;
			// fromJson's has checks and optString defaults cover their absence.
			json.put("source", p.source != null ? p.source.name() : null);
			json.put("mode", p.mode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("expandState", p.expandState != null ? p.expandState.name() : null);
			json.put("flags", p.flags);
			// The raw field is written, which may be past the end if tracks shrank; on load
			// setCurrentIndex turns such a value into -1.
			json.put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < p.size(); i++) {
				AudioItem item = p.tracks.get(i);
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				// Every track needs a type, or name() throws here.
				track.put("type", item.type.name());
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			// The order is saved so that a restored shuffle goes on in the same order.
			if (p.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.title = json.optString("title", null);
			p.artist = json.optString("artist", null);
			p.description = json.optString("description", null);
			p.artwork = json.optString("artwork", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			p.folder = json.optString("folder", null);
			if (json.has("source")) p.source = PlaylistSource.valueOf(json.getString("source"));
			p.mode = PlaylistMode.valueOf(json.getString("mode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			if (json.has("expandState")) p.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
			// flags is 0 when missing.
			p.flags = json.optInt("flags");
			JSONArray tracks = json.getJSONArray("tracks");
			p.tracks = new ArrayList<AudioItem>(tracks.length());
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), AudioItem.ItemType.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				p.tracks.add(item);
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				p.shuffleOrder = new ArrayList<Integer>(order.length());
				for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
			}
			// Set after the tracks so that the index is checked against the loaded track count; a
			// missing index gives -1.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}
	}
}

/*
 * Keeps one CacheItem per key (a track URI), holding its download path, status, progress and
 * merged flag. Readers go through getItem, which returns an empty item instead of null, and
 * writers go through the private entry, which creates the item on first write. setStatus also
 * notifies statusListener. newFilename picks download paths that are not yet used. mergeFrom folds
 * a newer cache into this one and deletes superseded files on a FileDeleteTask.
 */
package com.renveria.alanwalkernewalbum;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: one CacheItem per track URI. Entries are read on CacheSyncTask's thread
 * and the loader's, so they are kept in a concurrent map.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * Stands for no cache at all; AudioCacheService replaces it with a cache of its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The map is package-visible, so the loader and saver read and write entries directly.
	 * ConcurrentHashMap rejects null keys, so a null key given to a setter throws
	 * NullPointerException.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public CacheStatusListener.StatusCallback statusListener;
	public DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The entry of a key, or an empty one (not added) when there is none.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		// The fallback item is never stored, so changing its fields does not change the map. Use
		// the setters instead.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * True when the key has an entry of any kind, even one holding only a position.
	 */
	public boolean hasEntry(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the key has an entry with a download path, whether or not the file exists.
	 */
	public boolean contains(String key) {
		return getPath(key).length() > 0;
	}

	public String getPath(String key) {
		return getItem(key).filePath;
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			// Creates and stores an item on first write, so every setter called with an unknown
			// key adds an entry.
			items.put(key, item);
		}
		return item;
	}

	public void setPath(String key, String path) {
		entry(key).filePath = (path != null) ? path : "";
	}

	public void setStatus(String key, CacheItem.Status status) {
		entry(key).status = status;
		// The field is read once into a local, so a listener cleared on another thread between the
		// check and the call cannot cause a NullPointerException.
		CacheStatusListener.StatusCallback listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	public void setMerged(String key, boolean merged) {
		entry(key).merged = merged;
	}

	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/**
	 * The folder downloads go to: Music in the app's folder on external storage (what
	 * Context.getExternalFilesDir(DIRECTORY_MUSIC) names; the map has no Context).
	 */
	public String getDirectory() {
		// Builds the path from the external storage root and this class's package name, for
		// example <root>/Android/data/com.renveria.alanwalkernewalbum/files/Music.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last segment that no file and no other
	 * entry uses yet, numbered when the plain name is taken: song.mp3, song-1.mp3, ...
	 */
	public String newFilename(String uri) {
		String name = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
		// Characters other than letters, digits, dot, underscore and hyphen become underscores.
		// For example, "my song!.mp3" gives "my_song_.mp3".
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		// An empty name or a name starting with a dot gets a prefix: "" gives "audio", and ".mp3"
		// gives "audio.mp3".
		if (name.length() == 0 || name.startsWith("."))
			name = "audio" + name;
		int dot = name.lastIndexOf('.');
		// Splits at the last dot: "song.mp3" gives base "song" and extension ".mp3", while "song"
		// has no extension.
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String path = new File(getDirectory(), name).getAbsolutePath();
		// Counts up from 1 until a path is neither on disk nor held by an entry. With song.mp3 and
		// song-1.mp3 taken, the result is song-2.mp3. Nothing is reserved, so the path must be
		// stored in an entry before the next call can avoid it.
		for (int i = 1; new File(path).exists() || isPathUsed(path); i++)
			path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
		return path;
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values())
			if (path.equals(item.filePath))
				return true;
		return false;
	}

	/**
	 * Takes in the entries of another cache, which is the newer one: its entries replace these,
	 * except that an entry here with a download keeps it when the other's entry has none. When
	 * both hold downloads at different paths, the file here is deleted and the outcome goes to
	 * deleteListener.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// A null cache, or this cache itself, changes nothing.
		if (other == null || other == this)
			return;
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			final String key = e.getKey();
			CacheItem theirs = e.getValue();
			CacheItem mine = items.get(key);
			// Plain replacement happens unless this side already holds a download.
			if (mine != null && mine.filePath.length() > 0) {
				// Keeps this side's entry, so an incoming entry without a path cannot erase a
				// download.
				if (theirs.filePath.length() == 0)
					continue;
				final String path = mine.filePath;
				// Equal paths mean the same file, which is kept. When the paths differ, the older
				// file is deleted in the background, and deleteListener is read only when the
				// deletion reports back.
				if (!path.equals(theirs.filePath)) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean result) {
							if (deleteListener != null)
								deleteListener.onDeleteResult(key, path, result);
						}
					}).execute(path);
				}
			}
			// Stores the other cache's CacheItem object itself, so both maps share that object
			// afterwards.
			items.put(key, theirs);
		}
	}
}

/*
 * Runs each load on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the extras and calls read to parse the JSON file into a fresh AudioCacheMap. On success it
 * registers the map with AudioCacheService, and in every case it ends with a local broadcast whose
 * action gives the outcome. The static read is also used by AudioCacheUpdater to load a file whose
 * cache is not in memory. onDestroy sets the cancelled flag, which a running load checks after
 * parsing.
 */
package com.renveria.alanwalkernewalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (FILENAME, in the app's files) into an AudioCacheMap, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE as given.
 * The file is JSON: {"items": [{"key", "status", "path", "progress"}, ...]}.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set when the service is destroyed during a load; that load then ends as CANCELLED.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads a cache file of the app's files.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		if (!file.exists())
			throw new FileNotFoundException(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// Copies the whole file in 8 KB chunks until read returns -1 at end of file.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		// The whole file is decoded as UTF-8. Invalid JSON, or a top-level object without an items
		// array, throws JSONException.
		JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
		// No delete listener is attached to a freshly read cache. The public deleteListener field
		// can be set afterwards.
		AudioCacheMap cache = new AudioCacheMap(null);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// key is required, and getString throws when it is absent. The other fields default to
			// an empty path, progress 0 and status NONE.
			String key = item.getString("key");
			cache.setPath(key, item.optString("path", ""));
			cache.setProgress(key, item.optInt("progress", 0));
			// An unknown status name makes valueOf throw IllegalArgumentException, which
			// onHandleIntent catches as a RuntimeException and reports as ERROR.
			cache.setStatus(key, CacheItem.Status.valueOf(item.optString("status", CacheItem.Status.NONE.name())));
		}
		return cache;
	}

	@Override
	public void onDestroy() {
		// The flag is volatile because onDestroy runs on the main thread while onHandleIntent
		// reads the flag on the worker.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
		boolean merge = intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.MERGE_AND_DELETE", false);
		// ERROR is the default. An empty or absent filename, and any caught failure other than a
		// missing file, keep it.
		String action = "com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheMap cache = read(this, filename);
				// This is checked after the read, so a cancelled load is parsed but never
				// registered.
				if (cancelled) {
					action = "com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.CANCELLED";
				} else {
					AudioCacheService.putCache(filename, cache);
					action = "com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.LOADED";
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException clause, because
				// FileNotFoundException extends IOException. That order gives a missing file its
				// own action.
				action = "com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException | JSONException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Both extras are echoed as received, a null filename included, so each receiver can tell
		// which request ended.
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.MERGE_AND_DELETE", merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

/*
 * Handles one SET_DOWNLOADED intent at a time on the worker thread. It chooses a cache (the
 * registered one, one read through AudioCacheLoader.read, or a new one), then sets the key's path,
 * merged flag and DOWNLOADED status. It writes the result with AudioCacheSaver.write. The
 * broadcast starts as ERROR and its action is replaced as the steps succeed. onStartCommand enters
 * the foreground with the saver's notification for each start.
 */
package com.renveria.alanwalkernewalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use. SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks KEY downloaded at PATH in that file's cache (the one
 * in memory when registered, else the file's, else a new one) and saves it; then SAVED (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (KEY) is broadcast. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Set when the service is destroyed before an update has begun; it then ends as CANCELLED.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start through startForegroundService must be answered by startForeground.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and other actions are dropped without any broadcast.
		if (intent == null || !"com.renveria.alanwalkernewalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.KEY");
		String path = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.PATH");
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.ERROR");
		if (cancelled) {
			broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.CANCELLED");
		} else if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
			try {
				// A registered cache is changed in place, so its other users see the new entry
				// before the save finishes.
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					try {
						cache = AudioCacheLoader.read(this, filename);
					} catch (FileNotFoundException e) {
						cache = new AudioCacheMap(null);
					}
				}
				cache.setPath(key, path);
				// The merged flag lives only in memory, because AudioCacheSaver.write leaves it
				// out of the file.
				cache.setMerged(key, true);
				// Status is set last, so a status listener on a registered cache sees the path
				// already stored when it hears DOWNLOADED.
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, filename, cache);
				broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.SAVED");
				broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.PATH", path);
				// AUTOPLAY and AUTOPLAY_INTENT are passed through unchanged for the receiver. An
				// absent autoplay intent becomes a null extra.
				broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", false));
				broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT"));
			} catch (IOException | JSONException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Added after the try, so the CANCELLED and ERROR broadcasts also carry KEY.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

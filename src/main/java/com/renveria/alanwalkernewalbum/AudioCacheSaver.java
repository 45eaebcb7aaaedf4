/*
 * Serialises a registered AudioCacheMap to JSON on the IntentService worker thread. onStartCommand
 * moves the service to the foreground for each start, and onHandleIntent looks up the cache by
 * name and calls write. A local broadcast then reports the outcome. getNotification and write are
 * static, and AudioCacheUpdater reuses both the notification and the file format.
 */
package com.renveria.alanwalkernewalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file of the
 * app's files, in AudioCacheLoader's format, and broadcasts SAVED, CANCELLED or ERROR with
 * FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set when the service is destroyed before a save has begun; that save ends as CANCELLED.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification AudioCacheSaver and AudioCacheUpdater show while in the foreground, on the
	 * "audio_cache" channel that AudioCacheService creates.
	 */
	static Notification getNotification(Context context) {
		// The channel id must match the channel AudioCacheService creates. On systems with
		// notification channels, a notification posted to an unknown channel is not shown.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	/**
	 * Writes a cache to a file of the app's files, replacing it. The merged flags are left out.
	 */
	static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
		JSONArray items = new JSONArray();
		// Iteration over a ConcurrentHashMap is weakly consistent. Entries changed during the
		// write may or may not appear, but no ConcurrentModificationException is thrown.
		for (Map.Entry<String, CacheItem> e : cache.items.entrySet()) {
			CacheItem item = e.getValue();
			// Status is written by name, so AudioCacheLoader can turn it back with Status.valueOf.
			items.put(new JSONObject()
				.put("key", e.getKey())
				.put("status", item.status.name())
				.put("path", item.filePath)
				.put("progress", item.progress));
		}
		// MODE_PRIVATE replaces the file's contents and keeps the file readable by this app only.
		OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
		} finally {
			// close runs even when the write throws. An IOException from close reaches the caller
			// just like a write failure.
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start through startForegroundService must be answered by startForeground.
		startForeground(R.id.audio_cache_notification, getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
		// When getCache returns null, nothing is written and the action stays ERROR.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.ERROR";
		// Only checked before writing, so a destroy during the write does not change the outcome.
		if (cancelled) {
			action = "com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.CANCELLED";
		} else if (cache != null) {
			try {
				write(this, filename, cache);
				action = "com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

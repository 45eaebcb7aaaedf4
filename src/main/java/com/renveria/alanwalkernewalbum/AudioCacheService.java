/*
 * Keeps one current AudioCacheMap, for the file named by currentFilename, plus a static map from
 * cache filenames to AudioCacheMap objects that other components look up by name. Loading, saving,
 * cross-file updates and downloads are handed to AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDownloader, which are started with filename or key extras. Their
 * results come back as local broadcasts, handled by four inner receivers that onCreate registers
 * and onDestroy unregisters. The strings loadingFilename, savingFilename and pendingLoad order
 * this work: a load of a file that is being saved waits in pendingLoad until a saver broadcast
 * ends that save. Each download raises activeDownloads and keeps the service in the foreground;
 * when the count returns to zero the cache is saved if changed and the notification is removed.
 */
package com.renveria.alanwalkernewalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Holds audio caches in memory and manages downloads, loading and saving of cache files.
public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra marks a load whose file is to
	 * be merged into the current cache and then deleted; other loads replace the current cache.
	 * Each branch acts only when the filename matches the state this service expects, so results
	 * for a file the user has since left are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A merge load needs no filename check beyond non-empty, because mergeAndDelete itself
			// refuses the current file. An ordinary load is used only if its file is still
			// current.
			if ("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.currentFilename)) {
						// loadingFilename still equals filename at this point, so if the loader
						// registered no cache under this name, the startLoading call inside
						// switchCache returns at once rather than starting a second load.
						switchCache(filename, true);
						// Clears a deferred load of the same file, so a later saver broadcast does
						// not load it again.
						if (filename.equals(pendingLoad))
							pendingLoad = "";
						// Marks the merged cache as changed, so the next saveIfChanged writes it
						// back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only after switchCache; clearing it first would let switchCache
						// start a new load of the same file.
						loadingFilename = "";
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				// Only the load in progress may report cancellation; cancellations for older loads
				// are ignored.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				// A merge load of a missing file is recorded in preferences only, so wasNotFound
				// returns true for it later; no broadcast is sent to listeners.
				if (intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					broadcastFailure();
					loadingFilename = "";
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				// Errors of merge loads are dropped. An ordinary load error yields a generic ERROR
				// broadcast with an empty FILE extra.
				if (!intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.MERGE_AND_DELETE", false) && (filename != null && filename.equals(AudioCacheService.this.loadingFilename))) {
					broadcastFailure();
					loadingFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the file in savingFilename. All three outcomes clear
	 * savingFilename before starting any deferred load; otherwise startLoading would see the file
	 * still being saved and defer it into pendingLoad again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// Only a confirmed save moves lastSaveTime, to the time the save started, so a
					// change made while it ran stays unsaved. After a cancelled or failed save
					// isChanged stays true, so the next saveIfChanged tries again.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
					// Listeners receive SAVED only after lastSaveTime has moved, so a query made
					// on receipt already sees the saved state.
					broadcaster.sendBroadcast(broadcast);
					savingFilename = "";
					if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
						// If pendingLoad names the file already loading, startLoading returns
						// early; pendingLoad is cleared in either case.
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// A cancelled save leaves lastSaveTime unchanged, so isChanged remains true.
					broadcastCancelled(filename);
					savingFilename = "";
					if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// A failed save is reported without a filename, through the same generic ERROR
					// broadcast that load failures use.
					broadcastFailure();
					savingFilename = "";
					if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Static, so a map put here outlives this service instance and can be reached by filename from
	 * AudioCacheSaver or AudioCacheLoader. Created lazily by putCache. A ConcurrentHashMap accepts
	 * no null keys or values, which putCache's checks avoid.
	 */
	private static Map<String, AudioCacheMap> caches;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startDownload calls not yet matched by finishDownload; finishDownload keeps it at
	 * zero or above.
	 */
	private int activeDownloads;
	/**
	 * Package-private; empty until switchCache or a command names a file. Downloads are tagged
	 * with it, so FileDownloaderReceiver can tell whether a result belongs to the current cache.
	 */
	String currentFilename = "";
	/**
	 * A filename whose load waits for its save to end; the empty string means none.
	 */
	private String pendingLoad = "";
	/**
	 * savingFilename and loadingFilename are set to the empty string in onCreate and onDestroy,
	 * and empty means no save or load is running. Each holds one name only.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Keys of downloads started and not yet finished. Set to null whenever it becomes empty, so
	 * isPending and addPending must handle null.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Millisecond times from System.currentTimeMillis; isChanged compares lastChangeTime with
	 * lastSaveTime, and saveStartTime carries a save's start time until its SAVED broadcast
	 * arrives.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Passed to every AudioCacheMap this service adopts. It turns each deletion outcome into a
	 * DELETED broadcast, or an ERROR broadcast whose message includes the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String key, String path, boolean result) {
			if (result)
				broadcastDeleted(key, path);
			else
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Replaced in onCreate when it is null or AudioCacheMap.EMPTY, and set to null in onDestroy,
	 * which is why the public accessors check for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	LocalBroadcastManager broadcaster;

	/**
	 * An optional second listener, called after the local broadcast for each status change.
	 */
	private CacheStatusListener.StatusCallback externalListener;
	/**
	 * Attached to each cache that becomes current. Every status change moves lastChangeTime, so
	 * the cache counts as changed, and is broadcast as STATUS_CHANGE with the status's enum name
	 * and the key.
	 */
	private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.STATUS", status.name());
			broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILE", key);
			broadcaster.sendBroadcast(broadcast);
			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};

	// Puts an AudioCacheMap into the memory-stored static AudioCacheMap collection, or removes it if null.
	// Keys are filenames, not the key to AudioCacheMap entries!
	public static void putCache(String key, AudioCacheMap cache) {
		// Empty or null filenames are ignored. A null cache removes the entry, because the map
		// cannot store null.
		if (key == null || key.length() <= 0)
			return;
		if (caches == null)
			caches = new ConcurrentHashMap<>();
		if (cache != null)
			caches.put(key, cache);
		else
			caches.remove(key);
	}

	// Checks whether a filename was marked as not found.
	static boolean wasNotFound(Context context, String filename) {
		// The filename must not be null, since its length is read. Returns false for an empty name
		// or for a name never marked.
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
				result = preferences.getBoolean("notfound_" + filename, false);
		}
		return result;
	}

	// Marks a filename as 'not resolvable'.
	private static void markNotFound(Context context, String filename) {
		// Writes the same "notfound_" + filename key that wasNotFound reads, in the private
		// preferences file "AudioCacheService". apply() writes to disk in the background.
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Gets a cache by filename
	public static AudioCacheMap getCache(String key) {
		// Returns null before any putCache call has created the map.
		if (key == null || key.length() <= 0 || caches == null)
			return null;
		return caches.get(key);
	}

	// Returns a binder to this service.
	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this instance is made for each bind call.
		return new ServiceBinder<>(this);
	}

	// Called--once--when AudioCacheService is started, either by an explicit intent or by binding.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the one getNotificationBuilder uses. Channels
		// exist only from Android O, so older versions skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer has already made a cache, but this check replaces a null or EMPTY
		// one before the status listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);
		cache.statusListener = statusListener;
		// Each receiver is registered only while its field is null, so a second registration
		// cannot happen; onDestroy nulls the fields after unregistering.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, intentFilter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, intentFilter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	// Called when AudioCacheService is destroyed. Saves the cache if changed and detaches its status and deletion listeners.
	@Override
	public void onDestroy() {
		// Receivers go first, so results arriving during shutdown no longer touch this instance.
		// saveIfChanged then runs while currentFilename and cache are still set. Last, the
		// listeners are detached, because the cache may stay in the static map after this service
		// is gone.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Called when AudioCacheService is given a start command.
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Every branch ends in START_NOT_STICKY, so the system does not recreate the service with
		// a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.renveria.alanwalkernewalbum.AudioCache.action.START")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.renveria.alanwalkernewalbum.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
			// With no FILENAME extra, the current file is used. If there is none, filename becomes
			// null and saveCache does nothing.
			if (filename == null || filename.length()==0) {
				filename = (currentFilename != null && currentFilename.length() > 0) ? currentFilename : null;
			}
			// With ONLY_IF_CHANGED set, nothing is saved when no status change has happened since
			// the last confirmed save.
			if (intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.ONLY_IF_CHANGED", false)) {
				if (!isChanged())
					return START_NOT_STICKY;
			}
			saveCache(filename);
		} else if (action.equals("com.renveria.alanwalkernewalbum.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FILENAME");
			// Same fallback as SAVE_CACHE; a null filename makes startLoading return without
			// loading.
			if (filename == null || filename.length()==0) {
				filename = (currentFilename != null && currentFilename.length() > 0) ? currentFilename : null;
			}
			startLoading(filename);
		} else if (action.equals("com.renveria.alanwalkernewalbum.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.renveria.alanwalkernewalbum.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
			// FROM_URI is the cache key. OVERWRITE decides whether an existing cached file is
			// skipped, and AUTOPLAY_INTENT is a PendingIntent sent once the download completes.
			startDownload(
				key,
				intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.renveria.alanwalkernewalbum.AudioCache.action.DELETE")) {
			// FROM_URI is a cache key, although deleteCachedFile names its parameter filename.
			deleteCachedFile(intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds, instead of onBind.
		return true;
	}

	private void saveIfChanged() {
		if (isChanged()) {
			// Saves to the current file; startSaving does nothing while currentFilename is still
			// empty.
			startSaving(currentFilename, cache);
		}
	}

	private void startSaving(String filename, AudioCacheMap cache) {
		// The cache is registered under filename before the saver starts, because the intent
		// carries only the name and the saver has to find the map by it. A second request for the
		// file already being saved is dropped. saveStartTime is kept for the SAVED handler.
		if (filename == null || filename.length() == 0 || cache == null)
			return;
		// Do not re-save a file in queue
		if (filename.equals(savingFilename))
			return;
		Intent savingIntent = new Intent(this, AudioCacheSaver.class);
		putCache(filename, cache);
		savingIntent.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		// ContextCompat starts a foreground service on Android O and later, and a normal one
		// before that.
		ContextCompat.startForegroundService(this, savingIntent);
	}

	private boolean isChanged() {
		// Example: a change at 5000 ms after a save started at 4000 ms makes this true; the SAVED
		// of a save started at 6000 ms makes it false until the next change.
		return (lastChangeTime > lastSaveTime);
	}

	// Switches to the cache of another file, merging the current cache into it if it was loaded.
	final void switchCache(String filename, boolean loaded) {
		// When no cache is registered for the file yet, an empty one is made current at once and a
		// load is started; its LOADED broadcast comes back here with loaded set to true. When one
		// is registered, it is adopted and listeners are reattached. The old in-memory cache is
		// merged into it only after a load, so entries made before the file was read are kept.
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			this.cache = new AudioCacheMap(this.deleteListener);
			this.cache.statusListener = statusListener;
			putCache(filename, this.cache);
			startLoading(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (loaded && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}
		// Set on both paths, so later downloads and saves are tagged with the new file.
		this.currentFilename = filename;
	}

	final void saveCache(String filename) {
		// Saves the current map under the given filename, which need not be currentFilename.
		startSaving(filename, cache);
	}

	// Drops a file's cache from the static map, but not while that file is being saved: the
	// saver finds the cache by its filename.
	final void unloadCache(String filename) {
		if (filename != null && !filename.equals(savingFilename))
			putCache(filename, null);
	}

	// Merges the current cache into the cache loaded from another file, then deletes that file.
	private boolean mergeAndDelete(String filename) {
		// Refuses the current file, which would otherwise merge into itself and then be deleted.
		if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
			return false;
		// Finds the cache the loader registered for the other file, merges the current entries
		// into it, and makes it current under currentFilename. The other file is then deleted,
		// marked not found and removed from the static map. Returns false when nothing was
		// registered, so no LOADED broadcast is sent.
		AudioCacheMap other = AudioCacheService.getCache(filename);
		if (other != null) {
			other.deleteListener = deleteListener;
			other.statusListener = statusListener;
			if (other != cache && cache != null)
				other.mergeFrom(cache);
			cache = other;
			// Re-registered under the current name, so a later save writes the merged map to the
			// current file.
			putCache(currentFilename, cache);
			// getFileStreamPath resolves the name inside the app's private files directory.
			File f = getFileStreamPath(filename);
			final String path = f.getAbsolutePath();
			if (f.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleted(boolean result) {
					}
				}).execute(path);

			}
			// Marks the name as not found even when the file was already absent, so wasNotFound
			// reports true for it afterwards.
			AudioCacheService.markNotFound(this, filename);
			AudioCacheService.putCache(filename, null);
			return true;
		}
		return false;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused: startDownload clears its text, and PROGRESS broadcasts set the
		// text and the progress bar on the same builder.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void removePendingDownload(String key) {
		// Resets the set to null when its last key goes, which isPending and addPending expect.
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	// Leaves the foreground once no downloads are active.
	private void finishDownload() {
		// Example: two downloads raise the count to 2. The first finish leaves 1, so the
		// notification stays. The second reaches 0, starts a save if anything changed, and
		// stopForeground(true) removes the notification. An extra call would give -1, which is
		// reset to 0.
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	// Asks AudioCacheUpdater to mark a key as downloaded in another cache file.
	private void startSetDownloaded(String filename, String key, String path, Intent intent) {
		// All extras of the downloader broadcast are copied, including AUTOPLAY and
		// AUTOPLAY_INTENT, and then the filename, key and path are set. AudioCacheUpdaterReceiver
		// later reads AUTOPLAY and AUTOPLAY_INTENT from the updater's SAVED broadcast.
		if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
			return;
		final Intent updaterIntent = new Intent("com.renveria.alanwalkernewalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			updaterIntent.putExtras(intent.getExtras());
		}
		updaterIntent.putExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME", filename);
		updaterIntent.putExtra("com.renveria.alanwalkernewalbum.extra.KEY", key);
		updaterIntent.putExtra("com.renveria.alanwalkernewalbum.extra.PATH", path);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	public final void setProgress(String key, int progress) {
		// This setter and the two below act only on the current cache, and do nothing after
		// onDestroy has cleared it.
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public final void setStatus(String fromURI, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromURI, status);
		}
	}

	public final void setMerged(String key, boolean merged) {
		if (cache != null)
			cache.setMerged(key, merged);
	}

	private static String getFileName(String path) {
		if (path == null)
			return "";
		// Example: "/data/files/song.mp3" gives "song.mp3", and "a\\b.mp3" gives "b.mp3". A path
		// with no separator is returned as it is, and null gives "".
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		if (i >= 0) {
			path = path.substring(i + 1);
		}
		return path;
	}

	// ('Private' methods for broadcasting messages:)

	final void broadcastDownloaded(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", key);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastFailure() {
		// Uses the same ERROR action as broadcastError, but with an empty FILE and no
		// ERROR_MESSAGE, so receivers have to allow for both.
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILE", "");
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastError(String fromURI, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILE", fromURI);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", key);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	// ('Public' methods for using the cache:)

	public final CacheItem getItem(String key) {
		// Returns CacheItem.empty() instead of null when no cache exists.
		if (cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cache != null)
			return cache.hasEntry(key);
		else
			return false;
	}

	// Checks if a key is in the cache, even if the file does not exist.
	public final boolean isDownloaded(String fromURI) {
		if (cache != null)
			return cache.contains(fromURI);
		else
			return false;
	}

	// Gets the path of an entry.
	public final String getPath(String key) {
		if (cache != null)
			return cache.getPath(key);
		else
			return "";
	}

	final boolean isPending(String key) {
		// False for a null key, or when nothing is pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	private void addPending(String key) {
		// Created on the first add, since removePendingDownload sets the set to null once it is
		// empty.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	public final boolean deleteCachedFile(final String filename) {
		// Returns false when there is no cache, caching is disabled or the key is unknown.
		// Otherwise it returns true before any deletion ends; the result comes later as a DELETED
		// or ERROR broadcast.
		if (cache == null || filename == null || filename.length() <= 0 || !CacheSettings.isEnabled() || !cache.contains(filename)) {
			return false;
		}
		String path = cache.getPath(filename);
		// An entry with no path has no file to remove, so true is returned and the entry is left
		// as it is.
		if (path == null || path.length() <= 0) {
			return true;
		}
		File file = new File(path);
		if (file.exists()) {
			// The entry is reset to unmerged and READY only after the background delete succeeds;
			// a failure leaves it unchanged and broadcasts an error.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onDeleted(boolean result) {
					if (result) {
						cache.setMerged(filename, false);
						cache.setStatus(filename, CacheItem.Status.READY);
						broadcastDeleted(filename, path);
					} else {
						broadcastError(filename, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
			return true;
		} else {
			// The file is already gone, so the entry is reset at once and no DELETED broadcast is
			// sent.
			cache.setMerged(filename, false);
			cache.setStatus(filename, CacheItem.Status.READY);
			return true;
		}
	}

	public final boolean download(String key) {
		return startDownload(key, false, false, null);
	}

	final void startLoading(final String filename) {
		// A load already running for the same file is not started twice.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;
		// A file being saved is loaded once its save ends.
		if (filename.equals(savingFilename)) {
			pendingLoad = filename;
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", filename);
		// Set before startService, so LOADED, CANCELLED or ERROR results for this file are
		// accepted whenever they arrive.
		this.loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingLoad))
			pendingLoad = "";
	}

	public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already pending returns true without touching the counter or starting the
		// foreground.
		if (isPending(fromURI))
			return true;
		// Start service in the foreground right away.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// The counter goes up before any check. Every path that does not queue a download calls
		// finishDownload to balance it; a queued download is balanced by the downloader or updater
		// receivers.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && fromURI != null && fromURI.length() > 0) {
			// Do not overwrite files if not requested, and if the cached file still exists:
			if (!overwrite && cache.contains(fromURI)) {
				final String path = cache.getPath(fromURI);
				// A known key whose file still exists is set to READY and reported as
				// ALREADY_IN_CACHE, with no new download.
				if (new File(path).exists()) {
					cache.setStatus(fromURI, CacheItem.Status.READY);
					Intent broadcast = new Intent();
					broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", fromURI);
					broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH", path);
					broadcaster.sendBroadcast(broadcast);
					finishDownload();
					return true;
				}
			}
			// With caching disabled, or with no cache or key, execution falls through to
			// finishDownload and false is returned.
			if (CacheSettings.isEnabled()) {
				cache.setStatus(fromURI, CacheItem.Status.QUEUED);
				// The directory is created before the file's path is assigned, and TO_PATH is read
				// back through getPath, so the downloader writes where the cache entry points.
				final File localDirectory = new File(cache.getDirectory());
				localDirectory.mkdirs();
				String filename = cache.newFilename(fromURI);
				cache.setPath(fromURI, filename);
				Intent progressIntent = new Intent(this, FileDownloader.class);
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", fromURI);
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH", cache.getPath(fromURI));
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.ACCEPT_HEADER", "audio/*");
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", autoplay);
				// Tags the download with the file that is current now, so its result can be routed
				// to that file if the user has switched by the time it ends.
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always gets OVERWRITE false. The overwrite argument only decides
				// whether the existing-file check above runs.
				progressIntent.putExtra("com.renveria.alanwalkernewalbum.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				// Responses of type text/html are listed as unacceptable in the downloader's
				// request.
				unacceptable.add("text/html");
				progressIntent.putStringArrayListExtra("com.renveria.alanwalkernewalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(progressIntent);
				addPending(fromURI);
				return true;
			}
		}
		finishDownload();
		return false;
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belong to another cache file.
	 * finishDownload runs only for a key still pending, so each counted download is finished once.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.PATH");
					if (intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored; the download still counts
								// as done.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A key no longer pending is still announced as DOWNLOADED, but it does not
					// lower the counter again.
					if (AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.finishDownload();
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.finishDownload();
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.finishDownload();
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. current is true when the download's tagged file is the
	 * current one. Events for another file still update the current cache if it holds the same
	 * key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME");
			boolean current = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
			// This branch has no return; the checks that follow cannot match DOWNLOADING, so none
			// of them runs.
			if ("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || cache.hasEntry(key)) {
						String path = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH");
						cache.setStatus(key, CacheItem.Status.DOWNLOADING);
						// The key is added here too, so a download that started before a restart
						// or switch is still counted as pending.
						addPending(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || cache.hasEntry(key)) {
						String path = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH");
						cache.setMerged(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before removePendingDownload, which would otherwise make isPending
						// false.
						boolean shouldFinish = (current || AudioCacheService.this.isPending(key));
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.broadcastDownloaded(key, path);
						if (shouldFinish) {
							AudioCacheService.this.finishDownload();
						}
					}
					// The download belongs to another cache file: update that file.
					if (!current) {
						final String path = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH");
						AudioCacheService.this.startSetDownloaded(filename, key, path, intent);
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || cache.hasEntry(key)) {
						long downloadedBytes = intent.getLongExtra("com.renveria.alanwalkernewalbum.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.renveria.alanwalkernewalbum.extra.TOTAL_BYTES", 0);
						String text = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH");
						String filenameDisplay;
						if (text != null)
							filenameDisplay = AudioCacheService.getFileName(text);
						else
							filenameDisplay = "";
						// Byte counts are cast to int for the notification progress bar, and the
						// path is shown as its last segment.
						Notification notification = getNotificationBuilder()
							.setContentText(filenameDisplay)
							.setProgress((int) totalBytes, (int) downloadedBytes, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || cache.hasEntry(key)) {
						cache.setStatus(key, CacheItem.Status.CANCELLED);
						// Pending state and the counter are released only for the current file or
						// a pending key, as on the DOWNLOADED path.
						if (current || AudioCacheService.this.isPending(key)) {
							AudioCacheService.this.removePendingDownload(key);
							AudioCacheService.this.finishDownload();
						}
					}
				}
				return;
			} else if ("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || cache.hasEntry(key)) {
						cache.setStatus(key, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on with the key; without one,
						// the generic failure broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							AudioCacheService.this.broadcastError(key, errorMessage);
						} else {
							AudioCacheService.this.broadcastFailure();
						}
						if (current || AudioCacheService.this.isPending(key)) {
							AudioCacheService.this.removePendingDownload(key);
							AudioCacheService.this.finishDownload();
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Sent when the downloader reports that a download has started, with the key and its target
	 * path.
	 */
	final void broadcastDownloading(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renveria.alanwalkernewalbum.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", key);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}
}

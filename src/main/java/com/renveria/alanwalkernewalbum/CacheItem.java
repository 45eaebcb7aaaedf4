/*
 * Holds one cache entry's changing state in volatile fields, so a value written on one thread is
 * seen on others without a lock.
 */
package com.renveria.alanwalkernewalbum;

/**
 * One entry of an AudioCacheMap: the state of a track's download and the position stored for it.
 */
public class CacheItem {
	public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	public volatile Status status = Status.NONE;
	/**
	 * True once the downloaded file has been found on storage in this run. It is not written to
	 * the cache file, so CacheSyncTask checks each download again after a load.
	 */
	public volatile boolean merged;
	/**
	 * Full path of the downloaded file, "" when there is none.
	 */
	public volatile String filePath = "";
	/**
	 * Playback position stored for the track, in milliseconds.
	 */
	public volatile int progress;

	/**
	 * A new entry with no status, no file and no position.
	 */
	public static CacheItem empty() {
		// Each call returns a separate instance, so two entries made this way never share state;
		// callers fill the fields in afterwards.
		return new CacheItem();
	}
}

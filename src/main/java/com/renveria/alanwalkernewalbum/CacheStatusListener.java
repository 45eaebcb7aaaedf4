/*
 * Declares only the nested callback type; the outer interface has no methods of its own to
 * implement.
 */
package com.renveria.alanwalkernewalbum;

/**
 * Implemented by whoever follows the status changes of a cache's entries.
 */
public interface CacheStatusListener {
	/**
	 * Called by AudioCacheMap.setStatus for each status set.
	 */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}

package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the cache work (issue 5).
public interface CacheStatusListener {
	interface StatusCallback { void onStatusChanged(String key, CacheItem.Status status); }
}

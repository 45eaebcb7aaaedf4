/*
 * Answers fixed values for the cache switches through static methods; the private constructor
 * keeps the class from being instantiated.
 */
package com.renveria.alanwalkernewalbum;

/**
 * The download cache's settings. The app has no screen to change them, so they are fixed: the
 * cache is on, and tracks are downloaded only when the user asks.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoCache() {
		return false;
	}
}

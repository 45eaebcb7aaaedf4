package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the cache work (issue 5).
public class CacheSettings {
	public static boolean isEnabled() { return false; }
	public static boolean isAutoCache() { return false; }
}

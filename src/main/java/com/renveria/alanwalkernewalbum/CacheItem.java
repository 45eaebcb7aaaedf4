package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the cache work (issue 5).
public class CacheItem {
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
	public Status status = Status.NONE;
	public boolean merged;
	public String filePath;
	public static CacheItem empty() { return new CacheItem(); }
}

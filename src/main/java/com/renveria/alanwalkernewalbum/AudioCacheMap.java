package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the cache work (issue 5).
public class AudioCacheMap {
	public interface DeleteListener { void onDeleteResult(String key, String path, boolean result); }
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	public CacheStatusListener.StatusCallback statusListener;
	public DeleteListener deleteListener;
	public AudioCacheMap(DeleteListener l) { deleteListener = l; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public boolean hasEntry(String key) { return false; }
	public boolean contains(String key) { return false; }
	public String getPath(String key) { return ""; }
	public void setPath(String key, String path) { }
	public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
	public void setStatus(String key, CacheItem.Status s) { }
	public void setMerged(String key, boolean m) { }
	public void setProgress(String key, int p) { }
	public String getDirectory() { return ""; }
	public String newFilename(String uri) { return ""; }
	public void mergeFrom(AudioCacheMap other) { }
}

/*
 * Names the phases of loading, saving and expanding a playlist, and the success, error or
 * cancelled state that ends each one.
 */
package com.renveria.alanwalkernewalbum;

/**
 * What the playlist manager is doing or last did
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}

/*
 * Has a single constant, STREAM, which PodcastPreferences returns when no mode is saved.
 */
package com.renveria.alanwalkernewalbum;

/**
 * How remote tracks are played
 */
public enum StreamMode {
	STREAM
}

package com.renveria.alanwalkernewalbum;

/**
 * The type of the screen's pending cache work. Nothing creates one: the screen only clears its
 * field when the cache service goes away.
 */
public class CacheTask {
}

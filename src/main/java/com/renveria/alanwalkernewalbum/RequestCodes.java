/*
 * Keeps one process-wide atomic counter, so concurrent callers each get a distinct code.
 */
package com.renveria.alanwalkernewalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call
 */
public final class RequestCodes {

	/**
	 * Starts at 1000, so the first code handed out is 1001.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() { }

	public static int next() {
		return lastCode.incrementAndGet();
	}
}

/*
 * Holds a static null-safe equality check; the private constructor keeps the class from being
 * instantiated.
 */
package com.renveria.alanwalkernewalbum;

/**
 * Object helpers
 */
public final class ObjectUtils {

	private ObjectUtils() { }

	/**
	 * Null-safe equality
	 *
	 * @return True if both are null or a equals b
	 */
	public static boolean equals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}

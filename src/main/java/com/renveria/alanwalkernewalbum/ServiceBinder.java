/*
 * Wraps a service in a Binder so that a client bound in the same process can reach the instance
 * through serviceRef. serviceRef.get() returns null once the service has been collected.
 */
package com.renveria.alanwalkernewalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client its service
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * Weak, so a client holding the binder does not keep a destroyed service alive.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

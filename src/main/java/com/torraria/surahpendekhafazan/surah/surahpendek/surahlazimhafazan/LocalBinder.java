/*
 * Binder that holds a service object and returns it from getService(), for clients of a service
 * bound in the same process.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.os.Binder;

/**
 * Hands a service to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}

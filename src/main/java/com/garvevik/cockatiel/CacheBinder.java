package com.garvevik.cockatiel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound client gets from a local service: the service itself, held weakly.
 */
public class CacheBinder<T> extends Binder {
	public final WeakReference<T> service;

	public CacheBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}

package com.mivorio.dev663676.app659629;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client a weak reference to the local service that made it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

/*
 * Generic binder that carries a service reference, so a client in the same process can call the
 * service directly.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.os.Binder;

/**
 * Returned by a local service's onBind: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}

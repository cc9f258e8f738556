package com.mivorio.dev230101.app214428;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns; a client in this process gets the service from it.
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

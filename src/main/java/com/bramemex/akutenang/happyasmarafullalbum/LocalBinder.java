package com.bramemex.akutenang.happyasmarafullalbum;

import android.os.Binder;

/** The binder a local service returns from onBind: it hands a bound client the service. */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

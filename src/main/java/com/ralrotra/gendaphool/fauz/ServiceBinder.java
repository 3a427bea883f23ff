package com.ralrotra.gendaphool.fauz;

import android.os.Binder;

/**
 * The binder a bound client of this process gets: it hands back the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Usable only inside this process, where the service object itself is shared.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

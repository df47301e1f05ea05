/*
 * Holds one fixed service object in a Binder, so a client bound in the same process casts the
 * binder and calls getService.
 */
package com.renlavel.pd;

import android.os.Binder;

/**
 * A binder that hands a bound client in the same process the service instance itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}

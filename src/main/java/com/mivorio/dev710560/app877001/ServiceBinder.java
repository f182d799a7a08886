package com.mivorio.dev710560.app877001;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the screens that bind to it. The reference is weak, so a bound screen
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

package com.mivorio.dev378700.app447192;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients get the service back from its
 * weak reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

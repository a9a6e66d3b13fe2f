/*
 * Lets a bound client reach the service object directly. The weak reference doesn't keep the
 * service alive, so get() can return null.
 */
package com.selvario.kou.dunia_batma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

package com.mivorio.dev453956.app961101;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind; clients read the service through the weak reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

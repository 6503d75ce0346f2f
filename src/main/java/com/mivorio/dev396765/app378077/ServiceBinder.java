package com.mivorio.dev396765.app378077;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The reference is weak so a client that keeps the
 * binder does not keep the service alive; get() returns null once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

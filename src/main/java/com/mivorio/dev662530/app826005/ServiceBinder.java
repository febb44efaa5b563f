package com.mivorio.dev662530.app826005;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. The service lives in the same process, so clients take it from
 * serviceRef and call it directly. The reference is weak so a leaked binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

/*
 * The weak reference lets the service be collected while clients still hold the binder;
 * serviceRef.get() then returns null.
 */
package net.pririvio.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: it hands its clients the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

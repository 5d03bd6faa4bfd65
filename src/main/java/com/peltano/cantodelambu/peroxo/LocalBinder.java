/*
 * Wraps the service in a WeakReference once, at construction; a client calls serviceRef.get() and
 * must handle null once the service has been collected.
 */
package com.peltano.cantodelambu.peroxo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client in the same process takes the service
 * from serviceRef. The reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T>
        extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}

/*
 * Wraps a service in a Binder so that local clients reach it through serviceRef. Clients must
 * check serviceRef for null once the service has been collected.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind it: it leads to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The service; weak, so a binder kept by a client does not keep a stopped service.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

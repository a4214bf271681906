/*
 * Keeps one instance in a nested holder class, which the JVM builds once, when Holder is first
 * used.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Shared instance created when the application starts.
 */
public final class ServiceSingleton {

    public static final class Holder {
        public static final ServiceSingleton INSTANCE = new ServiceSingleton();
    }
}

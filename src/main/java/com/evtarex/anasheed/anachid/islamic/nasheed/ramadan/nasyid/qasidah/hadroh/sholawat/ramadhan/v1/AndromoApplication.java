/*
 * Application class that installs MultiDex while attaching its base context. In onCreate it stores
 * the resources and application context in static fields and reads the CoreSingleton and
 * ServiceSingleton holders so their instances exist at startup. It also passes a configuration
 * object's fields, together with this application, to a library call, and calls AdManager.init.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 *
 * Application class
 *
 */
public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context context;
    private a configHolder;

    /**
     * Returns the application context saved in onCreate, so a caller that runs before onCreate
     * gets null.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super.attachBaseContext so that classes in secondary dex files can load
        // before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        configHolder = a.a;

        resources = getResources();
        context = getApplicationContext();

        // Touch the shared instances so they are created at startup.
        CoreSingleton first = CoreSingleton.Holder.INSTANCE;
        // Each read yields the same static field value; only the first read triggers
        // initialization of the Holder class.
        CoreSingleton second = CoreSingleton.Holder.INSTANCE;
        CoreSingleton third = CoreSingleton.Holder.INSTANCE;
        CoreSingleton fourth = CoreSingleton.Holder.INSTANCE;

        com.flurry.android.a.a("5.0.14");

        final com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
        flurryConfig.b = false;
        flurryConfig.c = 2;
        com.flurry.android.a.a_2.a = new FlurryListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig
                .d, flurryConfig.e, flurryConfig.f, flurryConfig.g, flurryConfig
                .h, this, "YOUR_FLURRY_API_KEY");

        AdManager.init();

        ServiceSingleton serviceFirst = ServiceSingleton.Holder.INSTANCE;
        ServiceSingleton serviceSecond = ServiceSingleton.Holder.INSTANCE;
    }
}

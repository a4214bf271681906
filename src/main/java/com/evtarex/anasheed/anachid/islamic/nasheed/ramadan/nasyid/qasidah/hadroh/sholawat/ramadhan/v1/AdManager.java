package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import adnetwork.Ads;

/**
 * Ads of the app.
 */
public final class AdManager {

    public static void init() {
        Ads.initialize();
    }
}

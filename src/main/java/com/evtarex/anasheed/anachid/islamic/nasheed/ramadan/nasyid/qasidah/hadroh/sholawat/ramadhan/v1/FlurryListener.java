/*
 * Receives the analytics agent's session-start callback and only writes a debug log line under the
 * tag FlurryListener.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/**
 * Listens to the analytics session.
 */
public class FlurryListener implements FlurryAgentListener {

    @Override
    public void onSessionStarted() {
        Log.d("FlurryListener", "Analytics session started");
    }
}

/*
 * Answers network and setting questions from the application context: isConnected asks
 * ConnectivityManager for the active network, and the two setting checks read booleans from the
 * default shared preferences, each falling back to true when the key was never written.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;

/**
 * The network state, and the settings that the audio cache follows.
 */
public final class ConnectivityUtils {
    /**
     * The setting whether downloaded tracks are kept; on by default.
     */
    private static final String CACHING_ALLOWED = "caching_allowed";
    /**
     * The setting whether queued downloads are started again; on by default.
     */
    private static final String QUEUEING_ALLOWED = "queueing_allowed";

    /**
     * Whether the device has a network connection.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check then
        // yields false.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Whether downloaded tracks are kept: when not, the screens drop their downloaded flags.
     */
    public static boolean isCachingAllowed() {
        // Read afresh on each call, so a changed preference takes effect at the next check without
        // a restart.
        return settings().getBoolean(CACHING_ALLOWED, true);
    }

    /**
     * Whether the screens start the queued downloads again.
     */
    public static boolean isQueueingAllowed() {
        return settings().getBoolean(QUEUEING_ALLOWED, true);
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext());
    }
}

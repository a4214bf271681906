/*
 * Stand-in for the Flurry analytics SDK's agent (its obfuscated name, as the app calls it): it starts
 * a session on this machine only and writes the events it is given to the log; nothing is kept or
 * sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
    /** The agent's settings builder, as the app fills it. */
    public static final class a_2 {
        public static FlurryAgentListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }

    /** Takes the version name reported with the session; as nothing is reported, it is not kept. */
    public static void a(String version) {
    }

    /** Starts the session, which here only tells the listener; the builder's settings go unused. */
    public static void a(FlurryAgentListener listener, boolean logs, int level, long continueSessionMillis,
            boolean captureExceptions, boolean pulse, boolean metrics, int modules, Context context, String key) {
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i("FlurryAgent", event + " " + parameters);
    }
}

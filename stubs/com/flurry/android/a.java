/*
 * Stand-in for the Flurry analytics SDK's agent (its obfuscated name, as the app calls it): it keeps
 * the version name and the session settings it is given, starts a session on this machine only and
 * writes the events it is given to the log; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
    static String versionName;
    static String apiKey;
    static boolean logEnabled;
    static int logLevel;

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

    /** Sets the version name reported with the session. */
    public static void a(String version) {
        versionName = version;
    }

    /** Starts the session with the builder's settings and tells the listener. */
    public static void a(FlurryAgentListener listener, boolean logs, int level, long continueSessionMillis,
            boolean captureExceptions, boolean pulse, boolean metrics, int modules, Context context, String key) {
        logEnabled = logs;
        logLevel = level;
        apiKey = key;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i("FlurryAgent", event + " " + parameters);
    }
}

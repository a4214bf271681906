/*
 * Works out the installing store from the package manager's installer name and turns "details?id="
 * sublinks into Amazon or market links. openLink then tries a link, falls back to a web link and
 * ends with a toast. Every method reads the installer afresh from the application context, with
 * nothing cached.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store installed the app, and the link forms each store takes.
 */
public final class MarketHelper {
    static final String PLAY_STORE = "com.android.vending";
    static final String AMAZON_STORE = "com.amazon.venezia";

    /**
     * The package of the store that installed the app, or null when it was not installed by a store.
     */
    private static String getInstaller() {
        Context context = AndromoApplication.getContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isAmazon() {
        return AMAZON_STORE.equals(getInstaller());
    }

    /**
     * True when a store other than Play and Amazon installed the app.
     */
    public static boolean isAlternateStore() {
        String installer = getInstaller();
        // A null installer, as for an app not installed by a store, counts as no alternate store.
        return installer != null && !installer.equals(PLAY_STORE) && !installer.equals(AMAZON_STORE);
    }

    /**
     * The Amazon form of a "details?id=" sublink, or "" for a sublink Amazon has no page for.
     */
    public static String toAmazonId(String sublink) {
        String id = getAppId(sublink);
        // For example "details?id=com.x.y" becomes "android?p=com.x.y"; any other sublink gives an
        // empty id and so an empty result.
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /**
     * The link that opens a "details?id=" sublink in the store that installed the app, or "" for
     * any other sublink.
     */
    public static String toStoreId(Context context, String sublink) {
        String id = getAppId(sublink);
        return id.length() > 0 ? "market://details?id=" + id : "";
    }

    private static String getAppId(String sublink) {
        // The prefix check is case-sensitive, and the remainder is kept as it is, including any
        // further query parameters.
        return sublink.startsWith("details?id=") ? sublink.substring("details?id=".length()) : "";
    }

    /**
     * Opens the link in the app that takes it, else the web link, else shows a toast.
     */
    public static void openLink(Context context, String link, String webLink) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the
            // application context, start the activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                // Reached only when no app handles the first link; when no app handles the web
                // link either, the toast is shown.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

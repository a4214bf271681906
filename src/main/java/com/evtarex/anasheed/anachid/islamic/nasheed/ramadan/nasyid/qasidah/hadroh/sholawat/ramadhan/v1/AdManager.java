/*
 * Holds the app's ad state in static fields, so init must run before getInterstitial or
 * requestNext, since interstitial is null until then. The content ad layout is held weakly, so
 * refresh does nothing once the screen's layout has been collected. Each show swaps whatever the
 * layout holds for one new ad view.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import adnetwork.Ads;

/**
 * Ads of the app.
 */
public final class AdManager {
    /**
     * Starts as an empty reference, so a refresh before any loadContentAd finds null and returns
     * without work.
     */
    private static WeakReference<LinearLayout> contentAdLayout = new WeakReference<>(null);
    private static InterstitialHelper interstitial;

    /**
     * Starts the ad network and loads the first interstitial.
     */
    public static void init() {
        Ads.initialize();
        interstitial = new InterstitialHelper();
        interstitial.load();
    }

    /**
     * The interstitial shown before a playlist screen opens.
     */
    static InterstitialHelper getInterstitial() {
        return interstitial;
    }

    /**
     * Loads the next interstitial, once one has been shown or could not be.
     */
    public static void requestNext() {
        interstitial.load();
    }

    /**
     * Shows a content ad in the layout that the screen keeps for it.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        contentAdLayout = new WeakReference<>(layout);
        show(activity, layout);
    }

    /**
     * Shows a fresh content ad in place of the last one loaded.
     */
    public static void refresh() {
        LinearLayout layout = contentAdLayout.get();
        if (layout != null) {
            show(layout.getContext(), layout);
        }
    }

    private static void show(Context context, LinearLayout layout) {
        // Clearing first leaves exactly one child in the layout after every show or refresh.
        layout.removeAllViews();
        layout.addView(Ads.contentAd(context));
    }
}

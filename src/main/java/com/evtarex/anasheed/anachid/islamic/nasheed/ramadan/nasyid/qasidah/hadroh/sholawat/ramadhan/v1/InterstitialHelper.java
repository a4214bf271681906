/*
 * Adapts one Ads.Interstitial to the hooks of InterstitialHelperBase: whether it may show, whether
 * it is loaded, loading it and showing it. Its close listener first resumes the audio through
 * onAdDismissed, then hands over to onAdClosed.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Activity;

import adnetwork.Ads;

/**
 * The interstitial shown before a playlist screen opens. The music pauses while the ad shows and
 * resumes once it is closed; then the screen opens. With no ad ready, the screen opens at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    private final Ads.Interstitial interstitial = new Ads.Interstitial(new Ads.InterstitialListener() {
        @Override
        public void onClosed() {
            onAdDismissed();
            onAdClosed();
        }
    });

    @Override
    protected RunTiming getRunTiming() {
        return RunTiming.RUN_ON_CLOSED_OR_FAILED;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        // Both the base's enabled flag and a finishing activity block the ad.
        return enabled && !activity.isFinishing();
    }

    @Override
    protected boolean isLoaded() {
        return interstitial.isLoaded();
    }

    /**
     * Pauses the music, then shows the ad.
     */
    @Override
    protected boolean doShow(Activity activity) {
        // Checked again here, so a direct call with a finishing activity or an unloaded ad returns
        // false before init is called.
        if (!canShowAd(activity) || !isLoaded()) {
            return false;
        }
        init(activity.getApplicationContext());
        interstitial.show(activity);
        return true;
    }

    @Override
    protected void load() {
        interstitial.load();
    }

    /**
     * Resumes the music that showing the ad paused.
     */
    @Override
    public void onAdDismissed() {
        resumeAudio();
    }
}

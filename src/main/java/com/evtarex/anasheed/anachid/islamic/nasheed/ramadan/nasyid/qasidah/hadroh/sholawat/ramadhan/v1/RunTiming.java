package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * When an interstitial helper runs the action it is given: before or after it shows the ad, once the
 * ad is closed, or once it is closed or has failed.
 */
public enum RunTiming { RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED }

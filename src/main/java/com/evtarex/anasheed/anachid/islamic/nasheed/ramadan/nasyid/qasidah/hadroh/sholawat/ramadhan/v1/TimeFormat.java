/*
 * Formats track positions for display using integer arithmetic.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import java.util.Locale;

/**
 * Track times as the player shows them.
 */
public final class TimeFormat {

    /**
     * A time in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(int milliseconds) {
        // Integer division drops the milliseconds. For example, 3725999 gives 3725 s, that is 1 h,
        // 2 min and 5 s, shown as 1:02:05, while 59999 gives 0:59. Locale.US keeps the digits
        // ASCII.
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

/*
 * Runs an action on the main looper every 500 ms: the constructor wraps it in a Runnable that
 * reposts itself after each run, and start and stop post or remove that one Runnable.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second, from start until stop; the screens blink the
 * elapsed time with it while playback is paused.
 */
public final class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public final void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts the ticks, or starts them over when they already run.
     */
    public void start() {
        // Removing first keeps a second start from running two chains of the same tick at once,
        // since removeCallbacks drops every pending post of it.
        stop();
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

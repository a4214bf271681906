/*
 * Runnable bound to an Audio303971 screen that ends a failed track-info fetch: it closes dialog 3
 * and shows a toast saying the track info could not be got, leaving every other field of the
 * screen as it was.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303971_TrackInfoErrorRunnable implements Runnable {
    final Audio303971 owner;

    Audio303971_TrackInfoErrorRunnable(Audio303971 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast (duration 1).
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable for a failed track-info lookup that dismisses dialog 3 and shows a long toast, leaving
 * the track fields unchanged.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio303896 activity;

    TrackInfoErrorRunnable(Audio303896 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

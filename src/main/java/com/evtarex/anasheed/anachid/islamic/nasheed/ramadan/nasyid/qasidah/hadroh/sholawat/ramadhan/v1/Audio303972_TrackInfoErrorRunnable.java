/*
 * Ends a failed track-info fetch on an Audio303972 screen; unlike the loaded listener it leaves
 * trackInfoTask, pendingTrackItem and the trackInfo fields untouched and opens no dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; the duration 1 is Toast.LENGTH_LONG.
 */
final class Audio303972_TrackInfoErrorRunnable
implements Runnable {
    final Audio303972 owner;

    Audio303972_TrackInfoErrorRunnable(Audio303972 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}

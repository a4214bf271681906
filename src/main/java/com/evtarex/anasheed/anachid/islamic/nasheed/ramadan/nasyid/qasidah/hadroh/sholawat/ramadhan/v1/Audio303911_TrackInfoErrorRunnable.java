/*
 * Ends a failed track info fetch on Audio303911. pendingTask and pendingTrack stay set, unlike in
 * onTrackInfoFailed of the loaded listener.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; both calls need the UI thread.
 */
final class Audio303911_TrackInfoErrorRunnable implements Runnable {
    private final Audio303911 audio;

    Audio303911_TrackInfoErrorRunnable(Audio303911 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

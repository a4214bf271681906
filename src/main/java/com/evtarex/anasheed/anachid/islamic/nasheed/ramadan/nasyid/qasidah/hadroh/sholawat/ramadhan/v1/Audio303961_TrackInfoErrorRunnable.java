/*
 * Failure path of the Audio303961 track-info load; it makes no field updates, so the last track
 * values and the task references stay as they were.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303961_TrackInfoErrorRunnable implements Runnable {
    final Audio303961 audio;


    Audio303961_TrackInfoErrorRunnable(Audio303961 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed, then a long toast is shown. No info dialog follows.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

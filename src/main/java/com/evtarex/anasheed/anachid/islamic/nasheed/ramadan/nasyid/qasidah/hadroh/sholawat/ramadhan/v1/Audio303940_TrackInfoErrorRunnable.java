/*
 * Closes dialog 3 on Audio303940 after a failed fetch and tells the user. currentInfoTask and
 * pendingTrackItem stay set.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303940_TrackInfoErrorRunnable
    implements Runnable
{

    Audio303940_TrackInfoErrorRunnable(Audio303940 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio303940 owner;
}

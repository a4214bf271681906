/*
 * Failure path for an Audio303962 track-info load.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the owner as its context.
 */
final class Audio303962_TrackInfoErrorRunnable implements Runnable
{
    final Audio303962 owner;

    Audio303962_TrackInfoErrorRunnable (Audio303962 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Only the dialogs and a toast change; metadataTask, trackInfoItem and every track field
        // keep their values.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Failure path of a track info fetch on Audio303938. Unlike the loaded listener, it leaves
 * metadataTask and trackInfoItem set.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final
class Audio303938_TrackInfoErrorRunnable
implements Runnable
{
    
    
    final  Audio303938 activity;

    
    Audio303938_TrackInfoErrorRunnable(Audio303938   activity)
    {
        super();
        this.activity = activity;
    }

    
    @Override
    public final  void run()
    {
        // Removes dialog 3 and shows a long toast. The track fields and showingTrackInfo are left
        // unchanged.
        this.activity.removeDialog(Audio303938.DIALOG_GET_TRACK_INFO_ID);
        // The activity is the toast's context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

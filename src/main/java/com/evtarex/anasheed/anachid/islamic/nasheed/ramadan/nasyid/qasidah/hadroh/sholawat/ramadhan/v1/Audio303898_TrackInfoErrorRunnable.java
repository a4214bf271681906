/*
 * Ends a failed track info fetch on the Audio303898 screen. The track fields and showingTrackInfo
 * are not touched.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303898_TrackInfoErrorRunnable implements Runnable {
   final Audio303898 outer;

   Audio303898_TrackInfoErrorRunnable(Audio303898 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and reports the failure. Duration 1 is Toast.LENGTH_LONG.
      this.outer.removeDialog(3);
      // The activity serves as the toast's context, and the message text comes from a string
      // resource.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}

/*
 * Ends a failed track-info load for Audio303941 by removing dialog 3 and showing a long toast; the
 * track fields and showingTrackInfo are not touched.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303941_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio303941 outer;

  Audio303941_TrackInfoErrorRunnable(Audio303941 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}

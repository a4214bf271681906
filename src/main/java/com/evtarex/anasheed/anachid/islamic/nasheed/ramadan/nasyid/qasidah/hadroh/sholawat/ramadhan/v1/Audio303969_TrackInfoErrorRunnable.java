/*
 * Runs when Audio303969 cannot get track info: dialog 3 is removed and a long toast shown, with no
 * field or task changed.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303969_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio303969 activity;

  Audio303969_TrackInfoErrorRunnable(Audio303969 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Failure path for an Audio303963 track-info load; metadataTask, pendingTrackInfo and all track
 * fields keep their values.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303963_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio303963 audio;

  Audio303963_TrackInfoErrorRunnable(Audio303963 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}

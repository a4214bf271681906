/*
 * Handles a failed track-info load for Audio303942 without touching any info field or the infoTask
 * and pendingItem references.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

/**
 * Fallback when no track info is available: dialog 3 is closed and a toast is shown instead.
 */
final class Audio303942_TrackInfoErrorRunnable implements Runnable {
  Audio303942_TrackInfoErrorRunnable(Audio303942 activity)
  {
    this.activity = activity;
  }
  
  final Audio303942 activity;
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio303942.DIALOG_GETTING_INFO);
    // Duration 1 is Toast.LENGTH_LONG; the activity itself is the toast's context.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

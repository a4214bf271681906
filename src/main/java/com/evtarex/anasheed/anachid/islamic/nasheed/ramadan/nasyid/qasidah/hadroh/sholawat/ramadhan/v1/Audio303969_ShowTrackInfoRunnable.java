/*
 * Shows dialog 2 for an Audio303969 item without fetched metadata, using only its title and
 * description.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303969_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio303969 activity;
  final AudioItem item;

  Audio303969_ShowTrackInfoRunnable(Audio303969 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Scroll, task and pending info are reset before the fields are written, so this activity
    // keeps no link to an earlier fetch.
    this.activity.trackInfoScrollY = 0;
    this.activity.metadataTask = null;
    this.activity.pendingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    // Empty strings, not null, so an earlier track's values do not remain.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

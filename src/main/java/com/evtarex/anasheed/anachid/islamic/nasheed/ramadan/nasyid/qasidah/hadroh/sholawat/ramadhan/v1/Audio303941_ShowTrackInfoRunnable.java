/*
 * Opens dialog 2 for an Audio303941 item when no track info is fetched, filling the fields from
 * the item alone.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303941_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio303941 outer;
  final AudioItem item;

  Audio303941_ShowTrackInfoRunnable(Audio303941 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Order is fixed: dialog 3 goes, the task is cleared, the dialog is initialised, the fields
    // are set, then updateTrackInfoViews runs before showDialog(2).
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    outer.initTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    // Empty strings rather than null, so no value from an earlier track survives.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

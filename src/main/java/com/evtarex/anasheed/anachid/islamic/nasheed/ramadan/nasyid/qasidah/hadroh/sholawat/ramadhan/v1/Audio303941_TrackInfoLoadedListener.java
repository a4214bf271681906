/*
 * Fills the Audio303941 track-info fields once a TrackInfo result arrives for one item, then shows
 * dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303941_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio303941 outer;
  final AudioItem item;

  Audio303941_TrackInfoLoadedListener(Audio303941 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    // Title and description always come from the item, never from trackInfo.
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    // Here initTrackInfoDialog runs after the fields and updateTrackInfoViews, while
    // Audio303941_ShowTrackInfoRunnable calls it before setting them.
    outer.initTrackInfoDialog();
    outer.showDialog(2);
  }
}

/*
 * Builds the Audio303969 info display from a TrackInfo result for one item.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303969_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio303969 activity;
  final AudioItem item;

  Audio303969_TrackInfoLoadedListener(Audio303969 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Closes dialog 3, fills the track fields, marks them loaded and opens dialog 2. A null
   * TrackInfo still opens the dialog, with empty artist, album and year.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    // Scroll goes to the top for each new result.
    this.activity.trackInfoScrollY = 0;
    // Title and description always come from the item; trackInfo supplies only artist, album and
    // year.
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is always blank here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Set only after all the fields are assigned.
    this.activity.showingTrackInfo = true;
    // Task and pending info are cleared after the fields, while Audio303969_ShowTrackInfoRunnable
    // clears them first; both end with neither reference held.
    this.activity.metadataTask = null;
    this.activity.pendingTrackInfo = null;
    this.activity.showDialog(2);
  }
}

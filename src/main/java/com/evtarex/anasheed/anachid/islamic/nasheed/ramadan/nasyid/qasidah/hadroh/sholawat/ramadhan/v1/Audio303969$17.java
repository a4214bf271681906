package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303969$17
  implements TrackInfoListener
{
  final Audio303969 activity;
  final AudioItem item;

  Audio303969$17(Audio303969 paramAudio303969, AudioItem paramAudioItem)
  {
    this.activity = paramAudio303969;
    this.item = paramAudioItem;
  }

  /**
   * Closes dialog 3, fills the track fields, marks them loaded and opens dialog 2. A null
   * TrackInfo still opens the dialog, with empty artist, album and genre.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio303969.access$5100(this.activity);
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackSource = this.item.source;
    Audio303969.access$4900(this.activity);
    // Set only after all the fields are assigned.
    this.activity.trackInfoLoaded = true;
    Audio303969.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}

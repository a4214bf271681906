package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303963$17
  implements TrackInfoListener
{
  final Audio303963 audio;
  final AudioItem item;

  Audio303963$17(Audio303963 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    
    Audio303963.resetInfoState(this.audio);
    
    this.audio.trackTitle = this.item.title;
    
    // Without track info, artist, album and year are blanked so nothing from the previous track
    // remains.
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    
    // All fields are set first so the refresh shows this item's values.
    Audio303963.refreshTrackViews(this.audio);
    
    this.audio.showingTrackInfo = true;
    
    Audio303963.resetProgress(this.audio);
    
    this.audio.showDialog(2);
  }
}

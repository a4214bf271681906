package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303963$18
  implements Runnable
{
  final Audio303963 audio;
  final AudioItem item;

  Audio303963$18(Audio303963 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Same display as the track-info listener, but only the item's own title and description are
   * shown; the metadata fields are blanked.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    
    Audio303963.resetInfoState(this.audio);
    Audio303963.resetProgress(this.audio);
    
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    
    Audio303963.refreshTrackViews(this.audio);
    
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}

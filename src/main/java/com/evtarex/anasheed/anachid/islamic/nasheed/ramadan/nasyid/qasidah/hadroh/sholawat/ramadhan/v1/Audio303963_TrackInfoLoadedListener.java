/*
 * Fills the Audio303963 track-info fields from a TrackInfo result and the item it was built with,
 * then shows dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303963_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio303963 audio;
  final AudioItem item;

  Audio303963_TrackInfoLoadedListener(Audio303963 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    
    // Scroll resets to the top for each result.
    this.audio.trackInfoScrollY = 0;
    
    this.audio.trackInfoTitle = this.item.title;
    
    // Without track info, artist, album and year are blanked so nothing from the previous track
    // remains.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    
    // Shoutcast is always blank; description comes from the item, not trackInfo.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    this.audio.showingTrackInfo = true;
    
    // Task and pending info are cleared only after the fields are set, the reverse of
    // Audio303963_ShowTrackInfoRunnable; both leave neither reference held.
    this.audio.metadataTask = null;
    this.audio.pendingTrackInfo = null;
    
    this.audio.showDialog(2);
  }
}

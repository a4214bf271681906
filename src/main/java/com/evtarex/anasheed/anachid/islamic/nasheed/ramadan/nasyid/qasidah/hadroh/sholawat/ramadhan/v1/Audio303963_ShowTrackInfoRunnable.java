/*
 * Fallback display for Audio303963 when an item has no fetched metadata.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303963_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio303963 audio;
  final AudioItem item;

  Audio303963_ShowTrackInfoRunnable(Audio303963 audio, AudioItem item)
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
    
    // Scroll, metadataTask and pendingTrackInfo are reset first, so this activity keeps no link to
    // an earlier fetch.
    this.audio.trackInfoScrollY = 0;
    this.audio.metadataTask = null;
    this.audio.pendingTrackInfo = null;
    
    this.audio.trackInfoTitle = this.item.title;
    // Blank strings, not null, so no earlier track's values remain.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    // Set once all fields are written, before showDialog(2).
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}

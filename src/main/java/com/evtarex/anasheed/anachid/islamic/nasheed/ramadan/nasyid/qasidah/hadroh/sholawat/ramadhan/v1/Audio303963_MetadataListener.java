/*
 * Sends one item's stream metadata result back to Audio303963, either to showTrackInfo or, for
 * some failures, into lastBadHtml.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303963_MetadataListener
  implements StreamMetadataTask.Listener
{
  final Audio303963 audio;
  final AudioItem item;

  Audio303963_MetadataListener(Audio303963 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // The captured item goes with the result, tying it to the row that started the fetch.
    this.audio.showTrackInfo(this.item, info);
  }
  
  /**
   * Only error codes -3 and -1 are kept in lastBadHtml; every other code is ignored here.
   */
  @Override
  public final void onError(String error, int errorCode)
  {
    switch (errorCode)
    {
    case -3: 
    case -1: 
      // Overwrites any earlier stored error; nothing here clears it.
      this.audio.lastBadHtml = error;
      break;
    default: 
      break;
    }
  }
}

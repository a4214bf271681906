package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303963$16
  implements StreamMetadataTask.Listener
{
  final Audio303963 audio;
  final AudioItem item;

  Audio303963$16(Audio303963 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    Audio303963.showTrackInfo(this.audio, this.item, info);
  }
  
  /**
   * Only error codes -3 and -1 are kept in lastError; every other code is ignored here.
   */
  @Override
  public final void onError(String error, int errorCode)
  {
    switch (errorCode)
    {
    case -3: 
    case -1: 
      this.audio.lastError = error;
      break;
    default: 
      break;
    }
  }
}

/*
 * Receives the outcome of one item's stream metadata fetch and hands it to the Audio303941 that
 * created it: success goes to showTrackInfo, and some failures leave their message in
 * lastErrorHtml.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Listener for the stream metadata of one item. Results are passed on to the outer instance.
 */
final class Audio303941_MetadataListener
  implements StreamMetadataTask.Listener
{
  final Audio303941 outer;
  final AudioItem item;

  Audio303941_MetadataListener(Audio303941 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // The item captured at construction goes with the result, tying it to the row that started the
    // fetch.
    outer.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 store the message in lastErrorHtml. All other codes are ignored.
    switch (errorCode)
    {
    // default is listed first but ends in break, so it never falls through to the assignment.
    default:
      break;
    case -3:
    case -1:
      outer.lastErrorHtml = message;
    }
  }
}

/*
 * Hands one item's stream metadata outcome to Audio303969: showTrackInfo on success, lastBadHtml
 * for codes -1 and -3.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Passes stream results for one item back to the activity.
 */
final class Audio303969_MetadataListener
  implements StreamMetadataTask.Listener
{
  final Audio303969 activity;
  final AudioItem item;

  Audio303969_MetadataListener(Audio303969 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    // Only codes -1 and -3 store the message; -3 reaches the assignment after the switch. Code -2
    // and any other code are dropped.
    switch (errorCode)
    {
    // Listing -2 beside default changes nothing; it returns like any other unlisted code.
    case -2:
    default:
      return;
    case -1:
      // Both -1 here and -3 below overwrite any earlier stored message.
      this.activity.lastBadHtml = errorMessage;
      return;
    case -3:
    }
    this.activity.lastBadHtml = errorMessage;
  }
}

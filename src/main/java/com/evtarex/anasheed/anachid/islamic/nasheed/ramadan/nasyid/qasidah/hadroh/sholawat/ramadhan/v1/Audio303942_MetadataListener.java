/*
 * Routes one item's stream metadata result back to its Audio303942: success calls showTrackInfo
 * with the captured item, and some errors are kept in lastBadHtml.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303942_MetadataListener implements StreamMetadataTask.Listener {
  final Audio303942 activity;
  final AudioItem item;
  
  Audio303942_MetadataListener(Audio303942 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int type)
  {
    // Only failure types -3 and -1 keep the HTML in lastBadHtml. All other types are ignored.
    switch (type)
    {
    case -3: 
    case -1: 
      // A later -3 or -1 overwrites any earlier stored html; nothing here clears it.
      this.activity.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}

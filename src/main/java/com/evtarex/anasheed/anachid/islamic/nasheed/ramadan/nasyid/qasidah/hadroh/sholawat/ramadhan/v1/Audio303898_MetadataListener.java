/*
 * Forwards the stream metadata outcome for one item to its Audio303898 screen. A successful result
 * goes to showTrackInfo, and the page text of chosen failures is kept on the screen.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Passes stream info received for item back to outer. It keeps the page text only for failing
 * download results.
 */
final class Audio303898_MetadataListener implements StreamMetadataTask.Listener {
   final Audio303898 outer;
   final AudioItem item;

   Audio303898_MetadataListener(Audio303898 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      // Uses the item captured at construction, not whichever track is current when the result
      // arrives.
      this.outer.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String htmlPage, int downloadResult) {
      switch(downloadResult) {
      // Only result codes -3 and -1 keep the page in lastBadHtml. All other codes leave the
      // earlier value in place.
      case -3:
      case -1:
         this.outer.lastBadHtml = htmlPage;
         break;
      default:
      }
   }
}

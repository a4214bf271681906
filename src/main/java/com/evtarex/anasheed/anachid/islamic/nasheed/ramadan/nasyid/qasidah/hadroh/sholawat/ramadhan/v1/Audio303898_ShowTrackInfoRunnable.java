/*
 * Opens the track info dialog for an item whose tags were never read, on the Audio303898 screen.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Shows dialog 2 for item without any track info. Title and description come from the item and the
 * other fields are blanked.
 */
final class Audio303898_ShowTrackInfoRunnable implements Runnable {
   final Audio303898 outer;
   final AudioItem item;

   Audio303898_ShowTrackInfoRunnable(Audio303898 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and the pending fetch is cleared first, so nothing from the fetch
      // stays up under dialog 2.
      this.outer.removeDialog(3);
      this.outer.clearTrackInfoTask();
      // Here initTrackInfoDialog runs before the fields are filled; the loaded listener runs it
      // after them.
      this.outer.initTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      // Shoutcast text is always cleared here, as it is for the track-info path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // The views are refreshed only once all six fields hold their new values.
      this.outer.updateTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}

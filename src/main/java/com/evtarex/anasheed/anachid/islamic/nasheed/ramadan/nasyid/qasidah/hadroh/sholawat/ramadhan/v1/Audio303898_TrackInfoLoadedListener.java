/*
 * Handles the result of reading a track's tags for Audio303898. It closes dialog 3, clears the
 * pending fetch, and fills the screen's six track info fields, with title and description from the
 * item and artist, album and year from the tags. It then refreshes the views and opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303898_TrackInfoLoadedListener implements TrackInfoListener {
   final Audio303898 outer;
   final AudioItem item;

   Audio303898_TrackInfoLoadedListener(Audio303898 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is closed before dialog 2 is shown with the gathered fields.
      this.outer.removeDialog(3);
      this.outer.clearTrackInfoTask();
      // The title comes from the item in both branches, never from trackInfo.
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         // A non-null trackInfo is copied as it is, so a null field there stays null here.
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         // With no track info, the fields are set to empty strings rather than null and are never
         // left from an earlier track.
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      // The flag is set before showDialog(2), so it is already true when the dialog is shown.
      this.outer.showingTrackInfo = true;
      // Here initTrackInfoDialog runs after the fields and views are set.
      this.outer.initTrackInfoDialog();
      this.outer.showDialog(2);
   }
}

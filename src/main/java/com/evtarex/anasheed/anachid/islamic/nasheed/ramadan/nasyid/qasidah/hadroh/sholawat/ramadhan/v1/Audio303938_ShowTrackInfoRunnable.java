/*
 * Opens Audio303938's track info dialog for an item without reading its tags. It uses the screen's
 * named dialog ids: DIALOG_GET_TRACK_INFO_ID is closed and DIALOG_TRACK_INFO_ID is opened.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final
class Audio303938_ShowTrackInfoRunnable
implements Runnable
    {
        
        
        final  Audio303938 activity;

        
        final  AudioItem item;

        
        Audio303938_ShowTrackInfoRunnable(Audio303938   activity, AudioItem   item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }

        
        @Override
        public final  void run()
        {
            // The same display as the track-info listener, but title and description come only
            // from the item. Here the fetch is forgotten before the fields are filled.
            this.activity.removeDialog(Audio303938.DIALOG_GET_TRACK_INFO_ID);
            this.activity.trackInfoScrollY = 0;
            // Both references are cleared, so the screen keeps no fetch and no item from this
            // request.
            this.activity.metadataTask = null;
            this.activity.trackInfoItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // Artist, album and year are blanked so that no text from an earlier track survives.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The flag is set only after all six fields hold their new values.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(Audio303938.DIALOG_TRACK_INFO_ID);
        }

    }

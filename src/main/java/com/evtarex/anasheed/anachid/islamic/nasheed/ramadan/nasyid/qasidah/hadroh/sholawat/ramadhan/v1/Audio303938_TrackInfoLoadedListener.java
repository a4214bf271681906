/*
 * Turns a finished tag read for an Audio303938 item into the track info dialog. It closes
 * DIALOG_GET_TRACK_INFO_ID, fills the six text fields, marks the dialog as showing, forgets the
 * fetch and opens DIALOG_TRACK_INFO_ID.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final
class Audio303938_TrackInfoLoadedListener
implements TrackInfoListener
{
    
    
    final  Audio303938 activity;

    
    final  AudioItem item;

    
    Audio303938_TrackInfoLoadedListener(Audio303938   activity, AudioItem   item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    
    @Override
    public final  void onTrackInfo(TrackInfo   trackInfo)
    {
        // Removes dialog 3 and puts the info view back at its top before refilling the fields, so
        // nothing from an earlier track remains.
        this.activity.removeDialog(Audio303938.DIALOG_GET_TRACK_INFO_ID);
        this.activity.trackInfoScrollY = 0;
        // Title and description come from the item in both branches.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            // A non-null trackInfo is copied as it is, so a null field there stays null here.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null trackInfo leaves artist, album and year as empty strings, not null.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is blanked on every tag read.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The flag is set and the finished fetch forgotten before dialog 2 is shown, whose
        // onPrepareDialog fills its views from the fields.
        this.activity.showingTrackInfo = true;
        this.activity.metadataTask = null;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(Audio303938.DIALOG_TRACK_INFO_ID);
    }

}

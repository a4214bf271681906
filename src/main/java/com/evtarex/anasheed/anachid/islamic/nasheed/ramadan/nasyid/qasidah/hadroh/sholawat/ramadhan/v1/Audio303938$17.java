package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final
class Audio303938$17
implements TrackInfoListener
{
    
    
    final  Audio303938 activity;

    
    final  AudioItem item;

    
    Audio303938$17(Audio303938   paramAudio303938, AudioItem   paramAudioItem)
    {
        super();
        this.activity = paramAudio303938;
        this.item = paramAudioItem;
    }

    
    @Override
    public final  void onTrackInfo(TrackInfo   trackInfo)
    {
        // Removes dialog 3 and resets the fields before refilling them, so nothing from an earlier
        // track remains.
        this.activity.removeDialog(3);
        Audio303938.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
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
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio303938.updateTrackViews(this.activity);
        // The views are updated and the flag is set before the dialog is prepared and shown.
        this.activity.showingTrackInfo = true;
        Audio303938.prepareTrackDialog(this.activity);
        this.activity.showDialog(2);
    }

}

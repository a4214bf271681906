package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Like TrackInfoReadyListener, but without fetched fields. saveSharedPreferences runs here before
 * the new fields are assigned.
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audio303962 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio303962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.initTrackInfo();
        owner.saveSharedPreferences();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateHistory();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Opens the Audio303962 info dialog for an item whose metadata is not fetched, filling title and
 * description from the item.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Like Audio303962_TrackInfoLoadedListener, but without fetched fields. The fetch is forgotten here before the new
 * fields are assigned.
 */
final class Audio303962_ShowTrackInfoRunnable implements Runnable
{
    final Audio303962 owner;
    final AudioItem item;

    Audio303962_ShowTrackInfoRunnable(Audio303962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Scroll, task and pending item are reset before any field is written, so no link to an
        // earlier fetch remains.
        owner.trackInfoScrollY = 0;
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked with empty strings rather than null, so no
        // earlier track's values show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Flag set last, just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

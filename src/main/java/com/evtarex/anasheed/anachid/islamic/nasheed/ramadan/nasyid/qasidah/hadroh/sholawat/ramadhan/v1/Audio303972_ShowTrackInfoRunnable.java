/*
 * Runnable for an Audio303972 item that has no details to fetch. It closes dialog 3, forgets the
 * screen's trackInfoTask and pendingTrackItem, and fills the trackInfo fields from the item alone.
 * It then sets showingTrackInfo and opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Same fields as the no-info case of the track-info listener. Here, though, the fetch is
 * forgotten right after the scroll reset, before the fields are filled and before showingTrackInfo
 * is set.
 */
final class Audio303972_ShowTrackInfoRunnable
implements Runnable {
    final Audio303972 owner;
    final AudioItem item;

    Audio303972_ShowTrackInfoRunnable(Audio303972 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set after every field and before showDialog, so dialog 2 opens with all fields already
        // holding this item's values.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

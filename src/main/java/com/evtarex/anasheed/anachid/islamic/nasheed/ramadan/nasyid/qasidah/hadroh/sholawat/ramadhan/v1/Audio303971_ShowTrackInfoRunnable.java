/*
 * Fallback display for Audio303971 when an item has no fetched metadata; it clears the task and
 * pending item and opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303971_ShowTrackInfoRunnable implements Runnable {
    final Audio303971 owner;
    final AudioItem item;

    Audio303971_ShowTrackInfoRunnable(Audio303971 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. The other fields are blanked
        // so earlier values do not remain.
        this.owner.removeDialog(3);
        // Scroll, activeInfoTask and pendingTrackItem are reset before any field is written, so
        // nothing refers to an earlier fetch.
        this.owner.trackInfoScrollY = 0;
        this.owner.activeInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Flag set after all fields, just before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

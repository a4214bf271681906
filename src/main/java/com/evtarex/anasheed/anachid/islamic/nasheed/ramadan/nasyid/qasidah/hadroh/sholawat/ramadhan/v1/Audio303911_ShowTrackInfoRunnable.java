/*
 * Runs when an item on Audio303911 gets its info dialog without any tag read.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Shows track info with nothing fetched: only title and description come from the item. The
 * fetch is forgotten before the fields are filled.
 */
final class Audio303911_ShowTrackInfoRunnable implements Runnable {
    private final AudioItem    item;
    private final Audio303911 audio;

    Audio303911_ShowTrackInfoRunnable(Audio303911 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // trackInfoScrollY goes back to 0, so dialog 2 opens at its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.pendingTask = null;
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The flag is already set when dialog 2 is requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

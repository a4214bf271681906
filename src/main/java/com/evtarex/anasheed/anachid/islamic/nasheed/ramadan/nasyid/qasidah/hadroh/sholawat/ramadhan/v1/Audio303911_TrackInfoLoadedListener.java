/*
 * Receives the outcome of reading an asset's tags for Audio303911. A result, even a null one,
 * fills the six fields and opens dialog 2. A failure only forgets the pending fetch and closes
 * dialog 3. Both paths clear pendingTask and pendingTrack, so afterwards the screen holds no
 * finished fetch.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Fills the track info fields of Audio303911 from the item and fetched info, then shows them and
 * dialog 2.
 */
final class Audio303911_TrackInfoLoadedListener implements TrackInfoListener {
    private final AudioItem    item;
    private final Audio303911 audio;

    Audio303911_TrackInfoLoadedListener(Audio303911 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        // The scroll is reset so dialog 2 starts at its top rather than where the last track left
        // it.
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        // Without fetched info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (info != null) {
            // A non-null info is copied as it is, so a null artist there stays null here.
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Cleared whether or not info arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // The fetch is forgotten only after the fields and the flag are set, and just before
        // showDialog(2).
        this.audio.pendingTask = null;
        this.audio.pendingTrack = null;
        this.audio.showDialog(2);
    }

    /**
     * The file can't be read: the progress dialog goes without a word, as the screen does on an
     * error.
     */
    @Override
    public final void onTrackInfoFailed() {
        this.audio.pendingTask = null;
        this.audio.pendingTrack = null;
        this.audio.removeDialog(3);
    }
}

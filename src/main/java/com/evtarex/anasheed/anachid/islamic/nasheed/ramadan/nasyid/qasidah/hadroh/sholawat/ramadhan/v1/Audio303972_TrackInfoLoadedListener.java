/*
 * Handles the outcome of a track-info fetch for one Audio303972 item, whether a TrackInfo arrives
 * or null. It merges that outcome with the item's title and description into the screen's
 * trackInfo fields, drops the fetch references and replaces dialog 3 with dialog 2. It differs
 * from the no-info runnable only in taking artist, album and year from the TrackInfo when one is
 * present.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Fills the track-info fields for one item, then removes dialog 3 and shows dialog 2.
 */
final class Audio303972_TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio303972 owner;
    final AudioItem item;

    Audio303972_TrackInfoLoadedListener(Audio303972 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Each new track's info view starts scrolled back to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        // Without trackInfo, artist, album and year are set to empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always empty here, and title and description always come from the
        // item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are set before showingTrackInfo, and the fetch is forgotten before dialog 2
        // opens, whose onPrepareDialog fills its views from them.
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}

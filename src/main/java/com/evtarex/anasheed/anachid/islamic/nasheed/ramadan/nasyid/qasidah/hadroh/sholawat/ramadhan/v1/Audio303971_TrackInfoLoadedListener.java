/*
 * Receives the outcome of a track-info fetch for one item of an Audio303971 screen. It merges any
 * TrackInfo, or none, with the item's own title and description into the screen's trackInfo
 * fields. It clears the screen's record of the fetch, then replaces dialog 3 with dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303971_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio303971 owner;
    final AudioItem item;

    Audio303971_TrackInfoLoadedListener(Audio303971 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The info view starts scrolled to the top for each new track.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are set to empty strings so values from an
        // earlier track do not remain. All fields are set before showDialog.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is always emptied here; this listener never fills it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        // Drops the finished fetch and the item it was for, after every field is set and before
        // dialog 2 is shown.
        this.owner.activeInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}

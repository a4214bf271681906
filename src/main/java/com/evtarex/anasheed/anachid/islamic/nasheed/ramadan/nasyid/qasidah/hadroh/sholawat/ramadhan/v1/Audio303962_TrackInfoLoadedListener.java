/*
 * Applies a TrackInfo result to Audio303962 for the item it was built with.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2 after removing dialog 3.
 */
final class Audio303962_TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio303962 owner;
    final AudioItem item;

    Audio303962_TrackInfoLoadedListener(Audio303962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Scroll goes to the top for each new result.
        owner.trackInfoScrollY = 0;
        // Title and description come from the item; artist, album and year come from trackInfo.
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Task and pending item are dropped only after the fields are filled, unlike
        // Audio303962_ShowTrackInfoRunnable, which drops them first; both end with neither
        // reference held.
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}

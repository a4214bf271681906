/*
 * Applies a TrackInfo result for one item to Audio303961, filling the track-info fields and
 * opening dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303961_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio303961 audio;
    final AudioItem item;


    Audio303961_TrackInfoLoadedListener(Audio303961 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the loading state are cleared before the info fields are filled and dialog
        // 2 is shown.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoItem = null;
        // Title and description always come from the item; only artist, album and year come from
        // trackInfo.
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with those three fields as empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // Scroll is reset last here, just before showDialog, while
        // Audio303961_ShowTrackInfoRunnable resets it before the fields.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}

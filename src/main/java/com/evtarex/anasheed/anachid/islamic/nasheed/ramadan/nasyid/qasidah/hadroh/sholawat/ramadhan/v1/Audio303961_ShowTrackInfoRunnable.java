/*
 * Shows the Audio303961 info dialog for an item without fetched data, first dropping any metadata
 * task and pending item.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303961_ShowTrackInfoRunnable implements Runnable {
    final Audio303961 audio;
    final AudioItem item;


    Audio303961_ShowTrackInfoRunnable(Audio303961 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same info dialog without track data. Only title and description are filled.
        audio.removeDialog(3);
        // metadataTask and trackInfoItem are nulled before dialog 2 opens, so this activity keeps
        // no link to an earlier fetch.
        audio.metadataTask = null;
        audio.trackInfoItem = null;
        // Scroll is reset to the top for the new content.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // Empty strings rather than null, so earlier values never show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

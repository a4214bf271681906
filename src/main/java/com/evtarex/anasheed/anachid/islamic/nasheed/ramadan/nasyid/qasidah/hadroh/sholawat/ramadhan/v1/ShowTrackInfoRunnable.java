/*
 * Runnable that replaces dialog 3 with track-info dialog 2 for one item, filling only the title
 * and description from the AudioItem.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio303896 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio303896 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoScrollY = 0;
        // Unlike TrackInfoLoadedListener, refreshTrackInfoState runs here before the fields are
        // set and before showingTrackInfo becomes true.
        this.activity.refreshTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings, replacing whatever an
        // earlier display left in these shared activity fields.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

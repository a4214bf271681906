/*
 * Callback that copies a loaded TrackInfo for one AudioItem into the activity's track fields and
 * then opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio303896 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio303896 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first. All fields are assigned before dialog 2 is shown, whose
        // onPrepareDialog fills its views from them.
        this.activity.removeDialog(3);
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings instead of keeping values
        // from an earlier item; the title and description still come from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Shoutcast text is always cleared on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        // refreshTrackInfoState runs only after showingTrackInfo is true and just before dialog 2
        // is shown.
        this.activity.refreshTrackInfoState();
        this.activity.showDialog(2);
    }
}

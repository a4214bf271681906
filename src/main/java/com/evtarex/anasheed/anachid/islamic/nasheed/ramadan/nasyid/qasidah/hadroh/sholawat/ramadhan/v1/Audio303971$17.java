package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303971$17 implements TrackInfoListener {
    final Audio303971 owner;
    final AudioItem item;

    Audio303971$17(Audio303971 audio303971, AudioItem audioItem) {
        this.owner = audio303971;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio303971.access$5100(this.owner);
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
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio303971.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio303971.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}

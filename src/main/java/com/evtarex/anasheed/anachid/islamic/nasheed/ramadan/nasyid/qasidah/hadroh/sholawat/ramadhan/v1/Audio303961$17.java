package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303961$17 implements TrackInfoListener {
    final Audio303961 audio;
    final AudioItem item;


    Audio303961$17(Audio303961 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the loading state are cleared before the info fields are filled and dialog
        // 2 is shown.
        audio.removeDialog(3);
        Audio303961.dismissLoading(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio303961.refreshInfoViews(audio);
        // showingInfo is set before updatePlayState, so that call sees the info as showing.
        audio.showingInfo = true;
        Audio303961.updatePlayState(audio);
        audio.showDialog(2);
    }
}

package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303961$18 implements Runnable {
    final Audio303961 audio;
    final AudioItem item;


    Audio303961$18(Audio303961 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same info dialog without track data. Only title and description are filled.
        // Here updatePlayState runs before showingInfo is set.
        audio.removeDialog(3);
        Audio303961.dismissLoading(audio);
        Audio303961.updatePlayState(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio303961.refreshInfoViews(audio);
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}

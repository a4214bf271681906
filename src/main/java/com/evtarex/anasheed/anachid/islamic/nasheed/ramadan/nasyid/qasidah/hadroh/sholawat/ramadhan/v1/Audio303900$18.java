package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303900$18 implements Runnable {
	final Audio303900 audio;
	final AudioItem item;

	Audio303900$18(Audio303900 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		// Same steps as the track-info listener with no info. Here updatePlayerUi runs before
		// showingTrackInfo is set.
		audio.removeDialog(3);
		Audio303900.resetPlayback(audio);
		Audio303900.updatePlayerUi(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.url;
		Audio303900.refreshDisplay(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

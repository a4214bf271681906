package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303900$17 implements TrackInfoListener {
	final Audio303900 audio;
	final AudioItem item;

	Audio303900$17(Audio303900 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio303900.resetPlayback(audio);
		// Title and url always come from the item. Artist, album and genre fall back to empty
		// strings when trackInfo is null.
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.url;
		Audio303900.refreshDisplay(audio);
		// showingTrackInfo is set before updatePlayerUi and before dialog 2 opens.
		audio.showingTrackInfo = true;
		Audio303900.updatePlayerUi(audio);
		audio.showDialog(2);
	}
}

/*
 * Fills an Audio303977 screen's info fields from a fetched TrackInfo, or from nothing when it is
 * null, plus the item's title and URI. It then refreshes the views and shows dialog 2 in place of
 * dialog 3.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303977_TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio303977 audio;
	final AudioItem item;
	
	Audio303977_TrackInfoLoadedListener(Audio303977 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog shown while the track info is fetched
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.infoTitle = item.title;
		// Without info, artist, album and genre become empty strings so no values from an earlier
		// track remain.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		}
		else {
			audio.infoArtist = 
			audio.infoAlbum = 
			audio.infoGenre = "";
		}
		// Description is always emptied here, even when the item has one; location carries the
		// item's URI instead.
		audio.infoDescription = "";
		audio.infoLocation = item.uri;
		audio.updateTrackInfoViews();
		// All info fields and the ready flag are set before the dialog is built and shown.
		audio.trackInfoReady = true;
		audio.initTrackInfoDialog();
		audio.showDialog(2);
	}
}

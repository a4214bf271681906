/*
 * Shows the info dialog for an Audio303977 track without fetched details. It closes dialog 3 and
 * clears the pending fetch. The fields are then filled with the item's title and its URI as
 * location.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303977_ShowTrackInfoRunnable implements Runnable {
	
	final Audio303977 audio;
	final AudioItem item;
	
	Audio303977_ShowTrackInfoRunnable(Audio303977 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog shown while the track info is fetched
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		// Unlike Audio303977_TrackInfoLoadedListener, the dialog is built before the fields are filled, and only
		// title and location carry values.
		audio.initTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoDescription = "";
		audio.infoLocation = item.uri;
		// Views are refreshed from the fields just set, before trackInfoReady is raised and dialog
		// 2 is shown.
		audio.updateTrackInfoViews();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}

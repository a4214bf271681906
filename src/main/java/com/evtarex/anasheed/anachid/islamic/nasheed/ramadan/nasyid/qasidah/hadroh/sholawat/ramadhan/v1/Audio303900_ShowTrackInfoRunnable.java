/*
 * Opens dialog 2 on Audio303900 for an item whose asset could not be read.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303900_ShowTrackInfoRunnable implements Runnable {
	final Audio303900 audio;
	final AudioItem item;

	Audio303900_ShowTrackInfoRunnable(Audio303900 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track-info listener with no info, for an asset that can't be opened:
		// the album row tells of the failure. Here the fetch is forgotten before the fields are
		// set.
		audio.removeDialog(3);
		// trackInfoScrollY goes back to 0, so the dialog does not keep the last track's position.
		audio.trackInfoScrollY = 0;
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		// Example: for an item titled T, the album row holds the formatted failure string with T
		// as its argument.
		audio.trackInfoAlbum = audio.getString(R.string.audio_context_menu_track_info_failed, item.title);
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

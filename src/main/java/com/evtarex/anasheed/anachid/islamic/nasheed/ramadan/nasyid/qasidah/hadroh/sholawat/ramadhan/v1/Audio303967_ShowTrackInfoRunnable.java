/*
 * Opens dialog 2 for an Audio303967 item without fetched tags, showing its title and uri.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303967_ShowTrackInfoRunnable implements Runnable {
	final Audio303967 activity;
	final AudioItem item;

	Audio303967_ShowTrackInfoRunnable(Audio303967 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.initTrackInfoDialog();
		// Fallback without track info: every tag field is emptied, and initTrackInfoDialog runs before
		// the fields are set.
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		// The file name field gets item.uri, which Audio303967 shows under its location heading.
		this.activity.trackFileName = this.item.uri;
		// updateTrackInfoViews runs after every field is written, then the flag is set and dialog
		// 2 shown.
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoLoaded = true;
		this.activity.showDialog(2);
	}
}

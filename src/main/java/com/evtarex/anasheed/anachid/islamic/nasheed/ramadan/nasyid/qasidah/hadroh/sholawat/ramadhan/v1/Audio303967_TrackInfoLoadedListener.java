/*
 * Applies a TrackInfo result to Audio303967 for the item it was built with, then shows dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303967_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio303967 activity;
	final AudioItem item;

	Audio303967_TrackInfoLoadedListener(Audio303967 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		// The task is cleared before the fields are written, as in
		// Audio303967_ShowTrackInfoRunnable.
		this.activity.clearTrackInfoTask();
		this.activity.trackTitle = this.item.title;
		// With null info, artist, album and year are set to empty strings rather than keeping the
		// previous track's values. The comment is always cleared.
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}

		this.activity.trackComment = "";
		// File name comes from item.uri, never from info.
		this.activity.trackFileName = this.item.uri;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoLoaded = true;
		// initTrackInfoDialog comes after the fields and updateTrackInfoViews here, while the
		// no-info runnable calls it before setting them.
		this.activity.initTrackInfoDialog();
		this.activity.showDialog(2);
	}
}

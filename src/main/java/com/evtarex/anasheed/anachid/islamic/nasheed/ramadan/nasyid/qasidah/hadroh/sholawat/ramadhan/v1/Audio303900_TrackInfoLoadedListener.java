/*
 * Fills Audio303900's track info fields from a finished tag read and opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303900_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio303900 audio;
	final AudioItem item;

	Audio303900_TrackInfoLoadedListener(Audio303900 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before any field changes.
		audio.removeDialog(3);
		// The scroll position returns to the top before the new text goes in.
		audio.trackInfoScrollY = 0;
		// Title and description always come from the item. Artist, album and year fall back to
		// empty strings when trackInfo is null.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// showingTrackInfo is set before the fetch is forgotten and before dialog 2 opens, whose
		// onPrepareDialog fills its views from the fields.
		audio.showingTrackInfo = true;
		// With both references cleared, the screen keeps no hold on the finished fetch or its item
		// once dialog 2 is requested.
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}

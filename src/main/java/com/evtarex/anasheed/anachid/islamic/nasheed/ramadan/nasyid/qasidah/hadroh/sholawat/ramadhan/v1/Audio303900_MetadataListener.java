/*
 * Routes stream metadata outcomes for one item to Audio303900. onTrackInfoLoaded receives
 * successes, and the error text of codes -3 and -1 goes to lastBadHtml.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303900_MetadataListener implements StreamMetadataTask.Listener {
	final Audio303900 audio;
	final AudioItem item;

	Audio303900_MetadataListener(Audio303900 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		// Passes the item captured at construction.
		audio.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String error, int type) {
		// Only types -3 and -1 record the error text; all other types are ignored.
		switch (type) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;
		}
	}
}

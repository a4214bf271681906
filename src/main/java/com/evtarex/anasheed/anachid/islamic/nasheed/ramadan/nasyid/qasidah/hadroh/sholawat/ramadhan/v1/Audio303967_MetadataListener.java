/*
 * Delivers one item's stream metadata result to Audio303967: success goes to showTrackInfo,
 * certain errors are kept in metadataMessage, which getLastBadStream returns.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303967_MetadataListener implements StreamMetadataTask.Listener {
	final Audio303967 activity;
	final AudioItem item;

	Audio303967_MetadataListener(Audio303967 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message for the activity. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// Overwrites any earlier message; nothing here clears it.
			this.activity.metadataMessage = message;
			break;
		default:
			break;
		}
	}
}

/*
 * Passes stream metadata for one Audio303977 track back to the screen's showTrackInfo with the
 * item. It keeps the message of some errors in metadataError, which getLastBadStream returns.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303977_MetadataListener implements StreamMetadataTask.Listener {
	
	final Audio303977 audio;
	final AudioItem item;
	
	Audio303977_MetadataListener(Audio303977 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String errorMessage, final int exceptionType) {
		// Only exception types -3 and -1 store the message on the activity. Every other type is
		// dropped.
		switch (exceptionType) {
			case -3:
			case -1:
				audio.metadataError = errorMessage;
				break;
			default:
				break;
		}
	}
}

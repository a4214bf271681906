package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303900$16 implements MetadataFetchTask.Listener {
	final Audio303900 audio;
	final AudioItem item;

	Audio303900$16(Audio303900 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		Audio303900.applyMetadata(audio, item, trackInfo);
	}

	@Override
	public final void onMetadataError(String error, int type) {
		// Only types -3 and -1 record the error text; all other types are ignored.
		switch (type) {
		case -3:
		case -1:
			audio.lastMetadataError = error;
			break;
		}
	}
}

/*
 * Ends a failed track info fetch on Audio303900 with a message. metadataTask and pendingTrackItem
 * are left as they are.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303900_TrackInfoErrorRunnable implements Runnable {
	final Audio303900 audio;

	Audio303900_TrackInfoErrorRunnable(Audio303900 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}

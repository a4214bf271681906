/*
 * Run when an Audio303977 item's track info can't be got; the info fields, trackInfoReady and the
 * pending fetch are left as they were.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303977_TrackInfoErrorRunnable implements Runnable {
	
	final Audio303977 audio;
	
	Audio303977_TrackInfoErrorRunnable(Audio303977 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog shown while the track info is fetched
		audio.removeDialog(3);
		// The toast is the only report of the failure. No info dialog follows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runs when Audio303967 cannot get track info for an item; trackInfoLoaded is not set here, and no
 * task is cleared.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.widget.Toast;

final class Audio303967_TrackInfoErrorRunnable implements Runnable {
	final Audio303967 activity;

	Audio303967_TrackInfoErrorRunnable(Audio303967 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a toast. The track fields are left unchanged.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Turns a TrackInfo result for one item into the Audio303942 info fields and opens
 * DIALOG_TRACK_INFO after removing DIALOG_GETTING_INFO.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303942_TrackInfoLoadedListener
  implements TrackInfoListener {
	final Audio303942 activity;
	final AudioItem item;
	
	Audio303942_TrackInfoLoadedListener(Audio303942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		activity.removeDialog(Audio303942.DIALOG_GETTING_INFO);
		// The info view starts scrolled to the top for every new result.
		activity.infoScrollY = 0;
		activity.infoTitle = item.title;
		// With no metadata, artist, album and year are blanked so values from an earlier track do
		// not show.
		if (metadata != null) {
			activity.infoArtist = metadata.artist;
			activity.infoAlbum = metadata.album;
			activity.infoYear = metadata.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Shoutcast is always cleared. Title and description come from the item, not the metadata.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.showingInfo = true;
		// Task and pending item are cleared only after all fields are filled, the reverse of
		// Audio303942_ShowTrackInfoRunnable, which clears them first; both end with neither
		// reference held.
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.showDialog(Audio303942.DIALOG_TRACK_INFO);
	}
}

package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class TrackInfoLoadedListener
  implements TrackInfoListener {
	final Audio303942 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio303942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo metadata) {
		activity.removeDialog(3);
		Audio303942.access$5100(activity);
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
		Audio303942.access$4900(activity);
		activity.showingInfo = true;
		Audio303942.access$5300(activity);
		activity.showDialog(2);
	}
}

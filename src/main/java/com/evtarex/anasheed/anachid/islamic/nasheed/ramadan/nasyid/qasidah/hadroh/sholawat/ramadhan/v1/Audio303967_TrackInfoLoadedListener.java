package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303967_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio303967 this$0;
	final AudioItem item;

	Audio303967_TrackInfoLoadedListener(Audio303967 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.trackTitle = this.item.title;
		// With null info, artist, album and year are set to empty strings rather than keeping the
		// previous track's values. The comment is always cleared.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}

		this.this$0.trackComment = "";
		this.this$0.trackFileName = this.item.uri;
		this.this$0.updateTrackInfoViews();
		this.this$0.trackInfoLoaded = true;
		this.this$0.initTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}

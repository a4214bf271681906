package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303967_ShowTrackInfoRunnable implements Runnable {
	final Audio303967 this$0;
	final AudioItem item;

	Audio303967_ShowTrackInfoRunnable(Audio303967 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.initTrackInfoDialog();
		// Fallback without track info: every tag field is emptied, and initTrackInfoDialog runs before
		// the fields are set.
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackFileName = this.item.uri;
		this.this$0.updateTrackInfoViews();
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}

/*
 * Used for an Audio303942 item shown without fetched metadata: it resets the info state and opens
 * DIALOG_TRACK_INFO.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Shows the info dialog from the item alone, blanking every field that would otherwise come from
 * track metadata.
 */
final class Audio303942_ShowTrackInfoRunnable implements Runnable {
	final Audio303942 activity;
	final AudioItem item;
	
	Audio303942_ShowTrackInfoRunnable(Audio303942 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it is gone before dialog 2 opens.
		this.activity.removeDialog(Audio303942.DIALOG_GETTING_INFO);
		// Scroll goes back to the top, and infoTask and pendingItem are dropped so this activity
		// keeps no link to an earlier fetch.
		this.activity.infoScrollY = 0;
		this.activity.infoTask = null;
		this.activity.pendingItem = null;
		this.activity.infoTitle = this.item.title;
		// Empty strings, not null, so an earlier track's artist, album, year or shoutcast never
		// shows.
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		// Set only after every field is written, before showDialog is called.
		this.activity.showingInfo = true;
		this.activity.showDialog(Audio303942.DIALOG_TRACK_INFO);
	}
}

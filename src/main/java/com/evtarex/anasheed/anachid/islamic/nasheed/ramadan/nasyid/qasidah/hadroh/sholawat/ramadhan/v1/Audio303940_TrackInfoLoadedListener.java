/*
 * Fills Audio303940's track info fields from a finished tag read. Title and description come from
 * the item, and the shoutcast text is blanked. It then forgets the fetch and opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303940_TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio303940_TrackInfoLoadedListener(Audio303940 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    /**
     * Fields are filled before showDialog, which comes last, so the dialog's onPrepareDialog fills
     * its views with the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // The scroll resets to 0 before the new text goes in.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so nothing from the previous track
        // remains.
        if(trackinfo != null)
        {
            // A non-null trackinfo is copied as it is, so a null field there stays null here.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Both are cleared after showingTrackInfo is set, so neither points to a pending fetch
        // once dialog 2 is requested.
        owner.currentInfoTask = null;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio303940 owner;
}

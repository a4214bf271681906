/*
 * Opens dialog 2 on Audio303940 for an item without reading its tags.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Shows only the item's title and description and blanks the other fields. Meant for when no track
 * info is used.
 */
final class Audio303940_ShowTrackInfoRunnable
    implements Runnable
{

    Audio303940_ShowTrackInfoRunnable(Audio303940 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // trackInfoScrollY resets so the dialog opens at its top.
        owner.trackInfoScrollY = 0;
        // The fetch is forgotten before the fields are set.
        owner.currentInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag is set after all six fields and just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    /**
     * These fields are declared last but are set in the constructor, before run can be called.
     */
    final AudioItem item;
    final Audio303940 owner;
}

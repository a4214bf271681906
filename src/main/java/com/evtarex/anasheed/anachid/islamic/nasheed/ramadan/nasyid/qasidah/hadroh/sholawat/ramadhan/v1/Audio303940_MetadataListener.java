/*
 * Keeps the item with the listener, so a result that arrives later is shown for the right track.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Receives the result of a stream metadata fetch for one item and passes it to the owning
 * activity.
 */
final class Audio303940_MetadataListener implements StreamMetadataTask.Listener
{
final Audio303940 owner;
final AudioItem item;

Audio303940_MetadataListener(Audio303940 activity, AudioItem audioItem)
{
    owner = activity;
    item = audioItem;
}

@Override
public final void onStreamInfo(StreamInfo info)
{
    owner.showTrackInfo(item, info);
}

@Override
public final void onError(String message, int code)
{
    // Only codes -1 and -3 keep the message. Any other code is ignored.
    switch (code)
    {
    default: 
        return;
    case -3:
    case -1: 
        // Any earlier message in lastErrorHtml is overwritten.
        owner.lastErrorHtml = message;
        return;
    }
}
}

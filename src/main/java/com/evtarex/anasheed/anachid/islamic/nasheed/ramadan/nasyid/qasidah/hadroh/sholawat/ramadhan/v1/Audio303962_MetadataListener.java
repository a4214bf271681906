/*
 * Carries one item's metadata results to Audio303962: showTrackInfo on success, lastBadHtml for
 * some error codes.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Forwards the metadata fetch results for one item to the owner.
 */
final class Audio303962_MetadataListener implements StreamMetadataTask.Listener
{
    final Audio303962 owner;
    final AudioItem item;

    Audio303962_MetadataListener(Audio303962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {

        // The item stored at construction goes with the result, linking it to the row that asked.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String savedHtml, int errorCode)
    {

        // Codes -3 and -1 keep the returned HTML in owner.lastBadHtml. All other codes are
        // ignored.
        switch (errorCode) {
        case -3:
        case -1:
            // Overwrites any earlier value; nothing here clears it.
            owner.lastBadHtml = savedHtml;
            break;

        default:
            break;
        }
    }
}

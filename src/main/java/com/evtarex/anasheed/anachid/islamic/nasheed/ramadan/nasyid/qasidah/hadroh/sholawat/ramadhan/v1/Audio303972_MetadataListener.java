/*
 * Bridges a StreamMetadataTask for one Audio303972 item back to its screen. A result is forwarded
 * together with the item, and errors are filtered by code before any message is kept for the
 * screen.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Listener for stream metadata on one item. Metadata is handed on to showTrackInfo.
 */
final class Audio303972_MetadataListener
implements StreamMetadataTask.Listener {
    final Audio303972 owner;
    /**
     * The item the metadata was asked for; it goes back with the result so the screen can tell
     * which track the metadata belongs to.
     */
    final AudioItem item;

    Audio303972_MetadataListener(Audio303972 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 keep the message in lastBadHtml; all other codes are ignored.
        switch (code) {
            case -1:
            case -3:
                this.owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}

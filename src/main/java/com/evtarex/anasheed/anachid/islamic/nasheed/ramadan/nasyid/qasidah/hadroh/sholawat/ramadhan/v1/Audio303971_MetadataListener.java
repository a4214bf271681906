/*
 * Passes one item's stream metadata outcome to Audio303971: showTrackInfo on success, lastBad7Html
 * for codes -3 and -1.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303971_MetadataListener implements StreamMetadataTask.Listener {
    final Audio303971 owner;
    final AudioItem item;

    Audio303971_MetadataListener(Audio303971 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream) {
        // The item captured at construction goes with the result.
        this.owner.showTrackInfo(this.item, stream);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBad7Html. Other errors are ignored.
        switch (code) {
            case -3:
            case -1:
                // Overwrites any earlier message; nothing here clears it.
                this.owner.lastBad7Html = message;
                break;
            default:
                break;
        }
    }
}

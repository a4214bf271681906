/*
 * Passes the stream metadata for one item to Audio303911. A result goes to showTrackInfo, and
 * codes -3 and -1 store their text.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303911_MetadataListener implements StreamMetadataTask.Listener {
    final AudioItem item;
    final Audio303911 audio;

    Audio303911_MetadataListener(Audio303911 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // Passes the item captured at construction, not whichever track is current later.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 record the URL in lastBad7Html; other fetch errors are ignored.
        switch (statusCode) {
        case -3:
        case -1: {
            // record the URL of the failed fetch
            this.audio.lastBad7Html = url;
            break;
        }
        default:
            break;
        }
    }
}

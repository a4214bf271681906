/*
 * Forwards the outcome of one item's stream metadata fetch to Audio303961: successes go to
 * showTrackInfo, and some errors are kept in lastBadHtml.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303961_MetadataListener implements StreamMetadataTask.Listener {
    final Audio303961 audio;
    final AudioItem item;


    Audio303961_MetadataListener(Audio303961 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned html in lastBadHtml. All other codes are
        // ignored.
        switch (errorCode) {
            // default returns at once and is listed first, so it never reaches the -1/-3 branch
            // below it.
            default:
                return;

            case -1: // fall through
            case -3:
                // Overwrites any earlier stored html; nothing here clears it.
                audio.lastBadHtml = html;
                break;
        }
    }
}

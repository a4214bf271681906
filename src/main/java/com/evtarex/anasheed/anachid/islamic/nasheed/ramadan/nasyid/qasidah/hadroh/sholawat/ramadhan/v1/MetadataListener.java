/*
 * Callback for one AudioItem that forwards stream info to the activity's showTrackInfo for that
 * item.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class MetadataListener implements StreamMetadataTask.Listener {
    final Audio303896 activity;
    final AudioItem item;

    MetadataListener(Audio303896 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 keep the returned HTML in the activity's lastBadHtml; all other codes
        // are ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}

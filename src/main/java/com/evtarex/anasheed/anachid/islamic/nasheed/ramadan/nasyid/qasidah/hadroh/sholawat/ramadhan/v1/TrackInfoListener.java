/*
 * Delivers a tag task's outcome through one required callback, and by default folds failure into
 * it.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * Hears what a tag task (AssetMetadataTask, CacheMetadataTask) read, on the main thread.
 */
public interface TrackInfoListener {
    /**
     * The file's tags; null when they could not be read and onTrackInfoFailed is not overridden.
     */
    void onTrackInfo(TrackInfo info);

    /**
     * The file could not be read. Unless overridden, the listener hears onTrackInfo(null), which
     * shows the track with its own title and description alone.
     */
    default void onTrackInfoFailed() {
        // Passing null routes failure through the success callback, so onTrackInfo implementations
        // must accept null.
        onTrackInfo(null);
    }
}

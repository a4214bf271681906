/*
 * Copies four text tags from a MediaMetadataRetriever into immutable fields when constructed.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; each is null when the file has none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * The tags of the file that the retriever is set to.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // Each key is read straight from the retriever, so its data source must already be set.
        // The retriever is not released here and stays with the caller.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}

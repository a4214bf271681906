/*
 * Overrides only how the retriever gets its data: the task's parameter is cast to a String URL and
 * passed with an empty header map, so a parameter that is not a String fails with a
 * ClassCastException.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is played from a URL: from the server, or from the file when the
 * URL is a local path. Executed with the URL.
 */
public class CacheMetadataTask extends AssetMetadataTask {

    public CacheMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    final void setDataSource(MediaMetadataRetriever retriever, Object file) {
        retriever.setDataSource((String) file, new HashMap<String, String>());
    }
}

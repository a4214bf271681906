/*
 * Reads the tags of a bundled audio asset. doInBackground points a MediaMetadataRetriever at the
 * descriptor, builds a TrackInfo from it, and releases the retriever on every path. onPostExecute
 * then calls the listener's onTrackInfo, or calls onTrackInfoFailed when the result is null.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track that the app carries as an asset. Executed with the asset's
 * AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] must be an AssetFileDescriptor. Any other type throws a
            // ClassCastException, which is a RuntimeException, so the result becomes null and the
            // listener hears of a failure.
            setDataSource(retriever, params[0]);
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            // The retriever throws a RuntimeException for a file that it can't read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * Points the retriever at the file the task was executed with.
     */
    void setDataSource(MediaMetadataRetriever retriever, Object file) throws IOException {
        AssetFileDescriptor asset = (AssetFileDescriptor) file;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // Closing in finally closes the descriptor even when setDataSource throws, so the
            // caller must not use it again.
            asset.close();
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onTrackInfoFailed();
        }
    }
}

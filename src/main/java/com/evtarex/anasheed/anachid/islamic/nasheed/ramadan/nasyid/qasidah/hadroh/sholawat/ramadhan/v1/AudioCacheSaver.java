/*
 * IntentService that persists an AudioCacheMap, received as a Parcelable extra, by writing its
 * JSON form to the named file on a worker thread. The reply action is built from the result word
 * and always carries the file name back.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

import static com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioService.PACKAGE;

/**
 * Writes AudioCacheService's entries (AUDIO_CACHE) to its index file (FILENAME) in internal
 * storage, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Extra names shared with AudioCacheLoader, which imports them statically.
     */
    static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Stays SAVED unless writing or serialising throws IOException or JSONException.
        String result = "SAVED";
        try {
            Playlist.PlaylistFileStore.writeFile(this, fileName, cache.toJson());
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PACKAGE + ".AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}

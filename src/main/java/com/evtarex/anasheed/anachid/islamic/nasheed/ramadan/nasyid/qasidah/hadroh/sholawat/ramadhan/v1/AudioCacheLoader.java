/*
 * IntentService that turns the saved cache index back into an AudioCacheMap on its worker thread
 * and reports the outcome by broadcast. The reply starts as ERROR and becomes LOADED only once
 * reading and parsing succeed, so any caught exception leaves ERROR in place. Both outcomes carry
 * the file name, so a receiver can match the reply to its request.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.EXTRA_AUDIO_CACHE;
import static com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.EXTRA_FILENAME;
import static com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioService.PACKAGE;

/**
 * Reads AudioCacheService's index file (FILENAME) from internal storage, then broadcasts LOADED
 * with FILENAME and the entries (AUDIO_CACHE), or ERROR with FILENAME. A file not yet written
 * loads as a cache with no entries.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
        try {
            // Starts empty, so a missing file still produces a LOADED reply.
            AudioCacheMap cache = new AudioCacheMap();
            try {
                cache = AudioCacheMap.fromJson(Playlist.PlaylistFileStore.readFile(this, fileName));
            } catch (FileNotFoundException e) {
                // Not saved yet.
            }
            // setAction replaces the ERROR action only when reading and parsing got this far.
            reply.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
            reply.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // An index file that is not one is an error.
        }
        // Category and file name are added on both paths.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}

package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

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
            AudioCacheMap cache = new AudioCacheMap();
            try {
                InputStream in = openFileInput(fileName);
                try {
                    cache = AudioCacheMap.fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // Not saved yet.
            }
            reply.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
            reply.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException | NoSuchElementException | IllegalArgumentException e) {
            // An index file that is not one is an error.
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}

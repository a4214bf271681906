/*
 * Callback between an AudioCache and whoever follows download progress; AudioCacheMap calls it on
 * the same thread that sets the status.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.CacheItem.CacheState;

/**
 * Hears each status that an AudioCache entry is set to.
 */
public interface AudioCacheListener {
    void onStatusChanged(String fileName, CacheState status);
}

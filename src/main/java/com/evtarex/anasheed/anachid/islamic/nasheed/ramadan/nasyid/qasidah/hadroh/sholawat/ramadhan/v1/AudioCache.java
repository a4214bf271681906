/*
 * Contract for the per-track download cache shared by the screens and their cache tasks. Query
 * methods read an entry keyed by the track URI, and path methods derive where its files go.
 * Setters write the entry's playback index, state, path and downloaded flag.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.CacheItem.CacheState;

/**
 * The cache of downloaded tracks. Its entries are keyed by the track's URI, which the methods
 * call fileName; a setter makes the entry when there is none.
 */
public interface AudioCache {
    /**
     * The listener that hears each status set, or null for none.
     */
    void setListener(AudioCacheListener listener);

    /**
     * Whether any entry exists for the URI, whatever its state or flag.
     */
    boolean contains(String fileName);

    /**
     * Whether the entry is flagged downloaded.
     */
    boolean isCached(String fileName);

    /**
     * The entry's state, NONE when there is no entry.
     */
    CacheState getStatus(String fileName);

    /**
     * Where the track's downloaded file is kept.
     */
    String getFilePath(String fileName);

    /**
     * The name of the track's file in the cache folder.
     */
    String getFileName(String fileName);

    /**
     * Where the track's file is written while it downloads.
     */
    String getTempPath(String fileName);

    /**
     * The cache folder.
     */
    String getCachePath();

    /**
     * The entry, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String fileName);

    /**
     * Keeps the track's playback index (where playing it resumes).
     */
    void setItemIndex(String fileName, int index);

    /**
     * Keeps both the playback index and the state of the entry in one call.
     */
    void setItemStatusAt(String fileName, int index, CacheState status);

    /**
     * Sets the entry's state; this is the change the listener hears.
     */
    void setItemStatus(String fileName, CacheState status);

    /**
     * Keeps where the track's file is now.
     */
    void setItemPath(String fileName, String path);

    /**
     * Flags the entry downloaded, or not.
     */
    void setItemFlag(String fileName, boolean flag);
}

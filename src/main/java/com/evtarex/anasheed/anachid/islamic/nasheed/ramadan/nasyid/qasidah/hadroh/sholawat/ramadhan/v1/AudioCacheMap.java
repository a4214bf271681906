/*
 * In-memory cache index that backs the AudioCache contract with a ConcurrentHashMap from track URI
 * to CacheItem. Readers get CacheItem.empty() for unknown URIs and never add entries, while every
 * setter goes through itemFor, which creates the entry on first write. File locations are derived,
 * not stored: a name-based UUID of the URI inside the audio folder, with PART_SUFFIX added for the
 * partial download. The map is turned into JSON for the index file and into a Parcel for the
 * loader and saver services.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries in memory. The screens' cache tasks read and set them off the main
 * thread. The files are kept in the folder "audio" of the app's cache folder.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * The map that stands for none.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * ConcurrentHashMap lets cache tasks read while another thread writes; it rejects null keys,
     * so a null URI throws NullPointerException here.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * At most one listener; setting another replaces it, and null turns notifications off.
     */
    private AudioCacheListener listener;

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public final boolean isCached(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public final CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public final String getFilePath(String fileName) {
        return new File(getCachePath(), getFileName(fileName)).getPath();
    }

    /**
     * A name made from the URI alone, the same for the same URI.
     */
    @Override
    public final String getFileName(String fileName) {
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same URI always maps to the same
        // 36-character name; a null URI throws NullPointerException.
        return UUID.nameUUIDFromBytes(fileName.getBytes(Charset.forName("UTF-8"))).toString();
    }

    @Override
    public final String getTempPath(String fileName) {
        // The partial file sits beside the final one in the same folder and differs only by
        // PART_SUFFIX.
        return getFilePath(fileName) + FileDownloader.PART_SUFFIX;
    }

    @Override
    public final String getCachePath() {
        // Resolved on each call from the application context's cache directory; nothing here
        // creates the folder.
        return new File(AndromoApplication.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public final CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // The empty item is returned, not stored, so looking up an unknown URI leaves the map
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final void setItemIndex(String fileName, int index) {
        itemFor(fileName).index = index;
    }

    @Override
    public final void setItemStatusAt(String fileName, int index, CacheState status) {
        // Index first, then status, so a listener reacting to the status already sees the new
        // index.
        setItemIndex(fileName, index);
        setItemStatus(fileName, status);
    }

    @Override
    public final void setItemStatus(String fileName, CacheState status) {
        itemFor(fileName).state = status;
        // The listener runs on the caller's thread after the state is stored, on every set, even
        // when the state is unchanged.
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public final void setItemPath(String fileName, String path) {
        itemFor(fileName).path = path;
    }

    @Override
    public final void setItemFlag(String fileName, boolean flag) {
        itemFor(fileName).downloaded = flag;
    }

    /**
     * Creates and stores a blank CacheItem on the first write for a URI; later writes change that
     * same object.
     */
    private CacheItem itemFor(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    /**
     * The entries as the index file holds them: a JSON object from each URI to its entry.
     */
    final String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // State is stored by enum name so fromJson can restore it with valueOf. A null path
            // leaves the key out, since JSONObject.put with a null value removes it, and optString
            // in fromJson then gives null back.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("path", item.path).put("index", item.index));
        }
        return json.toString();
    }

    /**
     * The entries of an index file.
     * @throws JSONException when the text holds none
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap cache = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // getJSONObject, getString, getBoolean and getInt throw JSONException for missing or
            // mistyped fields, and valueOf throws IllegalArgumentException for an unknown state
            // name; AudioCacheLoader catches both.
            JSONObject entry = json.getJSONObject(uri);
            // itemFor stores the entry in the new map as it is filled.
            CacheItem item = cache.itemFor(uri);
            item.state = CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.optString("path", null);
            item.index = entry.getInt("index");
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Count first, then key and item pairs; createFromParcel reads in the same order, so both
        // sides must change together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap cache = new AudioCacheMap();
            // Reads as many pairs as the count written first; entries go straight into the map,
            // and no listener is parcelled.
            for (int count = source.readInt(); count > 0; count--) {
                cache.items.put(source.readString(), CacheItem.CREATOR.createFromParcel(source));
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

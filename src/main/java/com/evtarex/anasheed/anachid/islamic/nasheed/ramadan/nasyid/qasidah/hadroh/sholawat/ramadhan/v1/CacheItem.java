/*
 * A parcelable record of one track's cache state, download flag, file path and resume index,
 * handed around as a single mutable object. empty() always returns one shared instance, and the
 * parcel writes and reads the four fields in the same order, with the state as its enum name.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track's entry in the audio cache.
 */
public class CacheItem implements Parcelable {
    /**
     * What is happening to the track: its download (READY to ERROR) or its playback (STREAMING to
     * STOPPED). The name travels in the cache's broadcasts and index file.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * The fields are mutable, so a change made to this object shows in every later empty() result.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * Whether the track's file has been downloaded into the cache.
     */
    public boolean downloaded;
    /**
     * Where the track's file is now, or null.
     */
    String path;
    /**
     * The playback index that playing the track resumes from.
     */
    int index;

    CacheItem() {
    }

    /**
     * The entry that stands for none.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The state travels by name, and valueOf on the reading side throws for a name no constant
        // has, so renaming a constant breaks reading it back.
        dest.writeString(state.name());
        // The boolean goes as 1 or 0; any nonzero int reads back as true.
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(path);
        dest.writeInt(index);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel source) {
            CacheItem item = new CacheItem();
            item.state = CacheState.valueOf(source.readString());
            item.downloaded = source.readInt() != 0;
            item.path = source.readString();
            item.index = source.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}

/*
 * Value type for one playlist track, passed between screens and AudioService as a Parcelable. uri,
 * title, description and trackType are final and set on construction, while artist, album and year
 * stay mutable to be filled later. Playback identity is uri plus title, compared with
 * TextUtils.equals so that two nulls match.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is played from, what it is called, and what the player learns
 * of it (artist, album, year).
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track is played from. A screen's {@code R.array.AudioNNNNNN_track_types} names one
     * word per track: {@code asset} (a file in the playlist's asset folder), {@code stream} (a live
     * stream URL), {@code remote} (an audio file URL, which can be cached) or {@code playlist} (the
     * URL of an .m3u or .pls playlist, which the playlist manager expands into streams).
     */
    public enum TrackType {
        ASSET("asset"),
        STREAM("stream"),
        REMOTE("remote"),
        PLAYLIST("playlist");

        /**
         * The word as written in the track-types arrays; of() matches it exactly, case included.
         */
        private final String word;

        TrackType(String word) {
            this.word = word;
        }

        /**
         * Whether the track is a live stream, which has no end and is never cached.
         */
        public final boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track-type word names.
         * @throws IllegalArgumentException for a word that names none
         */
        static TrackType of(String word) {
            // Scans the four constants; a null or unknown word matches none and reaches the
            // exception.
            for (TrackType type : values()) {
                if (type.word.equals(word)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * The asset path (relative to the playlist's folder) or the URL.
     */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    /**
     * Mutable and not part of isSameTrack, so two copies with different artist data still count as
     * the same track.
     */
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The item that stands for no track: it is the same track as no other.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether both are the same track; two nulls are.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // Reference equality covers two nulls and the same object; one null against a non-null
        // item is false.
        return first == second || (first != null && first.isSameTrack(second));
    }

    /**
     * Whether the other item has the same address and title, as a copy sent by the player has.
     */
    public final boolean isSameTrack(AudioItem other) {
        // For example, the same URL under two titles counts as two tracks.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public final boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Whether the track is played from a URL: its link can be shared, and unless it is a live
     * stream it can be cached.
     */
    public final boolean isRemote() {
        // Every type but ASSET counts: stream, remote and playlist.
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is uri, title, description, type name, artist, album, year; CREATOR reads in
        // the same order, so both must change together.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // trackType is written with name() and restored with valueOf, not with the track-type
        // word.
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the three readString calls fill uri,
            // title and description in write order.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Sets up one playlist screen on top of PlaylistScreen with its own title, track arrays and row
 * layout, and creates per-item helpers bound to this instance. Unlike Audio303941, the sixth info
 * text is the item's uri rather than its description, and it gets its own headings. The helpers
 * write the fields directly; getTrackInfoTexts and setTrackInfoTexts move the same six fields in
 * one fixed order. The playlist is read and written through static calls on
 * Audio303967_PlaylistManager.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * A playlist screen (see PlaylistScreen). Its track info helpers are
 * Audio303967_MetadataListener and the like, which fill the fields below.
 */
public class Audio303967 extends PlaylistScreen {
    /**
     * Filled by Audio303967_MetadataListener.onError for codes -3 and -1 and returned by
     * getLastBadStream.
     */
    String metadataMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    /**
     * Holds item.uri, set by both helpers that fill the info fields.
     */
    String trackFileName;
    /**
     * Set true by those same helpers before dialog 2 is shown; nothing here resets it.
     */
    boolean trackInfoLoaded;

    public Audio303967() {
        super(R.string.Audio303967_activity_title, R.array.Audio303967_track_files, R.array.Audio303967_track_titles,
                R.array.Audio303967_track_descriptions, R.array.Audio303967_track_types,
                R.layout.audio_list_row_audio303967);
    }

    @Override
    StreamMetadataTask.Listener getStreamListener(AudioItem item) {
        return new Audio303967_MetadataListener(this, item);
    }

    @Override
    TrackInfoListener getTrackInfoListener(AudioItem item) {
        return new Audio303967_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable getNoTrackInfoRunnable(AudioItem item) {
        return new Audio303967_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable getTrackInfoErrorRunnable() {
        return new Audio303967_TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadStream() {
        return metadataMessage;
    }

    @Override
    String[] getTrackInfoTexts() {
        // Index order 0 to 5 must match setTrackInfoTexts.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFileName};
    }

    @Override
    void setTrackInfoTexts(String[] texts) {
        // Needs at least six entries; a shorter array throws ArrayIndexOutOfBoundsException
        // partway through, with the earlier fields already changed.
        trackTitle = texts[0];
        trackArtist = texts[1];
        trackAlbum = texts[2];
        trackYear = texts[3];
        trackComment = texts[4];
        trackFileName = texts[5];
    }

    /** The description section holds the track's location, its file name. */
    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_shoutcast, R.string.track_info_location};
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio303967_PlaylistManager.currentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio303967_PlaylistManager.setCurrentPlaylist(playlist);
    }
}

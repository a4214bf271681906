/*
 * Configures one PlaylistScreen with its title, track arrays and row layout, and plugs in the
 * Audio303977_ helpers that the base screen calls for stream metadata, loaded track info, the
 * no-info case and failures. Track info moves between the base screen and the fields below as a
 * six-element array in a fixed order. The screen's current playlist is read from and written to
 * Audio303977_PlaylistManager, not kept in the instance.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * A playlist screen (see PlaylistScreen). Its track info helpers are
 * Audio303977_MetadataListener and the like, which fill the fields below.
 */
public class Audio303977 extends PlaylistScreen {
    /**
     * Message of the last stream-metadata error of type -1 or -3, as Audio303977_MetadataListener
     * stores it; returned by getLastBadStream.
     */
    String metadataError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDescription;
    String infoLocation;
    /**
     * Set true by the loaded listener and the no-info runnable once the info fields hold a track's
     * values.
     */
    boolean trackInfoReady;

    public Audio303977() {
        super(R.string.Audio303977_activity_title, R.array.Audio303977_track_files, R.array.Audio303977_track_titles,
                R.array.Audio303977_track_descriptions, R.array.Audio303977_track_types,
                R.layout.audio_list_row_audio303977);
    }

    @Override
    StreamMetadataTask.Listener getStreamListener(AudioItem item) {
        return new Audio303977_MetadataListener(this, item);
    }

    @Override
    TrackInfoListener getTrackInfoListener(AudioItem item) {
        return new Audio303977_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable getNoTrackInfoRunnable(AudioItem item) {
        return new Audio303977_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable getTrackInfoErrorRunnable() {
        return new Audio303977_TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadStream() {
        return metadataError;
    }

    @Override
    String[] getTrackInfoTexts() {
        // Order is title, artist, album, genre, description, location; setTrackInfoTexts reads the
        // same indexes, so the two must change together.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription, infoLocation};
    }

    @Override
    void setTrackInfoTexts(String[] texts) {
        // texts must hold at least six entries, or this throws ArrayIndexOutOfBoundsException.
        infoTitle = texts[0];
        infoArtist = texts[1];
        infoAlbum = texts[2];
        infoGenre = texts[3];
        infoDescription = texts[4];
        infoLocation = texts[5];
    }

    /** The year section holds the genre, the description section the track's location. */
    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_shoutcast, R.string.track_info_location};
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio303977_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio303977_PlaylistManager.setCurrentPlaylist(playlist);
    }
}

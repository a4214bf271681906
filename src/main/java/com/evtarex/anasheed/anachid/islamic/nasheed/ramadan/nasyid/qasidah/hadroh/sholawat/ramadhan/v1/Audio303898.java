/*
 * Configures one playlist screen with its title, track file, title, description and type arrays
 * and its row layout, and plugs in its own listeners and runnables for track info. The trackInfo
 * fields hold the text of the info dialog. Helpers write these fields directly, and the base class
 * reads and writes them as a six-element array in a fixed order. The current playlist is stored in
 * Audio303898_PlaylistManager, not in the screen.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * A playlist screen (see PlaylistScreen). Its track info helpers are
 * Audio303898_MetadataListener and the like, which fill the fields below.
 */
public class Audio303898 extends PlaylistScreen {
    /**
     * Page text of the last failed stream fetch. Audio303898_MetadataListener sets it for codes -3
     * and -1, and getLastBadStream returns it.
     */
    String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public Audio303898() {
        super(R.string.Audio303898_activity_title, R.array.Audio303898_track_files, R.array.Audio303898_track_titles,
                R.array.Audio303898_track_descriptions, R.array.Audio303898_track_types,
                R.layout.audio_list_row_audio303898);
    }

    @Override
    StreamMetadataTask.Listener getStreamListener(AudioItem item) {
        return new Audio303898_MetadataListener(this, item);
    }

    @Override
    TrackInfoListener getTrackInfoListener(AudioItem item) {
        return new Audio303898_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable getNoTrackInfoRunnable(AudioItem item) {
        return new Audio303898_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable getTrackInfoErrorRunnable() {
        return new Audio303898_TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadStream() {
        return lastBadHtml;
    }

    @Override
    String[] getTrackInfoTexts() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription};
    }

    @Override
    void setTrackInfoTexts(String[] texts) {
        // The order must match getTrackInfoTexts: title, artist, album, year, shoutcast,
        // description. An array shorter than six throws ArrayIndexOutOfBoundsException.
        trackInfoTitle = texts[0];
        trackInfoArtist = texts[1];
        trackInfoAlbum = texts[2];
        trackInfoYear = texts[3];
        trackInfoShoutcast = texts[4];
        trackInfoDescription = texts[5];
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio303898_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio303898_PlaylistManager.setCurrentPlaylist(playlist);
    }
}

/*
 * Tests for the Audio303940 screen on the PlaylistScreenTest harness, using the ringtone menu
 * entry. Its own case reopens the screen while a saved playlist is still loading. The list must
 * appear only once the manager's LOAD is answered, reach the player as the same object, and be
 * saved back. Two shared track-info cases are overridden, because this screen's info dialog shows
 * only the title and the description.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;

/**
 * The 'Tones 303940' screen, opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription",
        "trackInfoOfAStationShowsItsStatus", "aStationWhoseStatusPageFailedIsNotAskedAgain",
        "shuffleAndRepeatAreKeptForTheNextVisit", "reopenedScreenTakesUpThePlayingTrack",
        "trackInfoSurvivesRecreation"})
public class Audio303940Test extends PlaylistScreenTest<Audio303940> {
    public Audio303940Test() {
        super(Audio303940.class);
    }

    @Override
    int soundEntry() {
        // Ringtone is the track-menu entry the harness uses for setting a sound from this screen.
        return R.string.audio_context_menu_ringtone;
    }

    @Test
    public void waitsForItsManagerAndTakesThePlaylistItLoads() throws Exception {
        // The screen the harness opened is shut down first, so the manager's state can be set up
        // before a fresh open.
        screen.pause().stop().destroy();
        // An earlier visit saved the playlist, and the load it asked for is still under way.
        Audio303940_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                playlistId(), "").fromResources(app, R.array.Audio303940_track_files,
                R.array.Audio303940_track_titles, R.array.Audio303940_track_descriptions,
                R.array.Audio303940_track_types).build());
        // The playlist built from the screen's four resource arrays is written to the playlist
        // file, where the later LOAD will read it.
        PlaylistManagerTest.request(Audio303940_PlaylistManager.class, "Audio303940", "SAVE", playlistFile());
        // Setting the manager's STATUS preference to LOADING makes the reopened screen wait
        // instead of building a list. commit() writes the value synchronously, so open() already
        // sees it.
        app.getSharedPreferences(Audio303940_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", "LOADING")
                .commit();
        open();
        assertNull(row(0));

        // Answering the pending load is what lets the list appear. forward() then passes the
        // manager's result to the screen.
        PlaylistManagerTest.request(Audio303940_PlaylistManager.class, "Audio303940", "LOAD", playlistFile());
        forward();
        assertEquals("High Reference Tone", text(row(1), android.R.id.text1));
        assertSame(Audio303940_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());
        // The playlist it took is written back.
        assertEquals(PACKAGE + ".Audio303940.PlaylistManager.action.SAVE",
                othersStarted.get(othersStarted.size() - 1).getAction());
    }

    /** Its own: the info of an asset shows its title and description only, not its tags. */
    @Test
    @Override
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        // Gives tone_440.mp3 artist, album and year tags, which the info dialog must still leave
        // out.
        tag("tone_440.mp3", "Singer", "Album", "2001");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Low Reference Tone", text(info(), R.id.title_text));
        assertEquals("A one-second tone at 440 Hz", text(info(), R.id.description_text));
        // Neither the artist heading nor the year is shown, even though both tags were set.
        assertFalse(shown(info(), R.id.artist_heading));
        assertFalse(shown(info(), R.id.year_text));
    }

    /** Its own: the info shown again after recreation, title and description alone as before. */
    @Test
    @Override
    public void trackInfoSurvivesRecreation() {
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        // Recreates the activity while the info dialog is open. The dialog must come back with the
        // same title and description.
        recreateShowingInfo();
        assertEquals("High Reference Tone", text(info(), R.id.title_text));
        assertEquals("A one-second tone at 660 Hz", text(info(), R.id.description_text));
    }
}

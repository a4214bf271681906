/*
 * Tests for the Audio303900 playlist screen, run on the shared PlaylistScreenTest harness, which
 * opens the screen and keeps hold of the player it binds. The overrides here change what the
 * harness is told about the device. The test methods use harness helpers that reopen the screen
 * with a chosen track list, pick entries from a track's menu, and read text from the info dialog
 * or from list rows. Manager state is set through the static setters on
 * Audio303900_PlaylistManager, and requests are sent to that manager with
 * PlaylistManagerTest.request.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The playlist screen 'Tones 303900', opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAStationShowsItsStatus", "shuffleAndRepeatAreKeptForTheNextVisit",
        "trackInfoSurvivesRecreation"})
public class Audio303900Test extends PlaylistScreenTest<Audio303900> {
    public Audio303900Test() {
        super(Audio303900.class);
    }

    @Override
    boolean storageGranted() {
        // Tells the harness that storage access was granted, for every test in this class.
        return true;
    }

    @Test
    public void trackInfoOfAFileThatCantBeOpenedTellsSoInTheAlbumRow() {
        // Reopens the screen with a single asset track, gone.mp3, titled 'Saved track'. The
        // assertions below expect the track info of this file to be unreadable.
        reopenWith(new String[] {"gone.mp3"}, new String[] {"asset"}, "Saved track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Saved track", text(info(), R.id.title_text));
        // The failure message goes in the album row, and the artist heading stays hidden. Both the
        // title and the description fall back to the track's own title.
        assertEquals("The track info of Saved track could not be read", text(info(), R.id.album_text));
        assertFalse(shown(info(), R.id.artist_heading));
        assertEquals("Saved track", text(info(), R.id.description_text));
    }

    @Test
    public void playlistItsManagerLoadsIsShownAndSavedBack() throws Exception {
        // The manager is given a one-track playlist, which is saved to the playlist file. The
        // manager's copy is then cleared, so the LOAD that follows can only get the list back from
        // that file.
        Audio303900_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(playlistId(), "Saved").expand(
                new String[] {"tone_660.mp3"}, new String[] {"Saved track"}, new String[] {"A saved track"},
                new String[] {"asset"}).build());
        PlaylistManagerTest.request(Audio303900_PlaylistManager.class, "Audio303900", "SAVE", playlistFile());
        Audio303900_PlaylistManager.setLoadedPlaylist(null);
        PlaylistManagerTest.request(Audio303900_PlaylistManager.class, "Audio303900", "LOAD", playlistFile());
        // After forward() the screen must show exactly the one loaded row, with no second row.
        forward();

        assertEquals("Saved track", text(row(0), android.R.id.text1));
        assertNull(row(1));
        // The last intent the screen started must be a SAVE to its manager, so the list the screen
        // took in is written back. The manager still holds 'Saved track' as item 0.
        Intent save = othersStarted.get(othersStarted.size() - 1);
        assertEquals(PACKAGE + ".Audio303900.PlaylistManager.action.SAVE", save.getAction());
        assertEquals("Saved track", Audio303900_PlaylistManager.getLoadedPlaylist().getItem(0).title);
    }
}

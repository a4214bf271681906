/*
 * Tests for the Audio303942 playlist screen on the PlaylistScreenTest harness. Its own case starts
 * track 1, then lets the manager load and expand a list. The list must reach the screen and the
 * player as one object, while the playing track keeps running and stays selected at index 1.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 'Tones 303942' playlist screen, opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"unreadableTagsLeaveTitleAndDescription",
        "trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription", "trackInfoOfAStationShowsItsStatus",
        "aStationWhoseStatusPageFailedIsNotAskedAgain", "refusedPermissionsSetNoSound",
        "shuffleAndRepeatAreKeptForTheNextVisit", "reopenedScreenTakesUpThePlayingTrack",
        "trackInfoSurvivesRecreation"})
public class Audio303942Test extends PlaylistScreenTest<Audio303942> {
    public Audio303942Test() {
        super(Audio303942.class);
    }

    @Test
    public void aListTheManagerExpandsGoesToTheScreenAndThePlayer() throws Exception {
        // Playing before the expansion checks that the new list takes over without stopping or
        // changing the current track.
        play(1);
        loadThenExpand(Audio303942_PlaylistManager.class);

        // For this screen the manager exposes the list through getLoadedPlaylist, and that same
        // object must be the player's playlist.
        assertSame(Audio303942_PlaylistManager.getLoadedPlaylist(), player.get().getPlaylist());
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        assertTrue(player.get().isPlaying());
        // The expanded list carries on from the playing track.
        assertTrue(row(1).isSelected());
        // Index 1 matches the row that was played before the expansion, so playback continues from
        // the same place.
        assertEquals(1, player.get().getPlaylist().getCurrentIndex());
    }
}

/*
 * Tests for the Audio303938 screen on the PlaylistScreenTest harness. Beyond the shared cases, it
 * checks a screen reopened while its manager is still loading. That screen shows nothing until the
 * manager's load and expansion finish, and then hands the manager's own playlist object to the
 * player.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 'Tones 303938' screen, opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription",
        "trackInfoOfAStationShowsItsStatus", "aStationWhoseStatusPageFailedIsNotAskedAgain",
        "shuffleAndRepeatAreKeptForTheNextVisit", "reopenedScreenTakesUpThePlayingTrack",
        "trackInfoSurvivesRecreation"})
public class Audio303938Test extends PlaylistScreenTest<Audio303938> {
    public Audio303938Test() {
        super(Audio303938.class);
    }

    @Test
    public void waitsForItsManagerAndTakesThePlaylistItExpands() throws Exception {
        // A load asked for by an earlier visit is still under way: its answer brings the playlist.
        reopenWhileManagerIs("LOADING");
        // No rows yet, because the screen waits for the manager instead of building a list of its
        // own.
        assertNull(row(0));

        // loadThenExpand answers the pending load and then expands the list. After that the second
        // row holds High Practice Tone.
        loadThenExpand(Audio303938_PlaylistManager.class);
        assertEquals("High Practice Tone", text(row(1), android.R.id.text1));
        // assertSame requires the player to hold the very playlist object the manager holds, not
        // an equal copy.
        assertSame(Audio303938_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());
    }
}

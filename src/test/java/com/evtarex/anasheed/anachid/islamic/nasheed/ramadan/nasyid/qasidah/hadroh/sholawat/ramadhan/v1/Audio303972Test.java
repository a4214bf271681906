/*
 * Tests for Audio303972 on the PlaylistScreenTest harness, with storage granted and an empty
 * failed status page. Its own cases check that the failed station address is kept in lastBadHtml.
 * They also check that a screen reopened during a load takes the list its manager loads, which
 * this manager holds through setLoadedPlaylist.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;

/**
 * Audio303972, opened from its start-screen entry and driven as a user drives it, with the player the
 * screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"unreadableTagsLeaveTitleAndDescription", "trackInfoOfAStationShowsItsStatus",
        "aStationWhoseStatusPageFailedIsNotAskedAgain", "shuffleAndRepeatAreKeptForTheNextVisit",
        "trackInfoSurvivesRecreation"})
public class Audio303972Test extends PlaylistScreenTest<Audio303972> {
    public Audio303972Test() {
        super(Audio303972.class);
    }

    @Override
    boolean storageGranted() {
        return true;
    }

    @Override
    String failedStatusPage() {
        // An empty string is the status page used for the failed-station case here.
        return "";
    }

    /** Its own: a station that answers an empty page, remembered in lastBadHtml. */
    @Test
    @Override
    public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        super.aStationWhoseStatusPageFailedIsNotAskedAgain();
        // After the shared case, the remembered failed address must end in the stream path.
        assertTrue(activity.lastBadHtml.endsWith("/;stream.mp3"));
    }

    @Test
    public void takesTheListItsBusyManagerLoads() throws Exception {
        reopenWhileManagerIs("LOADING");
        // The shared helper gets this manager's setLoadedPlaylist setter and tone_440.mp3 as the
        // single file of the saved list.
        managerLoadsASavedList(Audio303972_PlaylistManager.class, Audio303972_PlaylistManager::setLoadedPlaylist,
                "tone_440.mp3");
    }
}

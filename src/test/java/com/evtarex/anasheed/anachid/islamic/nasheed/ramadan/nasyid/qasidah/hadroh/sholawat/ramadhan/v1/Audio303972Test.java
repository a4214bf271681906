package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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
        return "";
    }

    /** Its own: a station that answers an empty page, remembered in lastBadHtml. */
    @Test
    @Override
    public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        super.aStationWhoseStatusPageFailedIsNotAskedAgain();
        assertTrue(activity.lastBadHtml.endsWith("/;stream.mp3"));
    }

    @Test
    public void takesTheListItsBusyManagerLoads() throws Exception {
        reopenWhileManagerIs("LOADING");
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
        String id = folder().substring(0, folder().length() - 1);
        Audio303972_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(id, "Saved").expand(
                new String[] {"tone_440.mp3"}, new String[] {"Saved tone"}, new String[] {""},
                new String[] {"asset"}).build());
        Intent file = new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio303972_playlist.json");
        PlaylistManagerTest.request(Audio303972_PlaylistManager.class, "Audio303972", "SAVE", file);
        PlaylistManagerTest.request(Audio303972_PlaylistManager.class, "Audio303972", "LOAD", file);
        forward();
        assertEquals("Saved tone", text(row(0), android.R.id.text1));
        assertEquals(PACKAGE + ".Audio303972.PlaylistManager.action.SAVE", othersStarted.get(0).getAction());
    }
}

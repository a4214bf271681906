/*
 * Tests for Audio303971 on the PlaylistScreenTest harness, using the notification-sound entry,
 * with storage granted and an empty failed status page. Its own cases read a station's status page
 * into the info dialog and check that a failed station address is kept in lastBad7Html. They also
 * check that a screen reopened while its manager is expanding has no adapter until the manager's
 * EXPAND request completes.
 */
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
 * Audio303971, opened from its start-screen entry and driven as a user drives it, with the player the
 * screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription",
        "aStationWhoseStatusPageFailedIsNotAskedAgain", "trackInfoSurvivesRecreation",
        "sharesTheAppsNameWithNothingPlaying"})
public class Audio303971Test extends PlaylistScreenTest<Audio303971> {
    public Audio303971Test() {
        super(Audio303971.class);
    }

    @Override
    int soundEntry() {
        // The notification-sound entry of the track menu is the one used for setting a sound from
        // this screen.
        return R.string.audio_context_menu_notification_sound;
    }

    @Override
    boolean storageGranted() {
        return true;
    }

    /** Its own: a station off the air, with no song, as its status page says. */
    @Test
    public void streamInfoShowsTheStationsStatus() throws IOException {
        // The screen is reopened with one stream track, whose status page body is the comma list
        // passed to stream(). The info dialog must turn that list into the status text checked
        // below.
        reopenWith(new String[] {stream("<html><body>3,0,9,50,2,64,</body></html>")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track", text(info(), R.id.title_text));
        // startsWith leaves room for further status lines after the listener count.
        assertTrue(text(info(), R.id.shoutcast_text).startsWith("The stream is offline\nListeners: 3 (2 unique)"));
        assertEquals("Held track", text(info(), R.id.description_text));
    }

    @Override
    String failedStatusPage() {
        // An empty string is the status page used for the failed-station case here.
        return "";
    }

    /** Its own: a station that answers an empty page, remembered in lastBad7Html. */
    @Test
    @Override
    public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        // Runs the shared case, then checks that this screen keeps the failed address in
        // lastBad7Html and not in the field the other screens use.
        super.aStationWhoseStatusPageFailedIsNotAskedAgain();
        assertTrue(activity.lastBad7Html.endsWith("/;stream.mp3"));
    }

    @Test
    public void waitsForItsBusyManagerToExpand() throws Exception {
        // While the manager is EXPANDING, the list has no adapter at all, not even an empty one.
        reopenWhileManagerIs("EXPANDING");
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
        // The manager ends the expansion it was busy with.
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        // The empty list is given the playlist id that the EXPAND below is meant to fill.
        empty.playlistId = "Audio303971/playlist_786870_592877_303971";
        Audio303971_PlaylistManager.setPlaylist(empty.build());
        // The EXPAND request names the four track resource arrays by id, and the manager builds
        // the list from them.
        PlaylistManagerTest.request(Audio303971_PlaylistManager.class, "Audio303971", "EXPAND", new Intent()
                .putExtra(PlaylistManagerTest.EXTRA + "FILES_RES_ID", R.array.Audio303971_track_files)
                .putExtra(PlaylistManagerTest.EXTRA + "TITLES_RES_ID", R.array.Audio303971_track_titles)
                .putExtra(PlaylistManagerTest.EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio303971_track_descriptions)
                .putExtra(PlaylistManagerTest.EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio303971_track_types));
        forward();
        // Once the expansion is forwarded, row 1 shows the second track.
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
    }
}

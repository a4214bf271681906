/*
 * Tests for the Audio303911 playlist screen on the PlaylistScreenTest harness. The overrides
 * choose the notification-sound menu entry and report that settings access was given. Its own
 * cases check two things. First, track info for an unreadable track, or for a missing one, closes
 * silently. Second, a playlist saved and then reloaded through its manager reaches both the list
 * and the player.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * The playlist screen 'Tones 303911', opened from its start-screen entry and driven as a user
 * drives it, with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAStationShowsItsStatus",
        "aStationWhoseStatusPageFailedIsNotAskedAgain", "shuffleAndRepeatAreKeptForTheNextVisit",
        "playingTrackIsKeptAcrossRecreation"})
public class Audio303911Test extends PlaylistScreenTest<Audio303911> {
    public Audio303911Test() {
        super(Audio303911.class);
    }

    @Override
    int soundEntry() {
        // The track-menu string the harness uses when a sound is set from this screen.
        return R.string.audio_context_menu_notification_sound;
    }

    @Override
    boolean settingsAccessGiven() {
        // Tells the harness that access to system settings was given.
        return true;
    }

    /** The screen's own way with a track whose info can't be had: the progress goes, nothing is said. */
    @Test
    public void trackInfoOfAnUnreadableTrackClosesWithoutAWord() throws IOException {
        // Makes the metadata retriever throw for the tone_660.mp3 asset, so reading that asset's
        // tags fails. Track 1's info is asked for next.
        ShadowMediaMetadataRetriever.addException(asset("tone_660.mp3"), new IllegalArgumentException("not audio"));
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        // Neither dialog 3 nor dialog 2 is left on the screen and no toast was raised, so the
        // failure passes without a message.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfAFileThatCantBeOpenedClosesWithoutAWord() {
        // Same silent outcome, but here the file itself is missing rather than unreadable.
        reopenWith(new String[] {"gone.mp3"}, new String[] {"asset"}, "Saved track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void playlistItsManagerLoadsIsShownAndSavedBack() throws Exception {
        // Two assets, First and Second, are saved through the manager. The manager's copy is then
        // cleared before LOAD, so the list has to come back from the file.
        Audio303911_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(playlistId(), "Saved").expand(
                new String[] {"tone_440.mp3", "tone_660.mp3"}, new String[] {"First", "Second"},
                new String[] {"Saved", "Saved"}, new String[] {"asset", "asset"}).build());
        PlaylistManagerTest.request(Audio303911_PlaylistManager.class, "Audio303911", "SAVE", playlistFile());
        Audio303911_PlaylistManager.setCurrentPlaylist(null);
        PlaylistManagerTest.request(Audio303911_PlaylistManager.class, "Audio303911", "LOAD", playlistFile());
        forward();

        assertEquals("Second", text(row(1), android.R.id.text1));
        Intent save = othersStarted.get(othersStarted.size() - 1);
        assertEquals(PACKAGE + ".Audio303911.PlaylistManager.action.SAVE", save.getAction());
        // Playing row 1 must start the reloaded second track. This proves the player received the
        // restored list and not only the screen.
        play(1);
        assertEquals("Second", player.get().getCurrentItem().title);
    }
}

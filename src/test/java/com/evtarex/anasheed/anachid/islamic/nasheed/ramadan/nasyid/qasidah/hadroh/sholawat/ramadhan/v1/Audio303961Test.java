/*
 * Tests for the Audio303961 screen on the PlaylistScreenTest harness, using the ringtone menu
 * entry. Its own cases cover three areas. They drive the transport buttons starting from a stopped
 * player. They set shuffle and repeat from the options menu and check that both are restored on
 * the next visit. They check that a list expanded by the manager replaces the player's list while
 * track 1 keeps playing.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The 'Tones 303961' playlist screen, opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"unreadableTagsLeaveTitleAndDescription",
        "trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription", "trackInfoOfAStationShowsItsStatus",
        "aStationWhoseStatusPageFailedIsNotAskedAgain", "refusedPermissionsSetNoSound",
        "reopenedScreenTakesUpThePlayingTrack", "trackInfoSurvivesRecreation", "sharesTheAppsNameWithNothingPlaying"})
public class Audio303961Test extends PlaylistScreenTest<Audio303961> {
    public Audio303961Test() {
        super(Audio303961.class);
    }

    @Override
    int soundEntry() {
        // Ringtone is the track-menu entry used when a sound is set from this screen.
        return R.string.audio_context_menu_ringtone;
    }

    /** Its own: next with nothing playing starts the first track; then the transport as ever. */
    @Test
    public void nextPreviousPauseAndPlayDriveThePlayer() {
        // With nothing playing, next starts the first track (Tone 440 Hz) instead of skipping to
        // the second.
        click(R.id.next);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        // A second next moves on to row 1, which the list marks as selected.
        click(R.id.next);
        assertTrue(row(1).isSelected());
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        // Once playback is paused, the play button is shown in place of pause.
        assertTrue(shown(screenView(), R.id.play));
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        // Prev goes back to the first track. The title on screen follows it, and pause shows again
        // because playback resumed.
        click(R.id.prev);
        assertEquals("Tone 440 Hz", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
    }

    /** Its own: shuffle and repeat chosen from the menu. */
    @Test
    public void shuffleAndRepeatFromTheMenuGoToThePlayerAndStayInPreferences() {
        // A track is played first, so the player is present to receive the modes chosen from the
        // menu.
        play(0);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        // The screen is torn down and opened again, so the checked menu items must come from what
        // was kept across visits.
        screen.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // With single-track repeat restored, one tap on the repeat indicator moves on to repeating
        // all songs, as the toast reports.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListTheManagerExpandsGoesToTheScreenAndThePlayer() throws Exception {
        // Track 1 plays before the expansion, so the expanded list has to keep it as the current,
        // still-playing item.
        play(1);
        loadThenExpand(Audio303961_PlaylistManager.class);

        assertSame(Audio303961_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        assertTrue(player.get().isPlaying());
    }
}

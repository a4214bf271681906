/*
 * Tests for the Audio303963 screen on the PlaylistScreenTest harness, using the ringtone entry,
 * with both settings access and storage reported as given. Its own case sets repeat with the
 * indicator button and shuffle from the menu, and checks that both reach the player. On a fresh
 * visit it checks that the menu shows both choices and that the shuffle indicator turns shuffle
 * off.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The playlist screen 'Tones 303963', opened from its start-screen entry and driven as a user drives
 * it, with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription",
        "aStationWhoseStatusPageFailedIsNotAskedAgain", "playingTrackIsKeptAcrossRecreation",
        "trackInfoSurvivesRecreation"})
public class Audio303963Test extends PlaylistScreenTest<Audio303963> {
    public Audio303963Test() {
        super(Audio303963.class);
    }

    @Override
    int soundEntry() {
        // Ringtone is the track-menu entry used for setting a sound.
        return R.string.audio_context_menu_ringtone;
    }

    @Override
    boolean settingsAccessGiven() {
        // Tells the harness that access to system settings was given.
        return true;
    }

    @Override
    boolean storageGranted() {
        // Tells the harness that storage access was granted.
        return true;
    }

    /** Its own: shuffle chosen from the menu, kept with the repeat button's choice. */
    @Test
    public void shuffleAndRepeatSetThePlayerAndAreKept() {
        // The first tap on the repeat indicator, made before anything plays, selects single-track
        // repeat, as the toast shows.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Track 1 is played so the player exists when shuffle is picked. The repeat choice made
        // earlier must already be in the player.
        play(1);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        // Closing and reopening the screen checks that both modes were kept across visits.
        screen.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The shuffle indicator toggles shuffle off, and the player goes back to sequential order.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.get().getPlaylistMode());
    }
}

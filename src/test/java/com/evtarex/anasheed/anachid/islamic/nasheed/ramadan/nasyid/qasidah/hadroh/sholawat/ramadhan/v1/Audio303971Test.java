package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio303971, opened from its start-screen entry and driven as a user drives it, with the player the
 * screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303971Test extends PlaylistScreenTest<Audio303971> {
    public Audio303971Test() {
        super(Audio303971.class);
    }

    private View screenView() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void listsItsTracksUnderItsTitle() {
        assertEquals("Tones 303971", activity.getSupportActionBar().getTitle());
        assertEquals("A one-second test tone", text(row(1), android.R.id.text2));
        assertTrue(othersStarted.isEmpty());
    }

    @Test
    public void playsATappedTrackAndFollowsTheTransportButtons() {
        play(0);
        assertTrue(row(0).isSelected());
        click(R.id.next);
        assertEquals("Tone 660 Hz", text(screenView(), R.id.track_title));
        click(R.id.pause);
        assertFalse(shown(screenView(), R.id.pause));
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.prev);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertEquals("", text(screenView(), R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        play(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals("1:00", text(screenView(), R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        AudioServiceTest.idle(0);
        assertEquals(45000, player.get().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatButtonsToggleTheModes() {
        play(0);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.get().getPlaylistMode());
    }

    @Test
    public void sharesWhatPlaysOrElseTheAppsName() {
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Anasheed", lastSent().getStringExtra(Intent.EXTRA_TEXT));
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 660 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        chooseFromTrackMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 660 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAfterRecreation() throws IOException {
        tag("tone_440.mp3", "Choir", "Live", "1999");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Choir", text(info(), R.id.artist_text));
        recreateShowingInfo();
        assertEquals("Tone 440 Hz", text(info(), R.id.title_text));
        assertEquals("Live", text(info(), R.id.album_text));
        assertEquals("1999", text(info(), R.id.year_text));
    }

    @Test
    public void streamInfoShowsTheStationsStatus() throws IOException {
        reopenWith(new String[] {stream("<html><body>3,0,9,50,2,64,</body></html>")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track", text(info(), R.id.title_text));
        assertTrue(text(info(), R.id.shoutcast_text).startsWith("The stream is offline\nListeners: 3 (2 unique)"));
        assertEquals("Held track", text(info(), R.id.description_text));
    }

    @Test
    public void unreadableStationPageIsRemembered() throws IOException {
        reopenWith(new String[] {stream("")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertFalse(shown(info(), R.id.shoutcast_heading));
        assertTrue(activity.lastBad7Html.endsWith("/;stream.mp3"));
    }

    @Test
    public void trackThatCanNotBeOpenedShowsItsOwnTitle() {
        reopenWith(new String[] {"gone.mp3"}, new String[] {"asset"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track", text(info(), R.id.title_text));
        assertEquals("Held track", text(info(), R.id.description_text));
        assertFalse(shown(info(), R.id.artist_text));
    }

    @Test
    public void setsATrackAsNotificationSound() {
        Intent set = setSoundAfterWriteSettingsAccess(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Audio303971/playlist_786870_592877_303971",
                set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void waitsForItsBusyManagerToExpand() throws Exception {
        reopenWhileManagerIs("EXPANDING");
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
        // The manager ends the expansion it was busy with.
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.playlistId = "Audio303971/playlist_786870_592877_303971";
        Audio303971_PlaylistManager.setPlaylist(empty.build());
        PlaylistManagerTest.request(Audio303971_PlaylistManager.class, "Audio303971", "EXPAND", new Intent()
                .putExtra(PlaylistManagerTest.EXTRA + "FILES_RES_ID", R.array.Audio303971_track_files)
                .putExtra(PlaylistManagerTest.EXTRA + "TITLES_RES_ID", R.array.Audio303971_track_titles)
                .putExtra(PlaylistManagerTest.EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio303971_track_descriptions)
                .putExtra(PlaylistManagerTest.EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio303971_track_types));
        forward();
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
    }
}

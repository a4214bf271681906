package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio303969, opened from its start-screen entry and driven as a user drives it, with the player the
 * screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303969Test extends PlaylistScreenTest<Audio303969> {
    public Audio303969Test() {
        super(Audio303969.class);
    }

    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        assertEquals("Tones 303969", activity.getSupportActionBar().getTitle());
        assertEquals("Tone 440 Hz", text(row(0), android.R.id.text1));
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
        assertTrue(othersStarted.isEmpty());
    }

    @Test
    public void tappedTrackPlaysAndTheButtonsDriveThePlayer() {
        play(1);
        assertEquals("Tone 660 Hz", text(activity.getWindow().getDecorView(), R.id.track_title));
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        click(R.id.play);
        click(R.id.prev);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
    }

    @Test
    public void seekBarSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        AudioServiceTest.idle(0);
        assertEquals(15000, player.get().getCurrentPosition());
        assertEquals("0:15", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetThePlayersModes() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlaying() {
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
    public void trackInfoShowsTheAssetsTagsAndSurvivesRecreation() throws IOException {
        tag("tone_660.mp3", "Singer", "Album", "2004");
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Singer", text(info(), R.id.artist_text));
        assertEquals("2004", text(info(), R.id.year_text));
        recreateShowingInfo();
        assertEquals("Tone 660 Hz", text(info(), R.id.title_text));
        assertEquals("Album", text(info(), R.id.album_text));
    }

    @Test
    public void streamInfoComesFromTheStationsStatusPage() throws IOException {
        reopenWith(new String[] {stream("<html><body>7,1,20,100,5,128,Morning Song</body></html>")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track\n\nMorning Song", text(info(), R.id.title_text));
        assertTrue(text(info(), R.id.shoutcast_text).startsWith("The stream is online\nListeners: 7 (5 unique)"));
    }

    @Test
    public void stationWithoutStatusIsNotAskedAgain() throws IOException {
        reopenWith(new String[] {stream("")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertFalse(shown(info(), R.id.shoutcast_text));
        assertTrue(activity.lastBadHtml.endsWith("/;stream.mp3"));
    }

    @Test
    public void trackThatCanNotBeOpenedShowsTitleAndDescription() {
        reopenWith(new String[] {"missing.mp3"}, new String[] {"asset"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track", text(info(), R.id.title_text));
        assertEquals("Held track", text(info(), R.id.description_text));
    }

    @Test
    public void setsATrackAsRingtone() {
        Intent set = setSoundAfterWriteSettingsAccess(0, R.string.audio_context_menu_ringtone);
        AudioItem item = set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone 440 Hz", item.title);
        assertEquals(1, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void waitsForItsManagerWhileItLoads() throws Exception {
        reopenWhileManagerIs("LOADING");
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
        // The manager ends the load it was busy with: the playlist saved earlier.
        String id = folder().substring(0, folder().length() - 1);
        Audio303969_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, "Saved").expand(
                new String[] {"tone_660.mp3"}, new String[] {"Saved tone"}, new String[] {""},
                new String[] {"asset"}).build());
        Intent file = new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio303969_playlist.json");
        PlaylistManagerTest.request(Audio303969_PlaylistManager.class, "Audio303969", "SAVE", file);
        PlaylistManagerTest.request(Audio303969_PlaylistManager.class, "Audio303969", "LOAD", file);
        forward();
        assertEquals("Saved tone", text(row(0), android.R.id.text1));
        // The screen saves it back through its manager.
        assertEquals(PACKAGE + ".Audio303969.PlaylistManager.action.SAVE", othersStarted.get(0).getAction());
    }
}

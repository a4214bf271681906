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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio303972, opened from its start-screen entry and driven as a user drives it, with the player the
 * screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303972Test extends PlaylistScreenTest<Audio303972> {
    public Audio303972Test() {
        super(Audio303972.class);
    }

    @Test
    public void showsItsTitleAndTracks() {
        assertEquals("Tones 303972", activity.getSupportActionBar().getTitle());
        assertEquals("Tone 440 Hz", text(row(0), android.R.id.text1));
        assertEquals("A one-second test tone", text(row(0), android.R.id.text2));
        assertTrue(othersStarted.isEmpty());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowThePlayer() {
        play(0);
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.pause));
        click(R.id.next);
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        click(R.id.pause);
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.play));
        click(R.id.play);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        assertTrue(player.get().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertFalse(shown(activity.getWindow().getDecorView(), R.id.pause));
    }

    @Test
    public void seekBarPositionReachesThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, true);
        AudioServiceTest.idle(0);
        assertEquals(50000, player.get().getCurrentPosition());
        assertEquals("0:50", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void modeButtonsAreKeptForTheNextVisit() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        screen.pause().stop().destroy();
        open();
        play(1);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrack() {
        play(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 440 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        chooseFromTrackMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 660 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsItReadsAndSurvivesRecreation() throws IOException {
        tag("tone_440.mp3", "Reciter", "Collection", "2011");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone 440 Hz", text(info(), R.id.title_text));
        assertEquals("Collection", text(info(), R.id.album_text));
        recreateShowingInfo();
        assertEquals("Reciter", text(info(), R.id.artist_text));
        assertEquals("2011", text(info(), R.id.year_text));
    }

    @Test
    public void unreadableTagsLeaveTitleAndDescription() throws IOException {
        ShadowMediaMetadataRetriever.addException(asset("tone_660.mp3"), new IllegalArgumentException("not audio"));
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone 660 Hz", text(info(), R.id.title_text));
        assertFalse(shown(info(), R.id.album_heading));
        assertEquals("A one-second test tone", text(info(), R.id.description_text));
    }

    @Test
    public void streamInfoNamesTheSongOnAir() throws IOException {
        reopenWith(new String[] {stream("<html><body>40,1,41,500,30,320,Evening Song</body></html>")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track\n\nEvening Song", text(info(), R.id.title_text));
        assertTrue(text(info(), R.id.shoutcast_text).endsWith("Bitrate: 320 kbps"));
    }

    @Test
    public void stationWithoutStatusIsRemembered() throws IOException {
        reopenWith(new String[] {stream("")}, new String[] {"stream"}, "Held track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Held track", text(info(), R.id.title_text));
        assertTrue(activity.lastBadHtml.endsWith("/;stream.mp3"));
    }

    @Test
    public void setsATrackAsAlarmSound() {
        Intent set = setSoundAfterWriteSettingsAccess(1, R.string.audio_context_menu_alarm_sound);
        AudioItem item = set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone 660 Hz", item.title);
        assertEquals(4, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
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

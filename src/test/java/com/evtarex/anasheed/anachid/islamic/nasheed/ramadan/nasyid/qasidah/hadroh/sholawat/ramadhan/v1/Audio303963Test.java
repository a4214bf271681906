package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * The playlist screen 'Tones 303963', opened from its start-screen entry and driven as a user drives
 * it, with the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303963Test extends PlaylistScreenTest<Audio303963> {
    public Audio303963Test() {
        super(Audio303963.class);
    }

    private View screenView() {
        return activity.getWindow().getDecorView();
    }

    private View infoDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        assertEquals("Tones 303963", activity.getSupportActionBar().getTitle());
        assertEquals("Tone A", text(row(0), android.R.id.text1));
        assertEquals("The note A, at 440 Hz", text(row(0), android.R.id.text2));
        assertEquals("Tone E", text(row(1), android.R.id.text1));
        // Its tracks are all assets: its playlist manager loads nothing, and there is nothing to refresh.
        assertTrue(othersStarted.isEmpty());
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappedTrackPlaysThroughThePlayer() {
        play(0);
        assertTrue(player.get().isPlaying());
        assertEquals("Tone A", player.get().getCurrentItem().title);
        assertEquals("Tone A", text(screenView(), R.id.track_title));
        assertFalse(shown(screenView(), R.id.play));
        assertTrue(shown(screenView(), R.id.pause));
        assertTrue(row(0).isSelected());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        play(1);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertTrue(shown(screenView(), R.id.play));
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.prev);
        assertEquals("Tone A", player.get().getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone E", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
        assertEquals("", text(screenView(), R.id.track_title));
    }

    @Test
    public void seekBarFollowsAndSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(screenView(), R.id.time_total));
        AudioServiceTest.idle(1500);
        assertEquals("0:01", text(screenView(), R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        AudioServiceTest.idle(0);
        assertEquals(20000, player.get().getCurrentPosition());
        assertEquals("0:20", text(screenView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetThePlayerAndAreKept() {
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(1);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.get().getPlaylistMode());
    }

    @Test
    public void sharesWhatIsPlaying() {
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        chooseFromTrackMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        tag("tone_440.mp3", "Ensemble", "Scales", "2010");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", text(infoDialog(), R.id.title_text));
        assertEquals("Ensemble", text(infoDialog(), R.id.artist_text));
        assertEquals("Scales", text(infoDialog(), R.id.album_text));
        assertEquals("2010", text(infoDialog(), R.id.year_text));
        assertEquals("The note A, at 440 Hz", text(infoDialog(), R.id.description_text));
        assertFalse(shown(infoDialog(), R.id.shoutcast_heading));
    }

    @Test
    public void streamWhoseStatusCantBeReadShowsItsTitleAndIsNotAskedAgain() throws IOException {
        reopenWith(new String[] {stream("<html><body>Station offline</body></html>")},
                new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", text(infoDialog(), R.id.title_text));
        assertFalse(shown(infoDialog(), R.id.shoutcast_heading));
        press(DialogInterface.BUTTON_POSITIVE);

        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsItsTitleAndDescription() {
        reopenWith(new String[] {"lost.mp3"}, new String[] {"asset"}, "Lost Note");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Lost Note", text(infoDialog(), R.id.title_text));
        assertEquals("Lost Note", text(infoDialog(), R.id.description_text));
        assertFalse(shown(infoDialog(), R.id.artist_heading));
    }

    @Test
    public void setsATrackAsRingtoneWhenAlreadyAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chooseFromTrackMenu(1, R.string.audio_context_menu_ringtone);

        assertSoundSet("Tone E", 1);
    }

    @Test
    public void playingTrackAndTrackInfoSurviveRecreation() throws IOException {
        play(0);
        tag("tone_660.mp3", "Ensemble", "Scales", "2010");
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        screen.recreate();
        activity = screen.get();
        forward();
        assertTrue(row(0).isSelected());
        assertEquals("Tone A", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
        // Android shows again the managed dialog the old screen showed, prepared by the new one.
        activity.showDialog(2);
        assertEquals("Tone E", text(infoDialog(), R.id.title_text));
        assertEquals("Ensemble", text(infoDialog(), R.id.artist_text));
    }
}

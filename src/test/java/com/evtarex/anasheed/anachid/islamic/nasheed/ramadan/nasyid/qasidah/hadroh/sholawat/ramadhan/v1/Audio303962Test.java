package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * The playlist screen 'Tones 303962', opened from its start-screen entry and driven as a user
 * drives it, with the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303962Test extends PlaylistScreenTest<Audio303962> {
    public Audio303962Test() {
        super(Audio303962.class);
    }

    private View screenView() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        assertEquals("Tones 303962", activity.getSupportActionBar().getTitle());
        assertEquals("Low Tone", text(row(0), android.R.id.text1));
        assertEquals("One second at 440 Hz", text(row(0), android.R.id.text2));
        assertEquals("High Tone", text(row(1), android.R.id.text1));
        // Its tracks are all assets: its playlist manager loads nothing, and there is nothing to refresh.
        assertTrue(othersStarted.isEmpty());
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappedTrackPlaysThroughThePlayer() {
        play(1);
        assertTrue(player.get().isPlaying());
        assertEquals("High Tone", player.get().getCurrentItem().title);
        assertEquals("High Tone", text(screenView(), R.id.track_title));
        assertFalse(shown(screenView(), R.id.play));
        assertTrue(shown(screenView(), R.id.pause));
        assertTrue(row(1).isSelected());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        play(0);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertTrue(shown(screenView(), R.id.play));
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("High Tone", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low Tone", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
        assertEquals("", text(screenView(), R.id.track_title));
    }

    @Test
    public void seekBarFollowsAndSeeksThePlayer() {
        play(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        AudioServiceTest.idle(2500);
        assertEquals("0:02", text(screenView(), R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        AudioServiceTest.idle(0);
        assertEquals(45000, player.get().getCurrentPosition());
        assertEquals("0:45", text(screenView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetThePlayerAndAreKept() {
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlaying() {
        play(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Tone", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        chooseFromTrackMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to High Tone", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        tag("tone_660.mp3", "Choir", "Evening", "1999");
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("High Tone", text(info, R.id.title_text));
        assertEquals("Choir", text(info, R.id.artist_text));
        assertEquals("Evening", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("One second at 660 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStationsStatus() throws IOException {
        reopenWith(new String[] {stream("<html><body>12,1,40,100,9,128,Evening Song</body></html>")},
                new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Radio\n\nEvening Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertFalse(shown(info, R.id.artist_heading));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedToastsItsError() {
        reopenWith(new String[] {"lost.mp3"}, new String[] {"asset"}, "Lost Tone");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.error_getting_metadata, "Lost Tone"),
                ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void setsATrackAsAlarmSoundAfterBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());

        allowWriteSettings(true);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        forward();

        assertSoundSet("Low Tone", 4);
    }

    @Test
    public void playingTrackAndTrackInfoSurviveRecreation() throws IOException {
        play(1);
        tag("tone_440.mp3", "Choir", "Morning", "2004");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        screen.recreate();
        activity = screen.get();
        forward();
        assertTrue(row(1).isSelected());
        assertEquals("High Tone", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
        // Android shows again the managed dialog the old screen showed, prepared by the new one.
        activity.showDialog(2);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Morning", text(info, R.id.album_text));
    }
}

package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * The first playlist screen, opened from its start-screen entry and driven as a user drives it, with
 * the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303896Test extends PlaylistScreenTest<Audio303896> {
    public Audio303896Test() {
        super(Audio303896.class);
    }

    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        assertEquals(activity.getString(R.string.Audio303896_activity_title),
                activity.getSupportActionBar().getTitle());
        assertEquals("Tone 440 Hz", text(row(0), android.R.id.text1));
        assertEquals("A one-second test tone", text(row(0), android.R.id.text2));
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
        // Its tracks are all assets: no playlist manager loads them, and there is nothing to refresh.
        assertTrue(othersStarted.isEmpty());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappedTrackPlaysThroughThePlayer() {
        play(1);
        assertTrue(player.get().isPlaying());
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertFalse(shown(activity.getWindow().getDecorView(), R.id.play));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.pause));
        assertTrue(row(1).isSelected());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        play(0);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.play));
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void seekBarFollowsAndSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        AudioServiceTest.idle(2000);
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AudioServiceTest.idle(0);
        assertEquals(30000, player.get().getCurrentPosition());
        assertEquals("0:30", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        play(0);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleButtonTogglesThePlayersOrder() {
        play(0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.get().getPlaylistMode());
        click(R.id.next);
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
    }

    @Test
    public void sharesWhatIsPlaying() {
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 660 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        chooseFromTrackMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 440 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws IOException {
        tag("tone_440.mp3", "Singer", "Album", "2001");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 440 Hz", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Singer", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Album", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2001", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A one-second test tone", text(info.getWindow().getDecorView(), R.id.description_text));
        assertFalse(shown(info.getWindow().getDecorView(), R.id.shoutcast_heading));
    }

    @Test
    public void unreadableTrackInfoShowsTitleAndDescriptionAlone() throws IOException {
        ShadowMediaMetadataRetriever.addException(asset("tone_660.mp3"), new IllegalArgumentException("not audio"));
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone 660 Hz", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.artist_heading));
        assertFalse(shown(info, R.id.album_text));
        assertFalse(shown(info, R.id.year_line));
        assertTrue(shown(info, R.id.description_text));
    }

    @Test
    public void setsATrackAsNotificationSoundAfterBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        chooseFromTrackMenu(1, R.string.audio_context_menu_notification_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());

        allowWriteSettings(true);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        forward();

        Intent set = othersStarted.get(othersStarted.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone 660 Hz", item.title);
        assertEquals(folder().substring(0, folder().length() - 1),
                set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        forward();
        assertTrue(othersStarted.isEmpty());

        allowWriteSettings(false);
        chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).getNextStartedActivityForResult(); // the storage permission asked for above
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        forward();
        assertTrue(othersStarted.isEmpty());
    }

    @Test
    public void reopenedScreenTakesUpThePlayingTrack() {
        play(1);
        screen.pause().stop().destroy();
        open();
        assertTrue(row(1).isSelected());
        assertEquals("Tone 660 Hz", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.pause));
    }

    @Test
    public void trackInfoSurvivesRecreation() throws IOException {
        tag("tone_440.mp3", "Singer", "Album", "2001");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        screen.recreate();
        activity = screen.get();
        forward();
        // Android shows again the managed dialog the old screen showed, prepared by the new one.
        activity.showDialog(2);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone 440 Hz", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
    }
}

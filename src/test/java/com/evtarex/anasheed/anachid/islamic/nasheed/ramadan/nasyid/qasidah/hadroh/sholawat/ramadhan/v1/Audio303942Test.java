package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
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
 * The 'Tones 303942' playlist screen, opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303942Test extends PlaylistScreenTest<Audio303942> {
    public Audio303942Test() {
        super(Audio303942.class);
    }

    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        assertEquals("Tones 303942", activity.getSupportActionBar().getTitle());
        assertEquals("Tone 440 Hz", text(row(0), android.R.id.text1));
        assertEquals("A one-second test tone", text(row(1), android.R.id.text2));
        assertTrue(othersStarted.isEmpty());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappedTrackPlaysAndTheTransportDrivesThePlayer() {
        play(1);
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.pause));
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        click(R.id.play);
        click(R.id.prev);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        assertTrue(row(0).isSelected());
        click(R.id.next);
        assertTrue(player.get().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void seekBarSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        AudioServiceTest.idle(0);
        assertEquals(45000, player.get().getCurrentPosition());
        assertEquals("0:45", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatGoToThePlayerAndStayInPreferences() {
        play(0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndATrackFromItsMenu() {
        play(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 440 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
        chooseFromTrackMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 660 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTitleAndTheAssetsAlbumArtistAndYear() throws IOException {
        tag("tone_660.mp3", "Singer", "Album", "1999");
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone 660 Hz", text(info(), R.id.title_text));
        assertEquals("Singer", text(info(), R.id.artist_text));
        assertEquals("Album", text(info(), R.id.album_text));
        assertEquals("1999", text(info(), R.id.year_text));
        assertEquals("A one-second test tone", text(info(), R.id.description_text));
        assertFalse(shown(info(), R.id.shoutcast_heading));
    }

    @Test
    public void unreadableTagsLeaveTheTitleAndDescription() throws IOException {
        ShadowMediaMetadataRetriever.addException(asset("tone_440.mp3"), new IllegalArgumentException("not audio"));
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone 440 Hz", text(info(), R.id.title_text));
        assertFalse(shown(info(), R.id.artist_heading));
        assertFalse(shown(info(), R.id.year_line));
        assertTrue(shown(info(), R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        reopenWith(new String[] {"lost.mp3"}, new String[] {"asset"}, "Lost tone");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lost tone", text(info(), R.id.title_text));
        assertEquals("Lost tone", text(info(), R.id.description_text));
        assertFalse(shown(info(), R.id.album_heading));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationsStatus() throws IOException {
        reopenWith(new String[] {stream("<html><body>12,1,40,100,9,128,Artist - Song</body></html>")}, new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nArtist - Song", text(info(), R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info(), R.id.shoutcast_text));
        assertFalse(shown(info(), R.id.artist_heading));
    }

    @Test
    public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        reopenWith(new String[] {stream("<html><body>offline</body></html>")}, new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", text(info(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(info(), R.id.shoutcast_heading));
    }

    @Test
    public void setsATrackAsAlarmSoundAfterBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + PACKAGE, settings.getDataString());

        allowWriteSettings(true);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        forward();

        Intent set = othersStarted.get(othersStarted.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone 440 Hz", item.title);
        assertEquals(folder().substring(0, folder().length() - 1),
                set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(4, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chooseFromTrackMenu(1, R.string.audio_context_menu_notification_sound);
        activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        allowWriteSettings(false);
        chooseFromTrackMenu(1, R.string.audio_context_menu_notification_sound);
        press(DialogInterface.BUTTON_NEGATIVE);
        forward();
        assertTrue(othersStarted.isEmpty());
    }

    @Test
    public void aListTheManagerExpandsGoesToTheScreenAndThePlayer() throws Exception {
        play(1);
        PlaylistManagerTest.request(Audio303942_PlaylistManager.class, "Audio303942", "LOAD",
                new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio303942_playlist.json"));
        forward();
        Intent expand = othersStarted.get(0);
        assertEquals(PACKAGE + ".Audio303942.PlaylistManager.action.EXPAND", expand.getAction());
        PlaylistManagerTest.request(Audio303942_PlaylistManager.class, "Audio303942", "EXPAND", expand);
        forward();

        assertSame(Audio303942_PlaylistManager.getLoadedPlaylist(), player.get().getPlaylist());
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        assertTrue(player.get().isPlaying());
        // The expanded list carries on from the playing track.
        assertTrue(row(1).isSelected());
        assertEquals(1, player.get().getPlaylist().getCurrentIndex());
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
        activity.showDialog(2);
        assertEquals("Tone 440 Hz", text(info(), R.id.title_text));
        assertEquals("Album", text(info(), R.id.album_text));
    }
}

package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * The 'Tones 303940' screen, opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303940Test extends PlaylistScreenTest<Audio303940> {
    public Audio303940Test() {
        super(Audio303940.class);
    }

    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        assertEquals("Tones 303940", activity.getSupportActionBar().getTitle());
        assertEquals("Low Reference Tone", text(row(0), android.R.id.text1));
        assertEquals("A one-second tone at 660 Hz", text(row(1), android.R.id.text2));
        assertTrue(othersStarted.isEmpty());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void waitsForItsManagerAndTakesThePlaylistItLoads() throws Exception {
        screen.pause().stop().destroy();
        // An earlier visit saved the playlist, and the load it asked for is still under way.
        Intent file = new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio303940_playlist.json");
        Audio303940_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                folder().substring(0, folder().length() - 1), "").fromResources(app, R.array.Audio303940_track_files,
                R.array.Audio303940_track_titles, R.array.Audio303940_track_descriptions,
                R.array.Audio303940_track_types).build());
        PlaylistManagerTest.request(Audio303940_PlaylistManager.class, "Audio303940", "SAVE", file);
        app.getSharedPreferences(Audio303940_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", "LOADING")
                .commit();
        open();
        assertNull(row(0));

        PlaylistManagerTest.request(Audio303940_PlaylistManager.class, "Audio303940", "LOAD", file);
        forward();
        assertEquals("High Reference Tone", text(row(1), android.R.id.text1));
        assertSame(Audio303940_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());
        // The playlist it took is written back.
        assertEquals(PACKAGE + ".Audio303940.PlaylistManager.action.SAVE",
                othersStarted.get(othersStarted.size() - 1).getAction());
    }

    @Test
    public void tappedTrackPlaysThroughThePlayer() {
        play(1);
        assertTrue(player.get().isPlaying());
        assertEquals("High Reference Tone", player.get().getCurrentItem().title);
        assertEquals("High Reference Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.pause));
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        play(0);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("High Reference Tone", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low Reference Tone", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
    }

    @Test
    public void seekBarFollowsAndSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AudioServiceTest.idle(0);
        assertEquals(30000, player.get().getCurrentPosition());
        assertEquals("0:30", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetThePlayerAndAreKept() {
        play(0);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndATrackFromItsMenu() {
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to High Reference Tone", lastSent().getStringExtra(Intent.EXTRA_TEXT));
        chooseFromTrackMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Low Reference Tone", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescriptionOnly() throws IOException {
        tag("tone_440.mp3", "Singer", "Album", "2001");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Low Reference Tone", text(info(), R.id.title_text));
        assertEquals("A one-second tone at 440 Hz", text(info(), R.id.description_text));
        assertFalse(shown(info(), R.id.artist_heading));
        assertFalse(shown(info(), R.id.year_text));
    }

    @Test
    public void trackInfoOfAStationShowsItsStatus() throws IOException {
        reopenWith(new String[] {stream("<html><body>12,1,40,100,9,128,Evening Song</body></html>")},
                new String[] {"stream"}, "Night Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Night Radio\n\nEvening Song", text(info(), R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info(), R.id.shoutcast_text));
        assertFalse(shown(info(), R.id.artist_heading));
    }

    @Test
    public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        reopenWith(new String[] {stream("<html><body>off the air</body></html>")}, new String[] {"stream"},
                "Night Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Night Radio", text(info(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription() {
        reopenWith(new String[] {"missing.mp3"}, new String[] {"asset"}, "Lost Tone");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Lost Tone", text(info(), R.id.title_text));
        assertEquals("Lost Tone", text(info(), R.id.description_text));
        assertFalse(shown(info(), R.id.album_text));
    }

    @Test
    public void setsATrackAsRingtoneAfterBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        chooseFromTrackMenu(0, R.string.audio_context_menu_ringtone);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + PACKAGE, settings.getDataString());

        allowWriteSettings(true);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        forward();

        assertSoundSet("Low Reference Tone", 1);
    }

    @Test
    public void reopenedScreenTakesUpThePlayingTrack() {
        play(1);
        screen.pause().stop().destroy();
        open();
        assertTrue(row(1).isSelected());
        assertEquals("High Reference Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoSurvivesRecreation() {
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        screen.recreate();
        activity = screen.get();
        forward();
        activity.showDialog(2);
        assertEquals("High Reference Tone", text(info(), R.id.title_text));
        assertEquals("A one-second tone at 660 Hz", text(info(), R.id.description_text));
    }
}

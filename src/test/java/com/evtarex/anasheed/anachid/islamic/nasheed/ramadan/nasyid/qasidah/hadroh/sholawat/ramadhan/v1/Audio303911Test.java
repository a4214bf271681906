package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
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
 * The playlist screen 'Tones 303911', opened from its start-screen entry and driven as a user
 * drives it, with the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303911Test extends PlaylistScreenTest<Audio303911> {
    private static final String STATION = "<html><body>3,1,9,25,2,96,Burdah</body></html>";

    public Audio303911Test() {
        super(Audio303911.class);
    }

    private View screenView() {
        return activity.getWindow().getDecorView();
    }

    private View infoView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() {
        assertEquals("Tones 303911", activity.getSupportActionBar().getTitle());
        assertEquals("Tone 660 Hz", text(row(1), android.R.id.text1));
        assertEquals("A one-second test tone", text(row(0), android.R.id.text2));
        play(0);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        assertEquals("Tone 440 Hz", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
        assertTrue(row(0).isSelected());
    }

    @Test
    public void transportButtonsDriveThePlayer() {
        play(1);
        click(R.id.prev);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertTrue(shown(screenView(), R.id.play));
        click(R.id.next);
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
    }

    @Test
    public void seekBarSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AudioServiceTest.idle(0);
        assertEquals(12000, player.get().getCurrentPosition());
        assertEquals("0:12", text(screenView(), R.id.time_current));
        assertEquals("1:00", text(screenView(), R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatGoToThePlayerAndStayChosen() {
        play(1);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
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
    public void trackInfoShowsTheTrackTags() throws IOException {
        tag("tone_440.mp3", "Munshid", "Qasaid", "2010");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone 440 Hz", text(infoView(), R.id.title_text));
        assertEquals("Munshid", text(infoView(), R.id.artist_text));
        assertEquals("Qasaid", text(infoView(), R.id.album_text));
        assertEquals("2010", text(infoView(), R.id.year_text));
        assertEquals("A one-second test tone", text(infoView(), R.id.description_text));
        assertFalse(shown(infoView(), R.id.shoutcast_heading));
    }

    /** The screen's own way with a track whose info can't be had: the progress goes, nothing is said. */
    @Test
    public void trackInfoOfAnUnreadableTrackClosesWithoutAWord() throws IOException {
        ShadowMediaMetadataRetriever.addException(asset("tone_660.mp3"), new IllegalArgumentException("not audio"));
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfAFileThatCantBeOpenedClosesWithoutAWord() {
        reopenWith(new String[] {"gone.mp3"}, new String[] {"asset"}, "Saved track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationsStatus() throws IOException {
        reopenWith(new String[] {stream(STATION)}, new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nBurdah", text(infoView(), R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 25\n"
                + "Bitrate: 96 kbps", text(infoView(), R.id.shoutcast_text));
        assertFalse(shown(infoView(), R.id.artist_heading));
    }

    /** A station whose status page can't be read is shown by its title, and not asked again. */
    @Test
    public void failedStationIsShownByTitleAndNotAskedAgain() throws IOException {
        reopenWith(new String[] {stream("<html><body>Off the air</body></html>")}, new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", text(infoView(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(infoView(), R.id.shoutcast_heading));
    }

    @Test
    public void setsATrackAsNotificationSoundOnceStorageMayBeWritten() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chooseFromTrackMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        forward();
        assertSoundSet("Tone 660 Hz", 2);
    }

    @Test
    public void playlistItsManagerLoadsIsShownAndSavedBack() throws Exception {
        String id = folder().substring(0, folder().length() - 1);
        Audio303911_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, "Saved").expand(
                new String[] {"tone_440.mp3", "tone_660.mp3"}, new String[] {"First", "Second"},
                new String[] {"Saved", "Saved"}, new String[] {"asset", "asset"}).build());
        Intent file = new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio303911_playlist.json");
        PlaylistManagerTest.request(Audio303911_PlaylistManager.class, "Audio303911", "SAVE", file);
        Audio303911_PlaylistManager.setCurrentPlaylist(null);
        PlaylistManagerTest.request(Audio303911_PlaylistManager.class, "Audio303911", "LOAD", file);
        forward();

        assertEquals("Second", text(row(1), android.R.id.text1));
        Intent save = othersStarted.get(othersStarted.size() - 1);
        assertEquals(PACKAGE + ".Audio303911.PlaylistManager.action.SAVE", save.getAction());
        play(1);
        assertEquals("Second", player.get().getCurrentItem().title);
    }

    @Test
    public void playingTrackIsKeptAcrossRecreation() {
        play(1);
        screen.recreate();
        activity = screen.get();
        forward();
        assertTrue(row(1).isSelected());
        assertEquals("Tone 660 Hz", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
    }
}

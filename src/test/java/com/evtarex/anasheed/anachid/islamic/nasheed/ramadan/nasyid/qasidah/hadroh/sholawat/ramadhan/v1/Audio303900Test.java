package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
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
 * The playlist screen 'Tones 303900', opened from its start-screen entry and driven as a user drives it,
 * with the player the screen binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303900Test extends PlaylistScreenTest<Audio303900> {
    public Audio303900Test() {
        super(Audio303900.class);
    }

    private View screenView() {
        return activity.getWindow().getDecorView();
    }

    private View infoView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() {
        assertEquals("Tones 303900", activity.getSupportActionBar().getTitle());
        assertEquals("Tone 440 Hz", text(row(0), android.R.id.text1));
        assertEquals("A one-second test tone", text(row(1), android.R.id.text2));
        play(1);
        assertTrue(player.get().isPlaying());
        assertEquals("Tone 660 Hz", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
        assertTrue(row(1).isSelected());
    }

    @Test
    public void transportButtonsDriveThePlayer() {
        play(0);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("Tone 660 Hz", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone 440 Hz", player.get().getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
        assertTrue(shown(screenView(), R.id.play));
    }

    @Test
    public void seekBarSeeksThePlayer() {
        play(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        AudioServiceTest.idle(0);
        assertEquals(45000, player.get().getCurrentPosition());
        assertEquals("0:45", text(screenView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatGoToThePlayerAndStayChosen() {
        play(0);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndATrackFromItsMenu() {
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 660 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
        chooseFromTrackMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 440 Hz", lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTrackTags() throws IOException {
        tag("tone_660.mp3", "Singer", "Album", "1999");
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone 660 Hz", text(infoView(), R.id.title_text));
        assertEquals("Singer", text(infoView(), R.id.artist_text));
        assertEquals("Album", text(infoView(), R.id.album_text));
        assertEquals("1999", text(infoView(), R.id.year_text));
        assertEquals("A one-second test tone", text(infoView(), R.id.description_text));
        assertFalse(shown(infoView(), R.id.shoutcast_heading));
    }

    @Test
    public void trackInfoOfAFileThatCantBeOpenedTellsSoInTheAlbumRow() {
        reopenWith(new String[] {"gone.mp3"}, new String[] {"asset"}, "Saved track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Saved track", text(infoView(), R.id.title_text));
        assertEquals("The track info of Saved track could not be read", text(infoView(), R.id.album_text));
        assertFalse(shown(infoView(), R.id.artist_heading));
        assertEquals("Saved track", text(infoView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationsStatus() throws IOException {
        reopenWith(new String[] {stream("<html><body>7,1,20,50,5,64,Qasida</body></html>")}, new String[] {"stream"},
                "Saved track");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Saved track\n\nQasida", text(infoView(), R.id.title_text));
        assertEquals("The stream is online\nListeners: 7 (5 unique)\nPeak listeners: 20\nMaximum listeners: 50\n"
                + "Bitrate: 64 kbps", text(infoView(), R.id.shoutcast_text));
        assertFalse(shown(infoView(), R.id.year_heading));
    }

    @Test
    public void setsATrackAsAlarmSoundOnceTheAppMayWriteSettings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + PACKAGE, settings.getDataString());

        allowWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(activity).receiveResult(settings, 0, null);
        forward();
        assertSoundSet("Tone 440 Hz", 4);
    }

    @Test
    public void playlistItsManagerLoadsIsShownAndSavedBack() throws Exception {
        String id = folder().substring(0, folder().length() - 1);
        Audio303900_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(id, "Saved").expand(
                new String[] {"tone_660.mp3"}, new String[] {"Saved track"}, new String[] {"A saved track"},
                new String[] {"asset"}).build());
        Intent file = new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio303900_playlist.json");
        PlaylistManagerTest.request(Audio303900_PlaylistManager.class, "Audio303900", "SAVE", file);
        Audio303900_PlaylistManager.setLoadedPlaylist(null);
        PlaylistManagerTest.request(Audio303900_PlaylistManager.class, "Audio303900", "LOAD", file);
        forward();

        assertEquals("Saved track", text(row(0), android.R.id.text1));
        assertNull(row(1));
        Intent save = othersStarted.get(othersStarted.size() - 1);
        assertEquals(PACKAGE + ".Audio303900.PlaylistManager.action.SAVE", save.getAction());
        assertEquals("Saved track", Audio303900_PlaylistManager.getLoadedPlaylist().getItem(0).title);
    }

    @Test
    public void trackInfoSurvivesRecreation() throws IOException {
        tag("tone_440.mp3", "Singer", "Album", "2004");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        screen.recreate();
        activity = screen.get();
        forward();
        // Android shows again the managed dialog the old screen showed, prepared by the new one.
        activity.showDialog(2);
        assertEquals("Tone 440 Hz", text(infoView(), R.id.title_text));
        assertEquals("Album", text(infoView(), R.id.album_text));
        assertEquals("2004", text(infoView(), R.id.year_text));
    }
}

/*
 * Tests for Playlist, covering how it is built, saved, loaded, expanded from playlist files,
 * navigated and parcelled. Most tests start from screenPlaylist(), which builds the playlist from
 * the app's Audio303896 resource arrays. The load and save cases go through
 * Audio303896_PlaylistManager. They send requests with PlaylistManagerTest.request and read the
 * broadcast it returns, using extras named by EXTRA plus a suffix. Those cases share FILE in the
 * app's private files, so each one writes or saves FILE itself before loading it.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManagerTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio303896_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist() {
        return new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio303896_track_files,
                R.array.Audio303896_track_titles, R.array.Audio303896_track_descriptions,
                R.array.Audio303896_track_types).build();
    }

    /**
     * Asks the manager to LOAD FILE with the given age limit in milliseconds, and returns the
     * broadcast the manager answers with.
     */
    private Intent load(long maxAge) throws Exception {
        return PlaylistManagerTest.request(Audio303896_PlaylistManager.class, "Audio303896", "LOAD",
                new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void zeroMaxAgeLoadsAFileOfAnyAge() throws Exception {
        // The manager can only SAVE a current playlist, so one is set first.
        Audio303896_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        PlaylistManagerTest.request(Audio303896_PlaylistManager.class, "Audio303896", "SAVE",
                new Intent().putExtra(EXTRA + "FILENAME", FILE));
        // Makes the saved file at least 5 ms old before loading. A maximum age of 0 must still
        // load it, which shows that 0 sets no age limit.
        Thread.sleep(5);
        assertTrue(load(0).getAction().endsWith(".PlaylistManager.broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void fileThatHoldsNoPlaylistIsALoadingError() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // This is valid JSON, but "tracks" is a number and not a list. A load must reject it even
        // though the file is present and parses.
        out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        out.close();
        Intent result = load(0);
        assertTrue(result.getAction().endsWith(".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        // The failure is kept both in the broadcast's STATUS extra and in the manager's status,
        // which later callers read.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio303896_PlaylistManager.getStatus(app));
    }

    @Test
    public void playlistEntriesExpandIntoStreamsAndAnUnreadableOneFails() throws Exception {
        File folder = app.getCacheDir();
        File m3u = new File(folder, "radio.m3u");
        FileOutputStream out = new FileOutputStream(m3u);
        // One entry is an absolute URL and one is a relative path. The #EXTINF title "Radio" is
        // not used as the track title, as the check on item 1 below shows.
        out.write("#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.invalid/live?format=mp3\nrelative.mp3\n".getBytes("UTF-8"));
        out.close();
        File pls = new File(folder, "radio.pls");
        out = new FileOutputStream(pls);
        out.write("[playlist]\nNumberOfEntries=1\nFile1=http://radio.invalid/pls\nTitle1=Radio\n".getBytes("UTF-8"));
        out.close();

        // The three sources expand to four items: a.mp3 gives 1, the M3U file gives 2 and the PLS
        // file gives 1. Their order follows the input order.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").expand(
                new String[] {"a.mp3", m3u.toURI().toString(), pls.toURI().toString()},
                new String[] {"A", "M3U", "PLS"}, new String[] {"", "", ""},
                new String[] {"asset", "playlist", "playlist"}).build();
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://radio.invalid/live?format=mp3", playlist.getItemUri(1));
        // A relative M3U entry is resolved against the folder of the M3U file, not the working
        // directory.
        assertEquals(new File(folder, "relative.mp3").toURI().toString(), playlist.getItemUri(2));
        assertEquals("http://radio.invalid/pls", playlist.getItemUri(3));
        assertEquals("M3U", playlist.getItem(1).title);
        // An entry taken from a PLS file counts as a live stream.
        assertTrue(playlist.getItem(3).trackType.isLiveStream());

        // When a "playlist" entry names a file that does not exist, build() returns null and not a
        // shorter playlist.
        assertNull(new Playlist.PlaylistBuilder("id", "title").expand(new String[] {new File(folder, "none.pls").toURI().toString()},
                new String[] {""}, new String[] {""}, new String[] {"playlist"}).build());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheShuffledOrder() {
        Playlist playlist = screenPlaylist();
        // A new playlist starts before its first track, so the first advance lands on index 0.
        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        // The third advance stays at index 1 because that is the last track and repeat is off.
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        // With ALL_TRACKS set, advancing from the last track wraps to index 0, and moving back
        // from 0 wraps to the last index.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        // Advancing size() times in shuffle mode must visit each index exactly once. This shows
        // the shuffled order is a permutation with no repeats or gaps.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.size(), visited.size());
    }

    @Test
    public void itemCrossesAParcelAsTheSameTrack() {
        AudioItem item = screenPlaylist().getItem(1);
        // Artist is set after construction, to check that a field outside the constructor also
        // crosses the parcel.
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must go back to 0 or the read
        // would find nothing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Artist", copy.artist);
        assertFalse(copy.isSameTrack(AudioItem.empty()));
    }
}

/*
 * Drives AudioService under Robolectric by starting it with action intents and checks what it
 * reports back: its broadcasts, the data sources the shadow media player is given, and its
 * foreground and self-stop state. setUp makes every track 1000 ms long with a 100 ms preparation,
 * records each source opened, creates the service and registers a receiver that collects every
 * broadcast in order. Each test sets a playlist on the service and sends actions through send. It
 * then moves the main looper's clock with idle so tracks prepare, play and end. Finally it reads
 * the collected broadcasts through states, loaded and lastState.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The player driven through its actions, as the screens and the interstitial send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, broadcast and extra name the service uses; the other test classes
     * reuse this constant along with playlist and idle.
     */
    static final String PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1";
    /**
     * Duration the media info provider gives every track; a test that lets a track end idles for
     * 100 plus this, the 100 being the preparation delay set in setUp.
     */
    static final int TRACK_MILLIS = 1000;

    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Every broadcast the receiver got, in arrival order and never cleared, so indexes such as
     * get(0) count from the first broadcast of the test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One entry per data source the player was given, appended by the media info provider.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Raised before each start command so that, as on a device, no two commands share an id.
     */
    private int startId;

    @Before
    public void setUp() {
        // ShadowMediaPlayer asks this provider once per data source set; with MediaInfo(duration,
        // preparationDelay), a track only leaves Preparing after idle(100) and ends 1000 ms after
        // that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100);
        });
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter(PACKAGE + ".broadcast.STATE_CHANGED");
        // Besides STATE_CHANGED, the filter takes the service's four other broadcasts, so the list
        // holds them all in the order they were sent.
        for (String action : new String[] {"TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + ".broadcast." + action);
        }
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // this keeps broadcasts sent with the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the receiver from collecting broadcasts once the test is over.
        RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
    }

    /** A playlist of remote tracks named after their titles. */
    static Playlist playlist(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat, String... titles) {
        // Each title also serves as the track's description and names its remote file: "two"
        // becomes two.mp3 on the test host, the source the first test expects.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://tracks.test/" + titles[i] + ".mp3";
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/playlist", "Test")
                .expand(files, titles, titles, types);
        // The notification built for the foreground service opens this activity, which the first
        // test checks through its content intent.
        builder.activityClassName = SettingsActivity.class.getName();
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        return builder.build();
    }

    private void send(String action, int trackIndex) {
        // PLAYER_TYPE is always 0; tests whose action needs no track pass -1 as its index.
        send(new Intent(action).putExtra(PACKAGE + ".extra.TRACK_INDEX", trackIndex)
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // idle(0) runs what the command posted to the main looper without moving the clock, so the
        // command's broadcasts are collected before the next assertion.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void sendItem(String action, AudioItem item) {
        send(new Intent(PACKAGE + ".audio.action." + action).putExtra(PACKAGE + ".extra.AUDIO_ITEM", item));
    }

    static void idle(long millis) {
        // Moves the main looper's clock ahead and runs what falls due; with 0 it only runs what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                // Each state change becomes "State title", for example "Playing two"; every
                // STATE_CHANGED must carry the current item.
                states.add(intent.getStringExtra(PACKAGE + ".extra.STATE") + " "
                        + ((AudioItem) intent.getParcelableExtra(PACKAGE + ".extra.CURRENT_ITEM")).title);
            }
        }
        return states;
    }

    /** The titles of the tracks loaded, in turn. */
    private List<String> loaded() {
        List<String> titles = new ArrayList<>();
        for (String state : states()) {
            // A track counts as loaded when the service reports Preparing for it, so a resume,
            // which reports only Playing, adds nothing.
            if (state.startsWith("Preparing ")) {
                titles.add(state.substring("Preparing ".length()));
            }
        }
        return titles;
    }

    private String lastState() {
        List<String> states = states();
        return states.get(states.size() - 1);
    }

    @Test
    public void playsPausesResumesAndStopsInForeground() {
        service.setPlaylist(playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "one", "two", "three"));
        // Playing index 1 first sends TRACK_CHANGED, then the now-playing text of "two"; the track
        // plays only once the 100 ms preparation has passed.
        send(service.getPlayAction(), 1);
        assertEquals(PACKAGE + ".broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
        assertEquals("two", broadcasts.get(1).getStringExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT"));
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(List.of(DataSource.toDataSource("http://tracks.test/two.mp3")), sources);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction(), -1);
        // The screen, come back, hands over its own copy of the playlist: the paused track resumes.
        service.setPlaylist(playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "one", "two", "three"));
        send(service.getPlayAction(), 1);
        idle(100);
        assertEquals(List.of("Preparing two", "Playing two", "Paused two", "Playing two"), states());

        // seekTo is called directly, not through a command; idle(0) delivers the last broadcast,
        // which carries 500 in SEEK_POSITION.
        service.seekTo(500);
        idle(0);
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(PACKAGE + ".extra.SEEK_POSITION", 0));
        send(service.getStopAction(), -1);
        assertEquals("Stopped two", lastState());
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousStayAtTheEndsUnlessAllRepeat() {
        service.setPlaylist(playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "one", "two", "three"));
        // With repeat OFF, next from "one" loads "two", previous loads "one", and a second
        // previous at the first track loads nothing. With ALL_TRACKS, previous wraps to "three"
        // and next wraps back to "one".
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(List.of("one", "two", "one", "three", "one"), loaded());
    }

    @Test
    public void finishedTrackFollowsRepeatMode() {
        service.setPlaylist(playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, "one", "two"));
        // Each idle of 100 plus TRACK_MILLIS lets one track prepare and play to its end. ONE_TRACK
        // reloads "one". Under ALL_TRACKS, "one" ends into "two" and "two" wraps to "one". Under
        // OFF, "one" ends into "two", and "two", the last, stops the service, which then stops
        // itself.
        send(service.getPlayAction(), 0);
        idle(100 + TRACK_MILLIS);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(100 + TRACK_MILLIS);
        idle(100 + TRACK_MILLIS);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(100 + TRACK_MILLIS);
        idle(100 + TRACK_MILLIS);
        assertEquals(List.of("one", "one", "two", "one", "two"), loaded());
        assertEquals("Stopped two", lastState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void shuffledNextPlaysEachTrackOncePerRound() {
        service.setPlaylist(playlist(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
                "one", "two", "three", "four"));
        // Play with index -1 lets the service choose; four nexts make five loads in all. The first
        // four must be distinct, and the fifth, starting the next round, is the track the first
        // round began with.
        send(service.getPlayAction(), -1);
        for (int i = 0; i < 4; i++) {
            send(service.getNextAction(), -1);
        }
        List<String> loaded = loaded();
        assertEquals(4, new HashSet<>(loaded.subList(0, 4)).size());
        assertEquals(loaded.get(0), loaded.get(4));
    }

    /** PAUSE_IF_PLAYING and PLAY_IF_PAUSED undo each other only when nothing came between. */
    @Test
    public void playIfPausedResumesOnlyWhatPauseIfPlayingPaused() {
        Playlist list = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "one", "two");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        idle(100);
        send(service.getPauseAction(), -1);
        // The user paused first, so PAUSE_IF_PLAYING paused nothing and PLAY_IF_PAUSED has nothing
        // of its own to resume.
        sendItem("PAUSE_IF_PLAYING", null);
        // PLAY_IF_PAUSED names the item it expects to resume.
        sendItem("PLAY_IF_PAUSED", list.getItem(0));
        assertTrue(service.isPaused());

        send(service.getPlayAction(), 0);
        sendItem("PAUSE_IF_PLAYING", null);
        // Here PAUSE_IF_PLAYING did pause, but setAutoPlay(false) comes between, and the track
        // stays paused.
        service.setAutoPlay(false);
        sendItem("PLAY_IF_PAUSED", list.getItem(0));
        assertTrue(service.isPaused());

        send(service.getPlayAction(), 0);
        sendItem("PAUSE_IF_PLAYING", null);
        // An item other than the one paused is not resumed either.
        sendItem("PLAY_IF_PAUSED", list.getItem(1));
        assertTrue(service.isPaused());
        // Each round adds one Playing and one Paused, and no track is loaded again.
        assertEquals(List.of("Preparing one", "Playing one", "Paused one", "Playing one", "Paused one",
                "Playing one", "Paused one"), states());
    }

    @Test
    public void unplayableTrackStopsAndReportsError() throws Exception {
        // addException makes setting that source throw the IOException, so play fails at once,
        // without idling: the service ends Stopped and its last broadcast is ERROR naming the
        // track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://tracks.test/two.mp3"), new IOException("gone"));
        service.setPlaylist(playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "one", "two"));
        send(service.getPlayAction(), 1);
        assertEquals("Stopped two", lastState());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PACKAGE + ".broadcast.ERROR", error.getAction());
        assertEquals("Unable to play two", error.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE"));
        assertFalse(service.isStreaming());
    }
}

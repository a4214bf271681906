/*
 * Checks how the interstitial that AdManager shows over MainActivity handles the music and the
 * screen it was asked to open. setUp starts AudioService playing a one-track playlist and sets up
 * MainActivity. The helper reaches the service only through started intents; forwardStartedActions
 * drains these from the shadow application, replays them as start commands and returns each by its
 * last name segment. A test shows the ad with a callback that records a screen name and closes the
 * ad by dismissing the latest dialog. It then checks the actions sent, the player's state and
 * which callbacks ran.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The interstitial the start screen shows before a playlist screen, with music playing.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> opened = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private MainActivity main;
    private int startId;

    @Before
    public void setUp() {
        // Tracks last 60 s with no preparation delay, so the track plays after idle(0) and never
        // ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(AudioServiceTest.playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF,
                "one"));
        // Play without a track index; the playlist's only track is playing before the main screen
        // exists.
        controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, ++startId);
        AudioServiceTest.idle(0);
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** Hands the service the actions the helper started it with, as Android does; returns them. */
    private List<String> forwardStartedActions() {
        List<String> actions = new ArrayList<>();
        // Each intent is taken off the recorded queue once, so a later call sees only newer
        // starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Keeps only what follows the last dot, so a full action name ending in
            // .PAUSE_IF_PLAYING is listed as PAUSE_IF_PLAYING.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Each intent is handed over and idled before the next is taken, so the service acts
            // on them in the order they were started.
            controller.withIntent(intent).startCommand(0, ++startId);
            AudioServiceTest.idle(0);
        }
        return actions;
    }

    /**
     * The callback only records the screen's name, so opened shows which callbacks ran and in what
     * order.
     */
    private Runnable open(final String screen) {
        return new Runnable() {
            @Override
            public void run() {
                opened.add(screen);
            }
        };
    }

    private void closeAd() {
        ShadowDialog.getLatestDialog().dismiss();
        AudioServiceTest.idle(0);
    }

    @Test
    public void pausesMusicWhileAdShowsThenResumesAndOpensScreen() {
        // showAd returns true when the ad is shown; the callback is held until the ad closes, and
        // the music is paused meanwhile.
        assertTrue(AdManager.getInterstitial().showAd(main, open("Audio303896")));
        assertEquals(List.of("PAUSE_IF_PLAYING"), forwardStartedActions());
        assertTrue(service.isPaused());
        assertTrue(opened.isEmpty());

        closeAd();
        assertEquals(List.of("PLAY_IF_PAUSED"), forwardStartedActions());
        assertTrue(service.isPlaying());
        assertEquals(List.of("Audio303896"), opened);
    }

    @Test
    public void screenAskedForWhileAdShowsOpensAtOnce() {
        AdManager.getInterstitial().showAd(main, open("Audio303896"));
        forwardStartedActions();
        // A second request while the ad shows returns false, runs its callback at once and starts
        // no service.
        assertFalse(AdManager.getInterstitial().showAd(main, open("Audio303900")));
        assertEquals(List.of("Audio303900"), opened);
        assertNull(shadowOf(app).getNextStartedService());

        closeAd();
        forwardStartedActions();
        assertTrue(service.isPlaying());
        // Closing the ad resumes the music, but the first callback never runs: opened still holds
        // only the second screen.
        assertEquals(List.of("Audio303900"), opened);
    }
}

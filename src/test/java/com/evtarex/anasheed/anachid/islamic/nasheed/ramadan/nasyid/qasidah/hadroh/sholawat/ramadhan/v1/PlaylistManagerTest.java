/*
 * Runs the playlist manager of each of sixteen screens, found by name, through its EXPAND, SAVE
 * and LOAD requests. request calls the manager's onHandleIntent directly on the test thread with
 * the screen's action name and the given extras. It returns the last broadcast the application
 * sent, which is how each request reports its outcome. The manager keeps its playlist behind a
 * static getter and setter that playlistAccessor finds by reflection, so a test can hand it a list
 * before EXPAND or SAVE and clear it before LOAD. Every screen is fed the Audio303896 arrays, so
 * the expected tracks are the same for all.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's playlist manager, driven by the intents its screen sends, with Audio303896's tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PACKAGE = AudioServiceTest.PACKAGE;
    /**
     * Prefix of every extra the managers read or send, such as FILENAME and STATUS.
     */
    static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String number : new String[] {"303896", "303898", "303900", "303911", "303938", "303940", "303941",
                "303942", "303961", "303962", "303963", "303967", "303969", "303971", "303972", "303977"}) {
            screens.add(new Object[] {"Audio" + number});
        }
        return screens;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final Class<?> manager;
    private final String file;

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // The class is looked up by name, so a screen without a manager fails its run at
        // construction.
        manager = Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
        file = screen + "_playlist.json";
    }

    /**
     * Runs one request as the manager's worker thread does, and returns the broadcast it ends with.
     */
    static Intent request(Class<?> manager, String screen, String action, Intent extras) throws Exception {
        // The service is created but its worker thread is not used: the protected onHandleIntent
        // is called by reflection, so the request has finished when this returns.
        IntentService service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent(PACKAGE + "." + screen + ".PlaylistManager.action." + action).putExtras(extras));
        // The list holds every broadcast of the test so far, so the request must broadcast at
        // least once for its own to be last.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent request(String action, Intent extras) throws Exception {
        return request(manager, screen, action, extras);
    }

    private String broadcast(String name) {
        return PACKAGE + "." + screen + ".PlaylistManager.broadcast." + name;
    }

    /** The manager's static playlist accessor: a getter with no parameter, or a setter of one playlist. */
    private Object playlistAccessor(Object... playlist) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            // A setter takes exactly one parameter, of type Playlist.
            boolean setter = Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class});
            // With no argument, the first static no-parameter method returning Playlist is taken;
            // with one, the first static setter, in the order getDeclaredMethods gives.
            if (Modifier.isStatic(method.getModifiers()) && (playlist.length == 0 ? method.getReturnType() == Playlist.class
                    && method.getParameterTypes().length == 0 : setter)) {
                method.setAccessible(true);
                // invoke spreads the varargs array: an empty one calls the getter, a one-element
                // one calls the setter with that element.
                return method.invoke(null, playlist);
            }
        }
        throw new AssertionError("no static playlist accessor");
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBackWithItsModes() throws Exception {
        // resolveService finds the manager only if the manifest declares it as a service.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, manager), 0));
        // What the screen hands over before EXPAND: an empty playlist with its id and modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For Audio303896, substring(5) drops "Audio", and the id becomes
        // Audio303896/playlist_786870_592877_303896.
        builder.playlistId = screen + "/playlist_786870_592877_" + screen.substring(5);
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = PACKAGE + "." + screen;
        playlistAccessor(builder.build());

        // Each screen expands from the Audio303896 arrays, so the two tracks checked below are the
        // same for all.
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio303896_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio303896_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio303896_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio303896_track_types)
                .putExtra(EXTRA + "FILENAME", file);
        assertEquals(broadcast("PLAYLIST_EXPANDED"), request("EXPAND", expand).getAction());
        // SAVE writes the expanded list to the named file.
        assertEquals(broadcast("PLAYLIST_SAVED"), request("SAVE", new Intent().putExtra(EXTRA + "FILENAME", file)).getAction());
        // The cast makes the argument one null Playlist rather than a null array, so the setter
        // clears the list and LOAD must read it back from the file.
        playlistAccessor((Playlist) null);
        assertEquals(broadcast("PLAYLIST_LOADED"), request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)).getAction());

        Playlist loaded = (Playlist) playlistAccessor();
        assertEquals(builder.playlistId, loaded.id);
        // Two tracks; the second's file and title are checked.
        assertEquals(2, loaded.size());
        assertEquals("tone_660.mp3", loaded.getItemUri(1));
        assertEquals("Tone 660 Hz", loaded.getItem(1).title);
        // The modes, id and activity set before EXPAND come back from the file.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(builder.activityClassName, loaded.activityClassName);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // No SAVE has run yet in this test, so LOAD reports NOT_FOUND.
        Intent missing = request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // fromResources builds the list straight from the arrays, without EXPAND.
        playlistAccessor(new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio303896_track_files,
                R.array.Audio303896_track_titles, R.array.Audio303896_track_descriptions,
                R.array.Audio303896_track_types).build());
        request("SAVE", new Intent().putExtra(EXTRA + "FILENAME", file));
        // Waiting 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS given with LOAD,
        // so it is reported STALE.
        Thread.sleep(5);
        Intent stale = request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }
}

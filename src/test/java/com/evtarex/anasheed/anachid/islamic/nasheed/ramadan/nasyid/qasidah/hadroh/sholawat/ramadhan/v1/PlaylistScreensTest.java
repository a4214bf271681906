/*
 * Robolectric tests that run once for each of four playlist screens, each opened by tapping its
 * entry on MainActivity and then building the activity from the intent that MainActivity started.
 * One AudioService is created per test, and bindService calls for it return that instance's
 * binder. Service intents that the screens start wait in a queue until forwardToPlayer hands them
 * to the service in order. The shadow media player records every data source it is asked to open,
 * so tests can check which asset played. Stream tests serve a status page from a local HttpServer,
 * which tearDown stops.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four playlist screens on PlaylistScreen, each opened from the start screen as a user does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Serves as an expected description text and as the description of the other screen's track in
     * tappedTrackPlaysOverAnotherScreensLikeTrack.
     */
    private static final String DESCRIPTION = "A one-second test tone";

    /** Each screen, and what its helpers put into the year and description sections of dialog 2. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the screen's class name, then the expected year and description section
        // texts; for Audio303967 the description section shows the file name, and for Audio303977
        // the year section shows the genre.
        return Arrays.asList(new Object[][] {
                {"Audio303898", "2001", DESCRIPTION},
                {"Audio303941", "2001", DESCRIPTION},
                {"Audio303967", "2001", "tone_440.mp3"},
                {"Audio303977", "Nasheed", "tone_440.mp3"}});
    }

    private final String screen;
    private final String yearText;
    private final String descriptionText;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only one service instance exists per test, so the activities and the test both drive the
     * same player.
     */
    private ServiceController<AudioService> player;
    /**
     * Grows by one for each data source the shadow player opens, in order, so the last element is
     * the most recent track.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    /**
     * Raised before each startCommand so that every start gets a new, increasing id.
     */
    private int startId;
    /**
     * Stays null unless openWithStation ran, which is why tearDown checks it.
     */
    private HttpServer station;
    /**
     * Counts requests for the status page; failedStationIsNotAskedAgain expects exactly one.
     */
    private int statusRequests;

    public PlaylistScreensTest(String screen, String yearText, String descriptionText) {
        this.screen = screen;
        this.yearText = yearText;
        this.descriptionText = descriptionText;
    }

    @Before
    public void setUp() {
        // Every source reports a duration of AudioServiceTest.TRACK_MILLIS with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> {
                    sources.add(source);
                    return new ShadowMediaPlayer.MediaInfo(AudioServiceTest.TRACK_MILLIS, 0);
                });
        // AsyncTasks then run on the calling thread, so their results exist before the test goes
        // on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's data source is named by its offset in the app's package, which tells the tracks apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        player = Robolectric.buildService(AudioService.class).create();
        // Without this, an activity's bindService would not reach the player the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (station != null) {
            // Stops at once, without waiting for open exchanges.
            station.stop(0);
        }
    }

    /**
     * The screen, opened while the player holds the screen's playlist as a live stream of a local
     * station, whose status page is the one given.
     */
    private Activity openWithStation(final String statusPage) throws Exception {
        // Port 0 lets the system pick a free loopback port, so parallel runs do not collide.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The status page is served on the same host and port as the stream URL built below.
        station.createContext("/7.html", exchange -> {
            statusRequests++;
            // The length is sent in bytes, so it must come from the encoded page, not from the
            // string length.
            byte[] page = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        station.start();
        String stream = "http://127.0.0.1:" + station.getAddress().getPort() + "/;stream.mp3";
        // The folder follows the screen's asset layout, e.g. Audio303898 gives
        // Audio303898/playlist_786870_592877_303898; the playlist has one stream track titled
        // Radio.
        player.get().setPlaylist(new Playlist.PlaylistBuilder(screen + "/playlist_786870_592877_"
                + screen.substring("Audio".length()), "Radio").expand(new String[] {stream}, new String[] {"Radio"},
                new String[] {"A live station"}, new String[] {"stream"}).build());
        return open();
    }

    /**
     * The screen of the start screen's entry, past the interstitial, made from the intent the start
     * screen sends; it shows the entry's title.
     */
    private Activity open() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The entry's position in start_screen_entries is also the index into start_screen_titles
        // checked below.
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.start_screen_entries)).indexOf(screen);
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, entry, entry);
        // The dialog shown by the tap must be dismissed before the screen's activity is started.
        ShadowDialog.getLatestDialog().dismiss();
        AudioServiceTest.idle(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // For Audio303898 the expected class is the package name followed by .Audio303898.
        assertEquals(main.getPackageName() + "." + screen, intent.getComponent().getClassName());
        // Building with the started intent gives the screen its extras; the controller is kept so
        // tests can recreate the activity.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        AudioServiceTest.idle(0);
        assertEquals(main.getResources().getStringArray(R.array.start_screen_titles)[entry], activity.getTitle());
        return activity;
    }

    /** Hands the player what the interstitial and the screen started it with, as Android does. */
    private void forwardToPlayer() {
        // Drains the queue until it returns null, in the order the intents were started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            player.withIntent(intent).startCommand(0, ++startId);
        }
        AudioServiceTest.idle(100);
    }

    private static View row(Activity activity, int position) {
        // Takes a child of the recycler by index; with these short lists every row is laid out, so
        // the index matches the row.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Track info, from the track's context menu. */
    private void showTrackInfo(Activity activity, int position) {
        // A real menu builder lets the row's own context menu code fill it, and the first item it
        // adds is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        AudioServiceTest.idle(0);
    }

    private DataSource asset(String file) throws IOException {
        // Builds the same path the screen plays from; because of the transform in setUp, two
        // DataSources for one asset compare equal by offset.
        AssetFileDescriptor asset = app.getAssets().openFd(screen + "/playlist_786870_592877_"
                + screen.substring("Audio".length()) + "/" + file);
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Test
    public void opensFromStartScreenAndPlaysTappedTrackWithTransport() throws Exception {
        Activity activity = open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 440 Hz", text(row(activity, 0), android.R.id.text1));

        // The click only queues service intents, so nothing plays until forwardToPlayer.
        row(activity, 1).performClick();
        forwardToPlayer();
        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", service.getNowPlayingText());
        assertEquals("Tone 660 Hz", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.prev).performClick();
        forwardToPlayer();
        assertEquals("Tone 440 Hz", service.getNowPlayingText());
        // After prev the selection moves back to row 0 along with the playing track.
        assertTrue(row(activity, 0).isSelected());
        activity.findViewById(R.id.pause).performClick();
        forwardToPlayer();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** A tapped track plays from this screen's folder, over another screen's track of the same file and title. */
    @Test
    public void tappedTrackPlaysOverAnotherScreensLikeTrack() throws Exception {
        // Another screen's playlist already plays the same file under the same title, so only the
        // asset's offset shows which folder the new track came from.
        player.get().setPlaylist(new Playlist.PlaylistBuilder("Audio303896/playlist_786870_592877_303896", "Test Tones")
                .expand(new String[] {"tone_660.mp3"}, new String[] {"Tone 660 Hz"}, new String[] {DESCRIPTION},
                        new String[] {"asset"}).build());
        player.withIntent(new Intent(player.get().getPlayAction())).startCommand(0, ++startId);
        Activity activity = open();
        row(activity, 1).performClick();
        forwardToPlayer();

        // The last source opened must be this screen's asset, not the earlier one.
        assertEquals(asset("tone_660.mp3"), sources.get(sources.size() - 1));
        assertTrue(player.get().isPlaying());
        assertEquals("Tone 660 Hz", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** Track info of the first track, whose tags name its artist, album, year and genre. */
    private void showTaggedTrackInfo() throws Exception {
        // Tags are keyed by the data source, so they apply only when the asset opens at this
        // offset.
        DataSource track = asset("tone_440.mp3");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        showTrackInfo(open(), 0);
    }

    /** Dialog 2 shows the first track's tags in the screen's sections. */
    private void assertTagsShown() {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.scrollview);
        assertEquals("Tone 440 Hz", text(view, R.id.title_text));
        assertEquals("Singer", text(view, R.id.artist_text));
        assertEquals("Album", text(view, R.id.album_text));
        assertEquals(yearText, text(view, R.id.year_text));
        // The station status heading stays hidden for a local asset.
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(descriptionText, text(view, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        showTaggedTrackInfo();
        assertTagsShown();
    }

    /** Android shows the info dialog again on the recreated screen, which prepares it. */
    @Test
    public void trackInfoSurvivesRecreation() throws Exception {
        showTaggedTrackInfo();
        // After recreate, controller.get() returns the new activity, and the dialog must be
        // rebuilt there from the same id.
        controller.recreate();
        controller.get().showDialog(2);
        assertTagsShown();
    }

    @Test
    public void trackInfoThatCantBeReadIsToldInAToast() throws Exception {
        // Reading tags from the second track's asset throws, so the screen must report the failure
        // instead of showing a dialog.
        ShadowMediaMetadataRetriever.addException(asset("tone_660.mp3"), new IllegalArgumentException("not audio"));
        Activity activity = open();
        showTrackInfo(activity, 1);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog with id 3 has been created.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void liveStreamInfoShowsTheStationsStatus() throws Exception {
        // The fields map to the text checked below: 12 listeners, 40 peak, 100 maximum, 9 unique,
        // 128 kbps and the song title; the 1 goes with the online line.
        Activity activity = openWithStation("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        showTrackInfo(activity, 0);

        View view = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Radio\n\nArtist - Song", text(view, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(view, R.id.shoutcast_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_heading).getVisibility());
    }

    /** A station whose status page failed is not asked again; its track info shows at once. */
    @Test
    public void failedStationIsNotAskedAgain() throws Exception {
        Activity activity = openWithStation("<html><body>Station offline</body></html>");
        showTrackInfo(activity, 0);
        ShadowDialog.getLatestDialog().dismiss();
        showTrackInfo(activity, 0);

        // The second display of track info must not fetch the status page again, so the count
        // stays at one.
        assertEquals(1, statusRequests);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }
}

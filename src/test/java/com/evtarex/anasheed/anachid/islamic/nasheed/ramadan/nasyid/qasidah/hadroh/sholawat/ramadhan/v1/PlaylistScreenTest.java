/*
 * Base of every playlist screen's test. setUp gives tracks 60 s with no preparation, runs
 * AsyncTasks on the calling thread, keys asset sources by their offset, and creates AudioService,
 * answering the screen's bind with its binder. It then opens the screen as a user would: through
 * its entry on MainActivity and past the interstitial. The screen reaches other components only by
 * starting services, so forward replays each start the shadow application recorded. AudioService's
 * starts go to the player; the others, such as the playlist managers and SetRingtoneService, are
 * kept in othersStarted for assertions. A subclass gives the activity type, whose simple name
 * finds its entry, resources and files, and may override small hooks that pick the sound entries,
 * permissions and failing status page its tests use.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Drives a playlist screen as a user does: opened from its start-screen entry, with the player the
 * screen binds and starts. Each screen's test extends it, and so runs the tests of the jobs that
 * every screen has, with the screen's own tracks and title, and those of the jobs that only some
 * screens' tests take up ({@link SomeScreens}) that it names in {@link TakesUp}; a screen whose job
 * differs overrides that test with its own.
 */
abstract class PlaylistScreenTest<A extends AppCompatActivity> {
    /**
     * Same prefix as AudioServiceTest's, for service actions and extras.
     */
    static final String PACKAGE = AudioServiceTest.PACKAGE;
    /**
     * Every track's duration: long enough that none ends during a test; it is the seek bar's
     * maximum and shows as 1:00.
     */
    static final int TRACK_MILLIS = 60000;
    /**
     * The permission granted or denied before a sound is set.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts of services other than AudioService, in order; forward fills it.
     */
    final List<Intent> othersStarted = new ArrayList<>();
    /**
     * The one AudioService instance: bound by the screen and handed its started actions by
     * forward.
     */
    ServiceController<AudioService> player;
    ActivityController<A> screen;
    /**
     * Replaced whenever the screen is opened or recreated, so helpers always reach the current
     * activity.
     */
    A activity;
    /**
     * Raised before each start command handed to the player.
     */
    int startId;
    /** How often the stations of stream() were asked for their status page. */
    volatile int statusRequests;

    /**
     * The screen class; its simple name keys its entry, resources, playlist id and files.
     */
    private final Class<A> type;
    /**
     * Servers started by stream, stopped after each test.
     */
    private final List<HttpServer> stations = new ArrayList<>();

    PlaylistScreenTest(Class<A> type) {
        this.type = type;
    }

    /** Marks the test of a job that only some screens' tests take up. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface SomeScreens {
    }

    /** The jobs marked {@link SomeScreens} that a screen's test takes up, by their tests' names. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface TakesUp {
        String[] value();
    }

    /**
     * Robolectric's runner for a screen's test: it leaves out the jobs marked {@link SomeScreens}
     * that the test class does not name in {@link TakesUp}, so that no screen gains a job its test
     * did not have. A name that is no such job fails the run.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            // Without TakesUp, a test class runs only the jobs every screen has.
            TakesUp takesUp = getTestClass().getAnnotation(TakesUp.class);
            // A mutable copy, because each name is removed once it finds its test.
            List<String> named = new ArrayList<>(Arrays.asList(takesUp == null ? new String[0] : takesUp.value()));
            List<FrameworkMethod> tests = new ArrayList<>();
            // Unmarked tests always run; a marked one runs only when remove finds and consumes its
            // name, so any names left afterwards match no test.
            for (FrameworkMethod test : super.computeTestMethods()) {
                // A screen's own version of such a job, a @Test that overrides it, runs all the same.
                if (named.remove(test.getName()) || test.getAnnotation(SomeScreens.class) == null) {
                    tests.add(test);
                }
            }
            // A leftover name stops the class before any of its tests run.
            if (!named.isEmpty()) {
                throw new IllegalArgumentException("No job of some screens is named " + named);
            }
            return tests;
        }
    }

    /** The screen's asset folder, with a trailing slash. */
    final String folder() {
        // For Audio303896 this is "Audio303896/playlist_786870_592877_303896/".
        return playlistId() + "/";
    }

    /** The id of the screen's playlist, which names its asset folder. */
    final String playlistId() {
        // Drops the leading "Audio", so the simple name must start with it; the rest ends the id.
        String id = type.getSimpleName().substring("Audio".length());
        return type.getSimpleName() + "/playlist_786870_592877_" + id;
    }

    /** What the screen's manager is told of the file it keeps the screen's playlist in. */
    final Intent playlistFile() {
        // The same file name PlaylistManagerTest saves and loads under.
        return new Intent().putExtra(PlaylistManagerTest.EXTRA + "FILENAME", type.getSimpleName() + "_playlist.json");
    }

    /** The manager, asked to load, finds no saved list; the expansion the screen then asks for is carried out. */
    void loadThenExpand(Class<?> manager) throws Exception {
        String name = type.getSimpleName();
        // LOAD finds no file and the manager broadcasts that; forward lets the screen react by
        // starting its manager with EXPAND.
        PlaylistManagerTest.request(manager, name, "LOAD", playlistFile());
        forward();
        // The EXPAND start the screen made is the last one kept; its extras are passed on as they
        // are, while request builds the action name anew.
        Intent expand = othersStarted.get(othersStarted.size() - 1);
        assertEquals(PACKAGE + "." + name + ".PlaylistManager.action.EXPAND", expand.getAction());
        PlaylistManagerTest.request(manager, name, "EXPAND", expand);
        // forward idles so the expansion's broadcast reaches the screen, and hands over any start
        // it makes.
        forward();
    }

    @Before
    public void setUp() {
        // No preparation delay, so a tapped track plays within forward's idle(0).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run at once on the calling thread, so a track's tags are read before its info
        // dialog is checked; a test can swap in an executor that drops tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's tags are keyed by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        player = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService's component returns this service's binder, so the screen and the
        // test share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        open();
    }

    @After
    public void tearDown() {
        // Clears the file descriptor transform set in setUp.
        DataSource.reset();
        for (HttpServer station : stations) {
            // Stops each station at once, freeing its port.
            station.stop(0);
        }
    }

    /** Opens the screen through its start-screen entry, closing the interstitial shown before it. */
    void open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The entry's row is the index of the screen's simple name in start_screen_entries, so
        // every screen must be listed there.
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.start_screen_entries))
                .indexOf(type.getSimpleName());
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, entry, entry);
        // forward hands the player any action the click started.
        forward();
        // The latest dialog may belong to an earlier open and be gone, so it is dismissed only
        // while showing; forward then hands over what closing it started.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            forward();
        }
        // The screen's start, taken off MainActivity's queue; its intent builds the screen with
        // the extras the entry gave it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric lists the start again among the starts for a result, where the screen's own are read.
        shadowOf(main).getNextStartedActivityForResult();
        // setup runs create, start, postCreate, resume and visible; forward then hands the player
        // what the screen started.
        screen = Robolectric.buildActivity(type, intent).setup();
        activity = screen.get();
        forward();
    }

    /** Opens the screen again while the player holds the screen's playlist with these tracks. */
    void reopenWith(String[] files, String[] types, String... titles) {
        // The old screen is taken down as when the user leaves it, before the player gets the new
        // list.
        screen.pause().stop().destroy();
        // Built with the screen's playlist id and an empty name; each title doubles as the track's
        // description.
        player.get().setPlaylist(new Playlist.PlaylistBuilder(playlistId(), "").expand(files, titles, titles, types)
                .build());
        open();
    }

    /** A live stream whose station, on this machine, serves this status page (its 7.html). */
    String stream(String statusPage) throws IOException {
        // Port 0 lets the system pick a free port on the loopback interface.
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the status page is served; each request, on the server's thread, is counted.
        station.createContext("/7.html", exchange -> {
            statusRequests++;
            byte[] page = statusPage.getBytes("UTF-8");
            // The content length is the page's byte count, so the page is sent whole.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        station.start();
        stations.add(station);
        // The address names this server's port with path "/;stream.mp3", so tracks of type
        // "stream" point at the station started here.
        return "http://127.0.0.1:" + station.getAddress().getPort() + "/;stream.mp3";
    }

    /** Hands the player the actions the app started it with, as Android does; keeps the others. */
    void forward() {
        // Runs what the caller left on the main looper first, so the starts it makes are recorded.
        AudioServiceTest.idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only starts naming AudioService's class go to the player; every recorded start must
            // name a component.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else {
                othersStarted.add(intent);
            }
            // Idling after each start lets it make new starts, which the same loop then drains.
            AudioServiceTest.idle(0);
        }
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition gives null for a row not laid out, which a test reads as no list
        // shown.
        return list.getLayoutManager().findViewByPosition(position);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        forward();
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a track and picks an entry of its context menu. */
    void chooseFromTrackMenu(int position, int entry) {
        // The long press opens the track's menu as an alert dialog; its entries are known only by
        // their text.
        row(position).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // An entry is found by comparing each item's text with the string of the wanted entry.
            if (String.valueOf(items.getItem(i)).equals(activity.getString(entry))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        forward();
    }

    /** Presses a button of the screen's dialog showing. */
    void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        forward();
    }

    Intent lastSent() {
        // Takes the next started activity off the queue and checks it is a share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    /** Lets the app change the system settings, or takes that away, as the settings screen does. */
    void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS as an app op for this app's uid and package; MODE_ERRORED is the refusal.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The options menu as the screen makes and prepares it. */
    Menu optionsMenu() {
        // A new menu each call; preparing after creating lets the menu reflect what the screen
        // sets when it prepares it.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Checks that the screen last asked SetRingtoneService to make this track a sound of this type. */
    void assertSoundSet(String title, int type) {
        // The last start kept by forward must be SetRingtoneService's.
        Intent set = othersStarted.get(othersStarted.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(playlistId(), set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    void play(int position) {
        row(position).performClick();
        forward();
    }

    /** What the player and the tag reader are given for one of the screen's tracks. */
    DataSource asset(String file) throws IOException {
        // With no descriptor and length 0, the transform from setUp turns the asset's start offset
        // in the package into the key "asset@" plus that offset, the key the screen's own open of
        // that asset gives.
        return DataSource.toDataSource(null, app.getAssets().openFd(folder() + file).getStartOffset(), 0);
    }

    /** The info dialog showing. */
    View info() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Recreates the screen; Android shows again the info dialog the old screen showed, prepared by
     * the new one.
     */
    void recreateShowingInfo() {
        // recreate replaces the activity, so the field is read again before the screen is used.
        screen.recreate();
        activity = screen.get();
        forward();
        // The new activity is asked to show the info dialog again, as Android does with a managed
        // dialog after recreation.
        activity.showDialog(2);
    }

    /** Reopens the screen while its playlist manager is still at work on an earlier request. */
    void reopenWhileManagerIs(String status) {
        screen.pause().stop().destroy();
        // The status is written before the new screen opens, so the screen finds its manager at
        // work.
        managerIs(status);
        open();
    }

    /** Leaves the status the screen's playlist manager keeps at this. */
    void managerIs(String status) {
        // commit writes at once under the manager's own preferences name, so open reads the new
        // status.
        app.getSharedPreferences(PACKAGE + "." + type.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", status).commit();
    }

    /**
     * Its manager, busy when the screen opened, ends by loading the list saved before: one asset
     * track, "Saved tone". The screen, which had no list, shows it and saves it back.
     */
    void managerLoadsASavedList(Class<?> manager, Consumer<Playlist> setCurrent, String file) throws Exception {
        // The screen, with its manager busy, has no list yet.
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
        // setCurrent writes the manager's current playlist; the one asset track has an empty
        // description.
        setCurrent.accept(new Playlist.PlaylistBuilder(playlistId(), "Saved").expand(new String[] {file},
                new String[] {"Saved tone"}, new String[] {""}, new String[] {"asset"}).build());
        String name = type.getSimpleName();
        // Saved and then loaded, so the LOAD's broadcast carries the list saved before.
        PlaylistManagerTest.request(manager, name, "SAVE", playlistFile());
        PlaylistManagerTest.request(manager, name, "LOAD", playlistFile());
        // forward lets the screen take the loaded list, show it and start its manager with SAVE,
        // which is the first start kept.
        forward();
        assertEquals("Saved tone", text(row(0), android.R.id.text1));
        assertEquals(PACKAGE + "." + name + ".PlaylistManager.action.SAVE", othersStarted.get(0).getAction());
    }

    /** Gives a track tags the track-info dialog can show. */
    void tag(String file, String artist, String album, String year) throws IOException {
        DataSource asset = asset(file);
        // Tags are keyed by the asset's data source, so the retriever finds them when the screen
        // reads that asset.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The screen as its user sees it. */
    View screenView() {
        return activity.getWindow().getDecorView();
    }

    /** One of the screen's own resources, such as its "track_titles" array. */
    int resource(String kind, String name) {
        // For Audio303896, ("array", "track_titles") finds Audio303896_track_titles; getIdentifier
        // gives 0 for a name it can't find.
        return app.getResources().getIdentifier(type.getSimpleName() + "_" + name, kind, app.getPackageName());
    }

    String[] array(String name) {
        return app.getResources().getStringArray(resource("array", name));
    }

    String title(int position) {
        return array("track_titles")[position];
    }

    String description(int position) {
        return array("track_descriptions")[position];
    }

    String file(int position) {
        return array("track_files")[position];
    }

    /** The system sound the screen's test sets from a track's menu: the entry it chooses. */
    int soundEntry() {
        return R.string.audio_context_menu_alarm_sound;
    }

    /** Whether the app may change the settings already when the screen's test sets a sound. */
    boolean settingsAccessGiven() {
        // By default neither is given, so the sound test goes through the settings dialog and then
        // the permission request.
        return false;
    }

    /** Whether the storage permission is granted already when the screen's test sets a sound. */
    boolean storageGranted() {
        return false;
    }

    /** The sound entry the screen's test chooses to see refused permissions set no sound. */
    int refusedSoundEntry() {
        return R.string.audio_context_menu_notification_sound;
    }

    /** The status page of the station whose failure the screen's test shows. */
    String failedStatusPage() {
        return "<html><body>off the air</body></html>";
    }

    /**
     * The permission request that a sound entry makes, as each screen numbers them: 1 ringtone,
     * 2 notification, 3 alarm. The sound's type is RingtoneManager's: the same, but 4 for the alarm.
     */
    static int requestCode(int soundEntry) {
        // Any entry other than ringtone and notification gets 3, the alarm's code.
        return soundEntry == R.string.audio_context_menu_ringtone ? 1
                : soundEntry == R.string.audio_context_menu_notification_sound ? 2 : 3;
    }

    // The jobs every screen has, tested through each screen's own code.

    /** The screen shows its title and the tracks of its arrays; nothing is loaded or refreshed. */
    @Test
    public void opensWithItsTracksBuiltFromItsArrays() {
        // The action bar title comes from the screen's own activity_title string.
        assertEquals(activity.getString(resource("string", "activity_title")),
                activity.getSupportActionBar().getTitle());
        // Each row shows the title and description at its position in the screen's arrays; every
        // row must be laid out.
        for (int position = 0; position < array("track_titles").length; position++) {
            assertEquals(title(position), text(row(position), android.R.id.text1));
            assertEquals(description(position), text(row(position), android.R.id.text2));
        }
        // Its tracks are all assets: no playlist manager loads them, and there is nothing to refresh.
        assertTrue(othersStarted.isEmpty());
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    /** A tapped track plays, and the screen shows it playing. */
    @Test
    public void tappedTrackPlaysThroughThePlayer() {
        // Tapping row 1 starts the player through forward.
        play(1);
        assertTrue(player.get().isPlaying());
        assertEquals(title(1), player.get().getCurrentItem().title);
        assertEquals(title(1), text(screenView(), R.id.track_title));
        assertFalse(shown(screenView(), R.id.play));
        assertTrue(shown(screenView(), R.id.pause));
        assertTrue(row(1).isSelected());
    }

    /** Pause, play, next, previous and the menu's stop drive the player, and the screen follows. */
    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        play(0);
        // Each button reaches the player through a start, which click's forward hands over before
        // the checks.
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertTrue(shown(screenView(), R.id.play));
        assertFalse(shown(screenView(), R.id.pause));
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        assertTrue(shown(screenView(), R.id.pause));
        click(R.id.next);
        assertEquals(title(1), player.get().getCurrentItem().title);
        assertEquals(title(1), text(screenView(), R.id.track_title));
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        assertEquals(title(0), player.get().getCurrentItem().title);
        assertTrue(row(0).isSelected());
        // Stop is in the options menu; forward hands its start to the player, and the screen then
        // clears the title.
        shadowOf(activity).clickMenuItem(R.id.stop);
        forward();
        assertTrue(player.get().isStopped());
        assertEquals("", text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.play));
        assertFalse(shown(screenView(), R.id.pause));
    }

    /** The seek bar and times follow the player, and dragging the bar seeks it. */
    @Test
    public void seekBarFollowsAndSeeksThePlayer() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The maximum equals the 60000 ms duration, shown as 1:00.
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(screenView(), R.id.time_total));
        // Two seconds on the player's clock show as 0:02 once the screen's updates run.
        AudioServiceTest.idle(2000);
        assertEquals("0:02", text(screenView(), R.id.time_current));

        // A user drag to 30000 ms seeks the player there, and the time shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AudioServiceTest.idle(0);
        assertEquals(30000, player.get().getCurrentPosition());
        assertEquals("0:30", text(screenView(), R.id.time_current));
    }

    /**
     * The shuffle and repeat buttons, before and while playing, set the player's modes: shuffle on
     * and off, repeat one track, all tracks, off; each says so.
     */
    @Test
    public void shuffleAndRepeatButtonsSetThePlayersModes() {
        // Before any track plays, shuffle on and repeat one are held by the screen; play(0) hands
        // them to the player.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        // Repeat goes from one track to all tracks to off, each with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.get().getPlaylistMode());
        // With shuffle off, next from the first track is the second.
        click(R.id.next);
        assertEquals(title(1), player.get().getCurrentItem().title);
    }

    /** The menu's share sends the playing track's title. */
    @Test
    public void sharesWhatIsPlaying() {
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + title(1), lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** With nothing playing, the menu's share names the app. */
    @Test
    @SomeScreens
    public void sharesTheAppsNameWithNothingPlaying() {
        // Nothing has been played, so the share names the app.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + activity.getString(R.string.app_name),
                lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A track's own menu shares that track. */
    @Test
    public void sharesATrackFromItsMenu() {
        chooseFromTrackMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + title(0), lastSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A track's info shows its title and description with the tags read from its asset. */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        // Tags for track 1's asset are set before its info is read, so the dialog shows them.
        tag(file(1), "Singer", "Album", "1999");
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title(1), text(info(), R.id.title_text));
        assertEquals("Singer", text(info(), R.id.artist_text));
        assertEquals("Album", text(info(), R.id.album_text));
        assertEquals("1999", text(info(), R.id.year_text));
        assertEquals(description(1), text(info(), R.id.description_text));
        // An asset has no station heading.
        assertFalse(shown(info(), R.id.shoutcast_heading));
    }

    /**
     * A track set as the screen's system sound from its menu: the user lets the app change the
     * settings and grants the storage permission, where the screen's test has not given them yet.
     */
    @Test
    public void setsATrackAsASystemSound() {
        // External storage is mounted for the sound to be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(settingsAccessGiven());
        if (storageGranted()) {
            shadowOf(app).grantPermissions(STORAGE);
        } else {
            shadowOf(app).denyPermissions(STORAGE);
        }
        chooseFromTrackMenu(1, soundEntry());
        if (!settingsAccessGiven()) {
            // The positive button starts the settings screen for this package, for a result.
            press(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
            assertEquals("package:" + PACKAGE, settings.getDataString());
            allowWriteSettings(true);
            // The access is allowed before the result arrives with result code 0; the sound is
            // still expected to be set.
            shadowOf(activity).receiveResult(settings, 0, null);
        }
        int request = requestCode(soundEntry());
        if (!storageGranted()) {
            // The permission request carries the entry's code; the grant then comes back through
            // onRequestPermissionsResult with that code.
            assertEquals(request, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(STORAGE);
            activity.onRequestPermissionsResult(request, new String[] {STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        forward();
        // The expected type is TYPE_ALARM for code 3 and otherwise the code itself, for example 2
        // for a notification.
        assertSoundSet(title(1), request == 3 ? RingtoneManager.TYPE_ALARM : request);
    }

    // The jobs that only some screens' tests take up: each runs for the screens whose test names it
    // in TakesUp.

    /** A track whose tags can't be read shows its title and description alone. */
    @Test
    @SomeScreens
    public void unreadableTagsLeaveTitleAndDescription() throws IOException {
        // Reading this asset's tags throws, so the screen has only title and description to show.
        ShadowMediaMetadataRetriever.addException(asset(file(1)), new IllegalArgumentException("not audio"));
        chooseFromTrackMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(title(1), text(info(), R.id.title_text));
        assertFalse(shown(info(), R.id.artist_heading));
        assertFalse(shown(info(), R.id.album_heading));
        assertFalse(shown(info(), R.id.album_text));
        assertFalse(shown(info(), R.id.year_line));
        assertTrue(shown(info(), R.id.description_text));
        assertEquals(description(1), text(info(), R.id.description_text));
    }

    /** A track whose asset can't be opened shows its title, and its title as description. */
    @Test
    @SomeScreens
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTitleAndDescription() {
        // missing.mp3 is not in the screen's asset folder, so the asset can't be opened.
        reopenWith(new String[] {"missing.mp3"}, new String[] {"asset"}, "Lost Tone");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lost Tone", text(info(), R.id.title_text));
        assertEquals("Lost Tone", text(info(), R.id.description_text));
        assertFalse(shown(info(), R.id.artist_heading));
        assertFalse(shown(info(), R.id.artist_text));
        assertFalse(shown(info(), R.id.album_heading));
        assertFalse(shown(info(), R.id.album_text));
    }

    /** A live stream's info shows its station's status and the song on air. */
    @Test
    @SomeScreens
    public void trackInfoOfAStationShowsItsStatus() throws IOException {
        // As the assertions read the page: 12 listeners, 40 peak, 100 maximum, 9 unique, 128 kbps,
        // and the song on air last, shown under the title after a blank line.
        reopenWith(new String[] {stream("<html><body>12,1,40,100,9,128,Evening Song</body></html>")},
                new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nEvening Song", text(info(), R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info(), R.id.shoutcast_text));
        assertFalse(shown(info(), R.id.artist_heading));
        assertFalse(shown(info(), R.id.year_heading));
    }

    /** A station whose status page can't be read is shown by its title, and not asked again. */
    @Test
    @SomeScreens
    public void aStationWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        reopenWith(new String[] {stream(failedStatusPage())}, new String[] {"stream"}, "Radio");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", text(info(), R.id.title_text));
        assertFalse(shown(info(), R.id.shoutcast_heading));
        assertFalse(shown(info(), R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        // Two info requests but one status request: the failure was remembered.
        assertEquals(1, statusRequests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Refused permissions set no sound: the storage permission, then the settings access. */
    @Test
    @SomeScreens
    public void refusedPermissionsSetNoSound() {
        int soundEntry = refusedSoundEntry();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(STORAGE);
        chooseFromTrackMenu(0, soundEntry);
        int request = requestCode(soundEntry);
        assertEquals(request, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial comes back with the entry's request code, and no SetRingtoneService start
        // follows.
        activity.onRequestPermissionsResult(request, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        forward();
        assertTrue(othersStarted.isEmpty());

        // Now the settings access is refused as well; its dialog comes first, and the negative
        // button sets no sound.
        allowWriteSettings(false);
        chooseFromTrackMenu(0, soundEntry);
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).getNextStartedActivityForResult(); // the storage permission asked for above
        // No settings screen was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        forward();
        assertTrue(othersStarted.isEmpty());
    }

    /**
     * Shuffle and repeat chosen on the buttons are kept for the next visit: its menu, its player and
     * its repeat button, which goes on from all tracks to off.
     */
    @Test
    @SomeScreens
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        // Shuffle on, then repeat one track, then all tracks.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // The screen is left and opened again with the same player.
        screen.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        play(1);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.get().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        // The repeat button takes up from all tracks, so one press turns it off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
    }

    /** The screen opened again while a track plays shows that track playing. */
    @Test
    @SomeScreens
    public void reopenedScreenTakesUpThePlayingTrack() {
        play(1);
        // The player keeps playing while the screen is taken down and opened again.
        screen.pause().stop().destroy();
        open();
        assertTrue(row(1).isSelected());
        assertEquals(title(1), text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
    }

    /** The recreated screen shows the playing track playing. */
    @Test
    @SomeScreens
    public void playingTrackIsKeptAcrossRecreation() {
        play(1);
        // Only the activity is recreated; the player keeps playing track 1.
        screen.recreate();
        activity = screen.get();
        forward();
        assertTrue(row(1).isSelected());
        assertEquals(title(1), text(screenView(), R.id.track_title));
        assertTrue(shown(screenView(), R.id.pause));
    }

    /** Recreated while an asset's info is read and its manager loads the list, the screen waits for the list. */
    @Test
    public void recreatedWhileTrackInfoIsReadAndTheListLoads() {
        // An executor that drops tasks keeps the tag read pending, so its progress dialog is still
        // up when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        // The manager is marked as loading, so the recreated screen waits for its list.
        managerIs("LOADING");
        screen.recreate();
        activity = screen.get();
        // Android shows the progress dialog of the read under way again, as the new screen prepares it.
        activity.showDialog(3);
        forward();
        // No row is laid out: the list is not shown while the manager loads.
        assertNull(row(0));
    }

    /** The info dialog of an asset is shown again, with its tags, by the recreated screen. */
    @Test
    @SomeScreens
    public void trackInfoSurvivesRecreation() throws IOException {
        // Tags are set for track 0 before its info is read, so the dialog shown again after
        // recreation must still carry them.
        tag(file(0), "Singer", "Album", "2001");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        recreateShowingInfo();
        assertEquals(title(0), text(info(), R.id.title_text));
        assertEquals("Singer", text(info(), R.id.artist_text));
        assertEquals("Album", text(info(), R.id.album_text));
        assertEquals("2001", text(info(), R.id.year_text));
    }
}

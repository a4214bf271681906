package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives a playlist screen as a user does: opened from its start-screen entry, with the player the
 * screen binds and starts. Each screen's test extends it.
 */
abstract class PlaylistScreenTest<A extends Activity> {
    static final String PACKAGE = AudioServiceTest.PACKAGE;
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> othersStarted = new ArrayList<>();
    ServiceController<AudioService> player;
    ActivityController<A> screen;
    A activity;
    int startId;
    /** How often the stations of stream() were asked for their status page. */
    volatile int statusRequests;

    private final Class<A> type;
    private final List<HttpServer> stations = new ArrayList<>();

    PlaylistScreenTest(Class<A> type) {
        this.type = type;
    }

    /** The screen's asset folder, with a trailing slash. */
    final String folder() {
        String id = type.getSimpleName().substring("Audio".length());
        return type.getSimpleName() + "/playlist_786870_592877_" + id + "/";
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's tags are keyed by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        open();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        for (HttpServer station : stations) {
            station.stop(0);
        }
    }

    /** Opens the screen through its start-screen entry, closing the interstitial shown before it. */
    void open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.start_screen_entries))
                .indexOf(type.getSimpleName());
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, entry, entry);
        forward();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            forward();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric lists the start again among the starts for a result, where the screen's own are read.
        shadowOf(main).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(type, intent).setup();
        activity = screen.get();
        forward();
    }

    /** Opens the screen again while the player holds the screen's playlist with these tracks. */
    void reopenWith(String[] files, String[] types, String... titles) {
        screen.pause().stop().destroy();
        String id = folder().substring(0, folder().length() - 1);
        player.get().setPlaylist(new Playlist.PlaylistBuilder(id, "").expand(files, titles, titles, types).build());
        open();
    }

    /** A live stream whose station, on this machine, serves this status page (its 7.html). */
    String stream(String statusPage) throws IOException {
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/7.html", exchange -> {
            statusRequests++;
            byte[] page = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        station.start();
        stations.add(station);
        return "http://127.0.0.1:" + station.getAddress().getPort() + "/;stream.mp3";
    }

    /** Hands the player the actions the app started it with, as Android does; keeps the others. */
    void forward() {
        AudioServiceTest.idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else {
                othersStarted.add(intent);
            }
            AudioServiceTest.idle(0);
        }
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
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
        row(position).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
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
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    /** Lets the app change the system settings, or takes that away, as the settings screen does. */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The options menu as the screen makes and prepares it. */
    Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Checks that the screen last asked SetRingtoneService to make this track a sound of this type. */
    void assertSoundSet(String title, int type) {
        Intent set = othersStarted.get(othersStarted.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder().substring(0, folder().length() - 1),
                set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    void play(int position) {
        row(position).performClick();
        forward();
    }

    /** What the player and the tag reader are given for one of the screen's tracks. */
    DataSource asset(String file) throws IOException {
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
        screen.recreate();
        activity = screen.get();
        forward();
        activity.showDialog(2);
    }

    /**
     * Sets a track as a system sound from its menu: the user lets the app change the settings first,
     * and the storage permission is granted. Returns the request to SetRingtoneService.
     */
    Intent setSoundAfterWriteSettingsAccess(int position, int entry) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        allowWriteSettings(false);
        chooseFromTrackMenu(position, entry);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + PACKAGE, settings.getDataString());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        forward();
        return othersStarted.get(othersStarted.size() - 1);
    }

    /** Reopens the screen while its playlist manager is still at work on an earlier request. */
    void reopenWhileManagerIs(String status) {
        screen.pause().stop().destroy();
        app.getSharedPreferences(PACKAGE + "." + type.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", status).commit();
        open();
    }

    /** Gives a track tags the track-info dialog can show. */
    void tag(String file, String artist, String album, String year) throws IOException {
        DataSource asset = asset(file);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}

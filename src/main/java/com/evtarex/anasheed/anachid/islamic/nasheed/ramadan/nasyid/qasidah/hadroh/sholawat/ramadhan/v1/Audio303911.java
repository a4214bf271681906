/*
 * Presents one fixed playlist of audio tracks in a RecyclerView and controls a bound AudioService
 * by sending it start-service intents for play, pause, stop, next and previous. The playlist is
 * built straight from resource arrays, or, when its tracks are expandable, loaded or expanded by
 * Audio303911_PlaylistManager, whose broadcasts set the playlist field, refresh the adapter and
 * hand the list to the service. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so each pair must stay matched. Service
 * broadcasts update the buttons, seek bar and title only while the service is playing this same
 * playlist. Shuffle and repeat modes live in shared preferences and are read back on each use.
 * Track context menus drive the set-as-ringtone permission flows, sharing, caching and a
 * track-info dialog that is filled in by background metadata tasks.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio303911 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of this activity; here it is used only by isParentReachable, to ask
     * whether the "material" theme is enabled.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each
     * id, and onPrepareDialog fills it in or starts the work behind it.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the stored set-as request once the permission is granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Toolbar swatch color from onToolbarSwatchReady; it also becomes the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Text shown by the track-info dialog. showTrackInfo sets these fields, and they are written
     * to the instance state bundle and read back in onCreate, so the dialog can be rebuilt after
     * recreation. A null or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description scroll view. It is captured from the live view in
     * onSaveInstanceState, re-applied in onPrepareDialog and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look up child views
     * through it, so it stays null until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it. onPrepareDialog
     * fills in the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) so that onPrepareDialog knows what to query, and it is
     * cleared when the fetch finishes, fails, is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * Metadata task now running for pendingTrack. Cancelling the progress dialog or destroying the
     * activity cancels it through this reference.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewHtml. When the two are equal, onPrepareDialog
     * skips the network query and posts the earlier stream info instead. It is volatile and is
     * carried through the saved instance state.
     */
    volatile String lastBad7Html;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    /**
     * The list this screen shows. It is null until built in onCreate or delivered by the playlist
     * manager, so most handlers check it first.
     */
    private Playlist playlist;

    /**
     * Refresh menu item kept while needRefresh holds. It stays null before the menu exists, and
     * startRefreshAnimation then defers through startProgress.
     */
    private MenuItem refreshItem;

    /**
     * Set when the refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once refreshItem is available, and the flag is saved across recreation.
     */
    private boolean startProgress;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * has expandable tracks.
     */
    private boolean needRefresh;

    /**
     * True when the track resources contain expandable entries. The playlist then goes through the
     * playlist manager (load, expand, save) instead of being built in place.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshTrackList or onServiceConnected starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean restoreAutoplay;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. It is null before the
     * first connection, so callers check it before use.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and nulled in onStop. The null checks keep the
     * register and unregister calls paired.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    /**
     * Bound cache service. When it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache-flag check, cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache cacheEntry;

    /**
     * AccentResolver index whose label fills the share text when nothing better describes a track.
     * -1 means it has not been resolved yet, so onCreate asks for the default index.
     */
    int accentColor = -1;

    /**
     * Set-as request waiting on a permission: the menu group (1 ringtone, 2 notification, 3 alarm)
     * and the track position. -1 in either field means nothing is pending, and every completion or
     * refusal path resets both.
     */
    private int pendingType = -1;

    private int pendingIndex = -1;

    /**
     * Views cached lazily by their setters. onStop clears seekBar and titleView so the next lookup
     * finds them again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen.
     */
    private Toast toast = null;

    /**
     * Keys in the shared "AudioActivity" preferences file that hold the names of the saved shuffle
     * and repeat enum constants.
     */
    private final static String S_PLAYLIST_MODE = "PLAYLIST_MODE";

    private final static String S_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Tint colors for the control buttons. applyToolbarTheme overwrites both, and the shuffle and
     * repeat indicators switch between them to show on and off.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * serviceBound is set by onServiceConnected. bindRequested stops onStart from binding again
     * while a bind is still in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Feature switches checked both when the track context menu is built and when its items are
     * handled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareInActionBar = true;

    /**
     * Only one of these two is visible at a time; updatePlayPauseButtons chooses which.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Toggled on each blinkTask tick to alternate the visibility of the current-time text.
     */
    private boolean blinkOn = false;

    /**
     * Created on the main thread. It posts dialog work from onPrepareDialog and showTrackInfo so
     * that it runs after the current dialog callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded when the activity is created.
     */
    private int displayRotation = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and the list, restores dialog and refresh state from the bundle, and
        // then gets a playlist in one of three ways: a load request to the manager, a direct build
        // from resources, or waiting for a manager that is already busy.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio303911_activity_title);

        // The stub is swapped for the music_controls layout. An inflated id of -1 leaves the
        // inflated root with its own id, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up control buttons
        if (playButton == null) {
            // The fields may already hold the buttons, found by updatePlayPauseButtons, so they
            // are looked up only when still null.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create track list
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // There is no null check on the recycler, so the content layout must provide
        // R.id.recycler.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Used in the 'share' text when no track can be described
        if (accentColor == -1) {
            // Resolved only once; after that the field keeps its value.
            accentColor = AccentResolver.getDefaultIndex(this);
        }

        boolean restoreTrackInfo = false;

        // Activity was recreated: restore track info state
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState, and any key that was not
            // written reads back as null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was under way or the dialog was open. It forces a full reload of
            // the playlist, with a maximum age of 0, so the dialog's track can be found again.
            restoreTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared here, so autoplay never fires on a fresh create unless some other path sets it.
        restoreAutoplay = false;

        // When the manager is idle, an expandable playlist is requested from it (and arrives later
        // by broadcast), while a plain playlist is built at once from four parallel resource
        // arrays and shown right away.
        if (!Audio303911_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303911_track_types,
                    R.array.Audio303911_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis = 86400000L; // 24 hours
                if (showingTrackInfo || restoreTrackInfo) {
                    // Force load if we need to restore show track info
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio303911/playlist_786870_592877_303911";
                builder = builder.fromResources(this, R.array.Audio303911_track_files,
                        R.array.Audio303911_track_titles, R.array.Audio303911_track_descriptions,
                        R.array.Audio303911_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The list takes the shuffle and repeat choices stored in preferences, not any
                // defaults of its own.
                builder.playlistMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        // Manager is loading...
        else {
            // While the manager is already busy, the playlist arrives through
            // PlaylistManagerReceiver. The expandable flag is worked out again only on a fresh
            // start, because after recreation it comes from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303911_track_types,
                        R.array.Audio303911_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio303911_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is found and handed to AdManager with no null check here.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Note initial screen orientation
        final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colors from the toolbar theme attribute.
        // onToolbarSwatchReady calls it again later with a concrete color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need this. EXPANDED status triggers a new expansion, SAVED a
        // reload, and any other status reloads only when no playlist is held yet. The 24-hour age
        // is passed on to the manager.
        if (playlistExpandable) {
            // Refresh ad if expired
            AdManager.refresh();

            PlaylistStatus status = Audio303911_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
            else if (playlist == null) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a changed preference takes effect without recreating the
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to services if necessary...
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so that a second onStart before the connection
            // arrives does not bind twice. The intent carries the START action and player type 0.
            bindRequested = true;
            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receivers if necessary...
        if (audioReceiver == null) {
            // The five service broadcasts that AudioServiceReceiver sorts by action string. The
            // default category is added to match how they are sent.
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService, sent after setTrackAsType starts it.
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager outcomes, which PlaylistManagerReceiver turns into playlist
            // updates, reloads or the end of the refresh animation.
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar into line with the service, if one is already bound. Otherwise
        // onServiceConnected does this later.
        updateSeekBar();
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist now
        if (playlistExpandable && !Audio303911_PlaylistManager.isSaving(this)) {
            // The manager reads the playlist from a static slot, so a save already running is not
            // restarted.
            savePlaylist();
        }

        // The task holds a reference to this activity, so it is cancelled before the views go
        // away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach from audio services
        if (serviceBound) {
            // Unbinding only when bound, then resetting both flags, lets the next onStart bind
            // cleanly.
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled so that onStart registers a fresh one.
        // Unregistering a receiver that is not registered throws, which the null checks prevent.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to obsolete views
        titleView = null;
        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again on
        // restart.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a metadata fetch still running, so its listener does not try to show dialogs for
        // a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and the player state and track index in this activity's
        // private preferences each time it pauses.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Indicate whether we're getting information about a track
        if (pendingTrack != null) {
            // Written only when a fetch is pending, so onCreate reads null otherwise and does not
            // restart a query.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        // Indicate whether corresponding dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view at save time, because no callback
        // records it while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh-animation and expandability flags survive recreation, so the new menu and
        // playlist logic start in the same state.
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // After the system write-settings screen returns, the stored set-as request resumes only
        // if the permission now holds and both pending values are set. Otherwise the request is
        // dropped.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetAsType(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int primaryColor) {
        // Set music controls background color
        if (actionBarColor != -1) {
            // -1 means no swatch color. The controls bar then keeps its layout background and only
            // the tints change.
            toolbarColor = actionBarColor;
            LinearLayout musicText = (LinearLayout)findViewById(R.id.music_controls);
            if (musicText != null) {
                musicText.setBackgroundColor(toolbarColor);
            }
        }

        // Set control colors
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303911_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the "material" theme.
        return helper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Called by main thread
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the two dialogs owned by this activity and hands any other id to the superclass.
        // Ids come from showDialog, so each dialog is created once and then reused through
        // onPrepareDialog until removeDialog drops it.
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Pass null as the parent view because its going in the dialog layout
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            // The info dialog is only a frame around trackInfoView. Its contents are filled in
            // later, in onPrepareDialog.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this).
                    setView(trackInfoView);

            // OK button and handler
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Both dismissal paths clear showingTrackInfo, so onPrepareDialog stops refilling
                // the view and a recreated activity does not reopen the dialog.
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            });

            // Cancel handler
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // An indeterminate spinner shown while a metadata task runs. onPrepareDialog starts
            // the task each time this dialog is shown.
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling acts only while a task is pending. It stops the task, forgets the
                    // track and removes the dialog, so the next request builds it again.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    // Called by main thread
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // The dialog is filled in only while showingTrackInfo is set and the view exists;
        // otherwise it keeps whatever it last showed.
        case DIALOG_TRACK_INFO:
            // Make sure the view is set
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title is replaced by the track_has_no_title string, so
                    // the title line is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text together when its field is non-empty, and hides
                // all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description and scrollview
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so that it runs after
                        // the dialog has been laid out; before layout the scroll view has no
                        // content height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // The track is copied into a final local so that runnables and listeners keep it after
            // the pendingTrack field is cleared.
            final AudioItem track = pendingTrack;
            // Make sure there is a pending track
            if (track != null) {
                // Live streams are queried over the network. Assets and files are read locally by
                // separate tasks, which both report through the same listener.
                if (track.trackType.isLiveStream()) {
                    // A stream whose uri equals lastBad7Html is not queried again; the earlier
                    // info is posted for display instead.
                    if (isNewHtml(track.uri)) {
                        // The listener receives the stream result and the track; the task runs
                        // with the stream uri as its only argument.
                        StreamMetadataTask.Listener listener = new Audio303911_MetadataListener(this, track);

                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    }
                    else {
                        // Just show previous stream info...
                        if (handler != null) {
                            handler.post(new Audio303911_ShowTrackInfoRunnable(this, track));
                        }
                    }
                }
                else {

                    // Asset tracks and every other non-stream track report through this same
                    // listener, which is bound to the track being described.
                    final TrackInfoListener listener = new Audio303911_TrackInfoLoadedListener(this, track);

                    // Track is bundled in the app's assets
                    if (track.isAsset()) {
                        // The task is stored before it starts, so a cancel that comes while the
                        // asset is being opened still reaches it.
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            // Build path to file in assets
                            String path = track.uri;
                            // A null or empty asset folder means the uri is already relative to
                            // the assets root. With folder "audio" and uri "a.mp3" the path
                            // becomes "audio/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }

                            // openFd throws IOException when the path does not name an asset. The
                            // catch clears the pending state and posts the dialog's removal,
                            // because the dialog is still being prepared at this point.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Tracks that are not assets are read by CacheMetadataTask, given only the
                        // track's uri.
                        CacheMetadataTask fileTask = new CacheMetadataTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] { track.uri });
                    }
                }
            }
            else {
                // With no pending track there is nothing to query, so an error runnable is posted
                // to the main thread.
                if (handler != null) {
                    handler.post(new Audio303911_TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Builds the action bar from audio_list_options_menu, then either promotes share to the
        // action bar or removes it, and keeps refresh only for expandable playlists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            // Enable share option in the action bar
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // No "share" in action bar
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Save reference to the refresh option
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh animation requested before the menu existed starts here, now that
            // refreshItem is set.
            if (startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            // The reference is cleared along with the item, so the animation helpers never touch a
            // removed menu item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate RadioButton item in playlist shuffle/repeat menu
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Radio states are read from the saved preferences every time the menu opens, so they
        // match the on-screen indicators even if the playlist is not loaded yet.
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                MenuItem radioButton = shuffleModeMenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (radioButton != null) {
                    // Check the radio button
                    radioButton.setChecked(true);
                }
            }
        }

        // Playlist repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Defaults to the off item, so a repeat mode this switch does not list still
                // checks a valid choice.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem radioButton = repeatModeMenu.findItem(resId);
                if (radioButton != null) {
                    // Check the radio button
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        // result marks the item as handled. Shuffle items, unknown ids and repeat items with no
        // playlist leave it false, so the superclass also gets the item.
        switch (item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before expansion rebuilds the adapter, so
            // refreshTrackList can scroll back to it.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            result = false;
            break;
        // Repeat changes need a loaded playlist; without one the item passes through to the
        // superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                result = false;
            }
            break;
        // Share text is chosen in order: the service's now-playing text (unless it is the no_track
        // string) followed by the address of a remote track; otherwise the playlist's current
        // track through describeTrack; and if still empty, the accent label.
        case R.id.share:
            String trackInfo = "";
            // Example: a prepared service whose now-playing text is "Song", playing a remote item,
            // gives the listening_to text for "Song", then a space and the item's uri.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += trackItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackInfo = describeTrack(playlist.getCurrentItem());
            }
            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AccentResolver.getLabel(this, accentColor));
            }

            // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Add message text
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);

            startActivity(shareIntent);
            break;
        case R.id.stop:
            // Stopping is done by sending the service its own stop action.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            break;
        default:
            result = false;
            break;
        }
        // A false result lets the base activity handle ids it also knows about.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menu items carry the track position as their item id and the action as their group
        // id, as onCreateTrackMenu adds them. -1 means no position, and the item goes to the
        // superclass.
        int position = item.getItemId();
        AudioItem trackItem;
        Intent intent;
        if (position != -1) {
            trackItem = null;
            switch (item.getGroupId()) {
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. The
            // request runs at once when system settings may be written, and otherwise goes through
            // the write-settings prompt first, keeping the type and position as pending.
            case 1:
                if (ringtoneEnabled == true) {
                    if (canWriteSettings() == true) {
                        requestSetAsType(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled == true) {
                    if (canWriteSettings() == true) {
                        requestSetAsType(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled == true) {
                    if (canWriteSettings() == true) {
                        requestSetAsType(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Shares describeTrack's text for the chosen track. A missing playlist or item gives
            // an error toast and no share intent.
            case 4:
                if (shareEnabled == true) {
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String trackInfo = describeTrack(trackItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AccentResolver.getLabel(
                                        this, accentColor));
                            }

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            // Add message text
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);

                            intent = shareIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();

                        // Save track for dialog to use when it's prepared
                        pendingTrack = trackItem;
                        // The track is stored first because onPrepareDialog reads pendingTrack to
                        // decide which metadata task to start.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download requests apply only to remote tracks that are not live streams. Group 11
            // asks for the download with autoplay; with no bound cache service, the same request
            // goes as an explicit DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            // Start download service and request download now
                            intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as group 11 but without autoplay: the bound service gets false as its third
            // argument and the fallback intent sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            // Start download service and add to download queue
                            intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the position held in the item id.
            case 14:
                playTrackAt(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Start playback
                playTrackAt(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // chosen position is its current track. Both reset the start position and turn
            // autoplay off first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position) == true) {
                        // Item is in current playlist and current playlist is playing
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position) == true) {
                        // Item is in current playlist and current playlist is playing
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds a track: the current track seeks to 0, and the cache service's stored index
            // for the item's uri is reset to 0, whether or not the track is current. The adapter
            // is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position) == true) {
                        // Item is in current playlist and current playlist is playing
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                    if (refresh == true) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either through the bound service or through a DELETE intent
            // to AudioCacheService carrying the uri.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.uri);
                        }
                        else {
                            // Start download service and request cache deletion
                            intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups not listed here belong to the superclass.
            default:
                return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when a null check skipped its work.
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the pending type (1, 2 or 3) passed by requestSetAsType, and it maps
        // to the matching RingtoneManager type. An empty result array means the request was
        // interrupted and nothing is set.
        switch (requestCode) {
        case 1: {
            // If grant results is empty, the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            // If grant results is empty, the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            // If grant results is empty, the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsType(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, granted or not, so a later grant
        // cannot reuse a stale position.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Handles clicks on the music control buttons
     *
     * @param view The view item that was clicked
     */
    @Override
    public void onClick(View view) {
        // Each control's id picks the action. Play, pause and stop need a bound service; previous
        // and next fall back to moving the local highlight.
        if (view != null) {
            // Handle clicks for music controls
            int viewId = view.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause and stop are plain action intents to the service; the service's state
                // broadcast updates the buttons afterwards.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing another playlist, or none, only this list's
                // highlight moves; nothing is played.
                if (isPlayingThisPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Just highlight the previous track
                    if (playlist != null) {
                        // The whole adapter is redrawn so that the old and new highlighted rows
                        // both update.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist() == true) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Just highlight the next track
                    if (playlist != null) {
                        // MANUAL is passed as the advance kind, since the user moved the
                        // highlight.
                        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not the playlist's mode, so the button matches the
                // menu radio state.
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Each press moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // and the toast names the new mode.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds a menu only for valid positions. Each item's group id names the action and its
        // item id is the position, which onContextItemSelected decodes; the info item appears only
        // when the track itself was found.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone requires a phone
            if (ringtoneEnabled == true && isCellularPhone()) {
                // Devices whose telephony type is none get no ringtone option.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled == true) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Broadcast receiver to handle AudioService broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles service broadcasts only while the service plays this activity's playlist, so a
         * different list playing elsewhere never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == true) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must hold the exact name of a PlayerState constant;
                    // Enum.valueOf throws for any other string.
                    String stateValue = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE",
                            0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                    switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads.
                        updatePlayPauseButtons(true);

                        // Stop blinking time indicator
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress to 0:00
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Progress and time text go back to the start because a new track is about
                        // to begin.
                        setCurrentTimeText("0:00");
                        break;
                    // Playing reads the duration and position again, and updateSeekBar restarts
                    // the once-a-second progress updater.
                    case Playing:
                        // Get track duration...
                        updateSeekBar();

                        // Set play/pause button states correctly
                        updatePlayPauseButtons(true);

                        // Stop blinking time indicator
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink, which later stop paths end by
                    // forcing the time text visible.
                    case Paused:
                        // Set play/pause button states correctly
                        updatePlayPauseButtons(false);

                        // Start blinking time indicator
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // Show 0:00 for actual progress
                        if (seekBar == null) {
                            // onStop may have cleared the seek bar, so it is looked up again
                            // before being reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking time indicator
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked unless it already shows the no_track
                        // text, which is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

                    // Update icons of each item...
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    // Redraws every row so each track's state icon follows the new player state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seek bar is not cached, for example
                    // between onStop and updateSeekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title does not show no_track, which keeps the
                    // blank title set on stop.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                }
                else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; broadcasts without a message are
                    // ignored.
                    String errorMessage = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle PlaylistManager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns playlist manager outcomes into state here: a loaded or expanded playlist replaces
         * the field and is synced to the service, a missing one triggers expansion, and an
         * expansion error ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so "same playlist" compares the
                // service's list with the old playlist, not the new one.
                boolean needRestore = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read before the swap and then override whatever the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode mode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio303911_PlaylistManager.
                        getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's static current playlist becomes this activity's playlist
                    // object.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;

                    // syncServicePlaylist keeps the service on its current track inside the new
                    // list before the list is redrawn.
                    syncServicePlaylist(playlist);

                    // Update all buttons & progress...
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A successful load is written straight back through the manager.
                    savePlaylist();

                    // The start position is reset when the service had no playlist or the same
                    // one.
                    if (needRestore) {
                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update progress and play/pause/stop button states
                    updateSeekBar();

                    // A paused service needs the blink restarted, since the list and seek bar were
                    // just rebuilt.
                    if (audioService != null && isPlayingThisPlaylist() == true &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Start blinking time indicator
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create the playlist from the bundled track resources
                expandPlaylist();
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but the expanded list is not saved again here,
                // and the refresh animation stops whether or not a playlist was delivered.
                boolean needRestore = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode mode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio303911_PlaylistManager.
                        getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;

                    syncServicePlaylist(playlist);

                    // Update all buttons & progress...
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (needRestore) {
                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist is saved
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by ending the refresh animation.
                String statusValue = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle SetRingtoneService broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes are accepted and left without any action.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action)) {
                // Error occurred
            }
        }
    }

    /**
     * Broadcast receiver to handle AudioCacheService broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks each track's cache record against the real state: downloaded flags whose file is gone
     * are reset, queued items are queued again, and playing or paused flags are moved to match the
     * service. The audio field must be set before execute, and the result says whether any record
     * changed.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio303911 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Nothing is checked until both the playlist and the bound cache service exist; the
            // result is then false.
            if (audio.playlist != null &&
                    audio.audioCacheService != null) {
                // Both switches are read once per run. Turning caching off makes every downloaded
                // flag count as stale.
                boolean cacheEnabled = ConnectivityUtils.isCachingAllowed();
                boolean useQueue = ConnectivityUtils.isQueueingAllowed();
                if (audio.audioService != null) {
                    boolean playlistIsCurrent =
                            audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When another playlist is playing, the comparison target is AudioItem.empty()
                    // rather than the service's current track.
                    AudioItem currentTrack = playlistIsCurrent ?
                            audio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = audio.playlist.size();
                    // The loop also ends early on cancellation, since onStop cancels the task.
                    for (int i = 0;
                            i < trackCount && !isCancelled();
                            i++) {
                        AudioItem trackItem = audio.playlist.getItem(i);
                        if (trackItem != null) {
                            String filename = trackItem.uri;
                            boolean trackIsCurrent = trackItem.isSameTrack(currentTrack);
                            // Check for stale flags of any cached item
                            CacheItem cacheItem;
                            if (audio.audioCacheService.contains(filename) == true) {
                                cacheItem =
                                        audio.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded == true) {
                                    boolean cached = true;
                                    // A downloaded record counts as stale when caching is off, the
                                    // filename is null or empty, or no file exists at the
                                    // service's path for it.
                                    if (cacheEnabled == false ||
                                            audio.audioCacheService == null ||
                                            filename == null || filename.length() == 0 ||
                                            new File(
                                            audio.audioCacheService.getFilePath(filename))
                                            .exists() == false) {
                                        cached = false;
                                    }
                                    if (cached == false) {
                                        // If it is missing, reset flag immediately
                                        audio.audioCacheService.setItemFlag(filename, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state =
                                        cacheItem.state;
                                // Queued items are queued again only when queueing is allowed and
                                // the track is remote and not a live stream. A record marked
                                // playing or streaming that is not the current track of the
                                // current playlist is set to STOPPED.
                                if (useQueue == true &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Add uncached track to the queue if using the queue
                                    if (trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                                        audio.audioCacheService.download(
                                                trackItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Cache item is flagged playing but is not the current track
                                    if (playlistIsCurrent == false || trackIsCurrent == false) {
                                        // Flag item as stopped
                                        audio.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (playlistIsCurrent == true && trackIsCurrent == true) {
                                // This is the current playing/loading track
                                if (audio.audioService.isPlaying() == true) {
                                    // Track is playing
                                    if (audio.audioService.isStreaming() == true) {
                                        audio.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        audio.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // There is no audio service
                    int trackCount = audio.playlist.size();
                    // Without the audio service only the stale downloaded flags are checked;
                    // playback states are left alone.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem =
                                audio.playlist.getItem(i);
                        if (trackItem != null) {
                            String filename = trackItem.uri;
                            if (audio.audioCacheService.contains(filename) == true) {
                                CacheItem cacheItem =
                                        audio.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded == true) {
                                    boolean cached = true;
                                    if (cacheEnabled == false ||
                                            audio.audioCacheService == null ||
                                            filename == null || filename.length() == 0 ||
                                            new File(
                                            audio.audioCacheService.getFilePath(filename))
                                            .exists() == false) {
                                        cached = false;
                                    }
                                    if (cached == false) {
                                        // If it is missing, reset flag immediately
                                        audio.audioCacheService.setItemFlag(filename, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask passes Object into onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean)o;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (updated) {
                    if (audio.recycler != null) {
                        // Update all items in list
                        RecyclerView.Adapter adapter = audio.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the connection to the audio service
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Called once the bind from onStart or playTrackAt completes. It stores the service,
        // brings the controls into line and decides whose playlist wins.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef still holds the service; the
            // cast fails on any other binder.
            audioService =
                    (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Setup seek bar, show progress, status and play/pause buttons
            updateSeekBar();
            // A service that was already paused gets the time blink straight away.
            if (audioService.getPlayerState() ==
                    AudioService.PlayerState.Paused) {
                // Start blinking time indicator
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with autoplay off. When the service already
                // holds the same playlist, its copy replaces ours, so its current index and state
                // drive the highlight.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Playlists are the same - use the service's playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Rebuild list to show highlighted track...
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoplay starts track 0 and is then cleared.
                if (restoreAutoplay) {
                    // Start playing track
                    playTrackAt(0);
                    restoreAutoplay = false;
                }
            }

            // Indicators are redrawn from preferences, since the service's modes are not read
            // here.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Tracks the connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService =
                    (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // After connecting, the service is asked to load the cache records for this playlist's
            // data file.
            cacheBound = true;

            // Populate cache status...
            audioCacheService.requestCache("Audio303911_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbound from service
            cacheBound = false;
            // Dropping cacheEntry on disconnect keeps a stale entry from being used after a
            // rebind.
            cacheEntry = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, which makes it blink
     * while paused. Every stop path forces it visible again so it cannot stay hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue and reschedules itself every 1000 ms while the service
     * plays. The chain ends by itself on the first tick after playback stops, and a position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * primaryColor -1 means the toolbar theme decides. Without that theme attribute the field
     * keeps its previous value. Secondary color starts as primary and is then derived from the
     * theme, and the shuffle and repeat indicators get secondary while every other control gets
     * primary.
     */
    private void applyToolbarTheme(int primaryColor) {
        // Set primary color
        if (primaryColor == -1) {
            int navigationBarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (navigationBarThemeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, navigationBarThemeId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // Set secondary color
        this.secondaryColor = this.primaryColor;
        // Read again so the secondary color follows the theme even when an explicit primary color
        // was passed in.
        int navigationBarThemeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (navigationBarThemeId != 0) {
            // Set starting color from toolbar theme
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, navigationBarThemeId),
                    this.primaryColor);
        }

        // Play/pause buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces the icon's color but keeps its alpha mask, so the icon shape stays the
        // same.
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title text color
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        // Set current time text color
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        // Previous button
        ImageView previousButton = (ImageView)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle button
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat button
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time indicator
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Time text views are looked up lazily, so these setters work both before and after onStop
     * clears the cached references.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void updateSeekBar() {
        // Update progress indicator
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is found again on every call. It is enabled only while the service plays
        // this playlist, and stays disabled otherwise.
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingThisPlaylist() == true) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is the service's duration, in the same units as the positions
                    // later passed to setProgress and TimeFormat.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the title view is not cached,
                    // as after onStop or playTrackAt clears it, so a broadcast title set meanwhile
                    // is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows as 0:00, like an unknown position.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updater only when playback is live.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each update and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                // Only user drags count. They seek the service only while it plays
                                // this playlist, but the time text always follows the thumb.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist() == true) {
                                        // Move to the selected seek position
                                        audioService.seekTo(progress);
                                    }
                                    // Indicate the current position on the progress bar
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                        );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used to set play/pause buttons to the correct state
     * @param playing Whether playback is active
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playback is active and it is this playlist. Example: the service
        // playing another playlist gives playing true but isPlayingThisPlaylist false, so play
        // stays visible.
        boolean showPlayPause = true;

        if (playing == true && isPlayingThisPlaylist() == true) {
            showPlayPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayPause == true) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPause == true) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service's playlist is the same as this one by
        // isSamePlaylist. Most controls and broadcasts are gated on it.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the refresh animation, or flags it to start once the refresh item exists
     */
    private void startRefreshAnimation() {
        // Without a menu item yet, the request is stored in startProgress, and onCreateOptionsMenu
        // starts the animation later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else {
            // Flag progress start when menu appears
            startProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a stopped refresh does not start again when the
        // menu appears.
        startProgress = false;
    }

    /**
     * Asks the manager to rebuild the playlist from this activity's four resource arrays and save
     * it to the JSON file afterwards, starting the refresh animation until PLAYLIST_EXPANDED or an
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio303911_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio303911/playlist_786870_592877_303911";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        // A new playlist with this screen's id, source, saved modes and activity class replaces
        // the manager's static current playlist before the service starts.
        Audio303911_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio303911_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio303911_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303911_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303911_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
                "Audio303911_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sends the manager a LOAD request for the JSON file with the given maximum age. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.LOAD", null, this,
                Audio303911_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
                "Audio303911_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.SAVE", null, this,
              Audio303911_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
                "Audio303911_playlist.json");
        // The manager saves whatever playlist it holds statically, so this activity's playlist is
        // put there before the SAVE request starts.
        Audio303911_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes the new list to the service and, when the service already holds the same
        // playlist, moves the new list's current index onto the service's current track and copies
        // the player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // If the service's list already equals the playlist field, no index needs to be
                // found. A service holding a different playlist is left alone: the method returns
                // before setPlaylist.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the track is found in the new list by item,
                    // then by uri. Example: a track at index 3 that moved to 5 after expansion is
                    // found by indexOf at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Try to match the item
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // Try to match the address
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state, so highlights and the saved
                // state stay right.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached both when the service had no playlist and when it held the same one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void savePlaylistPosition() {
        // Records the first fully visible row, using 0 when none is (such as an empty list), along
        // with the player state name and current track index, in this activity's private
        // preferences. refreshTrackList scrolls back to the row.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Mode 0 gives the activity's private preferences file, separate from the shared mode
            // settings.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save list position
                    editor.putInt("listIndex", index);

                    // Save player state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit changes
                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList() {
        // The adapter is created once, with this activity as its click and menu listener, and
        // later calls only swap in the new playlist.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                // Set adapter for playlist
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio303911));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The stored row from savePlaylistPosition is restored, defaulting to 0.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Scroll to the saved position
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending autoplay starts track 0 when the service is stopped, or paused on a
            // different playlist. A paused service on the same playlist keeps its place. The flag
            // is cleared either way once the service and playlist exist.
            if (restoreAutoplay == true &&
                    playlist != null &&
                    audioService != null) {
                boolean showCurrentTrackAndContinue =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && showCurrentTrackAndContinue == false)) {
                    // Start playing track immediately
                    playTrackAt(0);
                }
                restoreAutoplay = false;
            }
        }
    }

    /**
     * type is the menu group (1, 2 or 3), and it doubles as the permission request code so
     * onRequestPermissionsResult can map it back. With external storage write allowed, the set-as
     * runs at once and the pending values are cleared.
     */
    private void requestSetAsType(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        // When the platform advises an explanation, a confirm dialog shows first: OK requests the
        // permission and any other button or a cancel drops the request. Otherwise the permission
        // is requested straight away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio303911.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Permission available - start service to set ringtone
            switch (type) {
            // Menu groups map to RingtoneManager types here; unknown groups do nothing.
            case 1:
                setTrackAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Takes RingtoneManager type constants, not the 1/2/3 menu groups, and throws for any other
     * value.
     */
    private String getSetAsTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackAsType(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone if the type is ringtone. Each failure shows its own toast, and only when all
        // pass does SetRingtoneService start.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot be used as ringtones
                    if (item.trackType.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularPhone() == false &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Warn user that a ringtone requires a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start service to set ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist's asset folder and the
                        // RingtoneManager type; its outcome comes back to SetRingtoneReceiver.
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetAsTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCellularPhone() {
        // Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
        // also returns true.
        TelephonyManager manager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private boolean isNewHtml(String trackUri) {
        // True for any non-null uri that differs from lastBad7Html. While that field is null,
        // every non-null uri counts as new.
        return trackUri != null &&
                !trackUri.equals(lastBad7Html);
    }

    private void playTrackAt(final int trackIndex) {
        // Set current track in playlist
        if (playlist != null) {
            // The playlist's current index is set before the adapter lookup, so the highlight
            // moves even if nothing ends up playing.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The track comes from the adapter row. Without an adapter, a row at that index or a bound
        // service, nothing is sent.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar take the new track's title
                // from the service.
                titleView = null;

                // If the service is not bound yet, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the controls.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        // Both mode getters read the same shared "AudioActivity" preferences file. A missing key
        // gives SEQUENTIAL here and OFF for repeat, and a stored string must name an existing enum
        // constant or valueOf throws.
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
                MODE_PRIVATE);
        Playlist.PlaylistMode mode = null;
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString(S_PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                }
                else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
                MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(S_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String text) {
        // The local list is reshuffled whenever SHUFFLE is chosen. The service's list gets the
        // same mode and is shuffled too, but only when there is no local list or hasSameOrder
        // reports a different order.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator, the stored preference and the optional toast are all updated even when
        // neither list exists.
        updateShuffleIndicator(mode);

        // Save mode to shared preferences...
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(S_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE tints the button with the primary color; any other mode resets the shuffle
            // icon and tints it secondary.
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service gets the new repeat mode before the local playlist, and the choice is then
        // saved for later getSavedRepeatMode calls.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        // Save mode to shared preferences...
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(S_REPEAT_MODE, mode.name());
                // Commit changes
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            // OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
            case OFF:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String text) {
        // Empty text shows nothing. Reusing one Toast means repeated taps replace the message
        // instead of queueing new toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String describeTrack(AudioItem item) {
        // Builds the share text for a track. A titled track gets any non-empty album, artist and
        // year in parentheses, separated by commas and in that order, plus its address when
        // remote. Example: title "Song", album "B", artist "A", no year gives "Song (B, A)". An
        // untitled track uses its uri alone.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean useAlbum =
                        album != null && album.length() > 0;
                String artist = item.artist;
                boolean useArtist =
                        artist != null && artist.length() > 0;
                String year = item.year;
                boolean useYear =
                        year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title is left unchanged.
                if (useAlbum || useArtist || useYear) {
                    // Append album, artist and year (in parentheses, separated by commas)
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (useAlbum) {
                        sb.append(album);

                        // Add artist and year
                        if (useArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (useYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (useArtist) {
                        sb.append(artist);

                        // Add year
                        if (useYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (useYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // Append the track's address
                if (item.isRemote()) {
                    // A space separates the address from the title text.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackInfo = title;
            }
            else {
                if (item.uri != null &&
                        item.uri.length() > 0) {
                    // Use the address when there is no title
                    trackInfo = item.uri;
                }
            }
        }
        // Every path goes through the listening_to format, including an empty description.
        return getString(R.string.listening_to, trackInfo);
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // Stores the pending set-as request, then asks for confirmation. OK opens the system
        // screen for allowing this package to change settings, and any other answer or a cancel
        // clears the pending values.
        pendingType = type;
        pendingIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Take user to Android system settings to explicitly allow permission
                            Intent intent = new Intent(
                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                            // The result comes back to onActivityResult under
                            // REQUEST_WRITE_SETTINGS, which resumes the stored request if
                            // permission was given.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime check for writing system settings, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener l,
            DialogInterface.OnCancelListener cancel) {
        // One click listener serves both buttons and tells them apart by the which value; the
        // cancel listener covers back or outside taps.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        // Set up the builder, then create and show the dialog
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancel)
                .create().show();
    }

    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        // Clears the pending state at once and then builds and shows the info dialog on the main
        // thread. Package-private, so listeners in this package can deliver results through it.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismiss 'getting track info' dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The platform line separator separates the title and the stream status lines.
                    String newLine = System.getProperty("line.separator");

                    // Compared by identity with StreamInfo.empty(), so only that object (or null)
                    // means "no stream data".
                    if (info != null &&
                            info != StreamInfo.empty()) {
                        // Separate metadata with blank line
                        if (info.getSongTitle().length() > 0) {
                            // Example: track title "T" and song title "S" give "T", a blank line,
                            // then "S".
                            trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // The stream section lists status (online when streamStatus is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        sb.append(info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        // Display track title only
                        trackInfoTitle = track.title;
                        // An empty stream section hides that part of the dialog.
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so those sections hide, while the
                    // description comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // Initialize scroll Y value
                    trackInfoScrollY = 0;

                    // Set flag to show track info
                    showingTrackInfo = true;
                    // The flag is set first because onPrepareDialog fills in the view only while
                    // it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });
        }
    }
}

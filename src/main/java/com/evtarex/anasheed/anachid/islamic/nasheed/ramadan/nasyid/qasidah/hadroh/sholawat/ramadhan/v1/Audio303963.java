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

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioService.PlayerState;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistMode;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar buttons and as the PlaylistAdapter callback
 * target for row taps and row context menus, which is why refreshList passes this for three of the
 * adapter's constructor arguments.
 */
public class Audio303963 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Context menu group ids name the action, while each menu item's own id carries the track
     * position (see onCreateTrackMenu and onContextItemSelected). The first three values double as
     * permission request codes: setWithPermission passes the kind as the request code, and
     * onRequestPermissionsResult switches on cases 1, 2 and 3 to pick the ringtone type, so these
     * three must keep their values in step with that switch.
     */
    private static final int AUDIO_RINGTONE_GROUP_ID = 1;
    private static final int AUDIO_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int AUDIO_ALARM_SOUND_GROUP_ID = 3;
    private static final int AUDIO_SHARE_GROUP_ID = 4;
    private static final int AUDIO_TRACK_INFO_GROUP_ID = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected to the cache, download and playback
     * actions; onCreateTrackMenu in this class adds only groups 1, 2, 3, 4 and 6.
     */
    private static final int AUDIO_CLEAR_CACHE_AND_PLAY_GROUP_ID = 11;
    private static final int AUDIO_CACHE_GROUP_ID = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_PLAY_TRACK_GROUP_ID = 14;
    private static final int AUDIO_PLAY_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_RESET_GROUP_ID = 18;
    private static final int AUDIO_DELETE_CACHE_GROUP_ID = 19;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable uses it to check whether the
     * material theme is enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * On connect the binder's serviceRef supplies the AudioService instance, after which the
     * controls are refreshed and the two playlists reconciled: when the service already holds a
     * non-empty list that is the same playlist as ours, this activity adopts the service's list;
     * when the service holds nothing, it is given our list with start position 0 and auto-play
     * off. A non-empty service list of a different playlist is left untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // When binding finds the player already paused, the blinking time label is stopped,
            // matching what the Paused broadcast does in AudioServiceReceiver.
            if (service.getPlayerState() == PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if ((playlist != null) && (service != null)) {
                final Playlist serviceList = service.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The adapter is switched to the service's list as well, so the rows and
                        // the playlist field draw from the same source.
                        playlist = serviceList;
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                }
                // Plays the first track once when an auto-play was requested before the service
                // was available, then clears the flag so a later reconnect does not start it
                // again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; the service field keeps its last value until onDestroy nulls
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    private TextView trackTitleView;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Background fetch behind the getting-track-info dialog (id 3); kept so that cancelling that
     * dialog or destroying the activity can cancel it, and cleared by showTrackInfo when the fetch
     * reports back.
     */
    MetadataTask metadataTask;
    private PlaylistCacheUpdateTask cacheUpdateTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A Handler built with no arguments is tied to the looper of the thread that constructs the
     * activity, the main thread, so runnables posted to it from metadata callbacks can touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh menu item, set only while the menu keeps it (refreshPending); startRefreshAnimation
     * falls back to the progressWhenReady flag while this is null.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle; saved as StatusText so the title survives recreation even
     * if the view was missing when it was set, and compared against the no_track string when
     * playback stops.
     */
    private String statusText;
    /**
     * Contents of the track info dialog (id 2), filled by showTrackInfo, written into the views by
     * onPrepareDialog and carried across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Playlist playlist;
    /**
     * Track whose info is being fetched; non-null from the track info menu choice until
     * showTrackInfo, an asset open failure or a dialog cancel clears it. Saved as
     * GettingTrackInfo, and its presence after recreation forces a zero max age when onCreate
     * loads an expandable playlist.
     */
    AudioItem pendingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private AudioService service;
    private AudioCacheService cacheService;
    private AudioCache cache;
    private int toolbarColor;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a post in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Uri of a live stream whose metadata fetch is not to be repeated; isNewHtml compares against
     * it. Declared volatile, so a write from a background thread is visible to the main thread
     * without locking. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable: the track arrays contain entries the playlist manager must expand, so
     * the list is loaded, expanded and saved through it rather than built in onCreate.
     * progressWhenReady: a refresh spinner was requested before the refresh menu item existed.
     * refreshPending: whether the refresh menu item is kept at all.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean refreshPending;
    /**
     * autoPlayPending asks for track 0 once the playlist and service are both ready and is
     * consumed in onServiceConnected and refreshList. cacheBound tracks the cache connection,
     * retainingInstance a configuration-change retention, and showingTrackInfo is true while the
     * info dialog is meant to be up; it is saved, and after recreation it also forces a fresh
     * playlist load in onCreate.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;
    private boolean retainingInstance;
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved; onCreate replaces it with AccentResolver's default, and share
     * texts pass it to AccentResolver.getLabel when nothing better is available.
     */
    int accentColor = -1;

    /**
     * The sound kind (group id 1, 2 or 3) and track position waiting on a permission round trip;
     * -1 in either means nothing is pending. Both are set in setWithPermission and
     * requestWriteSettings and cleared once the request is finished, denied or cancelled.
     */
    private int pendingKind = -1;
    private int pendingTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints for the control bar, replaced in onCreate by applyToolbarColors; primary marks active
     * controls and an enabled mode, secondary an idle mode indicator.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Feature switches, all true here; each gates both adding its entry in onCreateTrackMenu and
     * acting on it in onContextItemSelected, and shareActionEnabled decides whether the toolbar
     * share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * serviceBinding is raised before bindService and is cleared only by onStop together with
     * serviceBound, so onStart does not bind a second time while a connection is pending;
     * serviceBound is set only once onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Which visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation read once in onCreate; stays -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Seek bar ticker: copies the service position into the bar and the current time label, then
     * re-posts itself one second later only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows 0:00. After onStop nulls seekBar, a pending
     * tick finds it null and does not re-post.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    final int seekPosition = service.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives AudioCacheService through the same ServiceBinder pattern as the player connection
     * and immediately asks it for this activity's cache file; losing the connection clears the
     * bound flag and the cache reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio303963_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cache = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, so the label flashes
     * while the timer runs. AudioServiceReceiver starts it on Preparing, Playing and Stopped and
     * stops it on Paused; the null check covers ticks before the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Yields audio_event: the word Audio lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is offered only when the material theme is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isThemeEnabled(this, "material");
    }

    /**
     * Builds the screen in a fixed order: control bar, button wiring, list view, restored state,
     * then the playlist decision, since the playlist branch calls refreshList, which needs
     * recyclerView and layoutManager to exist. No service connection or receivers exist yet;
     * onStart attaches those.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303963_activity_title);
        // The control bar is a ViewStub inflated here; an inflated id of -1 (View.NO_ID) leaves
        // the inflated root with the id from its own layout. If inflation yields nothing the stub
        // is hidden so it takes no space.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept as fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need their click listener, which routes to onClick.
        if ((playButton == null)) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if ((pauseButton == null)) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AccentResolver.getDefaultIndex(this);
        }
        boolean showing = false;
        boolean gettingTrackInfo = false;
        // Restores the keys written by onSaveInstanceState. showing and gettingTrackInfo are kept
        // in locals because they decide below how old a saved expandable playlist may be, and a
        // restored status text is shown at once.
        if (savedInstanceState != null) {
            showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfo != null);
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so a pending auto-play never survives recreation.
        autoPlayPending = false;
        // Only when the playlist manager is not already loading does this create start a load or
        // build the list; otherwise the running load's broadcast supplies the list after onStart
        // registers the receiver.
        if (!Audio303963_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.hasExpandableTracks(this, R.array.Audio303963_track_types,
                            R.array.Audio303963_track_files);
            // Expandable tracks are resolved by the manager: the refresh action is enabled and the
            // saved copy is loaded with a maximum age of 86400000 ms, which is 24 × 60 × 60 ×
            // 1000, one day. A track info dialog that was open or in progress passes 0 instead.
            if (playlistExpandable) {
                refreshPending = true;
                long freshness = 86400000; // Once per day.
                if (showing || gettingTrackInfo) {
                    freshness = 0;
                }
                loadPlaylist(freshness);
            } else {
                // Plain tracks: the playlist is built at once from the files, titles, descriptions
                // and types arrays, tagged with a fixed playlist id, the saved shuffle and repeat
                // modes and this activity's class name, then shown by refreshList.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio303963/playlist_786870_592877_303963";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio303963_track_files,
                        R.array.Audio303963_track_titles, R.array.Audio303963_track_descriptions,
                        R.array.Audio303963_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playlistMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are recomputed.
            // The refresh spinner is resumed if the manager is in the middle of an expansion.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.hasExpandableTracks(this, R.array.Audio303963_track_types,
                                R.array.Audio303963_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio303963_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors for theme colors; onToolbarSwatchReady calls it again later
        // with the swatch contrast.
        applyToolbarColors(-1);
    }

    /**
     * Binds to AudioService and registers the service, ringtone and playlist receivers; each step
     * is skipped when already done, and onStop undoes all of them, so the two must stay paired.
     * updateControls runs last, though on a first start the service field is still null until the
     * bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent startIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            // The five service broadcasts handled by AudioServiceReceiver.
            final IntentFilter serviceFilter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, all handled
            // by PlaylistManagerReceiver.
            final IntentFilter playlistFilter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateControls();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists an expandable playlist unless a save is already running, cancels the cache refresh
     * task, unbinds from the player and unregisters every receiver, so no broadcast reaches a
     * stopped screen. The title view and seek bar fields are dropped so the next updateControls
     * looks them up again and rewrites the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio303963_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color was found, so the control bar keeps its background;
     * the contrast color, or -1, goes on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int contrast) {
        if (background != -1) {
            toolbarColor = background;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contrast);
    }

    /**
     * Share is forced into the toolbar or removed outright. The refresh item is kept only when
     * refreshPending; keeping it also gives startRefreshAnimation a target, so a spinner requested
     * earlier through progressWhenReady is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; for example
     * a stored ONE_TRACK repeat mode checks repeat_mode_single, and any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                final PlaylistMode mode = getPlaylistMode();
                final int id = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Remembers the scroll position before re-expanding, since the expanded list replaces
            // the adapter's contents and refreshList scrolls back to the saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text wrapped in listening_to,
                // unless empty or equal to no_track, followed by the uri when the playing item is
                // remote, so a remote item titled T with uri U gives listening_to(T), a space and
                // U. Without a prepared service the playlist's current item is described by
                // getListeningText, and if all of this is empty the accent label fills
                // listening_to.
                String message = "";
                if ((service != null) && (service.isPrepared())) {
                    final String trackName = service.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem playingItem = service.getCurrentItem();
                    if ((playingItem != null) && (playingItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AccentResolver.getLabel(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat choices are applied only when a playlist exists; otherwise the item goes on
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
        }
        // Short-circuit: the base class sees the item only when no case above handled it.
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current index are saved each time the screen loses
        // focus.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this instance as retained for a configuration change; onPause sets the flag back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from its
     * view only while that dialog is showing; otherwise the key is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollerParent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerParent != null) {
                trackInfoScrollY = scrollerParent.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react to a restart. A manager status of EXPANDED repeats the
     * expansion, SAVED reloads the file with a one-day maximum age, and any other status loads
     * only when this activity has no playlist yet.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio303963_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long freshness = 86400000; // Once per day.
                loadPlaylist(freshness);
            } else if (playlist == null) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a one-line description inside listening_to. With a title, album, artist and year
     * follow in parentheses in that order, comma separated and skipping empty ones, then the uri
     * for remote items: title T, no album, artist A, year Y gives T (A, Y). Without a title the
     * uri stands alone, and with neither the inner text is empty.
     */
    private String getListeningText(final AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            message = audioItem.title;
            if ((message == null) || (message.length() == 0)) {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    message = audioItem.uri;
                } else {
                    message = "";
                }
            } else {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettings. The result code is not used; the grant is checked directly, and
        // the remembered sound request then continues through setWithPermission or is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingKind != -1) && (pendingTrack != -1)) {
                    setWithPermission(pendingKind, pendingTrack);
                }
            } else {
                pendingKind = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound kinds setWithPermission used as codes. An empty
            // grant array, as when the request is interrupted, or a denial does nothing; in every
            // case the pending request is cleared afterwards.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingKind = -1;
        pendingTrack = -1;
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not in the
     * intent, so setCurrentPlaylist must run before startService; the manager writes it to the
     * named JSON file and answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.action.SAVE", null, this,
                Audio303963_PlaylistManager.class);
        saveIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303963_playlist.json");
        Audio303963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the list from the four track arrays, save it to the JSON file
     * afterwards and broadcast PLAYLIST_EXPANDED. A playlist carrying the id, modes and activity
     * class name is placed in the static slot first. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio303963_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio303963/playlist_786870_592877_303963";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio303963_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303963_track_files);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303963_track_titles);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303963_track_descriptions);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303963_track_types);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303963_playlist.json");
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Requests the saved JSON playlist no older than maxAge milliseconds; the manager answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.action.LOAD", null, this,
                Audio303963_PlaylistManager.class);
        loadIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303963_playlist.json");
        loadIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL when nothing was stored. valueOf
     * never returns null (it throws on an unknown name), so the fallbacks to the playlist, the
     * service and SEQUENTIAL are reached only when getSharedPreferences returns null.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (service != null) {
                mode = service.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same rule for REPEAT_MODE in the same preferences file, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to both lists and persists it. The local list is reshuffled when
     * SHUFFLE is chosen; the service's list is shuffled too when hasSameOrder(playlist) returns
     * false, or when there is no local list. commit writes synchronously, so the next
     * getPlaylistMode sees the new value. Menu calls pass no toast text; the indicator button
     * passes one.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (service != null) {
            serviceList = service.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences preferences =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setRepeatMode, the local list by field, then the
     * indicator and the stored REPEAT_MODE follow.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastText) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Primary tint marks shuffle on and secondary tint off. Only the off and default branches
     * reset the drawable; SHUFFLE keeps whichever image is already set.
     */
    private void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with primary tint, ALL_TRACKS uses the plain
     * repeat icon with primary tint, and OFF uses it with secondary tint.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are driven from the stored modes, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use, with this activity as every listener, and afterwards only
     * swaps in the current playlist. It then scrolls to the row saved by saveListPosition and
     * serves a pending auto-play: track 0 starts only when the service is stopped, or paused on a
     * different playlist, so playback of this same list is not restarted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303963);

                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && (playlist != null) && (service != null)) {
                final boolean incomingPlaylistIsCurrent = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !incomingPlaylistIsCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (RecyclerView.NO_POSITION, -1, becomes 0) together with
     * the playlist's player state name and current index, in this activity's own preferences file,
     * which is separate from the modes file. refreshList reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With a refresh item the spinner starts at once; without one the request is remembered in
     * progressWhenReady, which onCreateOptionsMenu honours and onSaveInstanceState preserves.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears a remembered request even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is holding the same playlist as this screen; service broadcasts,
     * controls and seeking are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        return (service != null) && (playlist != null) && (playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * From API 23 changing system sounds needs WRITE_SETTINGS special access, checked with
     * Settings.System.canWrite; earlier releases are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone when its phone type is anything but PHONE_TYPE_NONE, and also
     * when no TelephonyManager is returned. A non-phone device gets no ringtone menu entry and is
     * refused in setAsSound.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track info view: the title falls back to track_has_no_title, and each of
        // artist, album, year, stream status and description shows its heading, divider line and
        // text only when the value is non-empty, otherwise all three are hidden.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitleView.setText(trackInfoTitle);
                    } else {
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the scroll view knows
                            // the height of the new description.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it is what starts the fetch for
            // pendingTrackInfo. Live streams use StreamMetadataTask, assets an AssetMetadataTask
            // on a file descriptor, anything else CacheMetadataTask with the uri; with no pending
            // item an error runnable is posted instead.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    final String html = audioItem.uri;
                    if (isNewHtml(html)) {
                        // A failed uri is remembered, so the next request for the same stream is
                        // not retried.
                        metadataTask = new StreamMetadataTask(new Audio303963_MetadataListener(this, audioItem));
                        metadataTask.execute(html);
                    } else {
                        // A stream uri equal to lastBadHtml, or a null uri, skips the fetch and
                        // shows the info dialog with empty stream info.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    final TrackInfoListener listener = new Audio303963_TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        metadataTask = new AssetMetadataTask(listener);
                        try {
                            String assetPath = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder sounds and uri a.mp3 open sounds/a.mp3.
                            final String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            final AssetFileDescriptor assetDescriptor =
                                    getAssets().openFd(assetPath);
                            metadataTask.execute(assetDescriptor);
                        } catch (final IOException e) {
                            // If the asset cannot be opened the fetch is abandoned: task and
                            // pending item are cleared first, so a later cancel has nothing to act
                            // on, and Audio303963_ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio303963_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        metadataTask = new CacheMetadataTask(listener);
                        metadataTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio303963_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialogs are created once per id and reused, so per-show content goes in onPrepareDialog. The
     * info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; closing it
     * by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the progress dialog cancels a running fetch and removes the dialog
                // with removeDialog(3), the same way showTrackInfo removes it when a fetch
                // finishes.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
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

    /**
     * Cancels any running metadata fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfo = null;
        service = null;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play always hands this screen's playlist to the service, resuming at its current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    final Intent setPlaylistIntent =
                            new Intent(service.getPlayAction(), null, this, service.getClass());
                    setPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    setPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    startService(setPlaylistIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    final Intent pauseIntent =
                            new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    final Intent stopIntent =
                            new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn to show the new current
                // track.
                if (isPlayingPlaylist()) {
                    final Intent prevIntent =
                            new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent =
                            new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirmation
                // toast.
                final PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // toasted.
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor first, then, only when the adapter has an item at that position and a
     * service exists, hands the playlist to the service and sends play with the track index.
     * Clearing trackTitleView makes the next updateControls reload the title. If the service is
     * not bound, the play intent is also used to bind, and updateControls then runs from
     * onServiceConnected.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
        if ((audioItem != null) && (service != null)) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);
            final Intent playIntent =
                    new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Each menu item's id is the track position and its group id the action, which is how
     * onContextItemSelected reads the choice back. Track info needs a non-null item; the ringtone
     * entry also needs a phone device.
     */
    @Override
    public final void onCreateTrackMenu(
            final ContextMenu menu,
            final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_TRACK_INFO_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(AUDIO_RINGTONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_NOTIFICATION_SOUND_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_ALARM_SOUND_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(AUDIO_SHARE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        // The item id is the track position; -1 means no track, and the whole item goes to the
        // base class.
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Sound choices first need write-settings access: with it the request moves on to
                // the storage check in setWithPermission, without it the user is sent to the
                // system screen and onActivityResult resumes.
                case AUDIO_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(AUDIO_RINGTONE_GROUP_ID, position);
                        } else {
                            requestWriteSettings(AUDIO_RINGTONE_GROUP_ID, position);
                        }
                    }
                    break;
                case AUDIO_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(AUDIO_NOTIFICATION_SOUND_GROUP_ID, position);
                        } else {
                            requestWriteSettings(AUDIO_NOTIFICATION_SOUND_GROUP_ID, position);
                        }
                    }
                    break;
                case AUDIO_ALARM_SOUND_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(AUDIO_ALARM_SOUND_GROUP_ID, position);
                        } else {
                            requestWriteSettings(AUDIO_ALARM_SOUND_GROUP_ID, position);
                        }
                    }
                    break;
                case AUDIO_SHARE_GROUP_ID:
                    // Builds a plain-text share of the track's listening text; a missing playlist
                    // or item is toasted and nothing is started.
                    if (shareTrackEnabled) {
                        Intent forwardIntent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String message = getListeningText(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AccentResolver.getLabel(this, accentColor));
                                }
                                forwardIntent = new Intent(Intent.ACTION_SEND);
                                forwardIntent.setType("text/plain");
                                forwardIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (forwardIntent != null) {
                            startActivity(forwardIntent);
                        }
                    }
                    break;
                case AUDIO_TRACK_INFO_GROUP_ID:
                    // Remembers the track and opens the progress dialog, whose preparation in
                    // onPrepareDialog starts the fetch.
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;
                case AUDIO_CLEAR_CACHE_AND_PLAY_GROUP_ID:
                    // Downloads only remote, non-live tracks. A bound cache service is called
                    // directly; otherwise a DOWNLOAD intent is started, with AUTOPLAY true for
                    // this clear-and-play choice and false for a plain cache.
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isRemote() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                final Intent cacheIntent =
                                        new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case AUDIO_CACHE_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isRemote() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                final Intent cacheIntent =
                                        new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case AUDIO_CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling a download needs the bound cache service; there is no intent path
                    // for it.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case AUDIO_PLAY_TRACK_GROUP_ID:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_PLAY_GROUP_ID:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_PAUSE_GROUP_ID:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track, so a menu on another row cannot pause or stop the
                    // playing one.
                    if ((service != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(service.getPlaylist())) &&
                            playlist.isCurrentIndex(position)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        final Intent pauseIntent =
                                new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case AUDIO_STOP_GROUP_ID:
                    if ((service != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(service.getPlaylist())) &&
                            playlist.isCurrentIndex(position)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        final Intent stopIntent =
                                new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the playing track the service seeks to 0 and, when bound, the cache
                // service's setItemIndex gets 0; for any other track only setItemIndex runs, which
                // needs the cache service. Rows are redrawn only if one of these happened.
                case AUDIO_RESET_GROUP_ID:
                    if ((service != null) && (playlist != null)) {
                        boolean updated = false;
                        if ((playlist.isSamePlaylist(service.getPlaylist())) &&
                                playlist.isCurrentIndex(position)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            updated = true;
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getItemUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemIndex(playlist.getItemUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_DELETE_CACHE_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                final Intent cacheIntent =
                                        new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class result at once, skipping handled =
                    // true.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Second permission step for setting a sound. The kind and position are remembered first
     * because the result arrives later in onRequestPermissionsResult, with the kind itself as
     * request code. If storage permission is missing, a rationale dialog asks first when the
     * platform says so, otherwise the request goes straight out; if it is already held, the sound
     * is set now and the pending pair cleared.
     */
    private void setWithPermission(final int kind, final int position) {
        pendingKind = kind;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio303963.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingKind = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingKind = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        } else {
            switch (kind) {
                case AUDIO_RINGTONE_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_NOTIFICATION_SOUND_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_ALARM_SOUND_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingKind = -1;
            pendingTrack = -1;
        }
    }

    /**
     * First permission step: explains the need for write-settings access, then opens the system
     * screen for this package with request code 50, which onActivityResult handles. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(final int kind, final int trackIndex) {
        pendingKind = kind;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingKind = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingKind = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Names the sound type for messages; any value other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getTypeName(final int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
     * a phone device when the type is a ringtone; each failure is toasted. Passing all,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            final Intent ringtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the control bar from the service. The seek bar is looked up again each time,
     * because onStop drops it, and is enabled only while the service plays this list. For a
     * prepared track its maximum is the duration, position -1 shows 0 and 0:00, the title is
     * reloaded when trackTitleView was cleared, and the one-second ticker starts if playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    final int seekPosition = service.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress, final boolean fromUser) {
                        if (fromUser && (service != null)) {
                            if (isPlayingPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the service is playing this list, play
     * otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles the cache records with files on disk and with playback,
     * returning whether rows need redrawing; onPostExecute then notifies the adapter on the main
     * thread. Cancellation is checked before each track, and onStop cancels a running task.
     */
    final class PlaylistCacheUpdateTask extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean updateAdapter = false;
            if ((playlist != null) && (cacheService != null)) {
                // A downloaded entry counts as valid only when caching is allowed and its file
                // exists; otherwise its downloaded flag is cleared. When queueing is allowed,
                // queued remote non-live tracks are downloaded.
                final boolean connected = ConnectivityUtils.isCachingAllowed();
                final boolean onWifi = ConnectivityUtils.isQueueingAllowed();
                boolean isCurrentTrack = false;
                AudioItem currentItem = null;
                // With a service, the current item is its playing item when it plays this list,
                // else AudioItem.empty(). A PLAYING or STREAMING entry that is not the current
                // track of this list is set to STOPPED, and the current track's entry is set to
                // STREAMING, PLAYING or PAUSED from the service state; a stopped service changes
                // nothing for it.
                if (service != null) {
                    final boolean currentList = playlist.isSamePlaylist(service.getPlaylist());
                    if (currentList) {
                        currentItem = service.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            isCurrentTrack = item.isSameTrack(currentItem);
                            if (cacheService.contains(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean valid = false;
                                    if (connected && (cacheService != null) && (uri != null) &&
                                            (uri.length() > 0)) {
                                        final File file =
                                                new File(cacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        cacheService.setItemFlag(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                if (onWifi && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if (!currentList || !isCurrentTrack) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            if (currentList && isCurrentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (service.isPaused()) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean valid = false;
                                    if (connected && (cacheService != null) && (uri != null) &&
                                            (uri.length() > 0)) {
                                        final File file =
                                                new File(cacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        cacheService.setItemFlag(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updateAdapter;
        }

        @Override
        protected void onPostExecute(final Boolean update) {
            // A result that arrives after cancellation is discarded.
            if (!isCancelled() && update) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Clears the fetch state at once and posts all view work to the handler, so the dialog is
     * built on the handler's thread whichever thread calls this. A null or empty stream info gives
     * the track title alone and blank stream text; otherwise the song title follows two line
     * separators (track Radio, song S gives Radio, two newlines, S) and the stream text lists
     * online or offline from streamStatus, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always blank; showDialog(2) then fills the views through
     * onPrepareDialog.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    final String newline = System.getProperty("line.separator");
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                ((streamInfo.streamStatus != 0) ? getString(
                                        R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Carries the service's current track over to the new playlist before handing it to the service.
    private void syncServicePlaylist(final Playlist newList) {
        // Does nothing without a service or list. When the service list is neither equal to the
        // playlist field nor the same playlist as newList, the method returns before touching the
        // service. Otherwise the service list's index is kept if it still points at the service's
        // current item, else newList is searched for that item and then its uri: a stale index 3
        // with the item found at 5 sets 5, while -1 leaves newList's index alone. The player state
        // is copied before the service gets newList; with no service list newList is handed over
        // directly.
        if ((service != null) && (newList != null)) {
            final Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.trace();
                if (!serviceList.equalsPlaylist((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), service.getCurrentItem())) {
                        final AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = service.getPlayerState();
            }
            service.setPlaylist(newList);
            service.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so rapid taps replace its text instead of queueing messages; empty text
     * shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False for null, so a live stream without a uri never starts a fetch; otherwise true unless
     * the uri equals the remembered lastBadHtml.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The parameter shadows the accentColor field. -1 takes the primary text color of the toolbar
     * theme, keeping the current color when the theme attribute does not resolve; any other value
     * is used directly. The secondary color is derived from the theme and the primary, or equals
     * the primary without a theme. Buttons, title and times get the primary tint and the mode
     * indicators the secondary, which updateShuffleIndicator and updateRepeatIndicator later
     * adjust.
     */
    private void applyToolbarColors(final int accentColor) {
        if (accentColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title can be restored later; the
     * view is looked up lazily and cached until onStop or playTrack clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ((trackTitleView == null)) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up once and cached; the blink timer also reads this field.
     */
    private void setCurrentTime(String time) {
        if ((currentTimeView == null)) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if ((totalTimeView == null)) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. STATE_CHANGED
     * names a PlayerState, and valueOf throws on a null or unknown name. Each state adjusts title,
     * buttons, seek bar and the blinking time, and the rows are then redrawn so they show the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    switch (PlayerState.valueOf(stateName)) {
                        // Preparing resets the bar to 0:00, shows pause and starts the blink while
                        // the track loads.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        // Stopped resets position and shows play; the title is blanked unless it
                        // already shows no_track.
                        case Stopped:
                            if ((seekBar == null)) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when missing.
                    if (seekBar != null) {
                        final int seekPosition =
                                intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty now-playing text becomes no_track; non-empty text is blanked while the
                    // player is stopped and the title is not already no_track, so a stopped player
                    // does not show a stale track name.
                    String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((service != null) &&
                                (service.getPlayerState() == PlayerState.Stopped)) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                    // Errors replace the title; a missing message leaves it alone.
                    final String message = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies manager results. For LOADED and EXPANDED, setList is decided before the playlist
     * field is replaced, because it compares the service's list against the old one: the service
     * gets the new list afterwards only if it had no list or was playing the old one. The
     * manager's list is then adopted, the stored modes re-applied, the service synced and the rows
     * redrawn; a load also re-saves, refreshes the controls and stops the blink for a paused
     * player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setList = (service != null);
                if (setList) {
                    final Playlist serviceList = service.getPlaylist();
                    setList = ((serviceList == null) || serviceList.isSamePlaylist(playlist));
                }
                final RepeatMode repeatMode = getRepeatMode();
                final PlaylistMode playlistMode = getPlaylistMode();
                final Playlist p = Audio303963_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (setList) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    updateControls();
                    if ((service != null) && isPlayingPlaylist() &&
                            (service.getPlayerState() == PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the track arrays are expanded instead, which also saves
                // the result.
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setList = (service != null);
                if (setList) {
                    final Playlist serviceList = service.getPlaylist();
                    setList = ((serviceList == null) || serviceList.isSamePlaylist(playlist));
                }
                final RepeatMode repeatMode = getRepeatMode();
                final PlaylistMode playlistMode = getPlaylistMode();
                final Playlist p = Audio303963_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (setList) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303963.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; valueOf throws on an unknown status
                    // name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}

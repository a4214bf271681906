/*
 * Drives a playlist audio player screen. The screen shows the tracks in a list, with play, pause,
 * previous and next buttons, a seek bar, shuffle and repeat toggles, a track-info dialog, and
 * per-track menu actions to share a track or set it as a ringtone, notification or alarm sound.
 * Taps become intents or calls to a bound AudioService, and the service's broadcasts come back
 * through AudioServiceReceiver to redraw the controls. Playlist loading and expansion run in a
 * separate playlist manager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * `playlist`. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters.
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

/**
 * Serves as the click listener for the player buttons and as the track-selected and track-menu
 * listener for the PlaylistAdapter rows, so every user action on the screen arrives through
 * methods of this activity.
 */
public class Audio303938 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string array, read from
        // resources each time this is called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type; the activity title for analytics comes from the string resource in
        // the next method.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303938_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which must contain the recycler, seekbar, time and title
        // views that later lookups expect; most lookups tolerate their absence, but the recycler
        // view does not.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts onto this screen's controls: player state changes,
     * position ticks, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's own
            // playlist, so playback of another playlist never moves this screen's seek bar or
            // title.
            if (!isPlayingPlaylist()) {
                return;
            }
            // Enum valueOf throws on a null or unknown state name, so the service must always send
            // the STATE extra with an exact PlayerState constant name.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        // The paused blink may have left the time label hidden, so the blink stops
                        // and the label is forced visible.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no-track text; that text is kept on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Entering Preparing shows the incoming track's title at once and switches
                        // to the pause button before any audio plays, with the clock back at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads the new duration and position and, while the service
                        // reports playing, schedules progressUpdater to tick the bar each second.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // A pause shows the play button and starts the blink timer, which toggles
                        // the current-time label's visibility until another state stops it.
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after each state change so the adapter can show the new state
                // on the current row; recyclerView is assumed non-null because onCreate sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the bar and the label; the bar's maximum was set to
                    // the service duration in updateSeekBar, so both share one unit.
                    int seekPosition = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Otherwise, while the service is
                // stopped and the title shows anything else, the new text is replaced by an empty
                // string, so a stopped player ends with a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reacts to the playlist manager service: adopts loaded or expanded playlists, asks for
     * expansion when nothing saved could be loaded, and stops the refresh spinner when expansion
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playCurrent, computed just above before the swap, is true when the service has no
            // playlist or is on the playlist being replaced; only then does the service receive
            // the new one.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Switch the current playlist and resync the UI.
                boolean playCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences before the swap, so the incoming playlist
                // takes the user's current shuffle and repeat choice instead of whatever it was
                // saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // The manager passes the playlist through a static field, not through the intent;
                // null means there is nothing to adopt and the screen keeps its current list.
                Playlist newPlaylist = Audio303938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncPlaylist runs before the adapter refresh, so the new list already
                    // carries the service's current index and player state when the rows are
                    // drawn.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist, with the modes just applied, is handed back to the
                    // manager's SAVE action so the stored file matches what is on screen.
                    savePlaylist();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service does not broadcast again after a swap, so the blink
                    // restarts here to keep the paused look.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //  Fetch the playlist.
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  Switch the current playlist and resync the UI.
                boolean playCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same swap as for a loaded playlist, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio303938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not an expanded playlist was returned.
                hideRefreshItem();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names a PlaylistStatus constant; valueOf throws if the manager sends any
                // other text.
                String status = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion changes the screen, by stopping the spinner;
                        // other errors are ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheConnection; while null, the cache menu actions fall back to sending intents
     * to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet chosen; onCreate replaces it with the default accent index, which then
     * labels the share text fallback.
     */
    int accentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. After binding it may be replaced by the service's own copy when
     * both have the same identity, so both sides then move one shared current index.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both start equal and are recomputed by applyToolbarColors from the theme or from the toolbar
     * swatch; active colors the main controls, inactive the off state of the shuffle and repeat
     * indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These views are looked up lazily and cached; seekBar and trackTitleView are nulled in onStop
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set when the spinner was asked for before the options menu existed; onCreateOptionsMenu
     * reads it and starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; only expandable playlists set it, and it is saved across
     * recreation.
     */
    private boolean needRefresh;

    /**
     * Last text passed to setTrackTitle, saved in the bundle so the title survives recreation even
     * when the view was missing.
     */
    private String statusText;

    private boolean retained;
    /**
     * True when the track arrays contain tracks that must be expanded; it decides between loading
     * through the manager and building the list straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Menu item whose action view is expanded as a spinner during expansion; null before the menu
     * is built or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * State of the track-info dialog, written to the bundle in onSaveInstanceState and read back
     * in onCreate so an open dialog or a running fetch survives rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null in a restored bundle makes onCreate load the
     * playlist right away.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Managed dialog ids for showDialog: 2 is the finished info dialog, 3 the progress dialog
     * whose prepare step starts the fetch.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GET_TRACK_INFO_ID = 3;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog each time the info dialog is shown.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Compared by isNewHtml against a stream URI; when they are equal no stream metadata fetch is
     * started and empty stream info is shown instead. Declared volatile so writes from another
     * thread are visible here.
     */
    volatile String lastBadHtml;

    /**
     * Keys in the activity's own preferences: list scroll position, player state name and current
     * track index, written by savePlaylistPosition.
     */
    private static final String POSITION = "listIndex";
    private static final String STATE = "playerState";
    private static final String TRACK = "currentTrack";
    /**
     * Keys in the shared AudioActivity preferences file that hold the repeat and shuffle choices
     * across launches.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STARTUP_ID = "786870_592877_303938";
    /**
     * Playlist identity strings built from STARTUP_ID; ANDROMO_PLAYLIST is the id given to every
     * playlist built here.
     */
    private static final String PLAYLIST_ID = "playlist_" + STARTUP_ID;
    /**
     * File names handed to the cache service and to the playlist manager's load, save and expand
     * actions.
     */
    private static final String CACHE_FILE = "Audio303938_cache.dat";
    private static final String PLAYLIST_FILE = "Audio303938_playlist.json";
    private static final String ANDROMO_PLAYLIST = "Audio303938/" + PLAYLIST_ID;

    //  Save/restore state.
    private static final String INTENT_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INTENT_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INTENT_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INTENT_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INTENT_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String INTENT_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INTENT_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INTENT_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INTENT_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INTENT_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INTENT_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INTENT_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INTENT_STATUS_TEXT = "StatusText";
    private static final String INTENT_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Holds the menu request and track while a permission or write-settings dialog is out; -1 in
     * both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes 1, 2 and 3 each select a sound type (ringtone, notification, alarm) once the
     * write-storage permission is granted; all three ask for the same permission.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 2;
    private static final int WRITE_EXTERNAL_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each context-menu item uses its group id to pick the action and its item id to carry the row
     * position.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int RESUME_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int START_FROM_BEGINNING_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int DELETE_CACHED_FILE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * One toast is reused, so quick taps on shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * Bound service reference, set on connection and nulled in onDestroy; many methods check it
     * for null because taps can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService while a bind is already pending; onStop clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches read by the track context menu and the options menu; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Static helper shared by all instances, used only to test whether the material theme is
     * enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Lower-cases "Audio" and appends a suffix, so it always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Links the activity to AudioService and reconciles the two playlists when the binding is
     * made.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef, so the
            // service must bind with that binder type.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service gives no new state broadcast, so the blink starts here.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //  Adopt the service's copy of the same playlist and resync the UI.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same identity means the activity adopts the service's object, so the
                        // current index and state shown come from the player. A different
                        // non-empty service playlist is left alone, and this screen stays detached
                        // from playback.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is a PlaylistAdapter created by refreshPlaylistView; it may
                        // still be null if no playlist was built yet.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    //  Reflect local playlist in service.
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist takes the local one, with start
                    // position 0 and autoplay off, so nothing starts playing by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                //  Start from the first track when a refresh is pending.
                if (refreshPending) {
                    // playTrack sends a play intent for index 0 and clears the flag, so the first
                    // track starts only once.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are redrawn from the stored preferences, not from the service.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private boolean blinkOn = false;
    /**
     * While paused, each tick flips the current-time label between visible and invisible; stop
     * callers set it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flips the flag after each tick so the next tick does the opposite.
                blinkOn = (blinkOn ? false : true);
            }
        }
    });
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the bar and label from the service's position, then reposts itself after one second
     * only while the service reports playing, so the ticks stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Syncs the seek bar with the service: always looks the bar up again, enables it only when the
     * service plays this playlist, and when the player is prepared sets max, progress, both times
     * and the user-seek listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, after onStop or playTrack, is taken as the signal to
                    // fetch the title from the service again.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // Duration -1 means unknown and shows 0:00 as the total.
                    if (duration != -1) {
                        String total_time = TimeFormat.format(duration);
                        setTotalTime(total_time);
                    } else {
                        String total_time = "0:00";
                        setTotalTime(total_time);
                    }
                    // Starts the one-second updater; each further call while playing posts another
                    // one.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call. A user drag seeks only while the service plays this
                // playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button choice follows the service's own playing flag.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Disabled because the service is missing or plays another playlist; the bar then
                // cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and the service plays this
     * playlist. For example, playing=true with another playlist still shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean matches_playlist = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (matches_playlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (matches_playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then gets a playlist in
     * one of three ways: wait for a busy manager, ask the manager to load a saved list, or build
     * one straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303938_activity_title);
        // The controls come from a ViewStub; with NO_ID the inflated root keeps the id from its
        // own layout instead of taking one from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View voicesView = musicControls.inflate();
            if (voicesView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so they are looked up only when null; all buttons
        // send clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used later without null checks, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a restored bundle holds a track whose info was being fetched; it
        // forces an immediate playlist load below.
        boolean need_track_info = false;
        if (accentColor == -1) {
            accentColor = AccentResolver.getDefaultIndex(this);
        }
        // A null bundle means a fresh start, so all track-info fields keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INTENT_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INTENT_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(INTENT_GETTING_TRACK_INFO);
            need_track_info = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(INTENT_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INTENT_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INTENT_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INTENT_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INTENT_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INTENT_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INTENT_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INTENT_STATUS_TEXT);
            // The restored title is shown at once, before the service connects and sends a new
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(INTENT_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(INTENT_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INTENT_PLAYLIST_IS_EXPANDABLE);
        }
        // Cleared on every create, so a pending track-0 start never carries over.
        refreshPending = false;
        // While the manager is loading or expanding, nothing is loaded here: its broadcast brings
        // the playlist.
        if (!Audio303938_PlaylistManager.isLoadingOrExpanding(this)) {
            // Each branch below sets playlistExpandable, which onRestart and onStop read later.
            playlistExpandable = Playlist.hasExpandableTracks(this,
                R.array.Audio303938_track_types,
                R.array.Audio303938_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                //  Reload the saved playlist at most once a day, or right away
                //  when track info is being shown or fetched.
                loadPlaylist((showingTrackInfo || need_track_info
                    ? 0L
                    : 86400000L));
            } else {
                //  Build the playlist from the resource arrays.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Every built playlist uses the same id, which the isSamePlaylist checks against
                // the service's playlist depend on.
                playlistBuilder.playlistId = ANDROMO_PLAYLIST;
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio303938_track_files,
                    R.array.Audio303938_track_titles,
                    R.array.Audio303938_track_descriptions,
                    R.array.Audio303938_track_types);
                // The modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playlistMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter with the new playlist and scrolls to the saved position.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flags are computed only on a fresh start;
            // after recreation the values restored from the bundle stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio303938_track_types,
                    R.array.Audio303938_track_files);
            }
            // The menu does not exist yet, so showRefreshItem only sets startProgressWhenReady,
            // and the spinner starts once the menu is built.
            if (Audio303938_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Initialize ads.
        LinearLayout content_ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the contentAdLayout container found above.
        AdManager.loadContentAd(this, content_ad);
        // Stores the current display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies colors.
        applyToolbarColors(-1);
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist (long max_age_millisecs) {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.action.LOAD", null, this, Audio303938_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Caches the time view on first use and does nothing when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes button taps. Play, pause and stop are sent to the service as intents; previous and
     * next go through the service only when it plays this playlist. The two indicators cycle the
     * modes, store them and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                // Each play tap hands the current playlist to the service and starts it at the
                // playlist's current index, or 0 without a playlist. A tap before the service is
                // bound does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio303938.this, audioService.getClass());
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() :  0));
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    Audio303938.this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio303938.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio303938.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio303938.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without playback of this list, only the local current index moves and the
                    // rows are redrawn; nothing starts playing.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio303938.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Two-state toggle: sequential becomes shuffle, and shuffle becomes sequential.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Three-state cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Called by the adapter when a row is tapped; negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            Audio303938.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row, using the row position as each item's id so
     * onContextItemSelected can find the track. Entries for ringtone, notification, alarm and
     * share follow the enable flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Resumes a sound request after the user returns from the write-settings screen. The result
     * code is ignored; the permission is read again, and only when it is granted and a request is
     * pending does the flow go on to the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Runs the action picked from a row's menu: the group id names the action and the item id is
     * the row position. Items with id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem dItem = playlist.getItem(position);
                        // Downloads apply only to remote tracks that are not live streams. A bound
                        // cache service is called directly; otherwise the request is sent as an
                        // intent, with the autoplay extra true here and false for a plain
                        // download.
                        if (dItem != null && dItem.isRemote() && !dItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(dItem.uri, false, true);
                            } else {
                                intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", dItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            Audio303938.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem dItem = playlist.getItem(position);
                        if (dItem != null && dItem.isRemote() && !dItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(dItem.uri, false, false);
                            } else {
                                intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", dItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cItem = playlist.getItem(position);
                        // Cancelling needs the cache service bound; without it nothing happens,
                        // unlike download and delete, which fall back to intents.
                        if (cItem != null) {
                            audioCacheService.cancelDownload(cItem.uri);
                        }
                    }
                    break;
                case DELETE_CACHED_FILE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem dItem = playlist.getItem(position);
                        if (dItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(dItem.uri);
                            } else {
                                intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", dItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    // Setting a sound is two steps: first write-settings access, through a system
                    // screen if needed, then write-storage permission. Each step remembers the
                    // request code and position so the flow can go on after the user answers.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(READ_EXTERNAL_STORAGE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettings(READ_EXTERNAL_STORAGE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(WRITE_EXTERNAL_STORAGE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(WRITE_EXTERNAL_PERMISSION_CODE, position);
                        } else {
                            requestWriteSettings(WRITE_EXTERNAL_PERMISSION_CODE, position);
                        }
                    }
                    break;
                case SHARE_CONTEXT_MENU_GROUP_ID:
                    // Shares a plain-text description of the chosen track; a missing playlist or
                    // track gives a toast and no share.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String nowPlaying = getNowPlayingText(track);
                                // Falls back to a listening-to text built from the accent label
                                // when the track text is empty.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AccentResolver.getLabel(this, accentColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Both track types take the same path: the item is stored and the
                            // progress dialog opens, and onPrepareDialog then starts the fetch
                            // that suits the type.
                            if (track.trackType.isLiveStream()) {
                                trackInfoItem = track;
                                showDialog(DIALOG_GET_TRACK_INFO_ID);
                            } else {
                                trackInfoItem = track;
                                showDialog(DIALOG_GET_TRACK_INFO_ID);
                            }
                        }
                    }
                    break;
                case START_FROM_BEGINNING_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // A restart needs the service to be on this playlist with this row as its
                        // current track. Then playback seeks to 0 and the cached resume index is
                        // reset; for any other row only the cached index is reset.
                        boolean restart = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (restart) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PLAY_CONTEXT_MENU_GROUP_ID:
                    playTrack(position);
                    getAnalyticsEventName();
                    Audio303938.this.getActivityTitleForAnalytics();
                    break;
                case RESUME_CONTEXT_MENU_GROUP_ID:
                    playTrack(position);
                    getAnalyticsEventName();
                    Audio303938.this.getActivityTitleForAnalytics();
                    break;
                case PAUSE_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's current track of this playlist;
                        // for any other row they do nothing.
                        boolean pause = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (pause) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio303938.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean stop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (stop) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio303938.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);
        // True tells the framework the menu item was consumed.
        return true;
    }

    /**
     * Creates the two managed dialogs: the filled track-info dialog and the indeterminate progress
     * dialog shown while metadata is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialog_type) {
        Dialog dialog;
        switch (dialog_type) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being shown
                        // again after recreation, since the flag is saved in the bundle.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds it anew. With no running task the dialog closes but is
                        // not removed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialog_type);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar or removed, and the refresh
     * item is kept only when needRefresh is set; a spinner requested before this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set only when the item is kept, and nulled otherwise, so showRefreshItem
        // and hideRefreshItem never touch a removed item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels the metadata fetch with interruption and drops the service reference; the info item
     * is cleared so nothing refers to the old screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu: refresh, the repeat and shuffle submenus, share, stop and
     * go-to-current-track. Items not marked handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list scroll position is stored before expanding, so refreshPlaylistView can
                // scroll back to it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                Audio303938.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
                // Shuffle choices below always apply but are not marked handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share: {
                String nowPlaying = "";
                // With a prepared player the text comes from the service. For title T and a remote
                // item with uri U it becomes the listening-to text for T, a space, then U. A title
                // equal to the no-track text is left out.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audio.uri;
                    }
                } else {
                    // Without a prepared player the playlist's current track is described instead,
                    // when it has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem now = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(now);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AccentResolver.getLabel(this, accentColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio303938.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Stores the list scroll position, player state and current index each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retained = false;
    }

    /**
     * Fills a managed dialog just before it is shown. For the info dialog, each section is shown
     * only when its text is non-empty. For the progress dialog, this step starts the metadata
     * fetch that suits the track type.
     */
    @Override
    protected void onPrepareDialog(int dialog_type, Dialog dialog) {
        super.onPrepareDialog(dialog_type, dialog);
        switch (dialog_type) {
            case DIALOG_TRACK_INFO_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the no-title text instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream statistics and description follow one rule:
                    // heading, divider and text are shown together when the text is non-empty,
                    // otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                //  Restore the saved scroll position once laid out.
                                scrollView.post(new Runnable() {
                                    // Posted so the scroll runs after layout; a scroll done
                                    // earlier would be lost. The value is restored from the
                                    // bundle, or 0 for a fresh dialog.
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO_ID: {
                // The fetch is chosen by track type. A live stream whose uri is new gets a stream
                // fetch, and one equal to lastBadHtml shows empty stream info at once. An asset is
                // opened from the app's assets; any other track goes through the cache task.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // This check lets a stream uri already recorded in lastBadHtml skip the
                        // network fetch.
                        if (isNewHtml(item.uri)) {
                            Audio303938_MetadataListener taskListener = new Audio303938_MetadataListener(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(taskListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        Audio303938_TrackInfoLoadedListener taskListener = new Audio303938_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
                            metadataTask = assetTask;
                            try {
                                // The playlist folder, when non-empty, is prefixed to the asset
                                // path, so folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // When the open fails, the progress dialog gives way to the item's
                                // title and description through the handler, after this prepare
                                // call has returned.
                                ex.printStackTrace();
                                // Clearing both references means the progress dialog's cancel
                                // listener no longer sees a running task.
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio303938_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            CacheMetadataTask cacheTask = new CacheMetadataTask(taskListener);
                            metadataTask = cacheTask;
                            cacheTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to describe, the progress dialog is removed right after this
                    // call, with a toast.
                    if (handler != null) {
                        // The runnable is posted, so it runs after the dialog being prepared has
                        // appeared.
                        handler.post(new Audio303938_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu is shown; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //  Set the playlist mode menu.
        MenuItem mode_item = menu.findItem(R.id.shuffle_mode);
        if (mode_item != null) {
            SubMenu mode_sub_menu = mode_item.getSubMenu();
            if (mode_sub_menu != null) {
                Playlist.PlaylistMode mode = getPlaylistMode();
                int item_id = (mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                mode_item = mode_sub_menu.findItem(item_id);
                if (mode_item != null)
                    mode_item.setChecked(true);
            }
        }
        //  Set the repeat mode menu.
        mode_item = menu.findItem(R.id.repeat_mode);
        if (mode_item != null) {
            SubMenu mode_sub_menu = mode_item.getSubMenu();
            if (mode_sub_menu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int item_id;
                switch (mode) {
                    case OFF:
                        item_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                    default:
                        item_id = R.id.repeat_mode_off;
                        break;
                }
                mode_item = mode_sub_menu.findItem(item_id);
                if (mode_item != null)
                    mode_item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist the ads refresh and the manager's last status picks the
     * step. EXPANDED expands again, SAVED reloads a file up to a day old, and any other status
     * reloads only when no playlist is held.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expansion = Audio303938_PlaylistManager.readStatus(this);
            if (expansion == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expansion == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            } else if (playlist == null) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and title state read back in onCreate. The info item is stored only when a
     * fetch is pending, and the scroll position only while the info dialog is shown, so otherwise
     * it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable(INTENT_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(INTENT_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(INTENT_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Read from the live scroll view at save time, so the restored dialog opens at
                    // the same place.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(INTENT_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(INTENT_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INTENT_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INTENT_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INTENT_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INTENT_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INTENT_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INTENT_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(INTENT_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(INTENT_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INTENT_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service once and registers the three receivers. Each receiver field is
     * nulled in onStop, so every start registers fresh receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when it is not running.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        // Usually runs before the binding completes, so the bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds, unregisters the receivers, cancels the cache sync task and drops
     * cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is saving already.
        if (playlistExpandable && !Audio303938_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads activity fields in the background, so it is cancelled before the
        // service and cache references stop being updated.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        // Collapses any spinner and clears the pending-spinner flag, so the refresh indicator does
        // not carry over to the next start.
        hideRefreshItem();
    }

    /**
     * Receives colors taken from the toolbar image; -1 means that color is missing. A dark color
     * tints the controls' background, and the light one becomes the active color.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMuted, int lightVibrant) {
        if (darkMuted != -1) {
            toolbarColor = darkMuted;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null)
                linear.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(lightVibrant);
    }

    /**
     * Recolors the player controls. Active comes from the swatch, or from the toolbar theme's
     * primary text color when the argument is -1. Inactive is the theme's secondary text color
     * derived from active, or equals active when the theme attribute is missing.
     */
    private void applyToolbarColors(int lightVibrant) {
        if (lightVibrant == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            activeColor = lightVibrant;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The indicators start with the inactive color; updateShuffleIcon and updateRepeatIcon
        // later switch them to active for modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text for one track, then wraps it in the listening-to string. For title A,
     * album B, empty year, artist C and remote uri U the inner text is "A (B, C) U". With no title
     * only the uri is used, and a null item gives an empty inner text.
     */
    private String getNowPlayingText(AudioItem audio) {
        String nowPlaying = "";
        if (audio != null) {
            nowPlaying = audio.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = audio.album;
                String year = audio.year;
                String comment = audio.artist;
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);
                boolean has_comment = (comment != null && comment.length() > 0);
                // Parentheses appear only when at least one of album, year and artist is
                // non-empty, and the present parts are joined with ", " in that order.
                if (has_album || has_year || has_comment) {
                    nowPlaying += " (";
                    if (has_album) {
                        nowPlaying += album;
                        if (has_year) {
                            nowPlaying += ", " + year;
                        }
                        if (has_comment) {
                            nowPlaying += ", " + comment;
                        }
                    } else if (has_year) {
                        nowPlaying += year;
                        if (has_comment) {
                            nowPlaying += ", " + comment;
                        }
                    } else if (has_comment) {
                        nowPlaying += comment;
                    }
                    nowPlaying += ")";
                }
                if (audio.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audio.uri;
                }
            } else {
                String url = audio.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audio.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Runs the sound request once write-storage permission is granted. Without it, the request and
     * track are kept as pending and a request is made, with an explanation dialog first when the
     * platform asks for one; the answer returns in onRequestPermissionsResult.
     */
    private void checkStoragePermission(final int requestCode, final int index) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            pendingRequestCode = requestCode;
            pendingTrackIndex = index;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio303938.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The request code selects the sound type: 1 ringtone, 2 notification, 3 alarm. The
            // pending values are cleared because the request is finished.
            switch (requestCode) {
                case READ_EXTERNAL_STORAGE_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_PERMISSION_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a pending sound request after the permission prompt, using pendingTrackIndex for
     * the track. An empty result array counts as a denial, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXTERNAL_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API 23 there is no separate write-settings permission, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * app package. The request stays pending until onActivityResult reads the permission again;
     * Cancel, back or an outside tap clears it.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone has a phone radio. Each failure shows its own
     * toast; otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int index, int sound_type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audio = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audio != null) {
                    if (audio.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && sound_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE", sound_type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by this screen to display names; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName (int sound_type) {
        String sound_type_name = "";
        switch (sound_type) {
            case RingtoneManager.TYPE_RINGTONE:
                sound_type_name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound_type_name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sound_type_name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound_type);
        }
        return sound_type_name;
    }

    /**
     * statusText is updated even when the view is missing, so the bundle still saves the latest
     * title.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Treats the device as having a phone unless the telephony service reports no phone type; a
     * missing telephony service counts as having one.
     */
    private boolean hasTelephony() {
        boolean has_telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has_telephony = false;
        }
        return has_telephony;
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache path
     * the service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs in the background and brings the cache service's entries for this playlist in line with
     * the player and the files on disk; it returns whether anything changed so the list can be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * The owning activity; it must be set before execute, because doInBackground reads its
         * playlist and services without a null check on it.
         */
        Audio303938 audio;

        @Override
        protected Object doInBackground(Object... objects) {
            boolean modified = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (audio.playlist == null || audio.audioCacheService == null)
                return new Boolean(modified);

            // Connectivity decides two things: whether cached files may count as present, and
            // whether queued downloads may start.
            boolean do_cache = ConnectivityUtils.isCachingAllowed();
            boolean do_queue = ConnectivityUtils.isQueueingAllowed();
            Playlist service_list = null;
            AudioItem service_audio = null;
            boolean is_playlist_item = false;
            if (audio.audioService != null) {
                service_list = audio.audioService.getPlaylist();
                is_playlist_item = audio.playlist.isSamePlaylist(service_list);
                // For another playlist an empty item is compared instead, so no row here matches
                // as now playing.
                if (is_playlist_item) {
                    service_audio = audio.audioService.getCurrentItem();
                } else {
                    service_audio = AudioItem.empty();
                }
                int size = audio.playlist.size();
                // Checked on each pass so a cancel in onStop ends the scan early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean now_playing = item.isSameTrack(service_audio);
                        if (audio.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                            //  Check for deleted cache files.
                            if (cacheItem.downloaded) {
                                // A downloaded entry keeps its flag only while caching is allowed
                                // and the file still exists. With caching disallowed, for example,
                                // every downloaded entry loses its flag.
                                boolean not_deleted = do_cache && audio.isCachedFileAvailable(uri);
                                if (!not_deleted) {
                                    //  Disassociate this item from an (absent) file.
                                    audio.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            //  Queue items that were waiting for a download slot.
                            if (do_queue && cacheState == CacheItem.CacheState.QUEUED) {
                                // Queued entries start downloading again only for remote tracks
                                // that are not live streams, the same rule the download menu uses.
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    audio.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (!is_playlist_item || !now_playing)) {
                                //  Stop items that were playing but do not according to
                                //  AudioService.
                                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                // Entries marked playing or streaming that are not the service's
                                // current track of this playlist are set to stopped.
                                modified = true;
                            }
                        }
                        // The now-playing entry gets STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves its status as it was.
                        if (is_playlist_item && now_playing) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                //  AudioService is dead -- clean up.
                int size = audio.playlist.size();
                // With no service, only the downloaded flags are checked against the files on
                // disk.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (audio.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean not_deleted = do_cache && audio.isCachedFileAvailable(uri);
                                if (!not_deleted) {
                                    audio.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        /**
         * Redraws the list only when the scan changed an entry and the task was not cancelled; a
         * null recycler view or adapter is skipped.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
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

    //  AudioCache.

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connects to the cache service and asks it to use this screen's cache file. On disconnect
        // only the flags and the binder are cleared; audioCacheService keeps its last reference.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCache cacheBinder;

    //  Track info.

    void showTrackInfo (final AudioItem item, final StreamInfo streamInfo) {
        // Shows the finished info dialog for a track. The task references are cleared at once so a
        // late cancel does nothing, and the UI work is posted to the main-thread handler so
        // callers on any thread can use it. The progress dialog is removed first, so the two never
        // overlap.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    setTrackInfoText(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri. Otherwise true whenever the uri differs from lastBadHtml, so with
     * lastBadHtml null every stream uri counts as new.
     */
    private boolean isNewHtml (String html) {
        boolean is_new = false;
        if (html != null) {
            is_new = (!html.equals(lastBadHtml));
        }
        return is_new;
    }

    /**
     * Fills the info fields from the track and any stream info. Artist, album and year are always
     * cleared, so their sections stay hidden for every track.
     */
    private void setTrackInfoText (AudioItem item, StreamInfo info) {
        // Identity comparison with the shared empty instance. With real info the title is the
        // track title, two line breaks and the song title; with no song title it is the track
        // title alone.
        if (info != null && info != StreamInfo.empty()) {
            String line_separator = System.getProperty("line.separator");
            String title = info.getSongTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A stream status of 0 shows the offline text; any other value shows online.
            String live_status = (info.streamStatus != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline));
            trackInfoShoutcast = live_status + (line_separator)
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + (line_separator)
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + (line_separator)
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + (line_separator)
                + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //  Playlist expansion and resizing.

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist has the same identity as the activity's; most
        // controls use this to decide whether they act on playback or only on the list.
        boolean match = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return match;
    }

    //  Carries the service's current track over to a reloaded playlist and hands it to the service.
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist. When the service has no
        // playlist, the new one is given to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service already holds the activity's current playlist, the index
                // carry-over is skipped. If the service plays a playlist with another identity,
                // the method returns without handing anything over.
                if (!servicePlaylist.equalsPlaylist((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it still points at its current item.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by uri; -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so the rows can show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to build the track list from the resource arrays and save it
     * afterwards. The manager's current playlist is set first to a list with only the id, source,
     * modes and class name. The reply is PLAYLIST_EXPANDED or ERROR, and the spinner shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303938_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = ANDROMO_PLAYLIST;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio303938_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303938_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303938_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303938_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303938_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners; later
     * calls only swap its playlist. It then scrolls to the saved list position and, when a refresh
     * is pending, starts track 0 if the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio303938));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int lastViewed = prefs.getInt(POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastViewed);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the player state name
     * and current index. commit writes synchronously, so the values are on disk when onPause
     * returns; the playlist's player state must not be null.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listViewIndex == RecyclerView.NO_POSITION)
                listViewIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(POSITION, listViewIndex);
                    if (playlist != null) {
                        editor.putString(STATE, playlist.playerState.name());
                        editor.putInt(TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the spinner at once if the menu item exists; otherwise it sets startProgressWhenReady
     * so onCreateOptionsMenu starts it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when present and always clears the deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the playlist's current index, then starts the service on that track, but only when the
     * adapter has an item at the index and the service is known. The title view is dropped so
     * updateSeekBar reads the new title; when not bound, the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio303938.this, audioService.getClass());
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The manager receives the playlist through its static current-playlist field before the SAVE
     * intent starts, so the save writes exactly the list held now.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303938.PlaylistManager.action.SAVE", null, Audio303938.this, Audio303938_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio303938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored preference wins and defaults to OFF when absent; valueOf throws on an unknown
     * stored name. The playlist, service or OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode_text = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_text);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;

    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode; the default is SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode_text = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(mode_text);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;

    }

    /**
     * Applies a shuffle mode to the local list and the service's list, stores it and shows the
     * optional toast. Turning shuffle on reshuffles the local list. The service's list is
     * reshuffled only when there is no local list or its order differs from the local one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String text) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist service_list = null;
        if (audioService != null) {
            service_list = audioService.getPlaylist();
        }
        if (service_list != null) {
            service_list.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null
                ? !service_list.hasSameOrder(playlist) : true)) {
                service_list.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Shuffle keeps the current drawable and uses the active color; sequential and any other mode
     * reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored preference
     * in that order. The menu passes null text, so no toast is shown for it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active color, while
     * OFF and unknown modes use the plain drawable with the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one toast, created on first use, and skips null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The parent screen counts as reachable only when the material theme is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = activityHelper.isThemeEnabled(this, "material");
        return reachable;
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

}

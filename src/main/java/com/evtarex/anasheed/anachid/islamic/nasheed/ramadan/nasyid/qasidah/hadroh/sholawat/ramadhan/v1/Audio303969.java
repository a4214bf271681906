/*
 * Shows a list of audio tracks and drives a bound AudioService that plays them, mirroring its
 * state in a control bar with play, pause, previous, next, seek, shuffle and repeat controls. The
 * playlist is either built directly from four array resources or, when the tracks need expanding,
 * loaded, expanded and saved by a playlist-manager service that hands results back through a
 * static slot and broadcasts. onStart binds the player service and registers three receivers. The
 * service connection and the receivers reconcile the activity's playlist with the service's, and
 * onStop saves, unbinds and unregisters. A per-track context menu sets ringtone, notification or
 * alarm sounds through a write-settings then storage-permission chain, shares track labels, shows
 * a metadata dialog and manages the download cache. Shuffle and repeat modes persist in
 * SharedPreferences.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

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

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AndromoActivity.ActivityHelper;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioService.PlayerState;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.CacheItem.CacheState;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistBuilder;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistMode;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistSource;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.RepeatMode;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

public class Audio303969 extends AndromoActivity implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener, View.OnClickListener {

    /**
     * Builds the event name by lowercasing "Audio" and appending a suffix, so the result is
     * "audio_event".
     */
    private static String getEventName() {
        String uiString = "Audio";
        String uiStringLowerCase = uiString.toLowerCase();
        return uiStringLowerCase + "_event";
    }

    /**
     * Accent index used for the default share label; -1 means unresolved, and onCreate replaces it
     * with AccentResolver's default before any share can happen.
     */
    int accentIndex = -1;

    /**
     * Together with pendingType, holds a ringtone-type request while the asynchronous permission
     * dialogs run; -1 in both means nothing is pending. pendingType holds the playlist index of
     * the chosen track, as passed in the `type` argument, not a RingtoneManager constant.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    /**
     * Prefix for the preference file name and for every action, extra and broadcast string below;
     * intents are matched by exact string, so changing this changes all of them at once.
     */
    private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1";
    private static final String PREFS_NAME = APP_PACKAGE + ".AudioActivity";
    /**
     * Shuffle and repeat keys live in the named PREFS_NAME file, while listIndex, playerState and
     * currentTrack are written to the activity's own getPreferences file, so the two groups are
     * stored separately.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back, so a rename must change
     * both sides together.
     */
    private static final String INSTANCE_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static boolean initialized = true;
    /**
     * Shared helper used by isParentReachable to check whether the material theme is enabled.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Starting tint for controls; applyThemeColor keeps this value only when the toolbar theme
     * attribute does not resolve, otherwise it is replaced in onCreate.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Background colour of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Intent actions and extras
    private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = APP_PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = APP_PACKAGE + ".extra.AUTOPLAY";
    private static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";
    /**
     * Action on the bind intent sent in onStart; playTrack and onClick use the service's own
     * getPlayAction instead.
     */
    private static final String ACTION_AUDIO_START = APP_PACKAGE + ".audio.action.START";
    /**
     * The five player broadcasts below are registered together in onStart and handled by
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";
    /**
     * Download and delete actions are sent to AudioCacheService as explicit intents only when the
     * cache service is not bound; bound calls go straight to its methods.
     */
    private static final String ACTION_CACHE_DOWNLOAD = APP_PACKAGE + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = APP_PACKAGE + ".AudioCache.action.DELETE";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";
    /**
     * Prefix shared by the playlist-manager actions and broadcasts, which PlaylistManagerReceiver
     * matches.
     */
    private static final String PLAYLIST_MANAGER = APP_PACKAGE + ".Audio303969.PlaylistManager";
    private static final String ACTION_PLAYLIST_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";
    /**
     * Extras on requests to the playlist manager; the res-id extras carry array resource ids, not
     * the arrays themselves.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
    /**
     * Playlist file name used for every load, expand and save request, so all three act on the
     * same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio303969_playlist.json";
    /**
     * Identity assigned to both the directly built and the expanded playlist.
     */
    private static final String PLAYLIST_ID = "Audio303969/playlist_786870_592877_303969";

    // Permission request codes, also used as context menu group ids
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The request codes 1 to 3 go to requestPermissions, so onRequestPermissionsResult can tell
     * which sound type the grant was for.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity-result code for the write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult cannot confuse it with a menu group.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * These group ids share one switch with the request codes in onContextItemSelected, so none of
     * them may equal 1, 2 or 3.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_QUEUE_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ENQUEUE = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Dialog ids for showDialog and onCreateDialog; they only need to be unique among dialogs, so
     * sharing values with request codes is harmless.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * serviceBound becomes true once onServiceConnected runs; serviceBindRequested stops a second
     * bindService between request and connection. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set when the refresh progress is wanted before the options menu exists; onCreateOptionsMenu
     * replays it once the refresh item is found.
     */
    private boolean startProgressOnReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources contain expandable tracks, which routes the playlist through
     * the manager instead of building it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshRecycler or service connection starts track 0 and clears the
     * flag; onCreate sets it false.
     */
    private boolean pendingRefresh;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text written to the track title, kept even when the view is missing so it survives
     * onSaveInstanceState; receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new message replaces the previous text rather than
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * These flags gate both the context-menu entries and the handlers for them, and
     * shareActionEnabled gates the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility the blink callback applies on its next tick before flipping.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache sync; onStop cancels it so no stale update reaches the list.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; set when the menu entry is chosen, cleared by
     * showTrackInfo or cancellation, and saved across recreation so the fetch restarts.
     */
    AudioItem pendingTrackInfo;
    /**
     * Metadata fetch currently running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Uri compared by differsFromLastBad; a live stream matching it skips the network request.
     * Volatile makes writes visible to other threads without locking.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel clear it, and
     * it decides whether scroll position and the info strings are restored.
     */
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, the
     * main thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder type throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar could not be enabled before a service existed, so it is refreshed now.
            updateSeekBar();
            if (audioService.getPlayerState() == PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Two cases: a service with no playlist or an empty one receives the activity's
                // list; a service already holding the same playlist keeps it, and the activity
                // adopts that instance.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it the activity's playlist.
                    audioService.setPlaylist(playlist);
                    // Start position 0 and autoplay off are the same settings playTrack and the
                    // track-control menu apply before they talk to the service.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already has a playlist; take it over if it is ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so changing the current index or modes in either affects both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance too, so the list shows
                        // the service's current index.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested before the service was available starts the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Mode icons are redrawn from the saved preferences now that the service is connected.
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // Asks the cache service to use this activity's own cache file.
            audioCacheService.requestCache("Audio303969_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The callback alternates the elapsed-time label: blinkVisible starts false, so the
            // first tick hides it and sets the flag true, and the next tick shows it again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioCache audioCache;

    /**
     * Sets track `type` (a playlist index) as the sound kind `pendingType` (a RingtoneManager
     * constant). It checks in order that external storage is mounted, a playlist exists, the index
     * is valid, the track is not a live stream and, for ringtones only, that the device has
     * telephony. It then hands item, folder and kind to SetRingtoneService; each failed check
     * shows its own toast instead.
     */
    private void setAsSound(int type, int pendingType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range index gives the
                // could-not-get-item toast.
                final AudioItem item = playlist.isValidIndex(type) ? playlist.getItem(type) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // getTypeName throws IllegalArgumentException for anything other than
                        // ringtone, notification or alarm; every caller here passes one of those
                        // three constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(pendingType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone kind needs telephony, so notification and alarm sounds
                        // can still be set on a device without a phone.
                        if (!hasTelephony() && pendingType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                            ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            ringtoneIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, pendingType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(pendingType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the sound-setting chain, after the write-settings check. The request is
     * stored first because the dialog and permission callbacks run later and read the fields.
     * Without storage permission it shows a rationale dialog or requests directly, and the result
     * arrives in onRequestPermissionsResult under the same request code. With permission it maps
     * the code to a RingtoneManager type and calls setAsSound.
     */
    private void setAudioWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingType = type;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads the field rather than the parameter because
                                // it runs after this method has returned.
                                ActivityCompat.requestPermissions(Audio303969.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Negative, and any other button value, abandons the request so a
                            // later grant cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
            } else {
                // The request code comes back in onRequestPermissionsResult, which is how that
                // method knows the sound kind.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: the notification menu entry on row 5 arrives as requestCode 2 and type 5,
            // which becomes setAsSound(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a synchronous run as well, so a later permission callback finds
            // nothing pending.
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Background pass that reconciles cache entries with file existence and with the player's
     * current state, then redraws the list once if anything changed. Its activity field must be
     * assigned before execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        /** The parent activity */
        Audio303969 activity;

        /**
         * Synchronize current cache flags with cache state for items in the playlist.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                changed = false;
            } else {
                // wifiOnly comes from isCachingAllowed and offlineMode from isQueueingAllowed;
                // both are read once per run.
                boolean wifiOnly = ConnectivityUtils.isCachingAllowed();
                boolean offlineMode = ConnectivityUtils.isQueueingAllowed();
                if (activity.audioService == null) {
                    // Without the service, only clear cache flags of items whose files are missing.
                    final int size = activity.playlist.size();
                    // The loop checks isCancelled on every pass so the cancel in onStop ends the
                    // work early.
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded) {
                                final boolean hasCache = activity.isCachedFile(uri);
                                // A downloaded flag is cleared when caching is not allowed or the
                                // file is gone. Example: caching allowed and file present keeps
                                // the flag; caching allowed but file deleted clears it.
                                if (!wifiOnly || !hasCache) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With the service, the state of the current item can be updated as well.
                    final boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in so
                    // isSameTrack can be called without a null check.
                    final AudioItem serviceItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.contains(uri)) {
                                // Remove cache flag on any missing files.
                                final CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    final boolean hasCache = activity.isCachedFile(uri);
                                    if (!wifiOnly || !hasCache) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                }
                                final CacheState cs = ci.state;
                                // A queued remote, non-live entry starts downloading while
                                // offlineMode is on. Otherwise a PLAYING or STREAMING entry is
                                // stopped unless it is the service's current track in this
                                // playlist; for example, when the service plays a different
                                // playlist, every such entry becomes STOPPED.
                                if (offlineMode && cs == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A playing or streaming item that is no longer the current one is stopped.
                                    if (cs == CacheState.PLAYING || cs == CacheState.STREAMING) {
                                        if (!current || !isCurrentItem) {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // Update the state of the currently playing item.
                            if (current && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // Playing: differentiate between streaming and playing file.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skipped after cancellation so a task cancelled in onStop cannot touch the list; any
            // change redraws the whole list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticker started by updateSeekBar. Each run copies the service position into the seek bar and
     * label, then reposts itself one second later while the service is playing, so it stops once
     * playback stops or the service reference is gone.
     */
    private Runnable progressUpdaterfunc = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int progress = audioService.getCurrentPosition();
                // -1 means the service reports no position, so the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeCurrentText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdaterfunc, 1000L);
                }
            }
        }
    };

    /**
     * Looks the view up lazily and does nothing if the layout has no such view; setTimeCurrentText
     * and setTrackTitle follow the same pattern.
     */
    private void setTimeTotalText(final String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrentText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // Set the current track info in the title bar
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets or updates the list adapter and restores the saved list position.
     */
    private void refreshRecycler() {
        // The first call creates the adapter and later calls only swap in the new playlist. The
        // saved scroll position is then applied, and a pending refresh may start playback.
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // The activity is passed three times: as context, as selection listener and as
                // context-menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303969));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The index written by saveListPosition; 0 on first run scrolls to the top.
                final int index = preferences.getInt(PREFS_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                final boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist; a pause on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Makes `index` current on the activity's playlist, then, only when the adapter has an item
     * there, hands the playlist to the service and sends its play action with the index. An
     * unbound service is bound with the same intent; otherwise the seek bar is refreshed at once.
     * recyclerView must already exist, as onCreate guarantees.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // An explicit intent built from the service's own action name and class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Dropping the cached view makes the next updateSeekBar re-read the now-playing
                // text, since it sets the title only while this reference is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAge milliseconds.
     * The answer arrives as BROADCAST_PLAYLIST_LOADED, or as NOT_LOADED, which triggers
     * expandPlaylist. Callers pass 86400000, that is 24 × 60 × 60 × 1000, one day, or 0 when track
     * info is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio303969_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name; a missing key defaults to OFF.
            repeatMode = RepeatMode.valueOf(preferences.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks are reached only when no preferences object came
        // back.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the activity playlist, redraws the icon and stores the
     * name with commit, which writes synchronously. A null or empty message shows no toast, which
     * is how the options-menu paths stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // OFF and the default draw the plain icon in the quieter iconColor, ONE_TRACK the
            // repeat-one icon in themeColor, and ALL_TRACKS the plain icon in themeColor, so OFF
            // and ALL_TRACKS differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getRepeatMode: a missing key means SEQUENTIAL, an unknown name makes valueOf
     * throw, and the fallbacks apply only without a preferences object.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode playlistMode;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = PlaylistMode.valueOf(preferences.getString(PREFS_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Sets the mode on the activity's and the service's playlists and shuffles when turning
     * shuffle on; turning it off only changes the mode field and does not restore the order. The
     * icon and preference are then updated, and a toast is shown for a non-empty message.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity list or its order
                // differs from the activity list, so a list that already matches is not shuffled
                // again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Only the tint changes for SHUFFLE; the drawable already set is kept.
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds an empty playlist carrying this activity's id, saved modes and class name, and places
     * it in the manager's static slot. It then asks the manager to fill it from the four track
     * arrays and save it afterwards. The answer is BROADCAST_PLAYLIST_EXPANDED or ERROR, and the
     * refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio303969_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.playlistId = PLAYLIST_ID;
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The playlist goes to the manager through a static setter rather than the intent, and is
        // set before startService.
        Audio303969_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio303969_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio303969_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio303969_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio303969_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the playlist manager to be saved.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio303969_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The same static handoff as expandPlaylist, with the activity's current playlist as the
        // content to save.
        Audio303969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fills the strings the info dialog shows. With stream data the title gets the song on a new
     * paragraph; for example "Radio" and "Song" give "Radio", two line separators, then "Song".
     * The shoutcast text becomes online or offline status, listener counts and bitrate, each on
     * its own line. Artist, album and year are set empty, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamMetadata) {
        if (streamMetadata != null && streamMetadata != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoItem.title + separator + separator + streamMetadata.getSongTitle();
            } else {
                trackInfoTitle = trackInfoItem.title;
            }
            // A non-zero streamStatus is shown as online and zero as offline.
            trackInfoShoutcast = (streamMetadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + separator + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            // With no stream data the shoutcast text is empty, which hides that section of the
            // dialog.
            trackInfoTitle = trackInfoItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }

    /**
     * Receives a finished lookup, clears the running task and the pending item, then posts the
     * dialog work to the main-thread handler so the dialogs are only touched there. Scroll resets
     * to the top for new info.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamMetadata) {
        metadataTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackInfoItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons; callers tell them apart by the `which` argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Builds the share text "title (artist, album, year)", keeping only the parts that exist,
     * followed by the uri for remote items, and wraps it in the listening_to string. Example:
     * title "A", artist "B" and year "2000" give "A (B, 2000)"; with only album "C" it is "A (C)".
     * With no title the label is just the uri, with no metadata, and it is empty when the uri is
     * also missing.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";

        if (audioItem != null) {
            label = audioItem.title;

            if (label == null || label.length() <= 0) {
                label = audioItem.uri;
                if (label != null && label.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Remote items get their uri appended after a space, so the shared text includes
                // where the track lives.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private void updateControls(final boolean playingTrack) {
        // Pause replaces play only when a track is playing and the service is on this playlist;
        // playback of another playlist shows the play button.
        final boolean isPlaying = playingTrack && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    private boolean isCachedFile(String uri) {
        boolean cachedFileExist = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            final String path = audioCacheService.getFilePath(uri);
            final File cacheFile = new File(path);
            cachedFileExist = cacheFile.exists();
        }
        return cachedFileExist;
    }

    /**
     * Checks if the uri is set and is different from the last one that returned no metadata.
     *
     * @param uri The name of the item to check against the last.
     * @return True if not the same.
     */
    private boolean differsFromLastBad(final String uri) {
        // A null uri counts as not different, so no fetch is attempted for it.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant write-settings at
        // install, so they return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the sound-setting chain when the app may not write system settings. After
     * confirmation it opens the system screen for this package, and onActivityResult resumes with
     * the stored request; decline or cancel clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:" + APP_PACKAGE));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingType);
                }
            } else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's track
     * selected. If the service's list differs from the activity's and is not the same playlist,
     * the service is left untouched. Otherwise the selected index is the service list's own index
     * when it still points at the current item, else the current item's position in the new list
     * by item and then by uri. The service's player state is copied in and the list handed over
     * with start position 0.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.trace();
                if (!activePlaylist.equalsPlaylist(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current item selected in the new playlist.
                    int selectedIndex = activePlaylist.getCurrentIndex();
                    // Example: the service list's index 3 still holds the service's current item,
                    // so 3 is used as is; if it does not, and the item sits at 5 in the new list,
                    // 5 is used instead.
                    if (selectedIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // Copying the player state keeps, for example, a Paused service from showing as
                // stopped in the new list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the seek bar and the time labels from the service.
     */
    private void updateSeekBar() {
        // Looked up every time because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only when the service plays this playlist; otherwise it is
            // disabled so dragging cannot seek another playlist's track.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the cached view reference is null, which
                    // playTrack and onStop arrange on purpose.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrentText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText(TimeFormat.format(duration));
                    } else {
                        setTimeTotalText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Start the update timer; it stops itself when playback stops.
                        seekBar.postDelayed(progressUpdaterfunc, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only user drags act: they seek when
                // this playlist is playing and always update the elapsed label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormat.format(progress));
                        }
                    }

                });
                // The play and pause buttons are switched by whether the service is playing.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears progress and elapsed label but leaves the maximum and the total time alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is forced visible so stopping mid-blink never leaves it hidden; nothing happens
     * while the label view is unknown.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the progress; without a menu the flag
     * defers it to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            // The menu isn't ready yet; show the progress once it is.
            startProgressOnReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu, so a later menu creation does not show the
        // progress again.
        startProgressOnReady = false;
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist is this one. Broadcast handling, seek bar,
        // play/pause buttons and prev/next all depend on it, and prev/next rely on it to know
        // audioService is non-null.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private String getTypeName(int type) {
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

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm check write-settings first; only with
                        // it does the storage-permission step run, otherwise the settings screen
                        // is requested with the same code and index.
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case REQUEST_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                // An empty label falls back to the default listening text built
                                // from the accent label.
                                if (trackLabel.length() == 0) {
                                    String defaultMessage = getString(R.string.listening_to, AccentResolver.getLabel(this, accentIndex));
                                    trackLabel = defaultMessage;
                                }
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingTrackInfo to start the actual metadata fetch.
                            pendingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_QUEUE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live tracks can be cached. This entry passes true for
                        // the third download argument and the AUTOPLAY extra, while the
                        // download-only entry below passes false to both.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STOP_CACHE:
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Play and enqueue both start the chosen track at once through playTrack.
                case MENU_GROUP_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_ENQUEUE:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing, so other rows cannot pause unrelated
                        // playback.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        // Reset rewinds the current track to 0 and zeroes its cache index. For any
                        // other row it only zeroes the cache index, which needs the bound cache
                        // service; reset records whether anything changed so the list is redrawn
                        // only then.
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(index), 0);
                            }
                            reset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(index), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    ret = super.onContextItemSelected(item);
            }
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String itemLabel = audioItem.title;
                menu.setHeaderTitle(itemLabel);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String audioString = "Audio";
        return audioString;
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
        // The parent can be reached only when the material theme is enabled.
        return activityHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play the entire playlist as loaded
                if (audioService != null) {
                    // Unlike playTrack, this path does not call setAutoPlay; only the start
                    // position is reset.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service starts at the playlist's current index, or 0 without a playlist,
                    // with player type 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist: only move the selection.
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist: only move the selection.
                    if (playlist != null) {
                        // Manual advance is passed so the playlist can tell a user step from
                        // automatic advance.
                        playlist.moveToNext(TrackAdvance.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303969_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the inflated layout's own id instead of overriding it.
            musicControlsViewStub.setInflatedId(-1);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Set the onClick listeners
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = AccentResolver.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            pendingTrackInfo = savedInstanceState.getParcelable(INSTANCE_TRACK_INFO);
            // Track info counts as being restored when a fetch was in progress or the dialog was
            // showing.
            restoringTrackInfo = pendingTrackInfo != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            // The saved title is shown at once so the control bar is not blank until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(INSTANCE_PROGRESS_ON_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;
        // While the manager is still loading, no new request is made; its broadcast will deliver
        // the playlist.
        if (!Audio303969_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303969_track_types, R.array.Audio303969_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to one day old (86400000 ms); while track
                // info is being restored, 0 is passed instead.
                final long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.playlistId = PLAYLIST_ID;
                // fromResources returns the builder that the rest of this branch configures and
                // builds, with the saved modes.
                final PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio303969_track_files, R.array.Audio303969_track_titles, R.array.Audio303969_track_descriptions, R.array.Audio303969_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; after recreation the saved
                // values are already in the fields.
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303969_track_types, R.array.Audio303969_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio303969_PlaylistManager.isExpanding(this)) {
                // Show the refresh action if we are expanding.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize the theme colors
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfo = null;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position.
        saveListPosition();
        retainingInstance = false;
    }

    private void saveListPosition() {
        // Stores the first fully visible row plus the playlist's player state and current index.
        // Example: a list with only partly visible rows returns -1, which is stored as 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // -1 means there are no items or no completely visible items
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the no-title text instead.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Only show the artist if there is one.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Only show the album if there is one.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Only show the year if there is one.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Only show the shoutcast if there is one
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Only show the description if there is one
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so the saved scroll offset is applied after the
                                    // dialog has laid out the new text.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri matches the last failed lookup skips the network and
                    // shows the info with empty stream data.
                    if (differsFromLastBad(item.uri)) {
                        final Audio303969_MetadataListener listener = new Audio303969_MetadataListener(this, item);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    Audio303969_TrackInfoLoadedListener listener = new Audio303969_TrackInfoLoadedListener(this, item);
                    // Asset items are read from the app's assets. Any other non-live item goes
                    // through CacheMetadataTask with its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String resourceUri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                resourceUri = audioFolder + "/" + resourceUri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resourceUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio303969_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        CacheMetadataTask cacheTask = new CacheMetadataTask(listener);
                        metadataTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed again on the next
                // main-thread turn, with a toast that the info can't be had.
                if (handler != null) {
                    handler.post(new Audio303969_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = true;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        show = super.onCreateOptionsMenu(menuInflater, menu, false);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is stored before the expansion request replaces the playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.share:
                String message = "";
                // With a prepared service the share text is its now-playing text plus the uri of a
                // remote current item. Otherwise it is the label of the playlist's current item,
                // and the default listening text when both give nothing.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    // If the playlist hasn't started, still show the current item title.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String defaultMessage = getString(R.string.listening_to, AccentResolver.getLabel(this, accentIndex));
                    message = defaultMessage;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                ret = false;
        }
        if (!ret) {
            // Send others to the superclass.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int resId = getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(resId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(resId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        boolean show = super.onPrepareOptionsMenu(menu);
        return show;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // While stopped, the receivers were unregistered, so the manager's status is read to catch
        // up. EXPANDED triggers another expansion, SAVED reloads with the one-day limit, and any
        // other status loads only a list that never came.
        if (playlistExpandable) {
            // Ads are refreshed here only for expandable playlists.
            AdManager.refresh();
            PlaylistStatus status = Audio303969_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            // The track info is still being fetched; save the request so it can be restored.
            outState.putParcelable(INSTANCE_TRACK_INFO, pendingTrackInfo);
        }
        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_PROGRESS_ON_READY, startProgressOnReady);
        outState.putBoolean(INSTANCE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from the podcast preferences at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, starting it if necessary.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playback begins only
            // through the later play actions.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio303969_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControlsWrapper = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsWrapper != null) {
                musicControlsWrapper.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(contentColor);
    }

    /**
     * Sets themeColor from `color`, or from the toolbar theme's primary text colour when color is
     * -1, and derives iconColor as that theme's secondary text colour. Play, pause, prev, next and
     * the time and title texts take themeColor, while the shuffle and repeat icons take iconColor
     * until an active mode retints them.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int colorIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorIndex != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorIndex));
            }
        } else {
            themeColor = color;
        }
        iconColor = themeColor;
        int colorIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorIndex != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorIndex), themeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView trackCurrentTime = (TextView) findViewById(R.id.time_current);
        if (trackCurrentTime != null) {
            trackCurrentTime.setTextColor(themeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTotalTime = (TextView) findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(themeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist-manager answers. LOADED and EXPANDED adopt the manager's playlist, apply
     * the saved modes, sync it to the service and redraw. NOT_LOADED starts an expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean updateOnReceive = false;
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old activity list; the service is then updated only if it had no list
                // or the same one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateOnReceive = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio303969_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshRecycler();
                    refreshModeIndicators();
                    // A loaded playlist is saved again at once; the expanded case skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateOnReceive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        // A paused service on this playlist restarts the blinking elapsed label.
                        if (audioService.getPlayerState() == PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean updateOnReceive = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateOnReceive = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio303969_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshRecycler();
                    refreshModeIndicators();
                    if (updateOnReceive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusStr = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless the service plays this playlist, so another
         * playlist's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateStr = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state extra must be a PlayerState name, since valueOf is applied to it
                    // directly.
                    PlayerState state = PlayerState.valueOf(stateStr);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;
                        case Stopped:
                            // Clear the seek bar and time display.
                            resetSeekBar();
                            updateControls(false);
                            stopBlink();
                            // The title is cleared only when it shows something other than the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            stopBlink();
                            break;
                        case Paused:
                            updateControls(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so row indicators follow the
                    // service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormat.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingStr = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text is replaced by an empty title whenever the current title is something
                    // other than no_track; for example, a stopped service sending "Song" while the
                    // title reads "Old" leaves the title blank.
                    if (nowPlayingStr == null || nowPlayingStr.length() == 0) {
                        nowPlayingStr = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingStr = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingStr);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    // A player error message replaces the track title.
                    final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
}

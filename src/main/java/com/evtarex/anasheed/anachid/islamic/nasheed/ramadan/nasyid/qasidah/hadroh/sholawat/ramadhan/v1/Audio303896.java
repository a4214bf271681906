/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and controls playback by
 * sending action Intents to AudioService, which it also binds to read state, position and
 * duration. The playlist is either built straight from resource arrays or, when those arrays hold
 * expandable entries, loaded, expanded and saved by Audio303896_PlaylistManager, whose results
 * come back as broadcasts. Receivers registered in onStart and dropped in onStop keep the title,
 * seek bar and play/pause buttons in step with the service. Per-track context menus set system
 * sounds after permission checks, share a track, show fetched metadata in a dialog, or drive
 * AudioCacheService downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons and its own track-selected and
 * track-menu callback; refreshPlaylistView hands this instance to PlaylistAdapter in each of its
 * first three arguments, so row taps come back to onTrackSelected and row long-presses to
 * onCreateTrackMenu.
 */
public class Audio303896 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Polls the bound service once a second while it plays. The runnable reschedules itself only
     * while isPlaying() is true, so the loop ends by itself after a pause or stop and has to be
     * started again by updateSeekBarState.
     */
    private Runnable progressUpdater;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Started when the service reports Paused or is found paused on connect, and stopped when it
     * reports Preparing, Stopped or Playing; each tick runs the blink runnable built in the
     * constructor.
     */
    private BlinkTimer blinkTimer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and put back on the title in onCreate, and the Stopped handling compares
     * it with the "no track" placeholder.
     */
    private String statusText;
    /**
     * The trackInfo fields are what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the dialog's views, and they are saved and restored across
     * recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view; read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog. showTrackInfo
     * resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Root of the info dialog's layout, inflated once in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look its child views up through it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it. It is saved, and
     * when restored as true onCreate treats the start as a restore and reloads with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. The context menu's info entry sets it before
     * showDialog(3); onPrepareDialog reads it to start the fetch; refreshTrackInfoState, the
     * progress dialog's cancel and onDestroy clear it. It is saved as a parcelable so a fetch in
     * progress survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by isNewBadHtml against a live stream's uri to decide whether to fetch again. Being
     * volatile, a write from another thread is seen by the UI thread's next read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays hold entries that Playlist.hasExpandableTracks reports as
     * expandable. When true the playlist goes through the manager service (load, expand, save in
     * onStop); when false onCreate builds it from resources and no refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate resolves it with AccentResolver.getDefaultIndex; the resolved index
     * supplies the label used in the fallback share text.
     */
    int accentIndex;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean playlistRefreshPending;
    /**
     * The pending pair records which sound to set (request code 1, 2 or 3) and for which track
     * while the permission dialog or the system settings screen is open; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item of the options menu, kept only when needRefreshAction is true. While it is
     * null, showRefreshMenuItem cannot expand it and instead sets startProgressOnReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh item that arrived before the options menu was
     * built; onCreateOptionsMenu honours it once the item exists. It is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable unless a load was already running and state was restored.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast;
    /**
     * primaryColor tints the play, pause, previous and next buttons, the time and title texts, and
     * an active repeat or shuffle icon; secondaryColor tints those two icons when they are off.
     */
    private int primaryColor;
    private int secondaryColor;
    private int toolbarSwatchColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * Together the two flags keep bindService from being called twice: onStart binds only when
     * neither is set, playTrack sets the request flag before binding, and onStop resets both after
     * unbinding so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Cache service state set by cacheServiceConnection; the context menu uses audioCacheService
     * directly when it is set and falls back to starting AudioCacheService with an Intent
     * otherwise.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCache cacheBinding;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio303896.CacheRefreshTask cacheRefreshTask;

    /**
     * Phase of the blink: true means the next tick shows the elapsed time, false means it hides
     * it.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; the metadata results use it to run their UI work there.
     */
    private final Handler uiHandler;

    /**
     * Shared by all instances and created in the static initializer; isParentReachable asks it
     * whether the "material" theme is enabled.
     */
    private static AndromoActivity.ActivityHelper themeResolver;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    private static boolean sAutoPlayEnabled = true;

    public Audio303896() {

        // -1 is the "not set" value for accentIndex, the pending sound request, the pending track
        // and displayRotation; the rest start the menus enabled, the service unbound and the blink
        // phase at false.
        this.accentIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;

        // Toggles the elapsed time view on each tick so it blinks while paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // currentTimeView stays null until setCurrentTimeText first finds the view; until
                // then a tick does nothing and the phase does not flip.
                if (Audio303896.this.currentTimeView != null) {
                    // With blinkOn starting false, the first tick hides the time, the second shows
                    // it, and so on. The state handlers that stop the timer set the view VISIBLE
                    // themselves, since stopping can leave it hidden.
                    if (Audio303896.this.blinkOn) {
                        Audio303896.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio303896.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio303896.this.blinkOn = !Audio303896.this.blinkOn;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio303896.this.audioService != null) {
                    if (Audio303896.this.seekBar != null) {
                        // -1 is treated as "no position"; in that case the text shows 0:00.
                        int streamPosition = Audio303896.this.audioService.getCurrentPosition();
                        if (streamPosition != -1) {
                            Audio303896.this.seekBar.setProgress(streamPosition);
                            Audio303896.this.setCurrentTimeText(TimeFormat.format(streamPosition));
                        } else {
                            Audio303896.this.seekBar.setProgress(streamPosition);
                            Audio303896.this.setCurrentTimeText("0:00");
                        }

                        // Rescheduling only while playing is what makes this loop stop after a
                        // pause; updateSeekBarState posts it again when playback resumes.
                        if (Audio303896.this.audioService.isPlaying()) {
                            Audio303896.this.seekBar.postDelayed(Audio303896.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Starts playback of one track: marks it current in the local playlist, hands that playlist to
     * the service, and sends the play action with the track index as an extra. Nothing is sent
     * when there is no bound service or when the adapter has no item at the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter, so the index is taken in the adapter's order;
        // a missing adapter yields null and stops the request.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Position 0 and auto-play off are set on the service before the play Intent is sent,
            // so the track starts from its beginning.
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBarState call re-read the
            // service's now-playing text into the title, because it only does so when this field
            // is null.
            this.trackTitleView = null;
            // Flag 1 is BIND_AUTO_CREATE. When not yet bound the same Intent is used to bind, and
            // onServiceConnected refreshes the seek bar; when already bound the seek bar is
            // refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(serviceIntent, this.playbackServiceConnection, 1);
            } else {
                this.updateSeekBarState();
            }
        }

    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track position,
     * which onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(trackPosition)) {
            AudioItem item = this.playlist.getItem(trackPosition);
            // Only a track with an item gets its title as header and the info entry; otherwise the
            // generic header is shown and the sound and share entries still follow.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackPosition, 0, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio; notification, alarm and
            // share only need their flags.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, trackPosition, 0, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, trackPosition, 0, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, trackPosition, 0, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, trackPosition, 0, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Returns the constant "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.Audio303896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the screen in this order: inflate the control strip, wire the buttons, set up the
     * list, restore saved state, pick how the playlist is obtained, then set volume stream, ad,
     * rotation and colours. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.Audio303896_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(-1) passes View.NO_ID, so the inflated view keeps the id given in the
            // music_controls layout instead of taking a new one.
            controlsStub.setLayoutResource(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlView = controlsStub.inflate();
            if (controlView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached; they are looked up only when null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Each control that exists in the layout routes its clicks to onClick; missing ones are
        // skipped rather than failing.
        ImageButton prevButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; a value already set is kept.
        if (this.accentIndex == -1) {
            this.accentIndex = AccentResolver.getDefaultIndex(this);
        }

        // isRestoring ends up true when the saved state says the info dialog was showing or a
        // metadata fetch was pending; either case makes the playlist load below use a max age of
        // 0.
        boolean isRestoring = false;
        // Every key read here is written by onSaveInstanceState under the same spelling; renaming
        // one side alone would silently lose that value.
        if (savedInstanceState != null) {
            this.showingTrackInfo = isRestoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                isRestoring = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back on the title view straight away.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.playlistRefreshPending = false;
        long refreshInterval;
        // Three paths. If the manager is already loading, no new load starts; expandability is
        // recomputed only on a fresh start, and an expansion in progress shows the refresh
        // progress. If the playlist is expandable and idle, the manager loads it. Otherwise it is
        // built directly from the resource arrays.
        if (Audio303896_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_types, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio303896_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        } else {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_types, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is passed when the info dialog was open or a fetch was pending,
                // and 86400000 ms (24 hours) on a normal start.
                if (this.showingTrackInfo) {
                    refreshInterval = 0L;
                } else if (isRestoring) {
                    refreshInterval = 0L;
                } else {
                    refreshInterval = 86400000L;
                }

                this.loadPlaylist(refreshInterval);
            } else {
                // The playlist id string is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio303896/playlist_786870_592877_303896";
                builder = builder.fromResources(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_files, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_titles, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_descriptions, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences file, so a new playlist
                // starts in the modes the user last chose.
                builder.playlistMode = this.getPlaylistModePref();
                builder.repeatMode = this.getRepeatModePref();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its colours from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the accent colour.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it on every
                // showing and onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel clear the flag, so the dialog is not
                        // reopened when the activity is recreated.
                        Audio303896.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio303896.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel interrupts the running fetch, forgets the item, and removes
                        // dialog 3 so the next showDialog(3) builds a fresh one and
                        // onPrepareDialog starts a new fetch. Without a running task the cancel
                        // leaves the state as it is.
                        if (Audio303896.this.metadataTask != null) {
                            Audio303896.this.metadataTask.cancel(true);
                            Audio303896.this.metadataTask = null;
                            Audio303896.this.pendingTrackInfoItem = null;
                            Audio303896.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info views are filled only while showingTrackInfo is set and the layout has been
            // inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "track has no title" string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream details and description each use the same pattern:
                // heading, divider line and text are made VISIBLE with the value when it is
                // non-empty, and GONE otherwise, so empty sections take no space.
                View heading = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.artist_line);
                TextView field = (TextView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.album_heading);
                divider = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.album_line);
                field = (TextView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.year_heading);
                divider = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.year_line);
                field = (TextView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shoutcast_line);
                field = (TextView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.description_heading);
                divider = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.description_line);
                field = (TextView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling before that would act on the old content
                            // size.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio303896.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch has three routes: live streams go through StreamMetadataTask, asset files
            // through AssetMetadataTask with an opened descriptor, and every other item through
            // CacheMetadataTask with its uri. Each task is stored in metadataTask so a cancel or
            // onDestroy can stop it.
            final AudioItem actionItem = this.pendingTrackInfoItem;
            if (actionItem != null) {
                if (actionItem.trackType.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml is not fetched again. It shows
                    // the empty info right away. An unreachable or unreadable status page updates
                    // lastBadHtml through onError.
                    if (this.isNewBadHtml(actionItem.uri)) {
                        MetadataListener streamCallback = new MetadataListener(this, actionItem);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamCallback);
                        this.metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{actionItem.uri});
                    } else {
                        // The fetch is skipped and showTrackInfo receives StreamInfo.empty(),
                        // which fills only the title and leaves the stream details blank.
                        this.showTrackInfo(actionItem, StreamInfo.empty());
                    }
                } else {
                    final TrackInfoLoadedListener assetCallback = new TrackInfoLoadedListener(this, actionItem);
                    if (actionItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(assetCallback);
                        this.metadataTask = assetTask;

                        try {
                            AssetFileDescriptor afd = null;
                            // The asset path gets the playlist folder in front when one is set;
                            // for example folder "audio" and uri "a.mp3" open "audio/a.mp3", while
                            // a null or empty folder opens "a.mp3".
                            String assetName = actionItem.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }

                            // openFd throws IOException for an asset it cannot open, which sends
                            // control to the catch below before any task is started.
                            afd = this.getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and ShowTrackInfoRunnable is
                            // posted to the UI handler, so it runs after onPrepareDialog has
                            // returned rather than inside it.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new ShowTrackInfoRunnable(this, actionItem));
                            }
                        }
                    } else {
                        CacheMetadataTask cacheTask = new CacheMetadataTask(assetCallback);
                        this.metadataTask = cacheTask;
                        cacheTask.execute(new String[]{actionItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item there is nothing to fetch, and TrackInfoErrorRunnable is
                // posted instead.
                this.uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareActionEnabled) {
            item = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so the share entry sits in the toolbar with the
                // share icon rather than in the overflow.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.share);
        }

        if (this.needRefreshAction) {
            // Keeping a reference lets showRefreshMenuItem expand the item later; a request that
            // came before the menu existed is applied here through startProgressOnReady.
            this.refreshMenuItem = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.refresh);
            if (this.startProgressOnReady) {
                this.showRefreshMenuItem();
            }
        } else {
            // Setting the field to null makes later showRefreshMenuItem calls only record the
            // request.
            this.refreshMenuItem = null;
            menu.removeItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlaylistMode playlistMode;
        MenuItem shuffleMenu = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                playlistMode = this.getPlaylistModePref();
                int itemId;
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    itemId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_off;
                } else {
                    itemId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_off;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.refresh:

                // The scroll position and playback state are saved before the expansion starts, so
                // refreshPlaylistView can scroll back to the same row once the expanded list
                // arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.goto_current_track:

                Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.share:

                // The share text is picked in order: the service's now-playing text when the
                // service is prepared (not the "no track" placeholder), plus the item's uri when
                // the current item is remote; otherwise the local current item through
                // getListeningText; and when both give nothing, the accent label in the "listening
                // to" text.
                String text = "";
                String listeningText;
                if (this.audioService != null && this.audioService.isPrepared()) {
                    listeningText = this.audioService.getNowPlayingText();
                    // For example a now-playing text "Song" on a remote item with uri u gives the
                    // "listening to" text for "Song", then a space, then u.
                    if (listeningText != null && listeningText.length() > 0 && !listeningText.equals(this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track))) {
                        text = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to, listeningText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.getListeningText(currentItem);
                }

                if (text.length() == 0) {
                    text = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to, AccentResolver.getLabel(this, this.accentIndex));
                }

                // A plain-text ACTION_SEND Intent carries the text in EXTRA_TEXT.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                result = true;
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.stop:

                if (this.audioService != null) {
                    // Stop is sent to the service only when it is bound; result is true either way
                    // so super does not see the item.
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }

                result = true;
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_on:

                // Passing null as the toast text makes setPlaylistMode change the mode without
                // showing a message.
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_off:

                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_off:

                // The repeat entries act only when a local playlist exists, and result turns true
                // only then.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_single:

                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_all:

                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        boolean result;
        if (trackIndex != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 1:
                    // Each sound entry checks that its menu is still enabled. When the app may
                    // write system settings it goes straight to handleSoundSetRequest; otherwise
                    // requestWriteSettings shows an explanation first and continues from
                    // onActivityResult.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.handleSoundSetRequest(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.handleSoundSetRequest(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.handleSoundSetRequest(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Sharing one track uses getListeningText for that item, falling back to the
                    // accent label when the text is empty; a missing playlist or item shows an
                    // error toast and starts nothing.
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String listeningText = this.getListeningText(selectedItem);
                                if (listeningText.length() == 0) {
                                    listeningText = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to, AccentResolver.getLabel(this, this.accentIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Storing the item and showing dialog 3 is what starts the fetch,
                            // because onPrepareDialog(3) reads pendingTrackInfoItem.
                            selectedItem.trackType.isLiveStream();
                            this.pendingTrackInfoItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        // Downloads apply only to remote, non-live items. With a bound cache
                        // service the download is called directly; otherwise the DOWNLOAD Intent
                        // starts AudioCacheService with the uri and the auto-play extra. Group 11
                        // asks for playback after download, group 12 does not.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // sent.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the track through playTrack.
                case 14:
                    this.playTrack(trackIndex);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the service holds this same playlist and
                        // the chosen track is its current one; otherwise the entry does nothing.
                        boolean inPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (inPlaylist) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent resumeIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(resumeIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean inPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (inPlaylist) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // Resetting the track's position: for the current track of the service's
                        // playlist the service seeks to 0 and the cache entry's index is set to 0
                        // when the cache service is bound; for any other track only the cache
                        // entry is reset, which needs the bound cache service. The list redraws
                        // only when something was reset.
                        boolean reset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            reset = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemIndex(this.playlist.getItemUri(trackIndex), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemIndex(this.playlist.getItemUri(trackIndex), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Deleting from the cache uses the bound service when present and
                            // otherwise starts AudioCacheService with the DELETE action and the
                            // uri.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }


    /**
     * Builds the share text for one item inside the "listening to" string: title, then artist,
     * album and year in parentheses joined by ", " and skipping empty ones, then the uri for
     * remote items. For example title "T", artist "A", no album and year "Y" on a local file gives
     * "T (A, Y)". A null item or a missing title and uri passes an empty string to the format.
     */
    private String getListeningText(AudioItem item) {
        String bandName = "";
        String genre;
        if (item != null) {
            bandName = item.title;
            if (bandName != null && bandName.length() > 0) {
                boolean hasAlbumArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (item.artist != null && item.artist.length() > 0) {
                    hasAlbumArtist = true;
                }

                if (item.album != null && item.album.length() > 0) {
                    hasAlbum = true;
                }

                if (item.year != null && item.year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of artist, album or year is
                // present, so "T" alone stays "T".
                if (hasAlbumArtist || hasAlbum || hasYear) {
                    bandName = bandName + " (";
                    if (hasAlbumArtist) {
                        bandName = bandName + item.artist;
                        if (hasAlbum) {
                            bandName = bandName + ", " + item.album;
                        }

                        if (hasYear) {
                            bandName = bandName + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        bandName = bandName + item.album;
                        if (hasYear) {
                            bandName = bandName + ", " + item.year;
                        }
                    } else if (hasYear) {
                        bandName = bandName + item.year;
                    }

                    bandName = bandName + ")";
                }

                if (item.isRemote()) {
                    if (bandName.length() > 0) {
                        bandName = bandName + " ";
                    }

                    bandName = bandName + item.uri;
                }
            } else {
                // Without a title the uri stands alone, held for the check in the variable named
                // genre; a missing or empty uri gives an empty string.
                genre = item.uri;
                if (genre != null && genre.length() > 0) {
                    bandName = item.uri;
                } else {
                    bandName = "";
                }
            }
        }

        genre = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to, bandName);
        return genre;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent audioIntent;
        // The bind uses the START action and player type 0; flag 1 is BIND_AUTO_CREATE, which
        // creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            audioIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.playbackServiceConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track change
            // and error broadcasts, all in the DEFAULT category.
            IntentFilter audioServiceFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // The manager receiver covers loaded, not loaded, saved, expanded and error results of
            // the playlist load, expand and save requests sent by this activity.
            IntentFilter playlistManagerFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistManagerFilter);
            }
        }

        this.updateSeekBarState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio303896_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            } else if (this.playlist == null) {
                this.loadPlaylist(86400000L);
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
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio303896_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (this.serviceBound) {
            // The service itself keeps running if it was started with startService; only this
            // activity's binding ends here.
            this.unbindService(this.playbackServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // With trackTitleView null, the next updateSeekBarState re-reads the now-playing text, and
        // the seek bar is looked up again in the new view state.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.prev) {
                // When the service is on another playlist, moving the local index only changes
                // which row is marked current; nothing starts playing.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // MANUAL marks the move as user-driven for moveToNext.
                    this.playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle) {
                if (this.getPlaylistModePref() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
                // Each tap advances one step: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the activity_000_classes string array resource.
        return this.getResources().getStringArray(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Depends on whether the shared theme helper reports the "material" theme as enabled.
        return themeResolver.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int iconSwatchColor, int accentColor) {
        if (iconSwatchColor != -1) {
            this.toolbarSwatchColor = iconSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyColorTheme(accentColor);
    }

    private void applyColorTheme(int accentColor) {
        // Resolves primaryColor from the accent colour or, for -1, from the toolbar theme's
        // primary text colour; secondaryColor is derived from the same theme with the primary as
        // input. If the theme attribute resolves to 0, primaryColor keeps its previous value and
        // secondaryColor equals it. The results then tint the control views.
        if (accentColor == -1) {
            int activityTheme = ThemeUtils.resolveResourceId(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.attr.toolbar_theme);
            if (activityTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, activityTheme));
            }
        } else {
            this.primaryColor = accentColor;
        }

        this.secondaryColor = this.primaryColor;
        int secondaryTheme = ThemeUtils.resolveResourceId(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryTheme), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play);
        if (playView != null) {
            // SRC_IN replaces each icon's colour with the filter colour while keeping its shape.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.audio_main);
    }

    private void handleSoundSetRequest(int requestCode, int trackIndex) {
        // Sets a sound only when storage writing is allowed. Without permission it either shows
        // the rationale dialog, whose OK asks for the permission, or asks directly; the answer
        // arrives in onRequestPermissionsResult under the same request code. With permission it
        // maps request code 1, 2, 3 to sound type 1, 2, 4 and clears the pending pair.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED, so any other value means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; the negative
                            // button, any other button and a cancel all clear the pending request.
                            case -2:
                                Audio303896.this.pendingRequestCode = -1;
                                Audio303896.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The stored request code is used as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart.
                                ActivityCompat.requestPermissions(Audio303896.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio303896.this.pendingRequestCode);
                                break;
                            default:
                                Audio303896.this.pendingRequestCode = -1;
                                Audio303896.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio303896.this.pendingRequestCode = -1;
                        Audio303896.this.pendingTrackIndex = -1;
                    }
                };
                this.showChoiceDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsSound(this.pendingTrackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(this.pendingTrackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(this.pendingTrackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stores the pending request, then explains why the system settings permission is needed;
        // OK opens the system screen for this package, while cancel or the negative button clears
        // the pending pair.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio303896.this.pendingRequestCode = -1;
                        Audio303896.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        // The result comes back in onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                        Audio303896.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio303896.this.pendingRequestCode = -1;
                        Audio303896.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio303896.this.pendingRequestCode = -1;
                Audio303896.this.pendingTrackIndex = -1;
            }
        };
        this.showChoiceDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleSoundSetRequest(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no runtime check for writing system settings, so true is
        // returned.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; the which argument tells them apart.
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean hasTelephony() {
        // "phone" is TELEPHONY_SERVICE and 0 is PHONE_TYPE_NONE: a device without a phone radio
        // gives false, while a missing manager gives true.
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    private void setAsSound(int trackIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and for ringtones a phone radio. Each failure shows its own
        // toast; only when all pass is SetRingtoneService started with the item, the playlist
        // folder and the sound type.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the types 1, 2 and 4 that setAsSound receives are named; any other value throws
        // IllegalArgumentException.
        String soundType = null;

        switch (ringtoneType) {
            case 1:
                soundType = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.ringtone);
                break;
            case 2:
                soundType = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.notification_sound);
                break;
            case 4:
                soundType = this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundType;
    }

    private void setTrackTitleText(String titleText) {
        // statusText is recorded even when the title view cannot be found, so the text can still
        // be saved and restored.
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is on this activity's playlist, so
         * playback of another playlist does not change this screen. STATE_CHANGED must carry the
         * name of an AudioService.PlayerState constant, since valueOf is used on it, and after any
         * state the list is redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio303896.this.isPlayingThisPlaylist()) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(value)) {
                        case Preparing:
                            // Preparing shows the pause button, stops the blink with the time
                            // visible, and resets the bar and the time to zero.
                            if (Audio303896.this.audioService != null) {
                                Audio303896.this.setTrackTitleText(Audio303896.this.audioService.getNowPlayingText());
                            }

                            Audio303896.this.updatePlayPauseVisibility(true);
                            if (Audio303896.this.blinkTimer != null && Audio303896.this.currentTimeView != null) {
                                Audio303896.this.blinkTimer.stop();
                                Audio303896.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio303896.this.seekBar != null) {
                                Audio303896.this.seekBar.setProgress(0);
                            }

                            Audio303896.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (Audio303896.this.seekBar == null) {
                                Audio303896.this.seekBar = (SeekBar) Audio303896.this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.seekbar);
                            }

                            if (Audio303896.this.seekBar != null) {
                                Audio303896.this.seekBar.setProgress(0);
                            }

                            Audio303896.this.setCurrentTimeText("0:00");
                            Audio303896.this.updatePlayPauseVisibility(false);
                            if (Audio303896.this.blinkTimer != null && Audio303896.this.currentTimeView != null) {
                                Audio303896.this.blinkTimer.stop();
                                Audio303896.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared after a stop unless it already shows the "no
                            // track" placeholder.
                            if (Audio303896.this.statusText != null && !Audio303896.this.statusText.equals(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track))) {
                                Audio303896.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBarState also starts the once-a-second progress loop when
                            // the service is playing.
                            Audio303896.this.updateSeekBarState();
                            Audio303896.this.updatePlayPauseVisibility(true);
                            if (Audio303896.this.blinkTimer != null && Audio303896.this.currentTimeView != null) {
                                Audio303896.this.blinkTimer.stop();
                                Audio303896.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blink on the elapsed
                            // time.
                            Audio303896.this.updatePlayPauseVisibility(false);
                            if (Audio303896.this.blinkTimer != null) {
                                Audio303896.this.blinkTimer.start();
                            }
                    }

                    RecyclerView.Adapter adapter = Audio303896.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio303896.this.seekBar != null) {
                        // A missing extra moves the bar to 0.
                        int value = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
                        Audio303896.this.seekBar.setProgress(value);
                        Audio303896.this.setCurrentTimeText(TimeFormat.format(value));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the "no track" placeholder. A non-empty text is
                    // blanked when the service is stopped and the title is not the placeholder;
                    // for example after a stop with title "Song", a new text "Other" is shown as
                    // empty.
                    if (value != null && value.length() != 0) {
                        if (Audio303896.this.audioService != null && Audio303896.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio303896.this.statusText != null && !Audio303896.this.statusText.equals(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track))) {
                            value = "";
                        }
                    } else {
                        value = Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track);
                    }

                    Audio303896.this.setTrackTitleText(value);
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                    // An error message replaces the title; without a message the title stays.
                    if (message != null) {
                        Audio303896.this.setTrackTitleText(message);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results of the manager's load and expand requests. LOADED and EXPANDED replace the
     * local playlist with the manager's current one, apply the preference modes, sync with the
     * service and redraw. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                // isPlaying is computed before the playlist is replaced and is true when the
                // service has no playlist or one that isSamePlaylist as the old local list; it
                // says nothing about whether audio is playing.
                if (Audio303896.this.audioService != null && (Audio303896.this.audioService.getPlaylist() == null || Audio303896.this.audioService.getPlaylist().isSamePlaylist(Audio303896.this.playlist))) {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Audio303896.this.getRepeatModePref();
                Playlist.PlaylistMode playlistMode = Audio303896.this.getPlaylistModePref();
                // A null playlist from the manager leaves the current list and views untouched.
                Playlist playlist = Audio303896_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio303896.this.playlist = playlist;
                    Audio303896.this.playlist.repeatMode = repeatMode;
                    Audio303896.this.playlist.playlistMode = playlistMode;
                    Audio303896.this.syncPlaylistWithService(Audio303896.this.playlist);
                    Audio303896.this.refreshPlaylistView();
                    Audio303896.this.updateShuffleIcon(Audio303896.this.getPlaylistModePref());
                    Audio303896.this.updateRepeatIcon(Audio303896.this.getRepeatModePref());
                    // The loaded list is saved again right away, and the service gets it when it
                    // held no list or the same one.
                    Audio303896.this.savePlaylist();
                    if (isPlaying) {
                        Audio303896.this.audioService.setPlaylist(Audio303896.this.playlist);
                        Audio303896.this.audioService.startPosition = 0;
                    }

                    Audio303896.this.updateSeekBarState();
                    // If the service is paused on this playlist the blink starts again, since the
                    // screen was just rebuilt.
                    if (Audio303896.this.audioService != null && Audio303896.this.isPlayingThisPlaylist() && Audio303896.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio303896.this.blinkTimer != null) {
                        Audio303896.this.blinkTimer.start();
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist again through expansion.
                Audio303896.this.expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (Audio303896.this.audioService != null && (Audio303896.this.audioService.getPlaylist() == null || Audio303896.this.audioService.getPlaylist().isSamePlaylist(Audio303896.this.playlist))) {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Audio303896.this.getRepeatModePref();
                Playlist.PlaylistMode playlistMode = Audio303896.this.getPlaylistModePref();
                Playlist playlist = Audio303896_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio303896.this.playlist = playlist;
                    Audio303896.this.playlist.repeatMode = repeatMode;
                    Audio303896.this.playlist.playlistMode = playlistMode;
                    Audio303896.this.syncPlaylistWithService(Audio303896.this.playlist);
                    Audio303896.this.refreshPlaylistView();
                    Audio303896.this.updateShuffleIcon(Audio303896.this.getPlaylistModePref());
                    Audio303896.this.updateRepeatIcon(Audio303896.this.getRepeatModePref());
                    if (isPlaying) {
                        Audio303896.this.audioService.setPlaylist(Audio303896.this.playlist);
                        Audio303896.this.audioService.startPosition = 0;
                    }
                }

                // The refresh progress is hidden even when the manager returned no playlist.
                Audio303896.this.hideRefreshMenuItem();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if (value != null) {
                    status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio303896.this.hideRefreshMenuItem();
                    }
                }
            }

        }
    }

    /**
     * Always looks the seek bar up again. When the service is on this playlist the bar is enabled;
     * if the service is prepared its maximum becomes the duration, position and total time texts
     * are set (-1 shows 0:00), and the progress loop starts when playing. A fresh change listener
     * is installed each time, then the play/pause buttons are updated. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text is copied into the title only when the title view is
                    // not cached yet; playTrack and onStop clear that cache to force this.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int streamPosition = this.audioService.getCurrentPosition();
                    if (streamPosition != -1) {
                        this.seekBar.setProgress(streamPosition);
                        this.setCurrentTimeText(TimeFormat.format(streamPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it is on this playlist,
                        // while the elapsed time text follows the thumb in every case.
                        if (fromUser && Audio303896.this.audioService != null) {
                            if (Audio303896.this.isPlayingThisPlaylist()) {
                                Audio303896.this.audioService.seekTo(progress);
                            }

                            Audio303896.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Exactly one of the two buttons is shown: pause when the argument is true and the service
        // is on this playlist, play otherwise. Either button is looked up if not cached yet.
        boolean playing;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play);
        }

        int visibility;
        if (this.playButton != null) {
            if (playing) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            this.playButton.setVisibility(visibility);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            this.pauseButton.setVisibility(visibility);
        }

    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and a local playlist exist and they are the same
        // playlist; it does not check whether audio is actually playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The new mode goes to the service, the local playlist, the icon and the "REPEAT_MODE"
        // preference; commit writes synchronously, so the next getRepeatModePref call sees it.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    private Playlist.RepeatMode getRepeatModePref() {
        // The preference holds the name of a RepeatMode constant and defaults to OFF when absent;
        // valueOf throws on a name that matches no constant. The fallbacks below run only when the
        // preference file cannot be obtained.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the plain repeat icon in the secondary colour, ONE_TRACK
        // shows the repeat-one icon in the primary colour, and ALL_TRACKS shows the plain icon in
        // the primary colour.
        ImageView repeatIcon = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        // Choosing SHUFFLE reshuffles the local playlist. Choosing SEQUENTIAL only changes the
        // mode field; no reordering is done here. The service's playlist gets the same mode, then
        // the icon and the "PLAYLIST_MODE" preference are updated.
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService == null ? null : this.audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Only reshuffle the service's list when it is not already in this playlist's order.
                boolean shufflePlaylist;
                if (this.playlist != null) {
                    shufflePlaylist = !serviceList.hasSameOrder(this.playlist);
                } else {
                    shufflePlaylist = true;
                }

                if (shufflePlaylist) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(playlistMode);
        SharedPreferences preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    private Playlist.PlaylistMode getPlaylistModePref() {
        // Same pattern as the repeat preference: the stored name defaults to SEQUENTIAL and the
        // fallbacks run only when the preference file cannot be obtained.
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        // SHUFFLE only recolours the icon with the primary colour and keeps its current drawable;
        // SEQUENTIAL and unknown modes also reset the drawable and use the secondary colour.
        ImageButton shuffleIcon = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved playlist file with the given max age in
        // milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.LOAD", null, this, Audio303896_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303896_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The Intent carries only the file name; the playlist itself is handed over through
        // Audio303896_PlaylistManager.setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.SAVE", null, this, Audio303896_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303896_playlist.json");
        Audio303896_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Builds a playlist shell with the fixed id and the preference modes but no tracks, hands
        // it to the manager as its current playlist, and sends the four resource array ids with
        // the file name and a save-after-expanding flag. The progress is shown until
        // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio303896_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio303896/playlist_786870_592877_303896";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = this.getPlaylistModePref();
        builder.repeatMode = this.getRepeatModePref();
        builder.activityClassName = this.getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio303896_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303896_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303896_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    /**
     * Hands a new playlist to the service while keeping the track the service is on. With no
     * service list, newList is handed over directly. If the service list differs from the local
     * one and is not the same playlist as newList, the method returns without handing anything
     * over.
     */
    private void syncPlaylistWithService(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.trace();
                if (!serviceList.equalsPlaylist((Object) this.playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Carry the service's current track over to the new list.
                    int currentTrack = -1;
                    // The service list's current index is reused when its item matches the item
                    // the service is playing; otherwise the playing item is searched in newList,
                    // first by equality and then by uri. For example a service list at index 3
                    // playing item X puts newList at 3; if the service plays Y instead and newList
                    // holds Y at 5, newList moves to 5.
                    int currentNewTrack = serviceList.getCurrentIndex();
                    boolean useCurrent;
                    if (currentNewTrack != -1) {
                        AudioItem currentAudioItem = serviceList.getItem(currentNewTrack);
                        AudioItem actAudioItem = this.audioService.getCurrentItem();
                        useCurrent = AudioItem.areSame(currentAudioItem, actAudioItem);
                    } else {
                        useCurrent = false;
                    }

                    if (!useCurrent) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = newList.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentAudioItem.uri);
                            }
                        }
                    } else {
                        currentTrack = currentNewTrack;
                    }

                    // An index of -1, or one outside newList, leaves its current index unchanged.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }

                // The service's player state is copied into newList before newList replaces the
                // service's list.
                newList.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newList);
            this.audioService.startPosition = 0;
        }

    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row saved by savePlaybackPosition (0 when none), and when a refresh is pending with a
     * bound service it plays track 0 if the service is stopped, or is paused on a different
     * playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, this.playlist, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.audio_list_row_audio303896));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is the activity's own private preference file, separate from the
            // file holding the shuffle and repeat modes.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlistRefreshPending && this.playlist != null && this.audioService != null) {
                Playlist newPlaylist = this.audioService.getPlaylist();
                boolean sameList = this.playlist.isSamePlaylist(newPlaylist);
                // Read as isStopped() || (isPaused() && !sameList), since && binds tighter than
                // ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }

                this.playlistRefreshPending = false;
            }

        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1 is RecyclerView's
     * NO_POSITION), plus the playlist's player state and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackPosition() {
        int listIndex = 0;
        if (this.layoutManager != null) {
            int topItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemIndex != -1) {
                listIndex = topItemIndex;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }

    }

    private void hideRefreshMenuItem() {
        // Collapses the action view when present and always clears any recorded request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressOnReady = false;
    }

    /**
     * The binder is a ServiceBinder whose serviceRef gives the AudioService instance.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the service is stored and the seek bar refreshed, and a paused service
            // restarts the blink. Then the playlists are reconciled: a non-empty service list that
            // isSamePlaylist as the local one replaces the local list, so the screen follows the
            // service's order and current track; an empty or missing service list receives the
            // local one. A pending refresh then plays track 0, and the icons follow the
            // preferences.
            Audio303896.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio303896.this.serviceBound = true;
            Audio303896.this.updateSeekBarState();
            if (Audio303896.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audio303896.this.blinkTimer != null) {
                    Audio303896.this.blinkTimer.start();
                }
            }

            if (Audio303896.this.playlist != null && Audio303896.this.audioService != null) {
                Playlist newPlaylist = Audio303896.this.audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Audio303896.this.playlist.isSamePlaylist(newPlaylist)) {
                        Audio303896.this.playlist = newPlaylist;
                        Audio303896.this.audioService.startPosition = 0;
                        Audio303896.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio303896.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Audio303896.this.audioService.setPlaylist(Audio303896.this.playlist);
                    Audio303896.this.audioService.startPosition = 0;
                    Audio303896.this.audioService.setAutoPlay(false);
                }

                if (Audio303896.this.playlistRefreshPending) {
                    Audio303896.this.playTrack(0);
                    Audio303896.this.playlistRefreshPending = false;
                }
            }

            Audio303896.this.updateShuffleIcon(Audio303896.this.getPlaylistModePref());
            Audio303896.this.updateRepeatIcon(Audio303896.this.getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            Audio303896.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is asked to use the "Audio303896_cache.dat" cache
            // file.
            Audio303896.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio303896.this.cacheServiceBound = true;
            Audio303896.this.audioCacheService.requestCache("Audio303896_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBinding is dropped, while audioCacheService keeps the last reference.
            Audio303896.this.cacheServiceBound = false;
            Audio303896.this.cacheBinding = null;
        }
    };

    private boolean isNewBadHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml; a null uri gives false.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The fetch is over: the task and the item it was for are forgotten, so that neither a cancel
     * nor a recreation acts on them again.
     */
    void refreshTrackInfoState() {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the fetch state at once, then does the UI work on the handler: removes the
        // progress dialog, fills the trackInfo fields and shows dialog 2.
        refreshTrackInfoState();
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio303896.this.removeDialog(3);
                    // info is compared by reference with StreamInfo.empty(); any other non-null
                    // info fills the title and the stream details.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title is appended to the track title after two line separators;
                        // without one the track title stands alone.
                        if (info.getSongTitle().length() > 0) {
                            Audio303896.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio303896.this.trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A non-zero streamStatus is shown as online and zero as offline, followed
                        // by the listener counts, peak, maximum and bitrate on separate lines.
                        if (info.streamStatus != 0) {
                            builder.append(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_status_online));
                        } else {
                            builder.append(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_status_offline));
                        }

                        builder.append(newline);
                        builder.append(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newline);
                        builder.append(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newline);
                        builder.append(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newline);
                        builder.append(Audio303896.this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_bitrate, info.bitrate));
                        Audio303896.this.trackInfoShoutcast = builder.toString();
                    } else {
                        Audio303896.this.trackInfoTitle = item.title;
                        Audio303896.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so those sections of the dialog are
                    // hidden; the description comes from the item.
                    Audio303896.this.trackInfoArtist = "";
                    Audio303896.this.trackInfoAlbum = "";
                    Audio303896.this.trackInfoYear = "";
                    Audio303896.this.trackInfoDescription = item.description;
                    Audio303896.this.trackInfoScrollY = 0;
                    Audio303896.this.showingTrackInfo = true;
                    Audio303896.this.showDialog(2);
                    Audio303896.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * The running metadata fetch, set in onPrepareDialog(3) and cleared by refreshTrackInfoState,
     * by the progress dialog's cancel and in onDestroy.
     */
    MetadataTask metadataTask;

    static {
        themeResolver = new AndromoActivity.ActivityHelper();
    }


    /**
     * Background pass that brings cache entries in line with the files on disk and with playback,
     * returning whether any entry changed so onPostExecute can redraw the list. All access goes
     * through the activity field. Cancellation is checked between tracks.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio303896 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Nothing is done without a playlist and a bound cache service, and the result stays
            // false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingAllowed = ConnectivityUtils.isCachingAllowed();
                boolean queuingAllowed = ConnectivityUtils.isQueueingAllowed();
                // With a bound playback service the entries' play states are corrected as well;
                // without one only the downloaded flags are checked.
                if (this.activity.audioService != null) {
                    boolean isThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist a placeholder item stands in for the
                    // current one, and every use of isCurrentTrack is also guarded by
                    // isThisPlaylist.
                    AudioItem currentAudioItem = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    int i = 0;

                    while(i < count && !this.isCancelled()) {
                        AudioItem looperTrack = this.activity.playlist.getItem(i);
                        if (looperTrack != null) {
                            String path = looperTrack.uri;
                            boolean isCurrentTrack = looperTrack.isSameTrack(currentAudioItem);
                            if (this.activity.audioCacheService.contains(path)) {
                                CacheItem item = this.activity.audioCacheService.getItem(path);
                                // A downloaded entry whose file is gone (or caching is off) loses its flag.
                                if (item.downloaded && (!cachingAllowed || this.activity.audioCacheService == null || path == null || path.length() <= 0 || !(new File(this.activity.audioCacheService.getFilePath(path))).exists())) {
                                    this.activity.audioCacheService.setItemFlag(path, false);
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // A QUEUED entry restarts its download when queueing is allowed,
                                // and only for remote, non-live tracks.
                                if (queuingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (looperTrack.isRemote() && !looperTrack.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(looperTrack.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (isThisPlaylist && isCurrentTrack) {
                                        ;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's entry is then set from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    int count = this.activity.playlist.size();
                    int i = 0;

                    while(i < count && !this.isCancelled()) {
                        AudioItem looperTrack = this.activity.playlist.getItem(i);
                        if (looperTrack != null) {
                            String path = looperTrack.uri;
                            if (this.activity.audioCacheService.contains(path)) {
                                CacheItem item = this.activity.audioCacheService.getItem(path);
                                // Same rule as in the loop above: a downloaded entry whose file is
                                // gone, or any downloaded entry while caching is not allowed,
                                // loses its downloaded flag.
                                if (item.downloaded && (!cachingAllowed || this.activity.audioCacheService == null || path == null || path.length() <= 0 || !(new File(this.activity.audioCacheService.getFilePath(path))).exists())) {
                                    this.activity.audioCacheService.setItemFlag(path, false);
                                    result = true;
                                }
                            }
                        }

                        ++i;
                    }
                }
            } else if (this.activity.playlist != null) {
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean doRefresh = (Boolean)result;
            // A cancelled task never redraws; otherwise the list redraws only when some entry
            // changed and the list view exists.
            if (!this.isCancelled() && doRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}

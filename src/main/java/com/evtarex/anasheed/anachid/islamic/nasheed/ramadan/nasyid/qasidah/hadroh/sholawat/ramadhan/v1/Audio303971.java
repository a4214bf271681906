/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and track commands to a bound AudioService through start intents.
 * Loading, expanding and saving the playlist run in Audio303971_PlaylistManager, which replies
 * with broadcasts that PlaylistManagerReceiver handles. Service state, position and title changes
 * arrive through AudioServiceReceiver and drive the seek bar, time labels and play/pause buttons.
 * Shuffle and repeat choices are stored in shared preferences and pushed into both the activity's
 * playlist and the service's copy. The audio service binding and the three receivers are set up in
 * onStart and dropped in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and indicator buttons and as both PlaylistAdapter
 * callbacks, so the adapter built in refreshTrackList receives this activity three times: as
 * context, as track-selected listener and as track-menu listener.
 */
public class Audio303971 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
                   PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * "material" theme is enabled for this context.
     */
    private static AndromoActivity.ActivityHelper sharedCache = new AndromoActivity.ActivityHelper();
    // Dialog ids
    private static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private int toolbarColor;
    /**
     * A value of -1 means no accent has been chosen yet; onCreate then fills it from
     * AccentResolver.getDefaultIndex. Both share paths pass it to AccentResolver.getLabel to build
     * the fallback share text when no track text is available.
     */
    int accentColor = -1;
    /**
     * Request code of the sound-setting action that is waiting for a permission. It is
     * RINGTONE_REQUEST, NOTIFICATION_SOUND_REQUEST or ALARM_SOUND_REQUEST, or -1 when nothing is
     * pending. onActivityResult resumes the request only when both this field and
     * pendingPermissionType are not -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the item waiting to be set as a sound; requestSaveFilePermission
     * stores its audioItemIndex argument here. Every decline, cancel or completion resets it to -1
     * together with pendingPermissionRequest, so the pair is either fully set or fully cleared.
     */
    private int pendingPermissionType = -1;
    /**
     * These three codes serve several roles at once: runtime permission request codes, context
     * menu group ids in onCreateTrackMenu, and switch labels in onContextItemSelected and
     * onRequestPermissionsResult. They must therefore stay distinct from each other and from the
     * other group ids handled there, 4, 6 and 11 to 19.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created lazily by showToast and reused for each message, so successive messages
     * update the same toast object instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * These starting values are replaced by applyThemeColors. activeColor tints the transport
     * buttons, labels and any indicator whose mode is on; inactiveColor tints the shuffle and
     * repeat indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop clears it only when the binding has actually
     * completed.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for which per-track context menu entries and the toolbar share action appear.
     * onContextItemSelected checks the same flags again before acting, so turning one off disables
     * both the entry and its handler.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True when the track resources contain tracks that the PlaylistManager must expand. It
     * decides whether onCreate builds the playlist directly from resources or asks the manager for
     * it, whether onRestart reloads it, and whether onStop saves it. It is saved and restored with
     * the instance state.
     */
    private boolean playlistExpandable = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
     */
    private boolean retainingConfig = false;
    /**
     * When true, the next onServiceConnected or refreshTrackList call starts track 0 and then
     * clears the flag. onCreate resets it to false on every creation.
     */
    private boolean startProgressPending = false;
    /**
     * Records that the refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu calls showRefreshAction once refreshMenuItem is found. It is kept across
     * recreation through the StartProgressWhenActionReady key.
     */
    private boolean progressWhenReady = false;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it. It
     * is set whenever the playlist is expandable and is saved with the instance state.
     */
    private boolean needRefreshAction = false;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and put back into the
     * title on recreation. The receivers compare it with the no_track string to decide whether a
     * stop should clear the title.
     */
    private String statusText;
    /**
     * Visibility the blink callback applies on its next run; it flips after every run.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    // Media objects
    private Playlist playlist = null;
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy. Most
     * paths check it for null because clicks, menus and broadcasts can arrive before the binding
     * finishes.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;

    /**
     * Set only through cacheServiceConnection. The cache menu actions fall back to sending start
     * intents to AudioCacheService when it is null, except cancel and rewind, which need the bound
     * service.
     */
    private AudioCacheService audioCacheService = null;

    private boolean cacheBound = false;
    private AudioCache trackInfoLoader = null;


    /**
     * Views looked up lazily on first use and cached. playTrackAt and onStop null trackTitleView
     * on purpose, so the next lookup, and the title refresh in updateSeekBar, happen again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    // UI components
    private SeekBar seekBar = null;
    // Listener instances
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. This keeps each one registered at most once at a time.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both are assigned in onCreate. playTrackAt, onClick and the receivers call
     * recyclerView.getAdapter without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu when the refresh action is kept. It is null before the menu is
     * built or when the action was removed; showRefreshAction and hideRefreshAction handle that
     * case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each run of this callback flips timeCurrentView between visible and invisible, which makes
     * the elapsed time blink. It is started on pause. On stop, prepare and play it is stopped and
     * the view is forced visible, so it never stays hidden after blinking ends.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself on the seek
     * bar 1000 ms later for as long as the service reports playing. The chain therefore ends on
     * its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition yields -1 when no position is known; in that case the
                    // label shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored with the instance state so an open dialog shows the
     * same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be on screen. The dialog's OK button and its cancel
     * listener clear it, and onSaveInstanceState reads it to decide whether to record the scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The progress dialog's onPrepareDialog starts the fetch for
     * it. showTrackInfo, a cancel of the progress dialog and onDestroy clear it. It is saved as a
     * parcelable so a fetch interrupted by recreation starts again.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewMetadataUrl: a live stream whose URL equals this value gets no metadata
     * query and goes straight to the info dialog. It is kept across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBad7Html;
    /**
     * Vertical scroll offset of the info dialog; onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The metadata task that is currently running, kept so that cancelling the progress dialog and
     * onDestroy can cancel it.
     */
    MetadataTask activeInfoTask;
    /**
     * Root of the inflated info dialog layout; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Connection to AudioService. It is bound from onStart, or from playTrackAt when no binding
     * exists yet.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance out of the ServiceBinder's serviceRef. The seek bar
            // update that follows runs before the playlist hand-over below, so it reflects the
            // service's playlist as it was found.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Set the seek bar progress, but only if the player is ready
            updateSeekBar();

            // Check if the player is on pause even if the item doesn't exist in the list view.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // A service found paused resumes the elapsed-time blink even if its track is not
                // visible in the list.
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Scan service for a playlist we should use
            if ((playlist != null) && (audioService != null)) {
                // There are three outcomes. A service with no playlist, or an empty one, takes
                // ours. A service holding the same playlist keeps it, and our field switches to
                // the service's object so its index and state are shared. Any other playlist is
                // left in the service, and ours stays separate.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    // Each hand-over of a playlist in this class resets startPosition to 0 and
                    // turns autoplay off in the same way.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service playlist is a match for ours, go with the service version
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Make sure the list view shows the service playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // If we're supposed to start playing the first track, do it now
                if (startProgressPending) {
                    playTrackAt(0);
                    startProgressPending = false;
                }
            }

            // The indicators are refreshed from the stored preferences, which getPlaylistMode and
            // getRepeatMode read first, not from the service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it records the service and asks it for this
     * activity's cache file. On disconnect it clears the bound flag and the track info loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio303971_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Builds share text for one item: the title, followed in parentheses by whichever of album,
     * artist and year are non-empty, separated by commas. For title T, an empty album, artist Ar
     * and year Y it yields "T (Ar, Y)"; when all three are empty it yields just "T". An item
     * without a title falls back to its URI alone, with no remote suffix.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String sharedTitle = audioItem.title;
            if ((sharedTitle != null) && (sharedTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if (showAlbum || showArtist || showYear) {
                    sharedTitle += " (";
                    if (showAlbum) {
                        sharedTitle += album;
                        if (showArtist) {
                            sharedTitle += ", " + artist;
                        }
                        if (showYear) {
                            sharedTitle += ", " + year;
                        }
                    } else if (showArtist) {
                        sharedTitle += artist;
                        if (showYear) {
                            sharedTitle += ", " + year;
                        }
                    } else if (showYear) {
                        sharedTitle += year;
                    }
                    sharedTitle += ")";
                }

                nowPlayingText = sharedTitle;
                // Remote items get their URI appended after a space, so the shared text carries
                // the stream link, for example "T (Ar, Y) U".
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String audioUrl = audioItem.uri;
                if ((audioUrl != null) && (audioUrl.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even when the text stayed
        // empty for a null item or an item with neither title nor URI.
        return getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is known to be granted. It
     * records the request code and item index, then checks WRITE_EXTERNAL_STORAGE. If the
     * permission is held, the sound is set at once. Otherwise the runtime permission is requested
     * using the same request code, so onRequestPermissionsResult knows which sound type to set.
     * When the platform asks for a rationale, a confirm dialog explains first.
     */
    private void requestSaveFilePermission(final int ringtoneRequestCode, final int audioItemIndex) {
        pendingPermissionRequest = ringtoneRequestCode;
        pendingPermissionType = audioItemIndex;

        int currentPermissionCheck =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (currentPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // This branch applies when the platform wants an explanation before prompting again,
            // typically after an earlier denial. The user sees the message first, and only a
            // positive answer leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads the field at click time rather than the parameter;
                                        // both hold the same code unless another request overwrote
                                        // the field while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio303971.this,
                                                new String[] {
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    // Declining or dismissing clears the pending pair, so a later
                                    // onActivityResult or permission result cannot act on a stale
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneRequestCode
                );
            }
        } else {
            // With the permission already held, the request code is mapped to its RingtoneManager
            // type and the sound is set straight away. Any other code matches no case and does
            // nothing; the pending pair is cleared either way.
            switch (ringtoneRequestCode) {
                case RINGTONE_REQUEST:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the stored playlist file, with maxAgeMilliseconds
     * passed as the age limit. onCreate passes 0 when track info is being restored. The outcome
     * returns as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent startIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.action.LOAD",
                                        null,
                                        this,
                                        Audio303971_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so a loaded file is the one
        // those two wrote.
        startIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303971_playlist.json");
        startIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(startIntent);
    }

    /**
     * Fills the track info fields from the item and, for streams, from the StreamInfo result, then
     * opens the info dialog. Clearing activeInfoTask and pendingTrackItem first marks the fetch as
     * finished, so a later cancel or save-state finds nothing pending. The UI work is posted to
     * the handler, which was created with the activity, so it runs on the main thread whichever
     * thread calls this method.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        activeInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Make sure we're accessing this feature from the UI thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, discards the managed progress dialog, so
                    // onCreateDialog builds a fresh one the next time info is requested.
                    removeDialog(Audio303971.GETTING_TRACK_INFO_DIALOG_ID);

                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as having no stream data.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When a song title is present, the dialog title becomes the track title,
                        // two line separators and the song title, for example "Station", blank
                        // line, "Song"; otherwise only the track title is used.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator
                                + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A streamStatus of 0 reads as offline, and any other value as online.
                        trackInfoShoutcast =
                                (info.streamStatus != 0
                                ? getString(
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_status_online)
                                : getString(
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                lineSeparator +
                                getString(
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_max_listeners,
                                info.maxListeners) +
                                lineSeparator +
                                getString(
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // This path always blanks artist, album and year, so onPrepareDialog hides
                    // those three sections for every item shown through it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new item always opens scrolled to the top; only a dialog restored after
                    // recreation uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(Audio303971.SHOW_TRACK_INFO_DIALOG_ID);

                    // Called with the track URI; the returned flag is not used here.
                    isNewMetadataUrl(track.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle setting to the activity playlist and to the service's copy, updates the
     * shuffle indicator, and stores the mode name under PLAYLIST_MODE for getPlaylistMode. A
     * non-empty message is shown as a toast; the options menu passes null to skip it.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;

            // When shuffle mode is changed, the order of the shuffle list must be reloaded
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;

            // When shuffle mode is changed, the order of the shuffle list must be reloaded
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no activity playlist, or when
                // hasSameOrder reports that it differs from the activity playlist just shuffled
                // above.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Persist the selected playlist mode
        SharedPreferences settings =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * For SHUFFLE only the tint changes, to activeColor, and the current drawable is kept.
     * SEQUENTIAL and any other value reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton =
                (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK switches to the repeat-one icon
     * in activeColor. ALL_TRACKS keeps the plain icon but ends tinted with activeColor, so only
     * the color tells ALL_TRACKS apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, updates the indicator and
     * stores the mode name under REPEAT_MODE. A non-empty message is shown as a toast; the options
     * menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Persist the selected repeat mode
        SharedPreferences settings =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or a touch outside the dialog goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist; otherwise it does the reverse. Playback of a different playlist therefore leaves
     * the play button showing on this screen.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBad7Html. For example, with
     * lastBad7Html null, any non-null URL counts as new. A null URL is never new.
     */
    private boolean isNewMetadataUrl(String url) {
        return (url != null) && !url.equals(lastBad7Html);
    }

    /**
     * Null or empty messages are dropped. Otherwise the shared Toast is created once with empty
     * text, then given the message and shown.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending sound request and asks the user to allow system settings changes. On
     * confirm it opens the system WRITE_SETTINGS screen for this package with request code 50.
     * onActivityResult then rechecks canWriteSettings and continues with requestSaveFilePermission
     * using the stored pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneRequestCode, final int audioItemIndex) {
        pendingPermissionRequest = ringtoneRequestCode;
        pendingPermissionType = audioItemIndex;

        String message = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent grantIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                                startActivityForResult(grantIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Looks the total-time label up once and caches it; the text is dropped silently if the layout
     * has no such view.
     */
    private void setTimeTotal(String timeTotalText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeTotalText);
        }
    }

    /**
     * An accent of -1 means none was supplied. In that case the toolbar theme's primary text color
     * becomes activeColor, but only if the toolbar_theme attribute resolves. inactiveColor starts
     * equal to activeColor and is replaced by the theme's secondary text color, derived with
     * activeColor. Transport buttons and labels then take activeColor and both indicators take
     * inactiveColor, until the next indicator update retints them by mode.
     */
    private void applyThemeColors(int selectedAccentColor) {
        if (selectedAccentColor == -1) {
            int themeID = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeID != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeID));
            }
        } else {
            activeColor = selectedAccentColor;
        }

        inactiveColor = activeColor;
        int themeID = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeID != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeID), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView previousButton = (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, the device has telephony. The first
     * failure shows a long toast and stops. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        // Make sure we have external storage access
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (item.trackType.isLiveStream()) {
                Toast.makeText(this,
                        getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // A device reporting no phone radio can still set notification and alarm sounds; only
            // the ringtone type is refused.
            if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM",
                    item);
            i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
            startService(i);
        } else {
            Toast.makeText(this,
                    getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the elapsed-time label up once and caches it; the blink callback toggles the same
     * cached view.
     */
    private void setTimeCurrent(String timeCurrentText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrentText);
        }
    }

    /**
     * Moves the activity playlist to position, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that position
     * or the service is not connected, although the playlist's current index has already moved by
     * then.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set the current position in the list
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // Set the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Issue the command to have the service start playing immediately
            Intent i = new Intent(audioService.getPlayAction(),
                                  null,
                                  this,
                                  audioService.getClass());
            i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing the cached title view makes the next updateSeekBar see trackTitleView as
            // null, so it pulls the new now-playing text from the service.
            trackTitleView = null;

            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // later refreshes the seek bar. With a binding, the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Yields "audio_event": the lower-cased word followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved with the
     * instance state even when the title view is missing.
     */
    private void setTrackTitle(String trackTitleText) {
        statusText = trackTitleText;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * Hands an empty playlist shell to the PlaylistManager through its static setPlaylist. The
     * shell carries the fixed id, the current modes and this class name. It then starts the EXPAND
     * action with the four track resource arrays and SAVE_AFTER_EXPANDING set. The result arrives
     * as a PLAYLIST_EXPANDED broadcast, or as an ERROR whose ERROR_EXPANDING status hides the
     * refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.action.EXPAND",
                                                 null,
                                                 getApplicationContext(),
                                                 Audio303971_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // This is the same id onCreate gives the playlist it builds from resources.
        builder.playlistId = "Audio303971/playlist_786870_592877_303971";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio303971_PlaylistManager.setPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID",
                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303971_track_files);
        expandPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID",
                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303971_track_titles);
        expandPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303971_track_descriptions);
        expandPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.Audio303971_track_types);
        expandPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303971_playlist.json");
        expandPlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and reuses it afterwards, only swapping its playlist. It
     * then scrolls to the row saved by savePlaybackPosition. A pending autostart runs here when
     * both the playlist and the service are available.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // Create the adapter for the list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.audio_list_row_audio303971
                            )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set list view position
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // The key is written by savePlaybackPosition in this activity's private
                // preferences; it reads 0 when nothing has been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 starts only when the service is stopped, or paused on a different playlist.
            // A service paused on this same playlist is left alone so it keeps its place. The flag
            // is cleared whether or not playback started.
            if (startProgressPending && (playlist != null) && (audioService != null)) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }

                startProgressPending = false;
            }
        }
    }

    /**
     * Reads the stored REPEAT_MODE name and defaults to OFF when none is stored. Enum.valueOf
     * throws IllegalArgumentException if the stored name is not a RepeatMode constant, so renaming
     * a constant affects values already stored. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load the last known repeat mode
        SharedPreferences settings =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (settings != null) {
            String repeatModeName =
                    settings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If we couldn't get it for some reason...
        if (repeatMode == null) {
            if (playlist != null) {
                // Get it from the playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get it from the service
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default to 'repeat off'
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode. It reads PLAYLIST_MODE, defaults to SEQUENTIAL, and valueOf throws if
     * the stored text is not a PlaylistMode constant.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;

        // Load the last known playlist mode
        SharedPreferences settings =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (settings != null) {
            String playlistModeName =
                    settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
        }

        // If we couldn't get it for some reason...
        if (playlistMode == null) {
            if (playlist != null) {
                // Get it from the playlist
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                // Get it from the service
                playlistMode = audioService.getPlaylistMode();
            } else {
                // Default to 'sequential'
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible. It
     * also stores the playlist's player state name and current index in this activity's private
     * preferences. Nothing is written without a layout manager. onPause calls it, and so does the
     * refresh item before expanding.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and isSamePlaylist matches our playlist against the
     * service's. The transport buttons, seek bar and receivers route to the service only in this
     * case.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = ((audioService != null) &&
                ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())));
        return result;
    }

    /**
     * Before API 23 (M) changing system settings needs no runtime grant, so this reports true and
     * the write-settings dialog is never shown on those versions.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only an explicit
     * PHONE_TYPE_NONE rules out the ringtone entry and the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) ||
                         (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Expands the refresh item's action view while a playlist expand is running. If the menu does
     * not exist yet, it records progressWhenReady so that onCreateOptionsMenu shows the progress
     * later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears progressWhenReady, so a menu
     * rebuilt later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady  = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop nulls the field. The bar is disabled
     * unless the service is connected and playing this playlist. With a prepared player it sets
     * max to the duration, sets progress and both time labels, and starts progressUpdater while
     * playing. It fills the title only if the title view has not been looked up yet. A fresh
     * change listener is installed on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                // Disable seek bar as service isn't yet connected or we're not playing the current playlist
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // Both -1 checks cover a player that reports no position or duration; the
                    // labels then show 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // A prepared but paused player shows a fixed position; only a playing one
                        // starts the once-a-second updater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the player. The setProgress calls made by the
                        // updater and the receivers also reach this listener, but fromUser is
                        // false for them.
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag while another playlist is playing moves only the label
                                // and does not touch the player.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Check to see if we should enable the play or pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot, then starts SAVE with the shared
     * file name. The manager answers with PLAYLIST_SAVED, which the receiver takes no action on.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.action.SAVE",
                                               null,
                                               this,
                                               Audio303971_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303971_playlist.json");
        Audio303971_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands a newly loaded playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist. If the service holds a
        // playlist that does not equal the field and is not the same playlist as the new one, the
        // method returns and the service keeps its own. Otherwise the new list takes the service's
        // current track and player state and then replaces the service's playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // Both receivers set the field to the new list before calling this method, so here
                // the service's copy is compared with the new list.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it points at the item actually
                    // playing. If it is -1 or points elsewhere, the playing item is searched in
                    // the new list, first as an object and then by URI; for example, a match at 5
                    // makes 5 the new current index. A failed search leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the equality check skipped the index
                // search.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // This is also reached when the service had no playlist, which then simply takes the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //
    // OnTrackSelectedListener methods
    //

//region OnTrackSelectedListener overrides

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored. Any other position plays through playTrackAt, which
        // sends nothing if the adapter has no item there.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

//endregion


    //
    // OnTrackMenuListener methods
    //

//region OnTrackMenuListener overrides

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids carry the action, which is how
        // onContextItemSelected recovers both. An invalid position yields an empty menu. A null
        // item gets the generic header and no track info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        Menu.NONE,
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(RINGTONE_REQUEST,
                        position,
                        Menu.NONE,
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(NOTIFICATION_SOUND_REQUEST,
                        position,
                        Menu.NONE,
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(ALARM_SOUND_REQUEST,
                        position,
                        Menu.NONE,
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4,
                        position,
                        Menu.NONE,
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_context_menu_share);
            }
        }
    }

//endregion


    //
    // Activity methods
    //

//region Activity overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.Audio303971_activity_title);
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
        return getResources()
            .getStringArray(
            com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared helper reports the "material" theme as
        // enabled.
        return sharedCache.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code is not read; the
     * permission is rechecked with canWriteSettings, and a pending request then moves on to the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings change allowed, resume our pending request
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestSaveFilePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // Permission not granted, make sure no further processing occurs
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

//endregion

//region Implementation of the OnClickListener

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop need a connected service. Prev
        // and next work without one by moving only this playlist's cursor. The shuffle and repeat
        // indicators change the stored modes.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play) {
                // Play always gives the service this activity's playlist first, so pressing play
                // while another playlist was playing switches the service over. The track is the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                    startService(i);
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                    startService(i);
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.prev) {
                // When the service is playing another playlist or none, prev only moves this
                // playlist's cursor and redraws the rows; a later play press starts from the new
                // position. Next behaves the same way.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                Playlist.PlaylistMode nextPlaylistMode =
                        (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                                ? Playlist.PlaylistMode.SHUFFLE
                                : Playlist.PlaylistMode.SEQUENTIAL;
                String playlistModeStatus =
                        (nextPlaylistMode == Playlist.PlaylistMode.SHUFFLE)
                                ? getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_shuffle_is_on)
                                : getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.audio_shuffle_is_off);
                setPlaylistMode(nextPlaylistMode, playlistModeStatus);
            } else if (viewId == com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat) {
                // Cycles the stored mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String repetitionMessage;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repetitionMessage =
                                getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repetitionMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repetitionMessage =
                                getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repetitionMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repetitionMessage =
                                getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repetitionMessage);
                        break;
                }
            }
        }
    }

//endregion


    //
    // Activity overrides
    //

//region Activity overrides

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the menu group id, with the item id as the playlist position. Group ids
        // not handled here, and an item id of -1, are passed to the superclass. Handled groups
        // return true.
        boolean result = true;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The WRITE_SETTINGS check comes first. Only once it passes does the storage
                // permission step run, so setting a sound can take two system screens before
                // SetRingtoneService starts.
                case RINGTONE_REQUEST: {
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                }
                case NOTIFICATION_SOUND_REQUEST: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(NOTIFICATION_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, position);
                        }
                    }
                    break;
                }
                case ALARM_SOUND_REQUEST: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(ALARM_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST, position);
                        }
                    }
                    break;
                }
                // Shares the item's text built by buildNowPlayingText as a plain-text ACTION_SEND
                // intent. A missing playlist or item shows an error toast and sends nothing.
                case 4: {
                    if (showShareMenu) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String sharedTitle = buildNowPlayingText(selectedItem);

                                // buildNowPlayingText formats through listening_to; this branch
                                // covers the case where that still yields empty text and uses the
                                // accent label instead.
                                if (sharedTitle.length() == 0) {
                                    sharedTitle =
                                            getString(
                                                    com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to,
                                                    AccentResolver.getLabel(this, accentColor)
                                            );
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedTitle);
                            } else {
                                Toast.makeText(this,
                                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and opens the progress dialog. onPrepareDialog then starts the
                // matching metadata task for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();

                            pendingTrackItem = selectedItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Applies only to remote items that are not live streams. With the cache service
                // bound, download gets true as its last argument. Without it, a DOWNLOAD intent is
                // sent with AUTOPLAY true. Group 12 does the same with false in both places.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent i = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                                startService(i);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent i = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at the position through playTrackAt.
                case 14: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the service holds this playlist and the row is its current
                // track; for any other row nothing happens.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            // This is the current track in the list, pause it
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPauseAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Stops under the same guard as the pause group: the service must hold this
                // playlist and the row must be its current track.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            // This is the current track in the list, stop it
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getStopAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // For the current track of the service's playlist, it seeks the player to 0 and,
                // if the cache service is bound, resets that URI's stored index to 0. For any
                // other track only the cache record is reset, which needs the bound cache service.
                // The rows redraw whenever either branch ran.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean trackFound = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            // This is the current track in the list, rewind it to the start
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            }
                            trackFound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            trackFound = true;
                        }

                        if (trackFound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the item's cached file through the bound service or, without it, through
                // a DELETE intent carrying the URI.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent i = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", selectedItem.uri);
                                startService(i);
                            }
                        }
                    }

                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the music controls, wires the buttons, creates the list, and restores the saved
     * fields. It then either asks the manager for an expandable playlist or builds a fixed one
     * from resources. It finishes by setting the volume stream, the ad, the rotation and the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.Audio303971_activity_title);

        // Inflate the music controls
        ViewStub controlStub = (ViewStub)findViewById(
                com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // one from the stub.
            controlStub.setInflatedId(-1);
            View controlsInflated = controlStub.inflate();
            if (controlsInflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; prev, next
        // and both indicators only get this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; the next line and later adapter calls
        // dereference it without a check.
        recyclerView = ((RecyclerView)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This fills the accent only when no accent was set, which is always the case for a newly
        // constructed instance.
        if (accentColor == -1) {
            accentColor = AccentResolver.getDefaultIndex(this);
        }

        // Restore values, if any
        boolean restoringTrackInfo;
        // Every key read here is written by onSaveInstanceState. Missing strings restore as null,
        // missing booleans as false, and the scroll offset as 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open; it makes loadPlaylist
            // accept only a fresh file.
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is put back into the view immediately, before the service has
            // connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Autostart is never carried over; it is cleared before the playlist is loaded.
        startProgressPending = false;
        // When the manager is not busy, an expandable playlist goes through loadPlaylist and a
        // later broadcast, while a fixed playlist is built from the four resource arrays here and
        // shown at once.
        if (!Audio303971_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio303971_track_types, R.array.Audio303971_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu. The age passed below is 86400000 ms,
                // which is 24 × 60 × 60 × 1000, one day.
                needRefreshAction = true;
                // A stored playlist up to a day old may be reused, unless track info is being restored
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // Carries the same id as the shell in expandPlaylist, with modes taken from the
                // stored preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio303971/playlist_786870_592877_303971";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio303971_track_files,
                        R.array.Audio303971_track_titles,
                        R.array.Audio303971_track_descriptions,
                        R.array.Audio303971_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playlistMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                // refreshTrackList creates the adapter on this first call, and the list appears
                // without waiting for any service.
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // A manager that is already loading will deliver its playlist by broadcast, so nothing
            // new is started. On a fresh start the expandable flag is recomputed because no saved
            // state supplied it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio303971_track_types, R.array.Audio303971_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio303971_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up the volume control keys to always adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Reads the rotation once at creation; later code does not read it back in this class.
        final Display dis =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (dis != null) {
            displayRotation = dis.getRotation();
        }

        // Uses the theme colors first; onToolbarSwatchReady later reapplies with the toolbar's
        // primary color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog is a plain view that onPrepareDialog fills
     * each time it is shown. The progress dialog's preparation starts the actual fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState both read from
                // it after creation.
                trackInfoView = LayoutInflater.from(this)
                                              .inflate(
                                              com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // An indeterminate spinner shown while metadata loads; showTrackInfo removes it
                // when the result arrives.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog)
                        .setMessage(getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running. It then cancels the task with
                        // interruption, forgets the pending item and removes the dialog, so a
                        // later request builds a new one.
                        if (activeInfoTask != null) {
                            activeInfoTask.cancel(true);
                            activeInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, then hands the menu to
     * the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.share);
        }

        // refreshMenuItem is captured only when the action is kept. Progress requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (activeInfoTask != null) {
            activeInfoTask.cancel(true);
            activeInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * result true means the item was handled here. False passes the item to
     * super.onOptionsItemSelected too. That happens for unknown ids, for the repeat items when
     * there is no playlist, and for both shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId())
        {
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                    startService(i);
                }
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.share: {
                String sharedTitle = "";

                // With a prepared player, the text is listening_to formatted with the service's
                // now-playing text, unless that text is empty or equals no_track. A remote current
                // item then adds a space and its URI; for a title T at URI U that gives the
                // formatted T, a space, then U. Otherwise the playlist's current item is used
                // through buildNowPlayingText.
                if ((audioService != null) && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) &&
                            !currentTitle.equals(getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track))) {
                        sharedTitle = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (sharedTitle.length() > 0) {
                            sharedTitle += " ";
                        }
                        sharedTitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharedTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                // The accent label is the last fallback, so the share intent always carries some
                // text.
                if (sharedTitle.length() == 0) {
                    sharedTitle = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.listening_to,
                            AccentResolver.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedTitle);
                startActivity(intent);
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.goto_current_track: {
                Toast.makeText(this,
                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            }
            // The three repeat items work only with a playlist loaded; without one they fall
            // through to the superclass.
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so recreation and refreshes scroll back to the same
     * row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list options settings help with restarts
        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields. For the progress dialog
     * it starts the fetch for pendingTrackItem, picking a stream, asset or cache task by item
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG_ID) {
            // Each section (artist, album, year, stream status, description) has a heading, a
            // divider line and a text view. A section with null or empty text is hidden entirely,
            // so the layout collapses around the title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView =
                        (TextView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(
                                getString(
                                        com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.track_has_no_title));
                    }
                }

                View artistHeadingView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.artist_text);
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

                View albumHeadingView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.album_text);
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

                View yearHeadingView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.year_text);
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

                View shoutcastHeadingView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shoutcast_text);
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

                View descriptionHeadingView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.description_text);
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

                        final ScrollView sv =
                                (ScrollView)trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text. trackInfoScrollY is 0 for a new item and the saved offset
                            // after recreation.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Reads the pending item once into a final local, so the runnables and tasks below
            // keep the item even after the field is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query metadata unless their URL is the remembered one. Asset tracks
                // read their own file, and everything else goes through the cache task. Either
                // result ends in the info dialog; cancelling the progress dialog clears the fetch.
                if (item.trackType.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {

                        Audio303971_MetadataListener listener = new Audio303971_MetadataListener(this, item);

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        activeInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {

                    Audio303971_TrackInfoLoadedListener listener = new Audio303971_TrackInfoLoadedListener(this, item);


                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        activeInfoTask = task;
                        try {
                            String resourceName = item.uri;
                            // A non-empty playlist folder is prefixed to the item's URI. For
                            // example, URI "a.mp3" in folder "audio" opens the asset
                            // "audio/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) &&
                                !"".equals(playlist.folder)) {
                                resourceName = playlist.folder + "/" + resourceName;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(resourceName)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is dropped and the info dialog
                            // shows the item's title and description alone.
                            ex.printStackTrace();
                            // Clearing both fields marks the fetch as finished before the info
                            // dialog is posted.
                            activeInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Make sure we're accessing this feature from the UI thread
                                handler.post(new Audio303971_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        CacheMetadataTask task = new CacheMetadataTask(listener);
                        activeInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With nothing to fetch, the dialog is removed and a toast says so. Posting lets this
                // prepare call finish first.
                if (handler != null) {
                    // Make sure we're accessing this feature from the UI thread
                    handler.post(new Audio303971_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Sets the check marks of the shuffle and repeat submenus from the stored modes every time the
     * menu is prepared, so they match choices made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int optionId =
                    (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    ? com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_off
                    : com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.shuffle_mode_on;
                item = subMenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int optionId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        optionId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_all;
                        break;
                    default:
                        optionId = com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage permission request. The request code names the sound type, and
     * pendingPermissionType gives the item index. A cancelled request arrives with empty result
     * arrays and sets nothing. The pending pair is reset afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingPermissionType holds the item index stored by
                    // requestSaveFilePermission before the permission prompt.
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset for next request
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. An expanded one is expanded again, a
     * saved one is reloaded from its file, and with any other status a load is started only if no
     * playlist arrived.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An expanded one is expanded again,
        // and a saved one is reloaded from the file. Any other manager status leaves the current
        // list in place, and loads one that never came.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio303971_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reuse a stored playlist up to 1 day old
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
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. GettingTrackInfo is written only while a
     * fetch is pending, so its absence restores as null and no fetch restarts.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // bundle has no TrackInfoScrollY, and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service unless a binding exists or is in progress. It registers the three
     * receivers, each created only if not already present, and then refreshes the seek bar, which
     * stays disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Change the player type if required
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service to preform the playback
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService is called, so a second onStart cannot bind again.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            serviceBinding = true;
            Intent i = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START",
                                  null,
                                  this,
                                  AudioService.class);
            i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five service broadcasts: state, now-playing text, position, track and
        // error. CATEGORY_DEFAULT is added as a filter category.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts about
        // this activity's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache-state task, unbinds the audio service, and
     * unregisters all three receivers. It then drops the cached views and hides the refresh
     * progress, so nothing from the service reaches this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio303971_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            // Disconnect the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped so the next lookups happen again; updateSeekBar's title
        // refresh relies on trackTitleView being null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A foregroundColor of -1 leaves the control bar's background alone. The theme colors are
     * reapplied from primaryColor in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int primaryColor) {
        if (foregroundColor != -1) {
            // Colors are valid, change the background for the music controls
            toolbarColor = foregroundColor;
            LinearLayout layout = (LinearLayout)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread and reconciles the cache service's records with the list. Cached
     * flags are dropped for files that are gone or when caching is off. Queued items are
     * downloaded when autoDelete (from isQueueingAllowed) is true. The playing or streaming state
     * is kept only on the item the service is actually playing from this playlist. The task
     * reaches the activity through its activity field, which must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio303971 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsNotification = false;

            // Without a playlist or a bound cache service, the task does nothing and reports
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = ConnectivityUtils.isCachingAllowed();
                boolean autoDelete = ConnectivityUtils.isQueueingAllowed();

                if (activity.audioService != null) {
                    // streamingItem is the service's current item only when the service plays this
                    // playlist; otherwise AudioItem.empty() is used, and matchesStreaming is
                    // computed against that empty item.
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem streamingItem =
                            matchesService
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so a cancel from onStop ends the scan
                    // early.
                    for (int i = 0; ((i < count) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean matchesStreaming = item.isSameTrack(streamingItem);

                            if (activity.audioCacheService.contains(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                // A downloaded flag survives only if caching is allowed and the
                                // file at getFilePath exists. Otherwise setItemFlag(false) clears
                                // it and the list is marked for a redraw.
                                if (cacheItem.downloaded &&
                                    !(cacheEnabled &&
                                      (activity.audioCacheService != null) &&
                                      (streamUrl != null) &&
                                      (streamUrl.length() > 0) &&
                                      (new File(activity.audioCacheService.getFilePath(streamUrl)).exists()))) {
                                    // The cached file is missing or caching is no longer allowed
                                    activity.audioCacheService.setItemFlag(streamUrl, false);
                                    needsNotification = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when isQueueingAllowed is
                                // true, and only if they are remote and not live. A PLAYING or
                                // STREAMING record on any item other than the one the service is
                                // playing from this playlist is reset to STOPPED.
                                if (autoDelete && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) &&
                                           (!matchesService || !matchesStreaming)) {
                                    // The item is not what is streaming from the service
                                    // and we have a cache item indicating it is playing or
                                    // streaming, so we make sure it knows it stopped
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                    needsNotification = true;
                                }
                            }

                            // The item the service is playing from this playlist gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused. Any other player
                            // state leaves its record unchanged.
                            if (matchesService && matchesStreaming) {
                                // We have the same item from the playlist and the
                                // streaming item, set its playing/paused state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STREAMING);
                                        needsNotification = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.PLAYING);
                                        needsNotification = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.PAUSED);
                                    needsNotification = true;
                                }
                            }
                        }
                    }
                } else {
                    // There currently is no audio service, only verify the cached files
                    int count = activity.playlist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            // With no service, the cache records are checked only for downloaded
                            // files that are missing or no longer allowed; play states are not
                            // touched.
                            if (activity.audioCacheService.contains(streamUrl) &&
                                activity.audioCacheService.getItem(streamUrl).downloaded &&
                                !(cacheEnabled &&
                                  (activity.audioCacheService != null) &&
                                  (streamUrl != null) &&
                                  (streamUrl.length() > 0) &&
                                  (new File(activity.audioCacheService.getFilePath(streamUrl)).exists()))) {
                                // The cached file is missing or caching is no longer allowed
                                activity.audioCacheService.setItemFlag(streamUrl, false);
                                needsNotification = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needsNotification);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the scan changed a record and the task was not
            // cancelled.
            Boolean needsNotification = (Boolean)result;
            if (!isCancelled() && needsNotification && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Applies service broadcasts to the controls. It does this only while the service holds this
     * activity's playlist, so playback of another playlist never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                    intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE",
                            0);

                    // The STATE extra must be a PlayerState constant name; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                        // A stop resets the bar and label to zero, shows play, and ends the blink
                        // with the label visible.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinkHelper != null) && (timeCurrentView != null)) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if ((statusText != null) &&
                                 !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // A pause shows play and starts the elapsed-time blink.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        }
                        // Preparing a new track shows its title from the service and the pause
                        // button, and resets position and label to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if ((blinkHelper != null) && (timeCurrentView != null)) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        }
                        // Playing re-runs updateSeekBar, which sets max and position and starts
                        // the per-second updater.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinkHelper != null) && (timeCurrentView != null)) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // The rows redraw after every state broadcast, so a row's playing or paused
                    // look follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar field is set, which it is not
                    // after onStop.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setTimeCurrent(TimeFormat.format(newPosition));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track. While the service is stopped, a
                    // title other than no_track is replaced by an empty title, which matches the
                    // clearing done on stop.
                    String nowPlayingText = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                               (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                               (statusText != null) &&
                               !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title cleared while stopped
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one is ignored.
                    String errorText = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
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
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to PlaylistManager results. A loaded or expanded playlist replaces the field, takes
     * the stored modes, is synced into the service and is shown. A failed load falls back to
     * expanding. An expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old list. It is true when the service has no playlist or was holding
                // the older version of this one.
                boolean expectServicePlaylist =
                    ((audioService != null) &&
                     ((audioService.getPlaylist() == null) ||
                      audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes overwrite whatever modes the loaded file held.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio303971_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to the file straight after it is shown.
                    savePlaylist();

                    // Update the audio service playlist
                    if (expectServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A service already paused on this playlist resumes the elapsed-time blink.
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored file: the playlist is built again by expanding the track
                // resources.
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving here or refreshing the seek bar and
                // blink, since the expand request already asked the manager to save. The refresh
                // progress is hidden even when no playlist arrived.
                boolean expectServicePlaylist =
                    ((audioService != null) &&
                     ((audioService.getPlaylist() == null) ||
                      audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio303971_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the audio service playlist
                    if (expectServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; it holds a PlaylistStatus name, and
                // valueOf throws for any other text.
                String statusText = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
//endregion
}

/*
 * Runs the screen for one audio playlist: a track list, transport and seek controls, and per-track
 * actions. Playback itself is done by a bound AudioService, which is driven through start intents
 * and reports back through broadcasts that AudioServiceReceiver filters. The playlist is either
 * built directly from packaged resource arrays or, when those contain expandable entries, loaded
 * or expanded by the Audio303940_PlaylistManager service; PlaylistManagerReceiver adopts that
 * result and reconciles it with the service's own playlist. Shuffle and repeat choices live in
 * shared preferences and are read back whenever a mode is needed. Per-track actions set sounds
 * after a write-settings then storage permission chain, share text, manage cache downloads and
 * fetch track info. The service binding and the three broadcast receivers are created in onStart
 * and released in onStop.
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

public class Audio303940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static and shared by every instance of this screen. Here it is only asked whether the
     * "material" theme is enabled, which decides in isParentReachable whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentNavHelper = new AndromoActivity.ActivityHelper();
    /**
     * Keys for instance state. Each value written in onSaveInstanceState is read back under the
     * same key in onCreate, so renaming a key on one side alone silently loses that piece of state
     * across recreation.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_LAST_ERROR_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String BUNDLE_KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields, onPrepareDialog
     * copies them into the dialog's views and hides any section whose text is null or empty, and
     * onSaveInstanceState stores them so the dialog can be refilled after recreation.
     * trackInfoScrollY is the description's vertical scroll offset, reapplied by a posted scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference to the running service. The cast holds because the
            // only binds come from onStart, which binds to AudioService, and playTrackAt, which
            // binds to the class of the current audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // bindSeekBar needs audioService to be set first: with a null service, or a service
            // holding another playlist, it only disables the bar and returns.
            bindSeekBar();
            // if paused, start blinking
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // update playlist in the audio service, in case it has been changed
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist.
                // startPosition is reset to 0 and autoplay turned off, the same trio of calls this
                // class makes before every hand-over to the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no playlist in audio service, so give it the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // if we have same playlist, refresh the tracks in the playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the playlist currently in use by the audio service
                        playlist = servicePlaylist;
                        // When the service already holds this same playlist, its object is adopted
                        // so that the list and the service share one Playlist instance. Index and
                        // mode changes made through either reference are then seen by both. A
                        // service playing a different playlist is left alone.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // refresh recycler view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is repointed at the adopted object; otherwise the rows
                            // would keep reading the replaced local playlist.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh waiting for the connection starts the first track now, and the flag is
                // cleared so this runs only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // update button states
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name is fixed per screen. The request is made only once the service
            // reference above is set.
            audioCacheService.requestCache("Audio303940_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cached helper reference is dropped together with the connection, so no stale
            // reference is kept after the service goes away.
            cacheHelperRef = null;
        }
    };
    /**
     * True when the resource track list has entries that the PlaylistManager must expand. It
     * chooses between loading or expanding through that service and building the playlist straight
     * from resources. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * The screen's playlist. It can be replaced wholesale, by the service's instance in
     * onServiceConnected or by the PlaylistManager's result in PlaylistManagerReceiver, so code
     * should read this field afresh rather than hold on to an old reference.
     */
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;
    private AudioCache cacheHelperRef;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The RREQ_* request type and the track index carried across the permission and write-settings
     * round trips. A value of -1 in either means nothing is pending. Every accept, deny and cancel
     * path resets both to -1 once the action has run or been abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors. The primary colour tints the transport
     * buttons, the labels and the active shuffle or repeat state; the secondary colour tints idle
     * indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * bindRequested stops onStart from starting a second bind while one is already requested but
     * not yet connected. Both flags are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    boolean showingTrackInfo;
    /**
     * Feature switches for the track context menu. Each is checked when the menu is built in
     * onCreateTrackMenu and again when an item is chosen in onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showOtherMenu = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Flipped on each blink tick. The value it held before the flip decides the label's
     * visibility, so successive ticks alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, which is the main thread, so runnables
     * posted from metadata callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * progressWhenReady records a request to show the refresh spinner made before the options menu
     * existed; onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item
     * stays in the menu at all. Both are saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private static boolean firstLaunch = true;
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle so the title line survives
     * recreation, and it is compared with the no_track string to decide when a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * A value of -1 means unresolved. onCreate replaces it with AccentResolver's default index,
     * which the share fallbacks pass to AccentResolver.getLabel.
     */
    int themeColor = -1;
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Makes the current-time label blink while paused. The Paused state starts the helper;
            // Playing, Preparing and Stopped stop it when the label exists and force the label
            // visible, so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The track whose info is being fetched. It is set before DIALOG_START_PLAYLIST_TASK is shown,
     * read in onPrepareDialog, and cleared when results are shown, the fetch is cancelled or
     * fails, or the activity is destroyed. It is saved in the bundle, and onCreate treats its
     * presence as an interrupted fetch.
     */
    AudioItem pendingTrackItem;
    private int trackInfoDisplayRotation = -1;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask currentInfoTask;
    /** Updates the seekbar once a second while playing */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without rescheduling ends the one-second loop. onStop nulls seekBar, so
            // the loop stops once the activity is stopped.
            if (audioService == null) {
                return;
            }
            else if (seekBar == null) {
                return;
            }
            // update progress bar
            int position = audioService.getCurrentPosition();
            // The service reports -1 when it has no position. The bar then receives -1, which a
            // progress bar clamps to its minimum, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // The loop reschedules itself only while playing. A pause ends it, and the next
            // Playing broadcast calls bindSeekBar, which posts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    volatile String lastErrorHtml;

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, appending the URI for
     * remote items. With no title it falls back to the bare URI. The result is wrapped in the
     * listening_to string. For example, title "Song", no artist, album "Live" and year "1999" give
     * "Song (Live, 1999)"; a title alone gives "Song".
     */
    private String buildListeningText(AudioItem pendingTrackItem) {
        String nowListeningText = "";
        if (pendingTrackItem != null && pendingTrackItem.title != null && pendingTrackItem.title.length() > 0) {
            nowListeningText = pendingTrackItem.title;
            String artist = pendingTrackItem.artist;
            String album = pendingTrackItem.album;
            String year = pendingTrackItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // The parenthesis opens only when at least one of artist, album or year is present.
            // Commas go between the parts that exist, so an artist with a year and no album gives
            // "(Artist, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                nowListeningText += " (";
                if (hasArtist) {
                    nowListeningText += artist;
                    if (hasAlbum) {
                        nowListeningText += ", " + album;
                    }
                    if (hasYear) {
                        nowListeningText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    nowListeningText += album;
                    if (hasYear) {
                        nowListeningText += ", " + year;
                    }
                }
                else if (hasYear) {
                    nowListeningText += year;
                }
                nowListeningText += ")";
            }
            // For a remote item the address is appended after a space so the shared text includes
            // where the track comes from. A title is always present in this branch, so the space
            // is always added.
            if (pendingTrackItem.isRemote()) {
                if (nowListeningText.length() > 0) {
                    nowListeningText += " ";
                }
                nowListeningText += pendingTrackItem.uri;
            }
        }
        else if (pendingTrackItem != null && pendingTrackItem.uri != null && pendingTrackItem.uri.length() > 0) {
            nowListeningText = pendingTrackItem.uri;
        }
        return getString(R.string.listening_to, nowListeningText);
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted, the action runs at once. Otherwise the
     * request is recorded and the system is asked, first through a rationale dialog when Android
     * says one is due. The RREQ_* value is the request code given to the system, so
     * onRequestPermissionsResult can route the answer, and pendingRequestArg then supplies the
     * track index.
     */
    private void ensureStoragePermissionThen(int requestType, int arg) {
        pendingRequestCode = requestType;
        pendingRequestArg = arg;
        // check for storage permission
        if (ContextCompat.checkSelfPermission(Audio303940.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted yet, so do we need to explain why we need it?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio303940.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an alert dialog explaining the permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The code sent to the system is read from pendingRequestCode, which
                            // still holds requestType unless another request replaced it while the
                            // dialog was open.
                            case DialogInterface.BUTTON_POSITIVE:
                                // user agreed to set write permission
                                ActivityCompat.requestPermissions(Audio303940.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button, or any other button value, abandons the request
                            // by clearing both pending values, just as cancelling the dialog does.
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Only the three RREQ_* codes map to a sound type. Any other code does nothing beyond
            // clearing the pending state below.
            switch (requestType) {
                case RREQ_SET_RINGTONE:
                    setItemAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RREQ_SET_NOTIFICATION_SOUND:
                    setItemAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RREQ_SET_ALARM_SOUND:
                    setItemAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // requested action has been performed at this point
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist in the background. The
     * answer comes back as a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED adopts the
     * playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist. maxAgeMilliSecs is passed on
     * unchanged; callers here pass one day, 86,400,000 ms, or 0.
     */
    private void refreshPlaylist(long maxAgeMilliSecs) {
        // load the saved playlist in the background
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.LOAD",
                null, this, Audio303940_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
                "Audio303940_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Posts the dialog work to the handler so that it runs on the UI thread whichever thread calls
     * this. The progress dialog is replaced by the track info dialog. Artist, album and year are
     * blanked, so onPrepareDialog hides those sections, and only the title, the Shoutcast block
     * and the description can appear.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_START_PLAYLIST_TASK);
                    // StreamInfo.empty() is compared by reference, so that marker is treated the
                    // same as null: only the item title is shown and the Shoutcast section stays
                    // empty.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a current song, it follows the item title after
                        // two line separators. For example, "Radio One" with song "Track A" gives
                        // "Radio One", a blank line, then "Track A".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The Shoutcast section is five lines: online or offline depending on a
                        // non-zero streamStatus, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted through its
                        // string resource.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset restarts at 0 for every new info display. A different
                    // offset is applied only when onCreate restores one from the bundle.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only while it is set.
                    showDialog(DIALOG_TRACK_INFO_PLAYLIST);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrackAt, which starts
     * playback only when the adapter returns an item there and the service is connected.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * With shuffle on, the indicator is tinted with primaryColor and keeps its current drawable.
     * Sequential mode and any other mode restore the shuffle icon in secondaryColor. The view is
     * looked up each time and the call does nothing before the controls exist.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is always reshuffled when shuffle turns on. The service's playlist is
     * reshuffled only when its play order differs from the local one, so one shared playlist is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When playlist and the service's playlist are one object, as after onServiceConnected
        // adopts the service's copy, the local shuffle above already reordered it, so hasSameOrder
        // is true and the second shuffle is skipped.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean needsShuffling = true;
                // With no local playlist there is nothing to compare against, so the service's
                // copy is reshuffled.
                if (playlist != null) {
                    needsShuffling = (!servicePlaylist.hasSameOrder(playlist));
                }
                if (needsShuffling) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // save the shuffle mode for when we resume playing
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in primaryColor. Any other value is treated like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, the local playlist and the indicator, then persists it so
     * that getRepeatMode returns it later. The options menu passes a null toastMessage, which
     * suppresses the toast; the indicator button passes a message naming the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // save the repeat mode for when we resume playing
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener handles both buttons, so callers switch on the button constant. Dismissal by
     * the back key goes to cancelListener instead, which callers use to clear the pending request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when the caller reports playback and the service holds this
     * screen's playlist. Otherwise play is visible and pause is gone, so exactly one of the two
     * shows whenever both views exist. The views are looked up lazily because the controls come
     * from a ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean willPlay) {
        boolean isPlayingThis = (willPlay && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null value that differs from lastErrorHtml; null input gives false.
     * onPrepareDialog uses the result to choose between fetching stream metadata and showing the
     * info dialog with empty metadata.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this package, and onActivityResult, keyed by WRITE_SETTINGS_CODE,
     * continues with ensureStoragePermissionThen if access was granted. The pending values stay
     * set while the user is on the settings screen.
     */
    private void ensureWriteSettingsThen(final int requestType, final int arg) {
        pendingRequestCode = requestType;
        pendingRequestArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // user agreed to set write settings permission
                        // this requires sending the user to a settings activity screen
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names the package whose write-settings switch the system
                        // screen should show.
                        intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);  // result comes back in onActivityResult
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * One Toast instance is kept and its text replaced, so quick successive messages update the
     * visible toast rather than each creating a new one. Null or empty messages are ignored.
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

    /**
     * A swatchColor of -1 means no swatch. The primary colour then comes from the toolbar theme's
     * primary text colour, or keeps its current value when that theme attribute does not resolve.
     * secondaryColor starts equal to the primary colour and is replaced by the theme's secondary
     * text colour derived from it. The transport buttons and labels get the primary colour and
     * both indicators get the secondary one; the update*Indicator methods later retint the
     * indicators by mode.
     */
    private void applyThemeColors(int swatchColor) {
        // set the color for the play, stop, prev, and next buttons and text views
        if (swatchColor == -1) {
            int defaultThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, defaultThemeId));
             }
        }
        else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int defaultThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, defaultThemeId), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.pause);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones, that the device has
     * telephony. Each failure shows its own long toast. On success the item, its playlist folder
     * and the RingtoneManager type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int type) {
        String externalStorageStatus = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, such as
        // removed or read-only, stops here.
        if (!"mounted".equals(externalStorageStatus)) {
            Toast.makeText(Audio303940.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (!item.trackType.isLiveStream()) {
                    boolean hasTelephony = hasTelephony();
                    // Notification and alarm sounds are allowed on any device; only the ringtone
                    // type requires telephony, matching the menu filter in onCreateTrackMenu.
                    if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio303940.this, SetRingtoneService.class);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        // cannot set ringtone on a device without telephony
                        Toast.makeText(Audio303940.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio303940.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached on first lookup and nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the playlist's current index, even when nothing ends up playing. When the adapter has
     * an item there and the service is connected, the service is given this playlist and a play
     * intent carrying TRACK_INDEX. If the service is not yet bound, the same intent is used to
     * bind, and onServiceConnected later wires up the seek bar; otherwise the seek bar is rebound
     * at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            // set playlist to use in audio service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // tell audio service to start playing the selected position
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes bindSeekBar fetch the now-playing text again
            // instead of keeping the previous track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Each item's id carries the track index and its group id the action, and
     * onContextItemSelected decodes both. An invalid index or a missing playlist leaves the menu
     * empty. The ringtone entry needs telephony, matching the check in setItemAsSound.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(AUDIO_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(AUDIO_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(AUDIO_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showOtherMenu) {
                menu.add(AUDIO_OTHER, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303940_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are built once per id and reused, while per-show content is set in
     * onPrepareDialog. That is why the inflated info layout is kept in trackInfoView. Both OK and
     * cancel clear showingTrackInfo, so onSaveInstanceState stops recording the dialog as shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_TRACK_INFO_PLAYLIST:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while metadata is fetched. Cancelling it acts
            // only while a task is running: it cancels the task, clears the pending item and
            // removes the managed dialog so the next show builds a new one.
            case DIALOG_START_PLAYLIST_TASK:
                ProgressDialog progressDialog = new ProgressDialog(Audio303940.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_START_PLAYLIST_TASK);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO_PLAYLIST:
                // Each section other than the title is shown with its text when that text is
                // non-empty. Otherwise its heading, divider and text are all hidden. The title
                // always shows, falling back to track_has_no_title when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // change fields in the prepared dialog display
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // ensure we're scrolled to the same position as before
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out. Scrolling at once could be limited by the view's
                                // old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;
            // Runs on every show of the progress dialog and starts the fetch for pendingTrackItem.
            // The task is stored in currentInfoTask so cancelling the dialog can stop it.
            case DIALOG_START_PLAYLIST_TASK:
                if (pendingTrackItem != null) {
                    AudioItem trackItem = pendingTrackItem;
                    // Live streams fetch stream metadata from their URI when isNewHtml accepts it;
                    // otherwise the info dialog opens at once with empty metadata.
                    if (trackItem.trackType.isLiveStream()) {
                        // fetch Shoutcast metadata for the stream
                        if (isNewHtml(trackItem.uri)) {
                            Audio303940_MetadataListener listener = new Audio303940_MetadataListener(this, trackItem);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            currentInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                        else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    }
                    else {
                        // get metadata for cacheable item
                        final Audio303940_TrackInfoLoadedListener shown = new Audio303940_TrackInfoLoadedListener(this, trackItem);
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                shown.onTrackInfo(null);
                            }
                        };
                        // Packaged assets are read through a file descriptor opened from the app's
                        // assets. Other cacheable items are handed to CacheMetadataTask by URI.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            currentInfoTask = task;
                            AssetFileDescriptor fd;
                            try {
                                String fileName = trackItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                if (folderPath == null || "".equals(folderPath)) {
                                } else {
                                    fileName = folderPath + "/" + fileName;
                                }
                                fd = this.getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // The title and description are shown through a posted
                                    // runnable, so the dialogs change after onPrepareDialog has
                                    // returned, just as with a normal task result.
                                    handler.post(new Audio303940_ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else {
                            CacheMetadataTask task = new CacheMetadataTask(listener);
                            currentInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch. The progress dialog is removed
                    // and a toast is shown.
                    if (handler != null) {
                        handler.post(new Audio303940_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch(v.getId()) {
            // Gives the service this playlist and starts from its current index, or 0 without a
            // playlist. Unlike playTrackAt, it neither binds nor changes autoplay, so it does
            // nothing until the service is connected.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // While the service plays this playlist, the step is sent to the service. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback. Without a playlist a toast is shown.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same split as the previous-track button; MANUAL is passed as the advance kind for
            // the local step.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // toggle shuffle state
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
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
                }
                break;
        }
    }

    /**
     * The item id is the track index set in onCreateTrackMenu, and the group id selects the
     * action. An id of -1 and unknown groups go to the superclass. Every handled group returns
     * true, even when its own guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Write-settings access is checked before storage. Without it the user is sent to the
            // system settings screen, and the storage step resumes from onActivityResult with the
            // same request type and index.
            case AUDIO_SET_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(RREQ_SET_RINGTONE, index);
                    }
                    else {
                        ensureWriteSettingsThen(RREQ_SET_RINGTONE, index);
                    }
                }
                break;
            case AUDIO_SET_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(RREQ_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        ensureWriteSettingsThen(RREQ_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case AUDIO_SET_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(RREQ_SET_ALARM_SOUND, index);
                    }
                    else {
                        ensureWriteSettingsThen(RREQ_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case AUDIO_OTHER:
                // Shares the chosen track rather than the one playing. The text falls back to the
                // accent label when the built text is empty.
                if (showOtherMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String nowListeningText = buildListeningText(item);
                            if (nowListeningText.length() == 0) {
                                nowListeningText = getString(R.string.listening_to, AccentResolver.getLabel(Audio303940.this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                        }
                        else {
                            Toast.makeText(Audio303940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio303940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Both branches store the item and show the progress dialog; onPrepareDialog then
            // picks stream or file metadata from the item's type.
            case AUDIO_TRACK_INFO:
                // get data about track from its location
                // could be stream or Shoutcast station
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.trackType.isLiveStream()) {
                            pendingTrackItem = item;
                            showDialog(DIALOG_START_PLAYLIST_TASK);
                        } else {
                            pendingTrackItem = item;
                            showDialog(DIALOG_START_PLAYLIST_TASK);
                        }
                    }
                }
                break;
            // Caching acts only on remote items that are not live streams. With the cache service
            // connected the call is direct. Otherwise an intent starts AudioCacheService with the
            // URI and an autoplay flag, true here and false in GROUP_CACHE_EXTERNAL.
            case GROUP_CACHE_INTERNAL:
                // manually adding this item to the cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            // cache and request autoplay
                            audioCacheService.download(item.uri, false, true);
                        }
                        else {
                            // start the audio cache service and handle it there
                            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", item.uri);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case GROUP_CACHE_EXTERNAL:
                // manually adding this item to the cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", item.uri);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unlike the download groups, cancelling has no intent fallback and needs the cache
            // service to be connected.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both play groups take the same path through playTrackAt, which handles streams and
            // files alike.
            case GROUP_PLAY_NON_STREAM:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_STREAM:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Calls setItemIndex with 0 for the item's URI in the cache service. When the row is
            // the track the service is on, the player also seeks to 0. The rows are redrawn only
            // when something was reset.
            case GROUP_RESUME_TRACK:
                if (audioService != null && playlist != null) {
                    boolean clear_current_track_text = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(index), 0);
                        }
                        clear_current_track_text = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemUri(index), 0);
                        clear_current_track_text = true;
                    }
                    if (clear_current_track_text) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is connected, otherwise
            // through a DELETE intent to AudioCacheService.
            case GROUP_REMOVE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Only the write-settings round trip is handled here. Access is re-checked with
     * canWriteSettings rather than read from resultCode, and the request resumes only when both
     * pending values are set. super runs for every request code afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // proceed with any pending request
                    ensureStoragePermissionThen(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                // requested action has been denied
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303940_activity_title);

        // now view the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, View.NO_ID, keeps the inflated layout's own root id.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for these six controls, and onClick switches on the
        // view id.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AccentResolver.getDefaultIndex(this);
        }

        // A saved pendingTrackItem means a track-info fetch was under way before recreation. In
        // that case the playlist is reloaded with a maximum age of 0 below.
        boolean isReconfiguring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOW_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_ERROR_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                isReconfiguring = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The title line is restored at once, before the service reconnects and sends fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_EXPANDABLE);
        }

        // check for playlist
        refreshPending = false;
        // When the PlaylistManager is already loading, no new request is started and the playlist
        // will arrive by broadcast. Otherwise the resource arrays decide between a background load
        // and building the playlist directly.
        boolean isLoading = Audio303940_PlaylistManager.isLoading(Audio303940.this);
        if (!isLoading) {
            // check to see if playlist needs expansion
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio303940_track_types,
                    R.array.Audio303940_track_files);
            // if playlist expandable, launch task to refresh play list
            // otherwise, initialize playlist from asset resources
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, on a normal start. The age is 0
                // when the info dialog was showing or a fetch was pending before recreation.
                long ageMilliSecs = (!showingTrackInfo && !isReconfiguring ? 86400000L : 0);
                refreshPlaylist(ageMilliSecs);
            }
            else {
                // create playlist from packaged track files
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id, source, modes and activity name are set in expandPlaylist, so the
                // packaged and expanded paths describe one playlist.
                playlistBuilder.playlistId = "Audio303940/playlist_786870_592877_303940";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio303940_track_files,
                        R.array.Audio303940_track_titles,
                        R.array.Audio303940_track_descriptions,
                        R.array.Audio303940_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playlistMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // refresh track list display
                refreshTrackList();
            }
        }
        else {
            // With no bundle the expandable flags are recomputed from the resources; with one they
            // were restored above. The spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio303940_track_types,
                        R.array.Audio303940_track_files);
            }
            boolean isExpanding = Audio303940_PlaylistManager.isExpanding(Audio303940.this);
            if (isExpanding) {
                showRefreshAction();
            }
        }

        // volume changes should affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio303940.this, layout);

        // The display rotation is recorded at creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            trackInfoDisplayRotation = display.getRotation();
        }

        // Initial colours come from the theme; onToolbarSwatchReady may repaint them with a swatch
        // colour later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed when disabled.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh may be needed. A spinner requested before
        // the menu existed, recorded in progressWhenReady, is expanded now. Otherwise the
        // reference is cleared so showRefreshAction defers to the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * An unfinished metadata task is cancelled so that its result does not arrive for a destroyed
     * activity, and the service reference is dropped; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Repeat items do nothing without a playlist and then fall through to super. Shuffle
            // items always act but leave handled false, so super also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // Only a toast is shown; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(Audio303940.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshTrackList
                // can scroll back to it when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // try to share the current track
                String nowListeningText = "";
                // A prepared service supplies the now-playing text, skipped when it equals the
                // no_track string, followed by the URI of a remote item. Otherwise the playlist's
                // current item is described by buildListeningText. If the text is still empty, the
                // accent label fills in.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowListeningText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowListeningText.length() > 0) {
                            nowListeningText += " ";
                        }
                        nowListeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowListeningText = buildListeningText(currentItem);
                }
                if (nowListeningText.length() == 0) {
                    nowListeningText = getString(R.string.listening_to, AccentResolver.getLabel(Audio303940.this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is reported as handled even when the service is not connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The list scroll position and player state are saved each time the activity leaves the
     * foreground, and refreshTrackList reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Checks the submenu entry that matches each stored mode. Repeat modes other than ONE_TRACK
     * and ALL_TRACKS map to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the item corresponding to the current shuffle mode to be checked
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int theMenuItemId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem theMenuItem = shuffleModeSubMenu.findItem(theMenuItemId);
                if (theMenuItem != null) {
                    theMenuItem.setChecked(true);
                }
            }
        }
        // set the item corresponding to the current repeat mode to be checked
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int theMenuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        theMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        theMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        theMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem theMenuItem = repeatModeSubMenu.findItem(theMenuItemId);
                if (theMenuItem != null) {
                    theMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the RREQ_* value given when permission was requested. On a grant, the
        // stored track index is applied with the matching sound type.
        switch (requestCode) {
            case RREQ_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now set the ringtone
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RREQ_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now set the notification sound
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RREQ_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now set the alarm sound
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // requested action has been performed at this point
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded here, after an ad refresh. The stored status
        // chooses the work: EXPANDED re-expands from resources, SAVED reloads the JSON with a
        // one-day limit, and any other status reloads only when no playlist is held.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio303940_PlaylistManager.readStoredStatus(Audio303940.this);
            if (status == PlaylistStatus.EXPANDED) {
                // playlist was previously expanded, so re-expand it
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // playlist was previously saved and just needs to be refreshed
                refreshPlaylist(86400000L);
            }
            else if (playlist == null) {
                refreshPlaylist(86400000L);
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
        // pendingTrackItem is written only while a fetch is pending; onCreate treats its presence
        // as an interrupted fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_KEY_LAST_ERROR_HTML, lastErrorHtml);
        outState.putBoolean(BUNDLE_KEY_SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view so the description reopens at the
        // same place. When the dialog is not showing the key is absent, and onCreate defaults it
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // remember the scroll position of the track info dialog
            View nestedView = trackInfoView.findViewById(R.id.scrollview);
            if (nestedView != null) {
                trackInfoScrollY = nestedView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_REFRESH_PROGRESS, progressWhenReady);
        outState.putBoolean(BUNDLE_KEY_REFRESH_NEEDED, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio service if not bound yet
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // start listening for broadcast messages from audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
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
        // start listening for broadcast completions of set ringtone operations
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // start listening for broadcast sent by playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // start an update to the seek bar
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved unless a save is already running, so two saves to the
        // same file are not started together.
        if (playlistExpandable && !Audio303940_PlaylistManager.isSaving(Audio303940.this)) {
            savePlaylist();
        }
        // Cancelling the cache task makes its loop stop at the next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping the view references makes later lookups fresh. Clearing seekBar also ends the
        // progress loop, which returns when seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int currentBackgroundColor, int swatchColor) {
        // A background of -1 leaves the controls' current background. The swatch colour, or -1 for
        // the theme default, goes on to applyThemeColors.
        if (currentBackgroundColor != -1) {
            toolbarColor = currentBackgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The RREQ_* values double as permission request codes, and WRITE_SETTINGS_CODE identifies the
     * settings round trip in onActivityResult.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    private static final int RREQ_SET_RINGTONE = 1;
    private static final int RREQ_SET_NOTIFICATION_SOUND = 2;
    private static final int RREQ_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PLAYLIST = 2;
    private static final int DIALOG_START_PLAYLIST_TASK = 3;

    /**
     * Group ids of context-menu items, routed in onContextItemSelected. They must stay distinct
     * from one another, since one switch tells them apart.
     */
    private static final int AUDIO_SET_RINGTONE = 1;
    private static final int AUDIO_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_SET_ALARM_SOUND = 3;
    private static final int AUDIO_OTHER = 4;
    private static final int AUDIO_TRACK_INFO = 6;
    private static final int GROUP_CACHE_INTERNAL = 11;
    private static final int GROUP_CACHE_EXTERNAL = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_NON_STREAM = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESUME_TRACK = 18;
    private static final int GROUP_REMOVE_DOWNLOAD = 19;

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences under listIndex, together with the playlist's player state and current track.
     * refreshTrackList reads listIndex back to restore the scroll.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                // no items are completely visible, but we still need to save the position
                firstVisibleItem = 0;
            }
            // store in this activity's preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // save the play status and index
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whatever
     * the player state. It routes the previous and next buttons and filters AudioServiceReceiver
     * broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The stored preference wins. With nothing stored, the default name SEQUENTIAL is parsed, so
     * the fallbacks to the playlist and service modes run only when prefs is null. valueOf throws
     * for an unknown name, so only names written by setShuffleMode belong under this key.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode: the stored name is parsed, defaulting to OFF, and valueOf
     * needs a name written by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Settings.System.canWrite exists from API 23. Earlier versions grant WRITE_SETTINGS at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        else {
            hasPermission = true;
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without it.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gives the PlaylistManager a template playlist through its static setter before the service
     * is started, and passes the four resource array ids by intent. It asks for the playlist to be
     * expanded and then saved to the JSON file. The PLAYLIST_EXPANDED broadcast is handled by
     * PlaylistManagerReceiver, which also hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio303940_PlaylistManager.class);

        // hand a template playlist to the playlist manager
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio303940/playlist_786870_592877_303940";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio303940_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303940_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303940_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303940_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303940_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303940_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing the activity as context and as both listeners;
     * later calls only swap the playlist. The saved listIndex, 0 if none, restores the scroll.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303940));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to previous position, if saved in the activity's preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A pending refresh plays from the top only when the service is stopped, or is paused
            // on different tracks. Either way the flag is cleared so it runs at most once.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean hasSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise the request is deferred
     * through progressWhenReady until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared as well, so a menu built later does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service. Unless the service holds this playlist, the bar is
     * disabled and nothing else changes. When prepared, the maximum becomes the duration and the
     * progress and both labels are set; for example, position 75,000 and duration 180,000 give a
     * bar at 75,000 of 180,000. The one-second loop is posted if playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
        }
        else {
            seekBar.setEnabled(false);
            return;
        }
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                // The title is taken from the service only when the cached title view was cleared,
                // as playTrackAt and onStop do.
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // update progress bar
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            // An unprepared player shows an empty bar, and the time labels keep their previous
            // text.
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Programmatic setProgress calls from the loop and from
                // broadcasts report fromUser as false, so they do not feed back into the player.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The play and pause buttons follow the service's actual playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The text is recorded in statusText before the view is touched, so it is saved even when the
     * title view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the current playlist to the PlaylistManager through its static slot, set before the
     * intent is sent, and asks it to save to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.SAVE",
                null, this, Audio303940_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303940_playlist.json");
        Audio303940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so another screen's
     * playback does not move this seek bar. STATE_CHANGED updates the seek bar, title, buttons and
     * blinking and then redraws the rows. POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore the broadcast
                return;
            }
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name, because valueOf throws for null or
                // an unknown name.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Playing:
                        // Rebinding on Playing restarts the one-second progress loop and sets the
                        // bar's maximum for the current track.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Preparing the bar and the time label restart at zero for the new
                        // track.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // reset the seek and current time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // On Paused the pause button is hidden and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, any other text becomes
                // an empty string unless the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                // display error message on screen
                String errorMessage = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist while
     * keeping the stored repeat and shuffle modes, and reconcile it with the service's playlist.
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist = null;
            boolean restartPlay = false;
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                restartPlay = true;
                // && binds tighter than ||, so restartPlay becomes false when the service is
                // missing, or when it holds a non-null playlist that is not this one. It stays
                // true when the service has no playlist or the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // don't mess with the playlist that the audio service is using
                    restartPlay = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldPlaylistMode = getShuffleMode();
                // get playlist from playlist manager
                newPlaylist = Audio303940_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldPlaylistMode;
                    // A labeled block: break syncPlaylist leaves the service with its own
                    // unrelated playlist and skips handing it the new one.
                    syncPlaylist: {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.trace();
                                // Equal playlists need no index mapping. A same-identity playlist
                                // with different contents takes its current index from the
                                // service: the service playlist's index if that still points at
                                // the item being played, otherwise that item's position found by
                                // object match and then by URI. An index of -1 or out of range
                                // leaves the new playlist's index unchanged.
                                if (!servicePlaylist.equalsPlaylist(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                                        // leave the audio service with its own playlist
                                        break syncPlaylist;
                                    }
                                    // try to sync up the playlist's current track with what the audio service says
                                    int theIndex = servicePlaylist.getCurrentIndex();
                                    if (theIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(theIndex), audioService.getCurrentItem())) {
                                        // otherwise map the audio service's current track into the new playlist
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            theIndex = playlist.indexOf(item);
                                            if (theIndex == -1) {
                                                theIndex = playlist.indexOfUri(item.uri);
                                            }
                                        } else theIndex = -1;
                                    }
                                    if (playlist.isValidIndex(theIndex)) {
                                        playlist.setCurrentIndex(theIndex);
                                    }
                                }
                                // The new playlist takes the service's current player state,
                                // whether or not its index was remapped.
                                playlist.playerState = audioService.getPlayerState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves here. The EXPANDED path relies on
                    // expandPlaylist's SAVE_AFTER_EXPANDING request instead.
                    savePlaylist();
                    if (restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // try to restart blinking, in case we were paused
                    bindSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the playlist is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // don't mess with the playlist that the audio service is using
                    restartPlay = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldPlaylistMode = getShuffleMode();
                // get playlist from playlist manager
                newPlaylist = Audio303940_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldPlaylistMode;
                    // Same reconciliation as the LOADED branch; a change to one branch usually
                    // needs the same change in the other.
                    syncPlaylist: {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.trace();
                                if (!servicePlaylist.equalsPlaylist(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                                        // leave the audio service with its own playlist
                                        break syncPlaylist;
                                    }
                                    // try to sync up the playlist's current track with what the audio service says
                                    int theIndex = servicePlaylist.getCurrentIndex();
                                    if (theIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(theIndex), audioService.getCurrentItem())) {
                                        // otherwise map the audio service's current track into the new playlist
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            theIndex = playlist.indexOf(item);
                                            if (theIndex == -1) {
                                                theIndex = playlist.indexOfUri(item.uri);
                                            }
                                        } else theIndex = -1;
                                    }
                                    if (playlist.isValidIndex(theIndex)) {
                                        playlist.setCurrentIndex(theIndex);
                                    }
                                }
                                playlist.playerState = audioService.getPlayerState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise; only ERROR_EXPANDING triggers any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // hide the spinner
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass over the playlist that reconciles cache entries. Downloaded items lose
     * their flag when caching is disallowed or the cached file is gone. Queued remote, non-live
     * items start downloading when queueing is allowed. Items marked playing or streaming that the
     * service is not on become STOPPED. It returns whether any entry changed, and onPostExecute
     * then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio303940 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(false);
            }
            boolean updateCurrentTrackText = false;
            AudioItem trackItem;

            boolean cacheAllowed = ConnectivityUtils.isCachingAllowed();
            boolean networkReady = ConnectivityUtils.isQueueingAllowed();
            if (activity.audioService != null) {
                // videoHasTrack is true when the service plays this playlist; otherwise
                // currentTrack is AudioItem.empty() and no row is treated as the playing one.
                boolean videoHasTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = (videoHasTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int N = activity.playlist.size();
                for (int i = 0; i < N; ++i) {
                    // Cancellation is checked for each item, so the cancel(true) in onStop ends
                    // the loop at the next track.
                    if (isCancelled()) {
                        break;
                    }
                    trackItem = activity.playlist.getItem(i);
                    if (trackItem != null) {
                        String uri = trackItem.uri;
                        boolean isPlaying = trackItem.isSameTrack(currentTrack);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                // keep the temporary flag only while caching is allowed and the cached file exists
                                boolean keepTemporaryFlag = false;
                                if (cacheAllowed && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                    String cacheName = activity.audioCacheService.getFilePath(uri);
                                    File fileToCheck = new File(cacheName);
                                    keepTemporaryFlag = fileToCheck.exists();
                                }
                                if (!keepTemporaryFlag) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updateCurrentTrackText = true;
                                }
                            }
                            CacheItem.CacheState currentStatus = item.state;
                            // Downloads start only for QUEUED items while queueing is allowed.
                            // PLAYING or STREAMING entries are reset when the service has moved
                            // on.
                            if (networkReady && currentStatus == CacheItem.CacheState.QUEUED) {
                                // start downloading queued items
                                if (trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(trackItem.uri, false, false);
                                }
                            }
                            else if (currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) {
                                if (!videoHasTrack || !isPlaying) {
                                    // item is no longer playing, so mark it as stopped
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateCurrentTrackText = true;
                                }
                            }
                        }
                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. A
                        // stopped service leaves it as it was.
                        if (videoHasTrack && isPlaying) {
                            // update status if we are currently playing or paused on an active audio service
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    updateCurrentTrackText = true;
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    updateCurrentTrackText = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updateCurrentTrackText = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service, only the downloaded flags are checked and no play state is
                // changed.
                int N = activity.playlist.size();
                for (int i = 0; i < N; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    trackItem = activity.playlist.getItem(i);
                    if (trackItem != null) {
                        String uri = trackItem.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                // keep the temporary flag only while caching is allowed and the cached file exists
                                boolean keepTemporaryFlag = false;
                                if (cacheAllowed && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                    String cacheName = activity.audioCacheService.getFilePath(uri);
                                    File fileToCheck = new File(cacheName);
                                    keepTemporaryFlag = fileToCheck.exists();
                                }
                                if (!keepTemporaryFlag) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updateCurrentTrackText = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updateCurrentTrackText);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object info) {
            // Runs on the UI thread, so the adapter may be touched here. The rows are redrawn only
            // when doInBackground reported a change.
            boolean updateCurrentTrackText = (Boolean)info;
            if (!isCancelled() && updateCurrentTrackText) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

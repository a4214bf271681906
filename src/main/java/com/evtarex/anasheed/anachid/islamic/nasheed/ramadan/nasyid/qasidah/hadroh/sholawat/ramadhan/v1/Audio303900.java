/*
 * Runs an audio player screen for one fixed playlist: it builds or loads the track list, shows it
 * in a RecyclerView, and drives a bound AudioService by sending it intents for play, pause, stop,
 * previous and next. Loading goes through Audio303900_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into currentPlaylist. AudioServiceReceiver and the one-second
 * progressUpdater keep the seek bar, times, title and play/pause buttons in step with the player.
 * Shuffle and repeat modes live in shared preferences and are copied into both this screen's
 * playlist and the service's playlist. The track context menu sets ringtones through a
 * write-settings then storage permission chain that parks the request in pendingType and
 * pendingPosition, and it also shares, caches or shows track info. onStart sets up binding and
 * receivers and onStop tears them down.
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
import android.content.res.AssetManager;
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
 * Audio player activity.
 */
public class Audio303900 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean defaultEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Tint colours for the player controls. applyThemeColors recomputes both, and the shuffle and
     * repeat indicators use activeColor for an enabled mode and inactiveColor for an off mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private String statusText;
    /**
     * Set by cacheConnection when the cache service binds and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection binds. Menu actions that need the cache either skip the work or
     * fall back to sending AudioCacheService an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCache cacheObserver;
    /**
     * Cancelled and dropped in onStop, so a background cache scan never outlives the visible
     * screen.
     */
    private Audio303900.PlaylistCacheUpdateTask cacheUpdateTask;
    /**
     * playerBound is true from onServiceConnected until onStop unbinds. bindRequested keeps
     * onStart and playTrack from issuing a second bindService while one is still pending. onStop
     * resets both.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Set by playerConnection and nulled in onDestroy. Clicks, broadcasts and menu actions can
     * arrive before the bind completes, so most uses check it for null first.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen lists. It may or may not be the object the service is playing;
     * isPlaylistActive decides that with isSamePlaylist.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starts at -1, and onCreate replaces it with AccentResolver.getDefaultIndex. It is then
     * passed to AccentResolver.getLabel to build fallback share text.
     */
    int accentColor = -1;
    /**
     * Both pending fields are -1 when no ringtone request is in flight. The type here is the menu
     * code 1, 2 or 3, not the ringtone type 1, 2 or 4 that setRingtone takes.
     */
    private int pendingType = -1;   // Ringtone type during permissions check
    private int pendingPosition = -1;   // Ringtone track position during permissions check
    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected, so
     * turning one off removes the action in both places.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set. While it is null,
     * showRefreshProgress records startProgressWhenReady instead of expanding the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Built when the activity is constructed, so runnables posted to it run on the main thread.
     * onTrackInfoLoaded and the track-info error paths use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Returns the shuffle mode saved by setShuffleMode under PLAYLIST_MODE. When nothing is saved
     * it returns SEQUENTIAL. The stored choice takes priority over whatever mode the playlist
     * object carries.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
            // name. With no stored value, the SEQUENTIAL default name is parsed instead.
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        // The fallback chain (this screen's playlist, then the player service, then SEQUENTIAL) is
        // used only when mode is still null after the preference lookup.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.playlistMode;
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
     * Repeat-mode counterpart of getShuffleMode. It reads REPEAT_MODE as written by setRepeatMode,
     * defaults to OFF, and uses the same playlist-then-service fallback when no mode came from the
     * preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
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

    /**
     * Builds the share line for one track. It uses the title plus optional artist, album and year
     * in parentheses, and appends the URI for remote items. Without a title it uses the URI alone.
     * The result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                String line = title;

                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
                // Album and year alone give "Song (B, 2001)". Only a year gives "Song (2001)".
                // With none of the three set, no parentheses are added.
                if (validArtist || validAlbum || validYear) {
                    line += " (";

                    if (validArtist) {
                        line += artist;
                        if (validAlbum) {
                            line += ", " + album;
                        }
                        if (validYear) {
                            line += ", " + year;
                        }
                    }
                    else if (validAlbum) {
                        line += album;
                        if (validYear) {
                            line += ", " + year;
                        }
                    }
                    else if (validYear) {
                        line += year;
                    }

                    line += ")";
                }

                if (item.isRemote()) {
                    if (line.length() > 0) {
                        line += " ";
                    }
                    line += item.uri;
                }

                s = line;
            } else {
                // No title, just use URL

                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // Formatting happens even when s is still empty, that is, when the item is null or has
        // neither title nor URI.
        s = getString(R.string.listening_to, s);

        return s;
    }

    /**
     * Final step before a ringtone is set. It saves the request, then either asks for
     * WRITE_EXTERNAL_STORAGE or runs setRingtone at once if the permission is already granted. The
     * permission request uses the menu code as its request code, so onRequestPermissionsResult can
     * tell ringtone, notification and alarm apart.
     */
    private void checkStoragePermission(int type, int position) {
        // Save ringtone type and playlist position in case the permission request interrupts this

        pendingType = type;
        pendingPosition = position;

        // Check for the permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again

                String s = getString(R.string.file_save_permission_request);

                // The positive button issues the request with pendingType as the request code,
                // which gives 1, 2 or 3. The negative button or a cancel drops the saved request,
                // so nothing runs later.
                showConfirmDialog(s,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio303900.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // We already have permission, so initiate the operation that was pending

            switch (type) {
                // Menu code 3 (alarm) maps to ringtone type 4, while codes 1 and 2 pass through
                // unchanged. onRequestPermissionsResult repeats this mapping for the asynchronous
                // path.
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }

            // No permission round trip follows on this path, so the saved request is dropped right
            // after the work starts.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    //-------------------------------------------------
    // Page-specific overrides
    //-------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303900_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //-------------------------------------------------
    // Track Selection
    //-------------------------------------------------

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored. Any other position is handed to playTrack, which also
        // makes it the playlist's current index.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //-------------------------------------------------
    // Context Menu
    //-------------------------------------------------

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the per-track menu only for a valid index. Every entry uses its group ID for the
        // action and its item ID for the playlist position, which is how onContextItemSelected
        // recovers both.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track info entry is added only when the item exists. Otherwise the header
                // falls back to a generic title and the remaining entries still appear.
                menu.add(MENU_GROUP_TRACK_INFO,   // Group ID
                        position,   // ID
                        0,   // Order
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone-capable device. setRingtone repeats that
            // check, because the menu flags can differ from the device state at run time.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE,   // Group ID
                        position,   // ID
                        0,   // Order
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION,   // Group ID
                        position,   // ID
                        0,   // Order
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM,   // Group ID
                        position,   // ID
                        0,   // Order
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK,   // Group ID
                        position,   // ID
                        0,   // Order
                        R.string.audio_context_menu_share);   // Title
            }
        }
    }

    /**
     * Dispatches on the group ID and takes the playlist position from the item ID. Groups it does
     * not know go to super without being marked handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;

        // An item ID of -1 carries no position, so such items are left entirely to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow. If write-settings permission is
                // already present, go straight to the storage check. Otherwise ask for it, which
                // parks the request until onActivityResult. The inner break leaves the switch, so
                // only one of the two calls runs.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;
                case MENU_GROUP_SHARE_TRACK:
                    if (shareMenuEnabled) {
                        // Shares text built by getNowPlayingText. A missing playlist or item shows
                        // a toast and starts no activity.
                        Intent sendIntent;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // Falls back to the accent label, formatted the same way as the
                                // normal share text.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AccentResolver.getLabel(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info is fetched through the dialog pair. Setting pendingTrackItem before
                // showDialog matters, because onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads
                // it to start the metadata task.
                case MENU_GROUP_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Only remote, non-live items can be cached. With the cache service bound the call
                // is direct. Otherwise a DOWNLOAD intent with an AUTOPLAY extra starts the
                // service, which does the same job unbound.
                case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument is true here and false for plain download,
                                // which mirrors the AUTOPLAY extra sent on the intent path.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // The break returns straight from the bound path, so the intent below
                            // is sent only when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback, so this
                // does nothing before cacheConnection binds.
                case MENU_GROUP_CACHE_CANCEL:
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the chosen position through playTrack.
                case 14:
                case 15:
                    // Play the selected track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (17) act only when this screen's playlist is the one the player
                // holds and the chosen row is its current track. For any other row they do
                // nothing.
                case 16:
                    // Pause the selected track if it is the one being played
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the one being played
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind resets the saved resume index to 0 in the cache. If the row is the
                // current track in the player, it also seeks the player to 0. The list is redrawn
                // only if one of these updates happened.
                case 18:
                    // Rewind the selected track to the start
                    if (audioService != null && currentPlaylist != null) {
                        boolean updated;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(currentPlaylist.getItemUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(currentPlaylist.getItemUri(position), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the track's cached copy directly when bound, or otherwise through a
                // DELETE intent to AudioCacheService.
                case 19:
                    // Remove the selected track from the cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Returning here skips handled = true, so the superclass result is returned for
                // unknown groups.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //-------------------------------------------------
    // Callback for ringtone set request
    //-------------------------------------------------

    private void setRingtone(int position, int requestedType) {
        // Set a track (by playlist position) as ringtone

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Requires mounted external storage, a playlist and a valid position. The checks then
            // reject live streams and ringtones on non-phone devices, and a toast explains each
            // failure. Only when every check passes is SetRingtoneService started.
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no finite file to copy, so every ringtone type refuses
                    // them.
                    if (item.trackType.isLiveStream()) {
                        // Can't set live streams as ringtone

                        String type = getRingtoneTypeName(requestedType);
                        String message = getString(R.string.unable_to_set_live_stream, type);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && requestedType == 1) {
                        // Can't set ringtone on devices that are not capable of making calls

                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets the item, the playlist folder and the ringtone type (1
                        // ringtone, 2 notification, 4 alarm). The folder is needed for items
                        // stored under a subfolder.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE", requestedType);

                        startService(intent);
                    }
                }
                else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage cannot be written to

            String type = getRingtoneTypeName(requestedType);
            // getRingtoneTypeName throws IllegalArgumentException for any type other than 1, 2 or
            // 4, so callers must pass one of these.
            String message = getString(R.string.unable_to_set_no_external_storage, type);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////

    //-------------------------------------------------
    // Broadcast receivers
    //-------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player service broadcasts registered in onStart. Everything is ignored unless
     * this screen's playlist is the one the player holds, so another screen's playback never
     * changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when this activity's playlist is the one being played
            if (isPlaylistActive()) {

                if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action)) {
                    // Get extra data included in the Intent

                    String state = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");

                    // The STATE extra must be a PlayerState name. A missing or unknown value makes
                    // valueOf throw.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing, Playing and Stopped stop the blink timer and force the time
                        // view visible again. A paused blink can leave it INVISIBLE, and stopping
                        // the timer alone would keep it hidden.
                        case Preparing:
                            // Use the track name from the player service, because the track
                            // may have been changed externally.

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing rebuilds the seek bar and times through updatePlayerUi, which
                        // also restarts progressUpdater.
                        case Playing:
                            updatePlayerUi();
                            updateButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing shows the play button and starts the blinking time display that
                        // the blink timer drives.
                        case Paused:
                            updateButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to 0.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text. This keeps that message visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the rows can reflect the new
                    // player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Get extra data included in the Intent

                        int seekPosition = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);

                        // Moves the seek bar and time label to the broadcast position. It uses the
                        // same units as getDuration, which updatePlayerUi set as the bar's
                        // maximum.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get extra data included in the Intent

                    String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. If the player is already stopped and the title is
                    // not no_track, the title is blanked instead, which matches what the Stopped
                    // branch does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if (!"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)
                        && "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action)) {
                    // Get extra data included in the Intent

                    String message = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");

                    // Only an ERROR broadcast reaches this branch, because the first half of the
                    // test excludes TRACK_CHANGED, which therefore has no effect. A missing
                    // message leaves the current title unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Audio303900_PlaylistManager's broadcasts. LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A playlist file was read. The new object replaces currentPlaylist, is pushed to the
            // player, is written back by savePlaylistFile and is shown in the list.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded successfully from the file system.

                boolean playingFromCurrentPlaylist = true;

                // This is computed before currentPlaylist is replaced. A null service gives false.
                // A service with no playlist keeps the value true. A service playing a different
                // playlist gives false, so that playback is not switched.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playingFromCurrentPlaylist = false;
                }

                // Keep the repeat and shuffle modes for the loaded playlist

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // getLoadedPlaylist is the manager's static hand-off. The saved modes are applied
                // to it so the modes stored in the file do not override the user's current choice.
                Playlist playlist = Audio303900_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;

                    // Done before refreshList, so the player keeps its current track when the
                    // reloaded object replaces the one it held.
                    updatePlayerPlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the file system version, since the playlist has been refreshed

                    savePlaylistFile();

                    // Update player service with the updated playlist object.

                    if (playingFromCurrentPlaylist) {
                        // Reached only when audioService is non-null, because a null service made
                        // playingFromCurrentPlaylist false above.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI if necessary

                    updatePlayerUi();

                    // After the reload, a paused player still needs the blinking time display
                    // restarted, because updatePlayerUi does not start it.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed, so try to expand from raw resources

                expandPlaylist();
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding. The refresh spinner
                // started by expandPlaylist is stopped at the end even if no playlist came back.
                boolean playingFromCurrentPlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playingFromCurrentPlaylist = false;
                }

                // Keep the repeat and shuffle modes for the expanded playlist

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio303900_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;

                    updatePlayerPlaylist(currentPlaylist);

                    refreshList();   // Update the UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update player service with the updated playlist object.

                    if (playingFromCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist was delivered, so the refresh action never stays
                // in progress after an expansion result.
                hideRefreshProgress();
            }
            else if (!"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here, since PLAYLIST_SAVED is excluded. Only the
                // ERROR_EXPANDING status has an effect.
                String s = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog. The first shows the
     * result and the second is the progress dialog that starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group IDs. onCreateTrackMenu adds items with them and onContextItemSelected
     * switches on them, so the two must stay in step.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    /**
     * The track-info fields below are filled by onTrackInfoLoaded, read by onPrepareDialog, and
     * saved and restored across recreation in onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    // Track info variables

    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, if any. Dialog cancel, onDestroy and onTrackInfoLoaded each
     * clear it. It is cancelled with interruption in the first two.
     */
    MetadataTask metadataTask;
    /**
     * The URI that isNewBadHtml compares against. A match makes the stream-info path skip the
     * network fetch. It is saved under LastBad7Html and restored in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources contain expandable tracks. It decides whether the playlist is
     * loaded and saved through the manager or built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the player are ready. Both
     * refreshList and onServiceConnected clear it after use.
     */
    private boolean playOnConnect;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it through showRefreshProgress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;   // Keeps track of the previous state of the blink timer's show/hide flag

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a ringtone type to its display string, used in the error toasts: 1 is ringtone, 2 is
     * notification sound and 4 is alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int strResId = 0;
        String s;

        switch (type) {
            case 1:
                strResId = R.string.ringtone;
                break;
            case 2:
                strResId = R.string.notification_sound;
                break;
            case 4:
                strResId = R.string.alarm_sound;
                break;
            default:
                break;
        }

        if (strResId != 0) {
            s = getString(strResId);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    /**
     * Reports whether ringtones may be written to system settings. On API 23 and above this asks
     * Settings.System.canWrite; on older releases it is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On 23+ (M+) devices, the Write Settings permission has to be explicitly granted by the user in device settings

            if (Settings.System.canWrite(this)) {
                canWrite = true;
            }
        }
        else {
            // On older versions, Write Settings is automatically granted

            canWrite = true;
        }

        return canWrite;
    }

    private void requestWriteSettings(int type, int position) {
        // Save ringtone type and playlist position information in case this gets interrupted
        // by the settings activity.

        pendingType = type;
        pendingPosition = position;

        // The positive button opens the system write-settings screen for this package. The result
        // arrives in onActivityResult under request code 50, where the saved type and position
        // carry the request on. Declining or cancelling drops them.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Open the system screen for the Write Settings permission

                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package: URI makes the settings screen open on this
                                    // app's own toggle rather than a list of apps.
                                    intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                                    // Request code 50 is the only code onActivityResult handles
                                    // itself.
                                    startActivityForResult(intent, 50);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Returning from the write-settings screen re-checks the permission rather than trusting
     * resultCode, because that screen does not report the toggle state. If the permission is
     * granted and a request is pending, the storage check continues the chain. Otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted;

        switch (requestCode) {
            case 50:

                if (canWriteSettings()) {
                    granted = true;
                } else {
                    granted = false;
                }

                if (granted) {
                    // A pending operation for which we needed write settings permission can proceed

                    if (pendingType != -1 && pendingPosition != -1) {
                        // Check for the storage permission as well

                        checkStoragePermission(pendingType, pendingPosition);
                    }
                }
                else {
                    // Permission was refused, so the parked request is dropped and the ringtone is
                    // never set.
                    pendingType = -1;
                    pendingPosition = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request codes 1, 2 and 3 are the menu codes that checkStoragePermission used, mapped to
        // ringtone types 1, 2 and 4. The position comes from pendingPosition, which must still be
        // set at this point. An empty grantResults array (an interrupted request) counts as a
        // denial.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted

                    setRingtone(pendingPosition, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted

                    setRingtone(pendingPosition, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted

                    setRingtone(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear out the ringtone and position, whatever the outcome

        pendingType = -1;
        // Cleared after the switch whatever the outcome, so a later permission result cannot
        // replay an old request.
        pendingPosition = -1;
    }

    /**
     * On returning to a stopped screen, an expandable playlist is brought up to date according to
     * the manager's status. EXPANDED triggers a new expansion, SAVED reloads the file, and with no
     * playlist at all a load is started. Non-expandable playlists are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager for this context. The activity itself does not
            // track what the manager did while it was stopped.
            PlaylistStatus status = Audio303900_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist in the background

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist file

                startPlaylistLoad(86400000L);
            }
            else if (currentPlaylist == null) {
                // 86400000 ms is 24 hours, the maximum file age passed to the manager in
                // MAX_AGE_MILLISECS.
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Always returns "audio_event", the lower-cased type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //-------------------------------------------------
    // Audio Player
    //-------------------------------------------------

    private void updateButtons(boolean isPlaying) {
        // Play and pause are mutually exclusive. Pause shows only while the player is playing this
        // screen's playlist; otherwise play shows. The buttons are looked up lazily because
        // onCreate may not have found them.
        boolean active = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The lazy lookup lets this run after onStop has cleared view fields, and makes it do nothing
     * if the layout has no time view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText even when no title view exists. The Stopped handling, the
     * NOW_PLAYING_TEXT_CHANGED handling and onSaveInstanceState all read that field.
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

    //-------------------------------------------------
    // Theme handling
    //-------------------------------------------------

    private void applyThemeColors(int accent) {
        // An accent of -1 means none was supplied, and the toolbar theme's primary text colour is
        // used instead. If that theme attribute is missing, activeColor keeps its previous value,
        // initially 0xdfffffff. inactiveColor then starts equal to activeColor, and the theme's
        // secondary text colour replaces it when available.
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = accent;
        }

        // This default keeps inactive indicators readable on themes without a toolbar theme, where
        // no secondary colour can be derived.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play button

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track status and time

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Previous button

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    ////////////////////////////////////////////////////////////////
    // Lifecycle overrides
    ////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Handles the player control buttons. Play, pause and stop go to the service as intents.
        // Previous and next either go to the service or only move the list cursor. Shuffle toggles
        // and repeat cycles through its modes.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this screen's playlist before playing, so pressing play
                        // always switches playback to this list.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null, Audio303900.this, audioService.getClass());

                        // The service plays the playlist's current index, or 0 when there is no
                        // playlist. PLAYER_TYPE 0 matches the value onStart sends when binding.
                        int trackIndex = 0;
                        if (currentPlaylist != null) {
                            trackIndex = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio303900.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio303900.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // isPlaylistActive implies audioService is non-null, so the service intent is safe
                // to build. When another list is playing, only this list's cursor moves and the
                // rows are redrawn, and playback is not touched.
                case R.id.prev:
                    if (isPlaylistActive()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio303900.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, Audio303900.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.moveToNext(Playlist.TrackAdvance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // A single tap toggles shuffle between SEQUENTIAL and SHUFFLE. Any mode other than
                // SEQUENTIAL counts as on.
                case R.id.indicator_shuffle:
                    {
                        if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                            // Turn shuffle on

                            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            // Turn shuffle off

                            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    break;
                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode repeatMode = getRepeatMode();

                        // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                        // ALL_TRACKS back to OFF, with a toast naming the new mode.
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
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Once the player service binds, this reconciles playlists. If the service already holds the
     * same playlist with tracks, that object is adopted, because it carries the playing track. If
     * the service holds nothing or an empty list, it is given this screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the binder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef, and the cast assumes
            // AudioService's binder is a ServiceBinder.
            audioService = (AudioService)binder.serviceRef.get();
            playerBound = true;

            updatePlayerUi();

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation needs a playlist on both sides. If the playlist has not loaded yet,
            // PlaylistManagerReceiver later pushes it through updatePlayerPlaylist instead.
            if (currentPlaylist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // Another non-empty playlist in the service is left as it is, so playback started
                // elsewhere continues.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(oldPlaylist)) {
                        currentPlaylist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    // startPosition 0 and autoplay off stop the service from starting on its own
                    // just because it received a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request that waited for the bind is carried out here, starting from the
                // first track.
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }

            // The indicators are refreshed from preferences here because the service may have
            // brought in a playlist whose own modes differ.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * Binds the cache service and asks it to open this screen's cache file, Audio303900_cache.dat.
     * Disconnecting drops the bound flag and the cache observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the binder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.requestCache("Audio303900_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    //-------------------------------------------------
    // Blink timer: blinks the time position while playback is paused
    //-------------------------------------------------

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible, which gives the blinking
        // pause display. The Preparing, Playing and Stopped handlers stop it and force the view
        // visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag alternates on each tick, so two ticks make one full blink cycle.
                blinkVisible = !blinkVisible;   // Switch to the next state
            }
        }
    });

    //-------------------------------------------------
    // Periodic seek bar updater
    //-------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and current time once, then reposts itself every 1000 ms only
        // while the player is playing. Pausing therefore ends the loop, and updatePlayerUi starts
        // it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();

                    // A position of -1 means the player has none, and the time label shows 0:00 in
                    // that case.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //-------------------------------------------------
    // Playlist repeat mode
    //-------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the repeat mode to the service, to this playlist, to the indicator and to
        // preferences, so that getRepeatMode returns it later. A toast shows only for a non-empty
        // message; menu callers pass null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode so that it can be restored next time

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before any later
                // getRepeatMode call reads it.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //-------------------------------------------------
    // Shuffle mode
    //-------------------------------------------------

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SEQUENTIAL (and any unknown mode) shows the shuffle icon in inactiveColor, while SHUFFLE
        // tints it activeColor. The shuffle branch keeps whatever drawable is already set.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes here, because the drawable is the same shuffle icon in
                // both states.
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
     * Sets the shuffle mode on this playlist and on the player's playlist, updates the indicator
     * and saves the mode for getShuffleMode. When turning shuffle on, each playlist's order is
     * regenerated.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Regenerate the shuffle order

                currentPlaylist.shuffle();
            }
        }

        Playlist playerPlaylist = null;

        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The player's list is shuffled again only if its order differs from this screen's
                // list, or if there is no local list. When both are the same object, or already
                // share an order, the single shuffle above stands and the two stay aligned.
                if (currentPlaylist != null ? !playerPlaylist.hasSameOrder(currentPlaylist) : true) {
                    // Regenerate the shuffle order

                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Update preferences with shuffle mode, so that it can be restored next time

        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Enabled modes
     * are tinted activeColor and OFF or unknown modes inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Fetch primary color for tinting icon
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);

                    // This later setColorFilter call replaces the primary-colour filter set just
                    // above, so ALL_TRACKS ends up tinted with activeColor.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in currentPlaylist. It then
     * scrolls to the position saved by saveListState and carries out a waiting play request.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio303900));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            // Restore the saved list position

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // listIndex is the first fully visible row saved in onPause. It defaults to 0, so
                // a first visit starts at the top.
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // The waiting play request starts track 0 only when the player is stopped, or paused
            // on a different playlist. A playing player is left alone, and the flag is cleared
            // either way.
            if (playOnConnect && currentPlaylist != null && audioService != null) {
                boolean matchedPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
                    playTrack(0);
                }

                playOnConnect = false;
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds the
     * same playlist as judged by isSamePlaylist. Many UI paths use this to decide whether player
     * events concern this screen.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    private void updatePlayerPlaylist(Playlist playlist) {
        // Replace the player's playlist with the updated version, keeping its current track

        if (audioService != null && playlist != null) {
            // With an old playlist present, the new one inherits the player's current track and
            // state. If the old playlist is a different playlist, the method returns early and
            // leaves the player untouched.
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.trace();

                // When the player already holds an object equal to currentPlaylist, no index
                // search is needed.
                if (!oldPlaylist.equalsPlaylist(currentPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only if it still points at the item the service is
                    // playing. Otherwise that item is searched in the new list, first by item and
                    // then by URI. Example: a track reordered from index 2 to 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = playlist.indexOf(item);

                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index in place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the player state so rows drawn from the new object show the same playing
                // or paused state.
                playlist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service had no playlist, so a freshly bound service gets the
            // list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to write currentPlaylist to Audio303900_playlist.json. The playlist goes
     * through the static setLoadedPlaylist hand-off, so it must be set before startService, as
     * done here.
     */
    private void savePlaylistFile() {
        // Update the file system version

        final Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.SAVE", null, this, Audio303900_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303900_playlist.json");
        Audio303900_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Rebuilds the list from the track resource arrays in the manager. The shell passed in carries
     * the playlist ID, the saved modes and this activity's class name. The manager reports
     * PLAYLIST_EXPANDED or ERROR, and saves the result afterwards.
     */
    private void expandPlaylist() {
        // Reload the whole list from the raw resources that contain the track list

        final Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303900_PlaylistManager.class);
        // The builder sets identity and modes only, and the manager fills in the tracks from the
        // resource IDs below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio303900.this);
        builder.playlistId = "Audio303900/playlist_786870_592877_303900";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio303900_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resource array IDs are passed instead of contents, so the manager reads the files,
        // titles, descriptions and types itself.
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303900_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303900_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303900_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303900_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303900_playlist.json");
        // With this flag the manager writes the expanded playlist to disk itself, which is why the
        // EXPANDED handler does not call savePlaylistFile.
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays on until the EXPANDED handler or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Asks the manager to read Audio303900_playlist.json if it is no older than maxAgeMillis. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.LOAD", null, this, Audio303900_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303900_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isPhoneCapable() {
        // A device counts as a phone unless it reports no phone type

        boolean capable = false;
        // If no TelephonyManager is available, the device is counted as phone capable, so the
        // ringtone option stays available.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                capable = true;
            }
        }
        else {
            capable = true;
        }

        return capable;
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener handles both buttons and tells them apart
     * by the which argument. Cancelling with back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Reuses a single Toast so that rapid mode changes replace the visible message instead of
     * queueing several. Empty or null messages are ignored.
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
     * Expands the refresh action view as a progress indicator. If the menu is not built yet, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not show a spinner for
     * work that has finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row for refreshList, and records the playlist's player state
     * and current track. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that value is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        // playerState is dereferenced without a check, so a playlist must always
                        // carry a non-null state here.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes position the current index, hands the playlist to the service and sends a play intent
     * with TRACK_INDEX. If the service is not bound yet, the same intent is used to bind. Nothing
     * plays when the adapter has no item at that position or the service is missing.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // The item is fetched through the adapter, so it must be showing the same playlist for
        // position to match.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startService runs the play action whether or not the service is bound, so playback
            // does not wait for the bind.
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio303900.this, audioService.getClass());
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updatePlayerUi reset the title from the service's
            // now-playing text.
            trackTitleView = null;

            // Binding with the play intent avoids a second bind from onStart, which checks
            // bindRequested.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Rebuilds the seek bar state. It is enabled only while this playlist is in the player. When
     * the track is prepared, it sets the maximum to the duration and fills the position and time
     * labels. It attaches the touch-seek listener and the play/pause buttons, and restarts
     * progressUpdater while playing.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Before preparation, duration and position are not meaningful, so the bar simply
                // shows 0.
                if (audioService.isPrepared()) {
                    // Set up the total duration of the track

                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the view field was cleared, by playTrack or
                    // onStop. This keeps a more specific status text that is already on screen.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the progress

                    final int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restart progress updater (which runs only if we are still playing)

                    if (audioService.isPlaying()) {
                        // A one-second delay starts the progress loop, which stops by itself once
                        // the player is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only touch changes reach the player. Programmatic setProgress calls from the
                // updaters pass fromTouch false, so they cannot feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Ignore when the SeekBar is updated programmatically (not a touch event)

                        if (fromTouch && audioService != null) {
                            if (isPlaylistActive()) {
                                // Update the player position

                                audioService.seekTo(progress);
                            }

                            // Update the display position even when the player isn't playing

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // Reached only when audioService is non-null, so isPlaying is safe to call here.
                boolean isPlaying = audioService.isPlaying();
                updateButtons(isPlaying);
            } else {
                // A disabled bar keeps the user from seeking a track this screen does not own.
                seekBar.setEnabled(false);
            }
        }
    }

    //-------------------------------------------------
    // Create options menu
    //-------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and keeps or removes the share and refresh items. When refresh
        // is kept, it is stored so showRefreshProgress can expand it, and any request remembered
        // before the menu existed is replayed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Conditionally include share option

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Conditionally include refresh option

        if (needRefreshAction) {
            // The stored item is what lets the broadcast handlers turn the spinner off later
            // through hideRefreshProgress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens, so the checks follow changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Anything other than SEQUENTIAL marks the shuffle on item.
                int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check repeat

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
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
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //-------------------------------------------------
    // Menu option handlers
    //-------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles share, refresh, go-to-track, shuffle, repeat and stop. The method returns true
        // if the item was handled here, and otherwise falls through to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    String nowPlaying = "";

                    // With a prepared player, the share text uses the service's now-playing text
                    // unless it is empty or no_track, and adds the URI of a remote current item.
                    // Without one, it uses the playlist's current track through getNowPlayingText.
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();

                        if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }

                        // Check if track has a share URL

                        AudioItem currentItem = audioService.getCurrentItem();
                        // The URI is appended even if no title text was found, in which case it
                        // becomes the whole message.
                        if (currentItem != null && currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }

                            nowPlaying += currentItem.uri;
                        }
                    } else {
                        // Player isn't active, so use current playlist track, if any

                        if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                            // Only used when the playlist has a current index, because
                            // getCurrentItem needs one.
                            nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                        }
                    }

                    // An empty result falls back to the accent label, so the share intent never
                    // carries empty text.
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                                AccentResolver.getLabel(this, accentColor));
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because refreshList restores it after the
                // expansion broadcast arrives.
                saveListState();   // Remember the list position before reloading
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items report false even though they changed the mode, so the superclass
            // also sees them through the final return.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist. Without one nothing changes, and the item
                // falls through to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio303900.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, since an
     * expansion ends with its own save. The method then cancels the cache scan, unbinds the player
     * and unregisters the three receivers. View references are dropped so the lazy lookups find
     * fresh views after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity stops, unless the manager is
        // saving it already (an expansion ends with a save).
        if (playlistExpandable && !Audio303900_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) may interrupt the background loop, and onPostExecute checks isCancelled so
        // a late result cannot touch the list.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // bindRequested is reset with playerBound so the next onStart binds again. If a bind is
        // still pending and not yet connected, nothing is unbound here.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        // Receivers are created and registered in onStart, and nulling them here lets onStart
        // register fresh ones.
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

        // Clear instance variables

        trackTitleView = null;
        // onStart ends with updatePlayerUi, which finds the seek bar again.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any metadata fetch so its listener cannot call back into a destroyed activity, and
     * drops the player reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Completion callback for the metadata tasks. It may run off the main thread, so the dialog
     * work is posted to handler. For streams with real info, the title gains the current song and
     * a block of listener and bitrate statistics. Otherwise only the item title and description
     * are shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo shoutcastTrackInfo) {
        // Clearing these first means a later dialog cancel finds no task to cancel.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Removing the progress dialog and showing the result both have to happen on the UI
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Only a result other than the StreamInfo.empty() instance adds stream
                    // details, and the comparison is by reference.
                    if (shoutcastTrackInfo != null && shoutcastTrackInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio X" and song "Tune" give "Radio X", two line
                        // separators, then "Tune". An empty song title leaves just "Radio X".
                        if (shoutcastTrackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastTrackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String haveData = "";

                        // Any non-zero streamStatus counts as online.
                        if (shoutcastTrackInfo.streamStatus != 0) {
                            haveData = getString(R.string.metadata_status_online);
                        }
                        else {
                            haveData = getString(R.string.metadata_status_offline);
                        }

                        // The stream block is five lines: status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast = haveData
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, shoutcastTrackInfo.currentListeners, shoutcastTrackInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastTrackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastTrackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastTrackInfo.bitrate)
                        ;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new result opens at the top of the scroll view. Only a restored
                    // instance brings back a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;   // Control info dialog display here

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    //-------------------------------------------------
    // Dialog handling
    //-------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog's layout is kept in trackInfoView so
        // onPrepareDialog can fill it. The progress dialog's cancel stops the running fetch. Other
        // IDs go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is created once per dialog instance and reused by every
                    // onPrepareDialog call until the dialog is removed.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    Dialog alertDialog = builder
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

                    dialog = alertDialog;
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // the next request builds it fresh. Without a running task, the cancel only
                    // closes the dialog.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;

                                pendingTrackItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                    dialog = progressDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, it copies the trackInfo fields into the view and hides each section
     * whose value is empty. For the progress dialog, it starts the fetch for pendingTrackItem.
     * Streams use StreamMetadataTask, assets use AssetMetadataTask, and other items use
     * CacheMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    // The fields are filled only while showingTrackInfo is set. The OK button and
                    // cancel clear it, and onSaveInstanceState saves it.
                    if (showingTrackInfo) {
                        if (trackInfoView != null) {
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                            if (textView != null) {
                                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                    textView.setText(trackInfoTitle);
                                }
                                else {
                                    textView.setText(getString(R.string.track_has_no_title));
                                }
                            }

                            View headingView = null;
                            View view = null;
                            TextView textView2 = null;

                            // Hide certain elements if information is not available

                            headingView = trackInfoView.findViewById(R.id.artist_heading);
                            // Each optional section has a heading, a divider line and a text view.
                            // All three are shown or hidden together so no empty heading remains.
                            view = trackInfoView.findViewById(R.id.artist_line);
                            textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);

                            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoArtist);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.album_heading);
                            view = trackInfoView.findViewById(R.id.album_line);
                            textView2 = (TextView)trackInfoView.findViewById(R.id.album_text);

                            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoAlbum);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.year_heading);
                            view = trackInfoView.findViewById(R.id.year_line);
                            textView2 = (TextView)trackInfoView.findViewById(R.id.year_text);

                            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoYear);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                            view = trackInfoView.findViewById(R.id.shoutcast_line);
                            textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoShoutcast);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.description_heading);
                            view = trackInfoView.findViewById(R.id.description_line);
                            textView2 = (TextView)trackInfoView.findViewById(R.id.description_text);

                            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoDescription);
                                    textView2.setVisibility(View.VISIBLE);

                                    // Only the description can be long enough to scroll, so the
                                    // saved offset is restored here.
                                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // Posting delays the scroll until after layout. Scrolling
                                        // right away would use a view that is not measured yet and
                                        // be lost.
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
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is also restored in onCreate from saved state, so a fetch interrupted
                // by recreation is restarted here.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.trackType.isLiveStream()) {
                        // Item is a stream

                        final AudioItem item = pendingTrackItem;

                        // isNewBadHtml is true for any non-null URI other than lastBadHtml, and a
                        // null lastBadHtml makes every non-null URI new. A URI equal to it skips
                        // the fetch and shows the item with StreamInfo.empty().
                        if (isNewBadHtml(item.uri)) {
                            // Hasn't been processed already, so try to fetch data


                            StreamMetadataTask.Listener completionHandler = new Audio303900_MetadataListener(this, item);
                            // metadataTask holds the running task so cancel paths and onDestroy
                            // can stop it before it reports back.
                            StreamMetadataTask fetchTask = new StreamMetadataTask(completionHandler);
                            metadataTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            // Already processed, so just display it

                            onTrackInfoLoaded(item, StreamInfo.empty());
                        }
                    } else {
                        // Item is not a stream, so show only track metadata

                        final AudioItem item = pendingTrackItem;


                        TrackInfoListener completionHandler = new Audio303900_TrackInfoLoadedListener(this, item);

                        // Assets are opened as a file descriptor here, on the main thread. Other
                        // local items go to CacheMetadataTask by URI.
                        if (item.isAsset()) {
                            // An asset has no path that other tasks can open, so it is opened here
                            // with AssetManager and handed over as a descriptor.
                            AssetMetadataTask assetTask = new AssetMetadataTask(completionHandler);
                            metadataTask = assetTask;

                            try {
                                String path = item.uri;
                                // Assets live under the playlist folder when there is one.
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the URI as it is.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetManager assets = getAssets();
                                // openFd throws IOException for a missing path, and that is
                                // handled below.
                                AssetFileDescriptor afd = assets.openFd(path);

                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the task is dropped and the dialog is shown through
                                // Audio303900_ShowTrackInfoRunnable, so the progress dialog does
                                // not hang.
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio303900_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other non-stream items are read by URI through the cache metadata
                            // task.
                            CacheMetadataTask cacheTask = new CacheMetadataTask(completionHandler);
                            metadataTask = cacheTask;
                            cacheTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch information for

                    if (handler != null) {
                        // A missing item is reported through Audio303900_TrackInfoErrorRunnable,
                        // posted so it runs after this prepare call returns.
                        handler.post(new Audio303900_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also called from onTrackInfoLoaded, where its result is not used.
     */
    private boolean isNewBadHtml(String s) {
        boolean isNew = false;

        if (s != null && !s.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Saves the track-info dialog state, lastBadHtml, the menu flags and the status text. onCreate
     * reads these back under the same keys. The scroll offset is captured only while the info
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key is LastBad7Html, and onCreate must read the same spelling.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // trackInfoScrollY is refreshed from the live scroll view just before saving, so the
        // restored dialog reopens at the same offset.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);

        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate rebuild the menu state without asking the manager again
        // while it is busy.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText" , statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * retainingInstance marks a configuration-change restart and stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshList can restore it after a reload
        // or restart.
        super.onPause();

        saveListState();

        // Clear the retainingInstance flag

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the player once per start, registers the player, ringtone and
     * playlist-manager receivers if they are missing, and refreshes the player UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from PodcastPreferences on each start so a change made on another screen takes
        // effect. The intents built here still send PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind if onStart runs again before the first bind has
        // connected.
        if (!playerBound && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START", null, this, AudioService.class);
            // The START action binds the service with BIND_AUTO_CREATE without starting playback.
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers all five player broadcasts, including TRACK_CHANGED, which
        // AudioServiceReceiver takes in but acts on no further.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. The senders' intents must match it for
            // delivery.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's RINGTONE_SET and ERROR results.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Includes PLAYLIST_SAVED, which PlaylistManagerReceiver receives but takes no action on.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be bound yet, in which case this only disables the seek bar until
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    //-------------------------------------------------
    // onCreate
    //-------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and the list, restores saved dialog and menu
        // state, then gets a playlist. Unless the manager is already busy, an expandable playlist
        // is loaded through the manager and a static one is built from resources right away.
        // Lastly it sets the volume stream, the content ad, the rotation and the theme colours.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio303900_activity_title);

        // The music controls are inflated from a ViewStub. setInflatedId(NO_ID) keeps the inflated
        // layout's own ID, so the later lookups by R.id.music_controls and the button IDs work.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Previous button

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle button

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat button

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Later methods use recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when saved state shows that track info was being fetched or shown. In that case the
        // playlist load below passes a maximum age of 0.
        boolean containsInfo = false;

        if (accentColor == -1) {
            accentColor = AccentResolver.getDefaultIndex(this);
        }

        // Restores the track-info dialog data, lastBadHtml, the status text and the menu flags
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            containsInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any playlist or player exists, so the previous status
            // stays visible during loading.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Options menu

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false at creation here, so nothing plays automatically when the service binds.
        playOnConnect = false;

        // While the manager is still loading or expanding, no second load is started: its
        // broadcast delivers the playlist, and only the menu state is restored.
        if (!Audio303900_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is not loading the playlist.

            // Check to see if the playlist is expandable

            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio303900_track_types,
                    R.array.Audio303900_track_files);

            // An expandable playlist needs the refresh menu item and a load from the manager,
            // which answers through PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;   // For menu option

                // A normal start accepts a saved file up to 86400000 ms (24 hours) old. With
                // track-info state it passes 0 instead.
                startPlaylistLoad(!showingTrackInfo && !containsInfo ? 86400000L : 0L);
            }
            else {
                // This is not a runtime expandable playlist, so create playlist from static resources

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio303900.this);
                builder.playlistId = "Audio303900/playlist_786870_592877_303900";
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the saved modes and this activity's class name, and is listed at once.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio303900.this,
                        R.array.Audio303900_track_files,
                        R.array.Audio303900_track_titles,
                        R.array.Audio303900_track_descriptions,
                        R.array.Audio303900_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                currentPlaylist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // The manager is loading the playlist, so only restore the menu state

            if (savedInstanceState == null) {
                // Without saved state, the expandable check is repeated only to decide whether the
                // refresh item is needed. The manager's broadcast delivers the playlist.
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio303900_track_types,
                        R.array.Audio303900_track_files);

                needRefreshAction = playlistExpandable;   // For menu option
            }

            // An expansion already running gets its spinner back, since the new instance has a
            // fresh menu.
            if (Audio303900_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 selects the toolbar theme's text colour. onToolbarSwatchReady later reapplies
        // with the real accent.
        applyThemeColors(-1);
    }

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent can be reached only when the material theme is enabled, as reported by the shared
     * activityHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isThemeEnabled(this, "material");
    }

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Paints the controls bar with the toolbar colour, unless it is -1, and retints the controls
     * with the swatch accent. An accent of -1 falls back to the theme text colour in
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background scan that brings the cache service's per-track flags and states in line with the
     * files on disk and with the player. It returns true when anything changed, and onPostExecute
     * then redraws the list. Only onStop cancels it through cacheUpdateTask.
     */
    final class PlaylistCacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it immediately.
         */
        Audio303900 owner;

        /**
         * Without a playlist and a bound cache service it reports no change. With a player, each
         * track is also checked against playback. Without one, only the downloaded flags of
         * missing files are cleared.
         */
        @Override
        protected Boolean doInBackground(Void... parameters) {
            boolean didAnything;

            if (owner.currentPlaylist != null && owner.audioCacheService != null) {
                // The two ConnectivityUtils flags gate whether downloaded files are checked on
                // disk and whether queued items start downloading.
                boolean autodownloadAll = ConnectivityUtils.isCachingAllowed();
                boolean autodownloadOne = ConnectivityUtils.isQueueingAllowed();

                if (owner.audioService != null) {
                    // Set the flag once so we can update the list items quickly in the loop

                    boolean inQueue = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());

                    // Get a reference to the current item

                    AudioItem playerItem;
                    // inQueue and playerItem are worked out once before the loop. When another
                    // playlist is playing, AudioItem.empty() matches no track, so no row counts as
                    // current.
                    if (inQueue) {
                        playerItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        // The empty item keeps isSameTrack false for every row when the player
                        // holds another playlist.
                        playerItem = AudioItem.empty();
                    }

                    int size = owner.currentPlaylist.size();
                    didAnything = false;

                    // isCancelled is checked on each pass, so onStop's cancel ends the scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);

                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameTrack(playerItem);

                            if (owner.audioCacheService.contains(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);

                                // A downloaded item keeps its flag only if caching is allowed and
                                // its file still exists. When caching is not allowed, stillInCache
                                // stays false, so every downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean stillInCache = false;

                                    // Check if there is a file

                                    if (autodownloadAll && owner.audioCacheService != null && path != null && path.length() > 0) {
                                        // getFilePath maps the track URI to its cache file, which
                                        // is checked with File.exists.
                                        File file = new File(owner.audioCacheService.getFilePath(path));

                                        if (file.exists()) {
                                            stillInCache = true;
                                        }
                                    }

                                    // The flag is cleared and the change is counted, so the row
                                    // stops showing a download that is no longer on disk.
                                    if (!stillInCache) {
                                        owner.audioCacheService.setItemFlag(path, false);
                                        didAnything = true;   // Flag to reload list view if anything was updated
                                    }
                                }

                                // Get the current status

                                CacheItem.CacheState status = cacheItem.state;

                                // A queued remote, non-live track starts downloading only when
                                // queueing is allowed. Its autoplay argument is false, so the scan
                                // never starts playback.
                                if (autodownloadOne && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        final boolean autocache = false;

                                        owner.audioCacheService.download(item.uri, false, autocache);   // Playlist track
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING that is not the player's
                                    // current track is reset to STOPPED. This clears marks left
                                    // behind when playback moved on.
                                    if (!inQueue || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        didAnything = true;   // Flag to reload list view if anything was updated
                                    }
                                }
                            }

                            // The current track's state is then set from the player: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused. A stopped player leaves the status as the steps above set
                            // it.
                            if (inQueue && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    // Marked as changed on each pass while playing, so the list
                                    // redraws after every scan during playback.
                                    didAnything = true;   // Flag to reload list view if anything was updated
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    didAnything = true;   // Flag to reload list view if anything was updated
                                }
                            }
                        }
                    }
                }

                // No player, so only clear flags of files that are gone

                else {
                    // Without a bound player, no track can be current, so only stale downloaded
                    // flags are cleared, under the same file rule as above.
                    int size = owner.currentPlaylist.size();
                    didAnything = false;

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = owner.currentPlaylist.getItem(index);

                        if (item != null) {
                            String path = item.uri;

                            // getItem is called right after contains, so the item is known to
                            // exist when downloaded is read.
                            if (owner.audioCacheService.contains(path) && owner.audioCacheService.getItem(path).downloaded) {
                                boolean stillInCache = false;

                                // Check if there is a file

                                if (autodownloadAll && owner.audioCacheService != null && path != null && path.length() > 0) {
                                    File file = new File(owner.audioCacheService.getFilePath(path));

                                    if (file.exists()) {
                                        stillInCache = true;
                                    }
                                }

                                if (!stillInCache) {
                                    owner.audioCacheService.setItemFlag(path, false);
                                    didAnything = true;   // Flag to reload list view if anything was updated
                                }
                            }
                        }
                    }
                }
            }
            else {
                didAnything = false;
            }

            // The result is boxed for AsyncTask, and onPostExecute unboxes it.
            Boolean result = new Boolean(didAnything);

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the list only if the scan changed something and was
         * not cancelled, so a late result after onStop is ignored.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                boolean didAnything = result.booleanValue();

                if (didAnything) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}

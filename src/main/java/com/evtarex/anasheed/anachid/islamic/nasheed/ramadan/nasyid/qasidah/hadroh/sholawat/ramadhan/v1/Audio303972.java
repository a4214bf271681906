/*
 * Drives an audio playlist screen. It builds a Playlist from resource arrays or gets one from the
 * Audio303972_PlaylistManager service, shows it in a RecyclerView with play, pause, seek, shuffle
 * and repeat controls, and plays it through a bound AudioService. Playlists arrive as broadcasts
 * to PlaylistManagerReceiver and are handed to the service through applyPlaylist or setPlaylist;
 * the service's state and position broadcasts come back through AudioServiceReceiver to the
 * buttons, seek bar and title. Shuffle and repeat choices live in one SharedPreferences file under
 * REPEAT_MODE and PLAYLIST_MODE, which every mode lookup reads. Binding and receiver registration
 * happen in onStart and are undone in onStop, so most service-dependent code checks audioService
 * for null. A track context menu adds sharing, track-info dialogs, cache actions and setting a
 * track as a system sound through a chain of permission requests.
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

public class Audio303972 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.OnTrackSelectedListener,PlaylistAdapter.OnTrackMenuListener{
    /**
     * Walks the playlist on a background thread, reading everything through its audio303972 field.
     * For each cache entry it makes the downloaded flag and the playback state agree with the file
     * system and with what the audio service is playing. doInBackground returns a Boolean saying
     * whether any entry changed, and onPostExecute repaints the list only for true. The loop
     * checks isCancelled() between items, so the cancel(true) issued in onStop ends a pass early
     * and also suppresses the repaint.
     */
    final class PlaylistCacheUpdateTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object array[])
        {
            boolean changed;
            // The playlist and the cache service are both required. Without either, the pass does
            // nothing and reports false, so no repaint follows.
            if(audio303972.playlist != null && audio303972.audioCacheService != null)
            {
                // Two policy switches drive the pass. The first decides whether a downloaded entry
                // may keep its flag. The second decides whether QUEUED entries are sent for
                // download now.
                boolean mobileData = ConnectivityUtils.isCachingAllowed();
                boolean wifiData = ConnectivityUtils.isQueueingAllowed();
                if(audio303972.audioService != null)
                {
                    // When the service is on a different playlist, an empty AudioItem stands in
                    // for its current item. isSameTrack then matches no row, so no row is treated
                    // as the playing one.
                    boolean playingPlaylist = audio303972.playlist.isSamePlaylist(audio303972.audioService.getPlaylist());
                    AudioItem audioItem = playingPlaylist ? audio303972.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = audio303972.playlist.size();
                    changed = false;
                    for(int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = audio303972.playlist.getItem(i);
                        if(playlistItem != null)
                        {
                            String contentUri = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameTrack(audioItem);
                            if(audio303972.audioCacheService.contains(contentUri))
                            {
                                CacheItem cacheItem = audio303972.audioCacheService.getItem(contentUri);
                                // The downloaded flag survives only when caching is allowed and
                                // the cached file still exists. Example: caching is allowed but
                                // the file was deleted, so isCachedFileAvailable returns false and
                                // the flag is cleared. With caching not allowed, the flag is
                                // cleared whether or not the file exists.
                                if(cacheItem.downloaded && !(mobileData && audio303972.isCachedFileAvailable(contentUri)))
                                {
                                    audio303972.audioCacheService.setItemFlag(contentUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry goes to the cache service for download only while
                                // queueing is allowed, and only for a remote track that is not a
                                // live stream. Live streams and local items stay QUEUED.
                                if(wifiData && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(playlistItem.isRemote() && !playlistItem.trackType.isLiveStream())
                                    {
                                        audio303972.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else
                                if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isPlayingTrack))
                                {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // when the service plays another track or another playlist,
                                    // which clears stale indicators after a track change. This
                                    // branch is not reached for a QUEUED entry while queueing is
                                    // allowed.
                                    audio303972.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged while
                            // stopped. This runs whether or not the cache already holds an entry
                            // for the uri. It cannot clash with the STOPPED reset above, because
                            // that reset needs a row that is not the current track.
                            if(playingPlaylist && isPlayingTrack)
                            {
                                if(audio303972.audioService.isPlaying())
                                {
                                    if(audio303972.audioService.isStreaming())
                                    {
                                        audio303972.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        audio303972.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audio303972.audioService.isPaused())
                                {
                                    audio303972.audioCacheService.setItemStatus(contentUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else
                {
                    // Without a bound audio service no row is known to be playing. Only the
                    // downloaded-flag rule is applied, and playback states are left as they are.
                    int playlistSize = audio303972.playlist.size();
                    changed = false;
                    for(int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = audio303972.playlist.getItem(i);
                        if(playlistItem != null)
                        {
                            String contentUri = playlistItem.uri;
                            if(audio303972.audioCacheService.contains(contentUri) && audio303972.audioCacheService.getItem(contentUri).downloaded
                                    && !(mobileData && audio303972.isCachedFileAvailable(contentUri)))
                            {
                                audio303972.audioCacheService.setItemFlag(contentUri, false);
                                changed = true;
                            }
                        }
                    }

                }
            } else
            {
                changed = false;
            }
            // The task is a raw AsyncTask, so the result travels as an Object and is unboxed again
            // in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean res = (Boolean)obj;
            // The adapter is left untouched if the task was cancelled, if nothing changed, or if
            // the list view does not exist yet.
            if(!isCancelled() && res.booleanValue() && audio303972.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio303972.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Audio303972 audio303972;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            cacheEnabled();
        }
    }

    /**
     * Handles the playlist manager service's broadcasts. A loaded or expanded playlist replaces
     * the activity's list, a failed load starts an expansion from resources, and an expansion
     * error stops the refresh spinner. PLAYLIST_SAVED is in the filter but causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // mustApplyPlaylist stays true only when the service is bound and holds either no
                // playlist or the one this activity shows. Example: the service is playing another
                // screen's playlist, so isSamePlaylist is false and the loaded list is not pushed,
                // which leaves that playback alone.
                boolean mustApplyPlaylist = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio303972.this.playlist)) {
                    mustApplyPlaylist = false;
                }
                // The stored repeat and shuffle choices are read before the list is replaced. The
                // user's saved modes therefore override whatever modes the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loadedPlaylist = Audio303972_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    // The field is replaced before applyPlaylist runs, so inside that method
                    // this.playlist and the new list are the same object.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    applyPlaylist(Audio303972.this.playlist);
                    updatePlaylistView();
                    updateIndicators();
                    // Only a plain load writes the list back to disk. The expand path skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if(mustApplyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    autoUpdateSeekBar();
                    updateSeekBar();
                    debugEnabled();
                    // After a reload, the elapsed time blinks again when the service is paused on
                    // this playlist, just as the Paused broadcast would make it.
                    if(audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                    cacheEnabled();
                }
            } else
            if("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the list is rebuilt by expansion from the
                // resource arrays. The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else
            if("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean mustApplyPlaylist = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio303972.this.playlist)) {
                    mustApplyPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loadedPlaylist = Audio303972_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    applyPlaylist(Audio303972.this.playlist);
                    updatePlaylistView();
                    updateIndicators();
                    if(mustApplyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    cacheEnabled();
                }
                // The spinner stops even when the manager has no playlist to hand over, so an
                // empty expansion result does not leave it running.
                stopRefreshAnimation();
            } else
            if(!"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");
                if(playlistStatus != null)
                {
                    // The status extra must be a PlaylistStatus name, because valueOf throws
                    // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status)
                    {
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
     * Mirrors the audio service's broadcasts onto the controls. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so playback started from another screen
     * never touches this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isServicePlayingPlaylist())
            {
                if("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action))
                {
                    String playerState = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an AudioService.PlayerState name; valueOf throws for
                    // anything else, including a missing extra.
                    switch((AudioService.PlayerState.valueOf(playerState)))
                    {
                        // A new track is starting. The title comes from the service, the pause
                        // button is shown, blinking stops, and the time resets to 0:00 until
                        // POSITION_CHANGED or the updater moves it.
                        case Preparing:
                            if(audioService != null)
                            {
                                setTrackTitle(Audio303972.this.audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            // The title is blanked only when it is not already the no-track text.
                            // A no-track message set by NOW_PLAYING_TEXT_CHANGED therefore stays
                            // visible after stopping.
                            if(statusText != null && !statusText.equals(getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar reads max, position and duration again and reposts
                            // progressUpdater. The updater then reschedules itself every second
                            // while the service plays.
                            autoUpdateSeekBar();
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            // A blinking elapsed time is the paused indicator. The Preparing,
                            // Stopped and Playing branches each stop it.
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows are repainted after every state change because each row's look depends
                    // on the service state. recyclerView is expected to have been set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // SEEK_POSITION uses the same milliseconds as the bar's max, which
                        // updateSeekBar sets from getDuration, so it is used directly as progress.
                        // A missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else
                    {
                        debugEnabled();
                    }
                } else
                if("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    showNowPlayingText();
                    String titleText = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track string. Otherwise the title is
                    // blanked when the service is stopped and the current title is something other
                    // than no-track. If the current title is no-track, the new text replaces it
                    // even while stopped.
                    if(titleText == null || titleText.length() == 0)
                    {
                        titleText = getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track);
                    } else
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.no_track)))
                    {
                        titleText = "";
                    }
                    setTrackTitle(titleText);
                } else
                if(!"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action)
                        && "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action))
                {
                    String errorMsg = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
                    // A missing error message leaves the current title in place.
                    if(errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and is registered only
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * theme is enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no-track string and saved as "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's service reference and cleared in onDestroy.
     * Binding is asynchronous, so almost every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by audioCacheServiceConnection. The cache task, isCachedFileAvailable and the
     * context-menu cache actions skip their work or fall back to a service intent while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheUpdateTask playlistCacheUpdateTask;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and onSaveInstanceState with onCreate carries them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is loading. It is set by the context menu, cleared when
     * showTrackInfo runs or the progress dialog is cancelled, and saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task started by onPrepareDialog for dialog 3. It is kept so that cancelling the
     * progress dialog, or destroying the activity, can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Checked by isNewBadHtml before a live stream's metadata is fetched; saved and restored as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types include expandable entries. It chooses between loading
     * and building in onCreate, enables the reload in onRestart and enables saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bound-service connection or list update plays track 0 and clears the
     * flag; onCreate starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh spinner needs this menu item. Before onCreateOptionsMenu has run,
     * startRefreshAnimation sets startProgressWhenReady instead. needRefreshAction decides whether
     * the refresh entry stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Its OK button or cancel clears it, and it is saved
     * so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cacheBinder;
    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so the next
     * lookup finds the current layout, and playTrack drops trackTitleView so updateSeekBar writes
     * the title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate replaces it with AccentResolver's default index, which
     * the share actions later pass to AccentResolver.getLabel.
     */
    int accentColor = -1;
    /**
     * -1 in both fields means no request is pending. Together they carry a set-as-sound request
     * (request code 1, 2 or 3 plus the track index) through permission dialogs and results, and
     * each finishing path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values until applyToolbarColors replaces both, from the toolbar theme or from the
     * swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when it completes. onStart
     * binds only when both are false, so a bind already in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu, checked both when the menu is built and when an
     * item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the share entry is pinned to the toolbar or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed and bound to that thread's looper. showTrackInfo
     * and the dialog-3 fallbacks post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the bound AudioService, then syncs the seek bar and indicators and reconciles
     * playlists. If the service holds no playlist or an empty one, it gets this activity's list.
     * If it holds the same playlist, the activity adopts the service's object so both share one
     * instance. Any other playlist is left playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef refers to the running service; it is
            // read once and cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            debugEnabled();
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and state, and
                        // the adapter is switched to it so the highlighted row matches playback.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // cacheEnabled() always returns false, so the service is told not to
                        // resume on its own.
                        audioService.setAutoPlay(cacheEnabled());
                        cacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(cacheEnabled());
                }
                cacheEnabled();
                // A refresh that was waiting for the service now plays the first track. The flag
                // is cleared so this happens only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service; on connect it asks the service for the cache stored as
     * "Audio303972_cache.dat".
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio303972_cache.dat");
            cacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache connection clears the bound flag and cacheBinder.
            cacheBound = false;
            cacheBinder = null;
            cacheEnabled();
        }
    };

    // Toggles the current time text on every tick so it blinks while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick that arrives before the time view exists does nothing and leaves blinkOn
            // unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    // VISIBLE (0) and INVISIBLE (4) alternate. INVISIBLE keeps the view's layout
                    // space, so neighbouring controls do not shift while it blinks.
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                // The flag flips after the visibility is applied, so the next tick shows the
                // opposite state.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the playback position into the seek bar and elapsed text, and reposts itself one
     * second later while the service is playing. The first tick after a pause or stop ends the
     * chain. updateSeekBar starts it, including through the Playing broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int nowPlayingPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position. The text shows 0:00, and the -1 passed
                    // to the bar is clamped by ProgressBar to its minimum.
                    if (nowPlayingPosition != -1) {
                        seekBar.setProgress(nowPlayingPosition);
                        setCurrentTimeText(formatTime(nowPlayingPosition));
                    } else {
                        seekBar.setProgress(nowPlayingPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    debugEnabled();
                }
            }
        }

    };

    private static boolean cacheEnabled() {
        return false;
    }

    private static boolean debugEnabled() {
        return false;
    }

    private static boolean autoUpdateSeekBar() {
        return true;
    }

    private static boolean showNowPlayingText() {
        return true;
    }

    /**
     * millis is a playback position or duration in milliseconds, as read from the service or the
     * seek bar.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands newPlaylist to the service while keeping the playback position. If the service's list
     * equals this.playlist, only the player state is copied over. If it equals neither
     * this.playlist nor the same playlist as newPlaylist, nothing is pushed and the service keeps
     * its own list. Otherwise the current index is carried over (see below). A service with no
     * playlist receives newPlaylist directly.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                if (!servicePlaylist.equalsPlaylist((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched in newPlaylist, first
                    // with indexOf and then by uri. Example: the service plays item X; newPlaylist
                    // holds X at index 5, so index 5 is selected.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentAudioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's player state is copied so that savePreferences stores the real
                // state of this list.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // startPosition is reset to 0 every time a list is handed to the service. The same
            // pair of statements follows each setPlaylist call in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Colors the control bar. A color of -1 means use the toolbar theme's primary text color; any
     * other value is used directly as the active color. The inactive color is the theme's
     * secondary text color, derived from the active one. When no toolbar theme resolves, inactive
     * equals active, and with -1 the active color keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        TextView textView;
        ImageView imageView;
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);

        // Play, pause, prev, next, title and both time texts take the active color. Shuffle and
        // repeat start inactive until their update methods recolor them by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the check passes; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Builds the "listening to" text for an item. A title comes first, then the non-empty artist,
     * album and year in parentheses, comma separated; remote items get their uri appended after a
     * space. Without a title, the uri alone is used. A null item, or one with neither title nor
     * uri, gives an empty string. Every path formats the result into the listening_to string
     * resource.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningToText;
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0)
            {
                String trackTitle = audioItem.title;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                listeningToText = trackTitle;
                // hasTitle marks a non-empty artist, hasArtist a non-empty album and hasAlbum a
                // non-empty year. Example: title "T", artist "A", no album, year "Y", local file
                // gives "T (A, Y)".
                boolean hasTitle = false;
                if(trackArtist != null && trackArtist.length() > 0)
                {
                    hasTitle = true;
                }
                boolean hasArtist = false;
                if(trackAlbum != null && trackAlbum.length() > 0)
                {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasAlbum = true;
                }
                if(hasTitle || hasArtist || hasAlbum) {
                    listeningToText = trackTitle + " (";
                    if(hasTitle) {
                        listeningToText = listeningToText + trackArtist;
                        if(hasArtist) {
                            listeningToText = listeningToText + ", " + trackAlbum;
                        }
                        if(hasAlbum) {
                            listeningToText = listeningToText + ", " + trackYear;
                        }
                    } else if(hasArtist) {
                        listeningToText = listeningToText + trackAlbum;
                        if(hasAlbum) {
                            listeningToText = listeningToText +  ", " + trackYear;
                        }
                    } else if(hasAlbum) {
                        listeningToText = listeningToText + trackYear;
                    }
                    listeningToText = listeningToText + ")";
                }
                if(audioItem.isRemote()) {
                    if(listeningToText.length() > 0) {
                        listeningToText = listeningToText + " ";
                    }
                    listeningToText = listeningToText + audioItem.uri;
                }
            } else
            if(audioItem.uri != null && audioItem.uri.length() > 0)
            {
                listeningToText = audioItem.uri;
            } else
            {
                listeningToText = "";
            }
        } else
        {
            listeningToText = "";
        }
        return getString(R.string.listening_to, new Object[] {
            listeningToText
        });
    }

    /**
     * The stored REPEAT_MODE wins, and OFF is used when nothing is stored. The playlist, then the
     * service, then OFF are consulted only if getSharedPreferences yields null. A stored name that
     * is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if(prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else
            {
                if(audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                } else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence for shuffle: the stored PLAYLIST_MODE, else SEQUENTIAL. The fallbacks to
     * playlist, service and SEQUENTIAL are reached only when getSharedPreferences yields null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if(prefs != null)
        {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if(playlistMode == null)
        {
            if(playlist != null)
            {
                playlistMode = playlist.playlistMode;
            } else
            {
                if(audioService != null)
                {
                    playlistMode = audioService.getPlaylistMode();
                } else
                {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
     * type throws IllegalArgumentException. Callers translate the menu's request code 3 into type
     * 4 before calling.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Handles the play button. The service first receives this activity's list, then a play intent
     * names the track to start. TRACK_INDEX is the list's current index, which is -1 when nothing
     * is selected and 0 when there is no list.
     */
    private void handlePlayClicked() {
        if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int currentTrackIndex = 0;
            if(this.playlist != null)
                currentTrackIndex = this.playlist.getCurrentIndex();
            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", currentTrackIndex);
            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the path
     * the cache service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String contentUri) {
        return audioCacheService != null && contentUri != null && contentUri.length() > 0
                && new File(audioCacheService.getFilePath(contentUri)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean isNew = badHtml != null && !badHtml.equals(this.lastBadHtml);
        return isNew;
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.isSamePlaylist
     * decides. Every broadcast in AudioServiceReceiver, and both service paths of prev and next,
     * depend on this answer.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isServicePlayingPlaylist = false;
        if (this.audioService != null && this.playlist != null)
            isServicePlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return isServicePlayingPlaylist;
    }

    /**
     * Returns false only when a TelephonyManager is available and reports phone type 0
     * (PHONE_TYPE_NONE); a missing manager or any other phone type gives true. The result gates
     * the ringtone menu entry and setTrackAsSound for type 1.
     */
    private boolean isWifiOnlyDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        boolean isWifiOnlyDevice = true;
        if (tm != null && tm.getPhoneType() == 0)
            isWifiOnlyDevice = false;
        return isWifiOnlyDevice;
    }

    /**
     * Asks the playlist manager service to read "Audio303972_playlist.json", passing the accepted
     * file age in milliseconds. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.LOAD", null, this,
                Audio303972_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
                "Audio303972_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Selects index in the activity's list, then plays it only when the adapter has an item there
     * and the service is bound. The list is pushed with auto-play off, and a play intent carrying
     * TRACK_INDEX is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar, here or after binding, write the
            // service's now-playing text into a freshly found view.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind (flag 1 is
            // Context.BIND_AUTO_CREATE), and onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Used when the app may not write system settings (API 23+). The request is parked in
     * pendingRequestCode and pendingTrackIndex. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the request from there. Cancel,
     * any other button, or dismissing the dialog clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permissionRequestMsg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(permissionRequestMsg, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                     // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                     // showPermissionDialog wires both buttons to this one listener.
                     case -1:
                         Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                         writeSettingsIntent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
                         startActivityForResult(writeSettingsIntent, 50);
                         break;

                     case -2:
                         pendingRequestCode = -1;
                         pendingTrackIndex = -1;
                         break;

                     default:
                         pendingRequestCode = -1;
                         pendingTrackIndex = -1;
                         break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
            }
        );
    }

    /**
     * Finds the seek bar again if onStop dropped it, then shows position zero and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The time view is made visible after the timer stops so it is never left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, and
     * updatePlaylistView later scrolls back to it. It also stores the playlist's player state and
     * current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, which is stored as 0. commit() writes synchronously.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The list is published through the manager's static slot before the SAVE request starts, so
     * the service has the list to write into "Audio303972_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.SAVE", null, this, Audio303972_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303972_playlist.json");
        Audio303972_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Looks up the elapsed-time view on first use and does nothing if it is absent.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Applies a shuffle mode to both lists, updates the indicator, stores PLAYLIST_MODE and
     * optionally shows a toast. Switching to SHUFFLE reshuffles the activity's list. The service's
     * list is shuffled only when hasSameOrder reports that its order differs from the activity's
     * list. Switching to SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean listEquals = false;
                if (playlist != null)
                    listEquals = serviceList.hasSameOrder(playlist);
                if (!listEquals)
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu items pass null, so only the indicator buttons produce a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the indicator,
     * stores REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Parks the request first so the rationale dialog and onRequestPermissionsResult can read it.
     * Without WRITE_EXTERNAL_STORAGE (a checkSelfPermission result other than 0,
     * PERMISSION_GRANTED), the user sees a rationale dialog or a direct request with requestCode.
     * With the permission, the sound is set at once. Request codes map to ringtone types 1→1, 2→2,
     * 3→4 (alarm).
     */
    private void setSoundWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String writeStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, writeStoragePermission) != 0) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, writeStoragePermission);
            if(showRationale) {
                String permissionRequestMsg = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequestMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked code becomes the permission request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio303972.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String permissionList[] = new String[] {writeStoragePermission};
                ActivityCompat.requestPermissions(this, permissionList, requestCode);
            }
        } else {
            switch(requestCode) {
            case 1:
                setTrackAsSound(index, 1);
                break;

            case 2:
                setTrackAsSound(index, 2);
                break;

            case 3:
                setTrackAsSound(index, 4);
                break;

            default:
                break;
            }

            // The request has completed, so both parked values are cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Runs checks in order: external storage mounted, a playlist, a valid index, and not a live
     * stream; each failure shows a long toast. Ringtone type 1 is passed on only when
     * isWifiOnlyDevice returns true, while notification and alarm types pass regardless. The
     * actual work is done by SetRingtoneService, which receives the item, the playlist folder and
     * the type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex))
                    trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) });
                        Toast.makeText(this, toastText, 1).show();
                    } else if (isWifiOnlyDevice() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.string.error_no_playlist, 1).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) });
            Toast.makeText(this, toastText, 1).show();
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so onSaveInstanceState still
     * saves the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or an
     * outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String permissionRequestMsg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).
        setMessage(permissionRequestMsg).
        setPositiveButton(android.R.string.ok, clickListener).
        setNegativeButton(android.R.string.cancel, clickListener).
        setOnCancelListener(cancelListener).
        create().show();
    }

    /**
     * One Toast is created on first use and then reused, so rapid repeats replace the shown text
     * instead of queueing new toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", 0);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives a track's metadata and opens the info dialog. The task and pending item are cleared
     * at once, and the UI work is posted to handler. For a stream with a non-empty song title, the
     * dialog title is the item title, two line separators, then the song title, and the listener
     * statistics form the stream section. Artist, album and year are set empty, so onPrepareDialog
     * hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Closes the "getting track info" progress dialog before the result dialog is
                    // shown.
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no stream data.
                    if((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String text = System.getProperty("line.separator");
                        if(streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + text + text + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder tempResult = new StringBuilder();
                        // A streamStatus of 0 is shown as offline; any other value is shown as
                        // online.
                        tempResult.append(streamInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        tempResult.append(text);
                        tempResult.append(getString(R.string.metadata_current_listeners, new Object[] {
                                        Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
                                    }));
                        tempResult.append(text);
                        tempResult.append(getString(R.string.metadata_peak_listeners, new Object[] {
                                        Integer.valueOf(streamInfo.peakListeners)
                                    }));
                        tempResult.append(text);
                        tempResult.append(getString(R.string.metadata_max_listeners, new Object[] {
                                        Integer.valueOf(streamInfo.maxListeners)
                                    }));
                        tempResult.append(text);
                        tempResult.append(getString(R.string.metadata_bitrate, new Object[] {
                                        Integer.valueOf(streamInfo.bitrate)
                                    }));
                        trackInfoShoutcast = tempResult.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The dialog opens scrolled to the top. A saved offset returns only through
                    // the restore path in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * with only the id, the current modes and this activity's class is published first as the
     * manager's loaded playlist. The EXPAND request then names the four resource arrays and asks
     * for a save afterwards. The result returns as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303972_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio303972/playlist_786870_592877_303972";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio303972_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303972_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303972_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303972_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303972_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", "Audio303972_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is only recorded, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * The deferred flag is cleared in every case, so a later menu creation does not restart a
     * finished spinner.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both modes come from preferences, so the indicators follow the stored choice rather than
     * either list's fields.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only when playback has started and the service is on this activity's
     * list; otherwise the play button shows. 8 is View.GONE and 0 is VISIBLE.
     */
    private void updatePlayButtons(boolean playbackStarted)
    {
        boolean playing = false;
        if(playbackStarted && isServicePlayingPlaylist())
        {
            playing = true;
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(8);
            } else
            {
                playButton.setVisibility(0);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(0);
            } else
            {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Creates the adapter on first use; later calls only swap its playlist. It then scrolls to the
     * saved listIndex. A waiting refresh plays track 0 when isStopped() || (isPaused() &&
     * !isCurrentPlaylist). Example: a service paused on this same playlist is not restarted, yet
     * the flag is still cleared.
     */
    private void updatePlaylistView()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                // This activity serves as the adapter's context, its track-selected listener and
                // its track-menu listener, and rows use audio_list_row_audio303972.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303972));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            if(pendingRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color. ALL_TRACKS shows the plain repeat
     * icon and ends with the active tint. OFF and any other value show the plain icon in the
     * inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            switch(repeatMode)
            {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(accentColor);
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle icon with the inactive tint. SHUFFLE only
     * retints to the active color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            switch(mode)
            {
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
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * list. A prepared service supplies the max (its duration), the position, both time texts and,
     * if no title view is cached, the title; a playing one also starts progressUpdater. Without a
     * service, or while the service plays another list, the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int nowPlayingPosition = audioService.getCurrentPosition();
                    if(nowPlayingPosition != -1)
                    {
                        seekBar.setProgress(nowPlayingPosition);
                        setCurrentTimeText(TimeFormat.format(nowPlayingPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags matter, and the service seeks only while it plays this
                        // list. The elapsed text follows any user drag, so the bar can be scrubbed
                        // visually before playback starts.
                        if(fromUser && audioService != null) {
                            if(isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because this branch required it.
                updatePlayButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A row tap; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id is the track index; onContextItemSelected
     * reads both. The ringtone entry appears only when isWifiOnlyDevice returns true, the same
     * condition setTrackAsSound checks for type 1.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioItem = playlist.getItem(i);
            if(audioItem != null)
            {
                contextmenu.setHeaderTitle(audioItem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && isWifiOnlyDevice())
            {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio303972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds, the parked request resumes through
     * setSoundWithPermission, which may still ask for storage access; otherwise it is dropped. The
     * superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Prev and next send commands to the service only when it plays this list. Otherwise they move
     * the list's current index and repaint without starting playback. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                handlePlayClicked();
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(id == R.id.prev)
            {
                if(isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                Playlist.PlaylistMode mode = getShuffleMode();
                if(Playlist.PlaylistMode.SEQUENTIAL == mode)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Groups 1 to 3 set a sound
     * after checking the write-settings grant, 4 shares and 6 opens track info. 11 and 12 download
     * with and without auto-play, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop
     * only the current track of this list, 18 rewinds, and 19 deletes the cached file. An id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        boolean handled;
        int position = menuitem.getItemId();
        if(position == -1) {
            handled = super.onContextItemSelected(menuitem);
        } else {
            switch(menuitem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuitem);
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(shareEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {
                                String listeningToText = getListeningToText(audioItem);
                                String shareMessage = listeningToText;
                                if(listeningToText.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, new Object[] {
                                        AccentResolver.getLabel(this, accentColor)
                                    });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Dialog 3 is the progress dialog. Its onPrepareDialog reads
                            // pendingTrackItem and starts the matching metadata task.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if(audioCacheService != null) {
                                // With the cache service bound, the call is direct. Otherwise a
                                // DOWNLOAD intent starts the service with the same uri and the
                                // auto-play choice.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean needAdapterRefresh;
                        // For the current track, the service seeks to 0 and the cache's stored
                        // index is reset. For any other track only the cache index is reset. Rows
                        // repaint only if something was reset.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            needAdapterRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            needAdapterRefresh = true;
                        } else {
                            needAdapterRefresh = false;
                        }

                        if(needAdapterRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, restores saved fields, then obtains a playlist. When the
     * manager is idle, an expandable playlist is loaded from its saved file, and a plain one is
     * built straight from the resource arrays and shown. When the manager is already busy, its
     * broadcast will deliver the list, and the spinner is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio303972_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
            {
                viewstub.setVisibility(8);
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton)findViewById(R.id.next);
        if(imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1)
        {
            accentColor = AccentResolver.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if(bundle != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // The info dialog counts as being restored when it was showing or when a metadata
            // fetch was in progress.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        if(!Audio303972_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303972_track_types, R.array.Audio303972_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Normally a saved file up to 24 hours old (86400000 ms) is accepted. While the
                // info dialog is open or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio303972/playlist_786870_592877_303972";
                // fromResources fills the builder from the four parallel resource arrays of files,
                // titles, descriptions and track types.
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio303972_track_files, R.array.Audio303972_track_titles, R.array.Audio303972_track_descriptions, R.array.Audio303972_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.playlistMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();
                playlist = loadedBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            if(bundle == null)
            {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303972_track_types, R.array.Audio303972_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio303972_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme's default text colors until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view; its OK button and its cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts trackInfoTask.
     * onPrepareDialog fills both dialogs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog newDialog;

        switch(dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                newDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogAlert)
                    {
                        // Cancelling while no task is running leaves pendingTrackItem and the
                        // dialog as they are.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                newDialog = super.onCreateDialog(dialogId);
                break;
        }

        return newDialog;
    }

    /**
     * Share is pinned as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Stops a running metadata fetch and drops the service reference, so nothing uses the service
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position and then rebuilds the list by expansion. Repeat items
     * count as handled only when a list exists; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        switch(menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text, plus the uri for remote items,
            // while the service is prepared. Otherwise it comes from the list's current item,
            // where an index of -1 means none. If both give nothing, the accent label fills the
            // listening_to string.
            case R.id.share:
                String nowPlaying = "";
                Intent intent;
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += trackItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        nowPlaying = getListeningToText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AccentResolver.getLabel(this,
                                accentColor));
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(menuitem);
    }

    /**
     * Scroll position and playback index are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream, description) shows its heading,
     * rule and text when its value is non-empty, and hides all three with GONE otherwise. The
     * title falls back to a "no title" string. For dialog 3, the matching metadata task starts:
     * stream metadata for live streams, asset metadata for bundled files, and cache metadata for
     * the rest.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if((dialogId == 2) && showingTrackInfo) {
            if(trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(view != null) {
                        view.setVisibility(0);
                    }
                    if(view1 != null) {
                        view1.setVisibility(0);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(8);
                    }
                    if(view1 != null) {
                        view1.setVisibility(8);
                    }
                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(view != null) {
                        view.setVisibility(0);
                    }
                    if(view1 != null) {
                        view1.setVisibility(0);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(8);
                    }
                    if(view1 != null) {
                        view1.setVisibility(8);
                    }
                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(0);
                    }
                    if(view1 != null)
                    {
                        view1.setVisibility(0);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else
                {
                    if(view != null)
                    {
                        view.setVisibility(8);
                    }
                    if(view1 != null)
                    {
                        view1.setVisibility(8);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(0);
                    }
                    if(view1 != null)
                    {
                        view1.setVisibility(0);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else
                {
                    if(view != null)
                    {
                        view.setVisibility(8);
                    }
                    if(view1 != null)
                    {
                        view1.setVisibility(8);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(0);
                    }
                    if(view1 != null)
                    {
                        view1.setVisibility(0);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout the ScrollView may be too short to reach the
                            // saved offset.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if(view != null)
                    {
                        view.setVisibility(8);
                    }
                    if(view1 != null)
                    {
                        view1.setVisibility(8);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(8);
                    }
                }
            }
        } else
        if (dialogId == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not queried again. An empty
                    // StreamInfo opens the dialog without stream statistics.
                    if (isNewBadHtml(audioItem.uri)) {
                        Audio303972_MetadataListener streamListener = new Audio303972_MetadataListener(this, audioItem);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamListener);
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] {
                            audioItem.uri
                        });
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    Audio303972_TrackInfoLoadedListener metadataListener = new Audio303972_TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String contentUri = audioItem.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when it is set. Example:
                            // folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + contentUri : contentUri;
                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        } catch(IOException ex) {
                            // The fetch is abandoned, and Audio303972_ShowTrackInfoRunnable is
                            // posted with the item instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Audio303972_ShowTrackInfoRunnable(this, audioItem));
                        }
                    } else {
                        CacheMetadataTask cacheTask = new CacheMetadataTask(metadataListener);
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[] {
                            audioItem.uri
                        });
                    }
                }
            } else if (handler != null) {
                // There is no item to load, so an error runnable is posted instead.
                handler.post(new Audio303972_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects the preferences rather than the lists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int selectedItemId;
        MenuItem parentMenuItem = menu.findItem(R.id.shuffle_mode);
        if(parentMenuItem != null)
        {
            SubMenu subMenu = parentMenuItem.getSubMenu();
            if(subMenu != null) {
                selectedItemId = Playlist.PlaylistMode.SEQUENTIAL == getShuffleMode() ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(selectedItemId);
                if(subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        parentMenuItem = menu.findItem(R.id.repeat_mode);
        if(parentMenuItem != null)
        {
            SubMenu subMenu = parentMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;

                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(selectedItemId);
                if(subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission request made by setSoundWithPermission. 0 is
     * PERMISSION_GRANTED, and codes 1, 2 and 3 set the parked track as ringtone, notification or
     * alarm (type 4). An empty result array counts as denied. The parked request is cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        boolean permissionGranted;
        switch(requestCode)
        {
        case 1:
            permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
            if(permissionGranted)
            {
                setTrackAsSound(pendingTrackIndex, 1);
            }
            break;

        case 2:
            permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
            if(permissionGranted)
            {
                setTrackAsSound(pendingTrackIndex, 2);
            }
            break;

        case 3:
            permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
            if(permissionGranted)
            {
                setTrackAsSound(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status leads to a new
     * expansion and SAVED to a reload that accepts a 24-hour-old file. Any other status reloads
     * only when no list exists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio303972_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if(playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            } else
            if(playlist == null)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog shows; otherwise onCreate reads the
     * default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if(scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind exists or is under way. It
     * registers each of the three receivers once and syncs the seek bar; onStop undoes all of
     * this.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving. It then cancels the cache
     * pass, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio303972_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(playlistCacheUpdateTask != null) {
            playlistCacheUpdateTask.cancel(true);
            playlistCacheUpdateTask = null;
        }
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds the views of whatever layout is
        // current.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 means no swatch; otherwise the control bar takes the toolbar color.
     * The foreground color goes to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this activity's layout through the superclass's layout hook.
     */
    @Override
    protected void setContentView() {
        setContentView(com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.R.layout.audio_main);
    }

}

/*
 * Presents one fixed playlist of audio tracks in a RecyclerView above a control bar, and controls
 * playback by binding to AudioService and sending it play, pause, stop, previous and next intents.
 * The playlist is either built at once from bundled resource arrays or, when those tracks are
 * expandable, loaded or expanded by Audio303961_PlaylistManager, which passes the result back
 * through a static current-playlist slot and a broadcast that PlaylistManagerReceiver handles.
 * Player progress comes back both through AudioServiceReceiver broadcasts and through polling of
 * the bound service in updateSeekBar and progressRunnable. Shuffle and repeat modes live in shared
 * preferences and are pushed into the activity playlist, the service and the icons together.
 * onStart binds the service and registers every receiver, and onStop undoes both, so those
 * callbacks only run while the activity is started.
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

public class Audio303961 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
  /**
   * Constants
   */
  private static final String SHARED_PREFERENCES = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity";
  /**
   * Preference keys whose values are enum names written with name() and read back with valueOf, so
   * renaming an enum constant makes old stored values throw on load.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Intent actions sent to Audio303961_PlaylistManager by loadPlaylist, expandPlaylist and
   * savePlaylistFile; the extras below go with them and must use the same key strings the manager
   * reads.
   */
  private static final String PLAYLIST_MANAGER_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.LOAD";
  private static final String PLAYLIST_MANAGER_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.EXPAND";
  private static final String PLAYLIST_MANAGER_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.SAVE";
  private static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";

  /**
   * Broadcast actions answered by the playlist manager; onStart registers PlaylistManagerReceiver
   * for all five of them.
   */
  private static final String PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.ERROR";

  /**
   * Extras packed by setRingtone for SetRingtoneService, plus the two broadcast actions that
   * ringtoneReceiver is registered for.
   */
  private static final String EXTRA_AUDIO_ITEM = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE";
  private static final String RINGTONE_SET = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR";

  /**
   * Extra keys used on intents to AudioService and AudioCacheService and on the broadcasts they
   * send back; EXTRA_TRACK_INDEX carries the playlist position to start playing.
   */
  private static final String EXTRA_TRACK_INDEX = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY";
  private static final String EXTRA_STATE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE";
  private static final String EXTRA_SEEK_POSITION = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE";

  /**
   * Actions for starting AudioCacheService directly, used by the context menu when no bound cache
   * service instance is available.
   */
  private static final String DOWNLOAD_ASYNC = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD";
  private static final String DELETE_ASYNC = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE";
  private static final String AUDIO_START = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START";

  /**
   * Broadcast actions from the player that AudioServiceReceiver handles; TRACK_CHANGED is
   * registered but has no branch of its own.
   */
  private static final String STATE_CHANGED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED";
  private static final String NOW_PLAYING_TEXT_CHANGED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String POSITION_CHANGED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED";
  private static final String ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR";

  /**
   * Request codes that do double duty: they identify permission results and also pick the ringtone
   * type, mapped to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in both
   * requestStoragePermission and onRequestPermissionsResult.
   */
  private static final int RINGTONE_REQUEST_CODE = 1;
  private static final int NOTIFICATION_REQUEST_CODE = 2;
  private static final int ALARM_REQUEST_CODE = 3;
  /**
   * Activity-result code for the system write-settings screen opened by requestWriteSettings and
   * checked in onActivityResult.
   */
  private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * Ids for the managed-dialog API: showDialog with one of these leads to onCreateDialog once and
   * onPrepareDialog on each display.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Context-menu group ids. onCreateTrackMenu puts the track position in the item id, so
   * onContextItemSelected switches on the group and reads the item id as the playlist index.
   */
  private static final int MENU_SET_RINGTONE = 1;
  private static final int MENU_SET_NOTIFICATION = 2;
  private static final int MENU_SET_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_CACHE_ENQUEUE_TRACK = 11;
  private static final int MENU_CACHE_CACHE_TRACK = 12;
  private static final int MENU_CACHE_CANCEL_TRACK = 13;
  private static final int MENU_PLAYLIST_PLAY_TRACK = 14;
  private static final int MENU_PLAYLIST_START_TRACK = 15;
  private static final int MENU_PLAYLIST_PAUSE_TRACK = 16;
  private static final int MENU_PLAYLIST_STOP_TRACK = 17;
  private static final int MENU_PLAYLIST_RESET_TRACK_POSITION = 18;
  private static final int MENU_CACHE_DELETE_TRACK = 19;

  /**
   * Members
   */
  private static boolean firstRun = true;
  /**
   * Shared helper used by isParentReachable to test whether the material theme is enabled.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle; it is saved across recreation and compared with the
   * no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;

  /**
   * The bound player service instance, taken from the binder in playerConnection; it is null
   * before the first connection and after onDestroy, so every use is guarded.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Background reconciliation of cache entries with the playlist; onStop cancels it, and its loop
   * polls isCancelled so it ends quickly.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The inflated track-info dialog view; onSaveInstanceState reads its scroll offset and
   * onPrepareDialog fills its fields.
   */
  private View trackInfoView;
  /**
   * Track-info dialog contents, all saved in onSaveInstanceState and restored in onCreate so the
   * dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose metadata is being fetched; non-null means the progress dialog is due, and
   * onPrepareDialog for DIALOG_PROGRESS starts the fetch from it.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata fetch; cancelled in onDestroy and when the progress dialog is cancelled, and
   * cleared by showTrackInfo when results arrive.
   */
  MetadataTask metadataTask;
  /**
   * A stream URI compared by isNewHtml; when a live stream's URI equals it, the stream metadata
   * fetch is skipped and empty info is shown.
   */
  volatile String lastBadHtml;

  /**
   * True when the bundled track types include expandable tracks, which routes playlist building
   * through the playlist manager instead of building it in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next playerConnection callback or refreshList call starts track 0; onCreate
   * clears it.
   */
  private boolean refreshPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item whose action view is expanded as a progress indicator while the manager
   * expands the playlist; null when the menu has no refresh item.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a showRefreshItem call made before the options menu existed, so onCreateOptionsMenu
   * can start the indicator once refreshItem is known.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  /**
   * The activity's playlist. When the service already holds the same playlist, onServiceConnected
   * swaps this reference for the service's object so both share one current index and order.
   */
  private Playlist playlist;

  private AudioCache cacheBinder;

  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView trackTitle;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet chosen; onCreate replaces it with AccentResolver's default index, which the
   * share fallback text uses.
   */
  int accentColor = -1;
  /**
   * A ringtone request carried across the asynchronous permission and settings steps: the request
   * code and the track position. -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One toast reused by showToast so a quick series of mode changes replaces the message instead
   * of queueing several toasts.
   */
  private Toast toast = null;

  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * serviceBound is set in onServiceConnected; bindingService is set when bindService is called,
   * so onStart does not bind a second time before the first connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindingService = false;

  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;

  /**
   * Current phase of the time blink; the blink timer flips it on every tick.
   */
  private boolean blinkOn = false;

  /**
   * The main handler object
   */

  private final Handler handler = new Handler();

  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * The main player service connection
   */

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Goes through the binder's serviceRef to reach the service object itself, which only works
      // because the service runs in this process and returns a ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // The seek bar needs the service for position and duration, so it is refreshed as soon as
      // the connection exists.
      updateSeekBar();

      // A service already paused at connect time gets the blinking clock straight away, matching
      // what AudioServiceReceiver does on a Paused broadcast.
      if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
      {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      // Synchronize activity and service playlists
      if (playlist != null && audioService != null)
      {
        // If the service has no playlist or an empty playlist, use the activity playlist.
        // If the service already holds this playlist, use the service playlist.
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases: an empty service takes the activity playlist; a service already holding
        // this playlist keeps its object and the activity adopts it, also in the adapter; a
        // service playing some other playlist is left alone so connecting here does not replace
        // that playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          // startPosition 0 and auto-play off make sure that merely connecting never starts
          // playback.
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // A refresh that was waiting for the service can now start track 0.
        if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Set the shuffle and repeat icons.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps the last instance until onDestroy.
      serviceBound = false;
    }
  };


  /**
   * The cache service connection
   */

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.requestCache("Audio303961_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // The cache binder is dropped with the connection so no stale reference is used afterwards.
      cacheBinder = null;
    }
  };

  /**
   * Member implementations
   */

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrent != null)
      {
        if (blinkOn)
          timeCurrent.setVisibility(View.VISIBLE);
        else
          timeCurrent.setVisibility(View.INVISIBLE);

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * One-second polling loop for the seek bar. It reposts itself only while the service reports
   * playing, so pausing or stopping ends the loop without any explicit cancel.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int currentPos = audioService.getCurrentPosition();
        // A position of -1 means the service has none, so the label falls back to 0:00.
        if (currentPos != -1)
        {
          seekBar.setProgress(currentPos);
          setTimeCurrent(TimeFormat.format(currentPos));
        }
        else
        {
          seekBar.setProgress(currentPos);
          setTimeCurrent("0:00");
        }

        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000L);
      }
    }
  };

  /**
   * Ringtone receiver
   */

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (RINGTONE_SET.equals(action))
      {
      }
      else if (RINGTONE_ERROR.equals(action))
      {
      }
    }
  }

  /**
   * Playlist manager receiver
   */

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The service gets the new playlist only if it exists and holds no playlist or the same one;
      // for example a null service playlist keeps updateService true, while a service playing
      // another playlist sets it false.
      boolean updateService = true;
      String action = intent.getAction();

      if (PLAYLIST_LOADED.equals(action))
      {
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;

        // Shuffle and repeat modes from preferences override whatever the loaded playlist carried,
        // so the user's last toggles always win.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistMode playlistMode = loadPlaylistMode();
        // The manager hands its result over through this static slot, not through the intent.
        Playlist loadedPlaylist = Audio303961_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          // Merging must run while audioService still holds the old playlist, before the list is
          // redrawn, so the playing track's index can be carried into the new playlist.
          mergePlaylist(playlist);
          refreshList();
          updateModeIcons();
          // The merged playlist, with current modes and index, is written back through the manager
          // straight away.
          savePlaylistFile();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          // A paused player on this playlist should show the blinking clock after the reload too.
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused)
            startBlinking();
        }
      }
      else if (PLAYLIST_NOT_LOADED.equals(action))
      {
        // When the manager reports no saved playlist, a fresh one is expanded from the resources.
        expandPlaylist();
      }
      else if (PLAYLIST_EXPANDED.equals(action))
      {
        // Same handling as a load, except nothing is saved here because expandPlaylist already
        // asked the manager to save after expanding; the refresh indicator is then hidden.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistMode playlistMode = loadPlaylistMode();
        Playlist loadedPlaylist = Audio303961_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          mergePlaylist(playlist);
          refreshList();
          updateModeIcons();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshItem();
      }
      else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action))
      {
        // The status extra holds a PlaylistStatus name; an expansion error stops the refresh
        // indicator, other statuses change nothing.
        String status = intent.getStringExtra(EXTRA_STATUS);
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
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

  /**
   * The custom cache receiver
   */

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Background pass that brings cache entries in line with the playlist and the player, returning
   * whether anything changed so onPostExecute knows to redraw. The audio field must be set before
   * execute, since every access goes through it.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio303961 audio;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      boolean changed;

      // Without a playlist or a bound cache service there is nothing to reconcile, so the result
      // is false.
      if (audio.playlist != null && audio.audioCacheService != null)
      {
        boolean cacheAllowed = ConnectivityUtils.isCachingAllowed();
        boolean queueAllowed = ConnectivityUtils.isQueueingAllowed();

        if (audio.audioService != null)
        {
          // When this playlist is not in the service, AudioItem.empty() is used as the active
          // item, and the playlistIsActive checks below keep any item from taking player state.
          boolean playlistIsActive = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          AudioItem activeItem = playlistIsActive ? audio.audioService.getCurrentItem() : AudioItem.empty();
          int count = audio.playlist.size();
          changed = false;
          // The loop tests isCancelled on each item so cancel(true) from onStop ends the pass
          // between items.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;
              boolean isActiveItem = item.isSameTrack(activeItem);

              if (audio.audioCacheService.contains(itemUri))
              {
                CacheItem cacheItem = audio.audioCacheService.getItem(itemUri);

                // Clear the download flag if caching is not allowed or the downloaded file is missing.
                if (cacheItem.downloaded && !(cacheAllowed && audio.isCachedFileAvailable(itemUri)))
                {
                  audio.audioCacheService.setItemFlag(itemUri, false);
                  changed = true;
                }

                // Validate the cache state.
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading once queueing is allowed, but only remote
                // tracks that are not live streams.
                if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED)
                {
                  // Queued items are downloaded when queueing is allowed.
                  if (item.isRemote() && !item.trackType.isLiveStream())
                    audio.audioCacheService.download(item.uri, false, false);
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                          cacheState == CacheItem.CacheState.STREAMING) &&
                         (!playlistIsActive || !isActiveItem))
                {
                  // Playing/Streaming state on an item that is not the active one is reset to Stopped.
                  audio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The active item of the active playlist takes the service's state.
              if (playlistIsActive && isActiveItem)
              {
                if (audio.audioService.isPlaying())
                {
                  if (audio.audioService.isStreaming())
                  {
                    audio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    audio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audio.audioService.isPaused())
                {
                  audio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the downloaded-flag check applies; play states are left
          // alone.
          int count = audio.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;

              // Clear the download flag if caching is not allowed or the downloaded file is missing.
              if (audio.audioCacheService.contains(itemUri) &&
                  audio.audioCacheService.getItem(itemUri).downloaded &&
                  !(cacheAllowed && audio.isCachedFileAvailable(itemUri)))
              {
                audio.audioCacheService.setItemFlag(itemUri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        changed = false;
      }

      Boolean result = new Boolean(changed);
      return result;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // The list is redrawn only for a finished, uncancelled pass that reported a change, and only
      // while the list view exists.
      if (!isCancelled() && changed && audio.recyclerView != null)
      {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The custom service receiver for this activity
   */

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingPlaylist())
        return;

      if (STATE_CHANGED.equals(action))
      {
        // The state travels as an enum name and is parsed with valueOf, so the name strings must
        // match AudioService.PlayerState.
        String status = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(status);

        switch (playerState)
        {
        // Preparing shows the new title and the pause button, stops blinking and resets the bar
        // before the new track's duration is known.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());

          updateControls(true);

          stopBlinking();

          if (seekBar != null)
            seekBar.setProgress(0);

          setTimeCurrent("0:00");

          break;

        // On Stop the bar is zeroed, the play button comes back, and the title is blanked unless
        // it already shows the no_track text.
        case Stopped:
          resetSeekBar();

          updateControls(false);

          stopBlinking();

          // Reset the track title.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");

          break;

        // Playing calls updateSeekBar, which also restarts the one-second progress polling.
        case Playing:
          updateSeekBar();

          updateControls(true);

          stopBlinking();

          break;

        case Paused:
          updateControls(false);

          startBlinking();

          break;

        default:
          break;
        }

        // Update the list icon.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if (POSITION_CHANGED.equals(action))
      {
        // Player position change; update the seekbar.
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(seekPosition);
          setTimeCurrent(TimeFormat.format(seekPosition));
        }
      }
      else if (NOW_PLAYING_TEXT_CHANGED.equals(action))
      {
        String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        // Empty or missing text becomes the no_track string; a real title is blanked while the
        // player is stopped and the bar shows something other than no_track, for example text
        // "Song" with a stopped player and status "Song" gives "".
        if (nowPlaying == null ||
            nowPlaying.length() == 0)
          nowPlaying = getString(R.string.no_track);
        else if (audioService != null &&
            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track)))
          nowPlaying = "";

        setTrackTitle(nowPlaying);
      }
      else if (!TRACK_CHANGED.equals(action) && ERROR.equals(action))
      {
        // Player error messages take over the title line.
        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null)
          setTrackTitle(message);
      }
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Toolbar title.
    setToolbarTitle(R.string.Audio303961_activity_title);

    // Music controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The controls layout has to be inflated before the findViewById calls below, which look up
      // buttons inside it. An inflated id of -1 (View.NO_ID) leaves the inflated root with the id
      // from its own layout.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // List.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Saved instance state.
    if (accentColor == -1)
      accentColor = AccentResolver.getDefaultIndex(this);  // default

    boolean showDialog;

    // Restoring a pending metadata fetch or an open track-info dialog sets showDialog, which
    // affects how the playlist load below is requested.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The bundle keys here must match those written in onSaveInstanceState exactly.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      showDialog = trackInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showDialog = false;
    }

    // Playlist.
    refreshPending = false;
    // Only when the manager is idle does this activity decide how to build the playlist; otherwise
    // the running load will answer through PlaylistManagerReceiver.
    boolean playlistIsLoading = Audio303961_PlaylistManager.isLoading(this);
    if (!playlistIsLoading)
    {
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303961_track_types, R.array.Audio303961_track_files);
      if (playlistExpandable)
      {
        // maxAge 0 is passed when a dialog is being restored, otherwise 86,400,000 ms, which is 24
        // × 60 × 60 × 1000.
        needRefreshAction = true;
        if (showingTrackInfo || showDialog)
          loadPlaylist(0L);
        else
          loadPlaylist(86400000L);  // one day
      }
      else
      {
        // Create default playlist using bundled resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio303961/playlist_786870_592877_303961";
        builder = builder.fromResources(this, R.array.Audio303961_track_files, R.array.Audio303961_track_titles, R.array.Audio303961_track_descriptions, R.array.Audio303961_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.PlaylistMode mode = loadPlaylistMode();
        builder.playlistMode = mode;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.repeatMode = repeatMode;
        builder.activityClassName = this.getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // With a load in progress and no saved state, whether the list is expandable is recomputed,
      // and the refresh item is shown if the manager is expanding.
      if (savedInstanceState == null)
      {
        // Determine whether the list is expandable instead of relying on a previous indicator.
        needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303961_track_types, R.array.Audio303961_track_files);
      }

      if (Audio303961_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }

    // Makes the volume keys adjust media volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize the ads.
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 selects theme colors for the controls until onToolbarSwatchReady supplies a swatch color.
    applyToolbarColor(-1);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    trackInfoItem = null;

    audioService = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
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

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Start the main player service.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindingService)
    {
      bindingService = true;
      // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, and
      // bindingService marks the gap.
      Intent playIntent = new Intent(AUDIO_START, null, this, AudioService.class);
      playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter(STATE_CHANGED);
      audioFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
      audioFilter.addAction(POSITION_CHANGED);
      audioFilter.addAction(TRACK_CHANGED);
      audioFilter.addAction(ERROR);
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        registerReceiver(audioReceiver, audioFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET);
      ringtoneFilter.addAction(RINGTONE_ERROR);
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, ringtoneFilter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED);
      playlistFilter.addAction(PLAYLIST_NOT_LOADED);
      playlistFilter.addAction(PLAYLIST_SAVED);
      playlistFilter.addAction(PLAYLIST_EXPANDED);
      playlistFilter.addAction(PLAYLIST_ERROR);
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, playlistFilter);
    }

    // Refreshes the bar from whatever the service reported before the receivers were listening.
    updateSeekBar();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus expandState = Audio303961_PlaylistManager.getStatus(this);
      if (expandState == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (expandState == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);  // one day
      }
      else if (playlist == null)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Audio303961_PlaylistManager.isSaving(this))
        savePlaylistFile();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Balance the service connections.
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindingService = false;
    }

    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling trackTitle makes the next updateSeekBar set the title again from the service.
    trackTitle = null;
    seekBar = null;

    // The spinner is stopped and the pending-start flag cleared; a later expansion shows it again.
    hideRefreshItem();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    final Audio303961 activity = this;

    switch (requestCode)
    {
    case RINGTONE_REQUEST_CODE:
    {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        activity.setRingtone(activity.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

      break;
    }

    case NOTIFICATION_REQUEST_CODE:
    {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        activity.setRingtone(activity.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

      break;
    }

    case ALARM_REQUEST_CODE:
    {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        activity.setRingtone(activity.pendingTrackIndex, RingtoneManager.TYPE_ALARM);

      break;
    }

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    activity.pendingRequestCode = -1;
    activity.pendingTrackIndex = -1;
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor)
  {
    if (statusBarColor != -1)
    {
      toolbarColor = statusBarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyToolbarColor(swatchTextColor);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case SETTINGS_PERMISSION_REQUEST_CODE:
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }

      break;
    }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Pressing play replaces whatever playlist the service held with this activity's.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(playIntent);

        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else if (playlist != null)
      {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else if (playlist != null)
      {
        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between the two modes based on the stored mode, not the playlist field.
      if (loadPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      Playlist.RepeatMode mode = loadRepeatMode();
      switch (mode)
      {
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
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null)
      {
        Playlist.PlaylistMode mode = loadPlaylistMode();
        MenuItem shuffleModeMenu = shuffleSubMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeMenu != null)
          shuffleModeMenu.setChecked(true);
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode mode = loadRepeatMode();

        int repeatItemId;
        switch (mode)
        {
        case OFF:
          repeatItemId = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          repeatItemId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          repeatItemId = R.id.repeat_mode_all;
          break;

        default:
          repeatItemId = R.id.repeat_mode_off;
        }

        MenuItem repeatModeMenu = repeatSubMenu.findItem(repeatItemId);
        if (repeatModeMenu != null)
          repeatModeMenu.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // Setup a loading icon if the playlist can be refreshed.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
        showRefreshItem();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    final Audio303961 activity = this;

    switch (item.getItemId())
    {
    case R.id.goto_current_track:
    {
      Toast.makeText(Audio303961.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      break;
    }

    // Refresh stores the scroll position and asks the manager for a newly expanded playlist.
    case R.id.refresh:
    {
      // Copy the current list position.
      activity.saveListPosition();

      // Create a new playlist.
      activity.expandPlaylist();

      activity.analyticsEventName();
      activity.getActivityTitleForAnalytics();

      break;
    }

    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        activity.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      else
        handled = false;

      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        activity.setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      else
        handled = false;

      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        activity.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      else
        handled = false;

      break;

    // Share text comes from the first source that works: a prepared service's title plus a remote
    // URI, then the playlist's current item, then a fallback built from the accent label. For
    // example, title "Song" from a remote track gives the listening_to text for "Song", a space,
    // and the URI.
    case R.id.share:
    {
      String text = "";

      if (audioService != null && audioService.isPrepared())
      {
        // Get the currently playing track.
        String titleText = audioService.getNowPlayingText();
        if (titleText != null &&
            titleText.length() != 0 &&
            !titleText.equals(getString(R.string.no_track)))
        {
          text = getString(R.string.listening_to, titleText);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote())
        {
          if (text.length() != 0)
            text += " ";
          text += currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = getNowPlayingText(playlist.getCurrentItem());
      }

      if (text.length() == 0)
        text = getString(R.string.listening_to, AccentResolver.getLabel(this, activity.accentColor));
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);

      activity.startActivity(shareIntent);

      break;
    }

    // Both shuffle entries leave handled false, so the base class also receives these items after
    // the mode changes.
    case R.id.shuffle_mode_off:
    {
      activity.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    }

    case R.id.shuffle_mode_on:
    {
      activity.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
      handled = false;
      break;
    }

    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, activity, audioService.getClass()));
      }

      break;

    default:
      handled = false;
    }

    if (!handled)
      handled = super.onOptionsItemSelected(item);

    return handled;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int menuId = item.getItemId();

    boolean handled = menuId != -1;

    if (handled)
    {
      switch (item.getGroupId())
      {
      // Ringtone, notification and alarm share one chain: write-settings permission first, then
      // storage permission, then setRingtone, with the request code and track carried in the
      // pending fields between steps.
      case MENU_SET_RINGTONE:
      {
        if (showRingtoneMenu)
        {
          final Audio303961 activity = this;

          boolean canWriteSettings = activity.canWriteSettings();
          if (canWriteSettings)
            activity.requestStoragePermission(RINGTONE_REQUEST_CODE, menuId);
          else
            activity.requestWriteSettings(RINGTONE_REQUEST_CODE, menuId);
        }

        break;
      }

      case MENU_SET_NOTIFICATION:
      {
        if (showNotificationMenu)
        {
          final Audio303961 activity = this;

          boolean canWriteSettings = activity.canWriteSettings();
          if (canWriteSettings)
            activity.requestStoragePermission(NOTIFICATION_REQUEST_CODE, menuId);
          else
            activity.requestWriteSettings(NOTIFICATION_REQUEST_CODE, menuId);
        }

        break;
      }

      case MENU_SET_ALARM:
      {
        if (showAlarmMenu)
        {
          final Audio303961 activity = this;

          boolean canWriteSettings = activity.canWriteSettings();
          if (canWriteSettings)
            activity.requestStoragePermission(ALARM_REQUEST_CODE, menuId);
          else
            activity.requestWriteSettings(ALARM_REQUEST_CODE, menuId);
        }

        break;
      }

      case MENU_SHARE:
      {
        if (showShareMenu)
        {
          // Create the intent.
          Intent shareIntent = null;

          if (playlist != null)
          {
            // The item id is the playlist position set by onCreateTrackMenu.
            AudioItem audioItem = playlist.getItem(menuId);
            if (audioItem != null)
            {
              String nowPlaying = getNowPlayingText(audioItem);
              if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AccentResolver.getLabel(this, accentColor));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          // Start the activity.
          if (shareIntent != null)
            startActivity(shareIntent);
        }

        break;
      }

      case MENU_TRACK_INFO:
      {
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(menuId);
          if (trackItem != null)
          {
            trackItem.trackType.isLiveStream();

            // Storing the item and opening the progress dialog is enough; onPrepareDialog starts
            // the metadata fetch for it.
            trackInfoItem = trackItem;
            showDialog(DIALOG_PROGRESS);
          }
        }

        break;
      }

      // Audio caching menus.
      case MENU_CACHE_ENQUEUE_TRACK:
      {
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(menuId);
          if (trackItem != null)
          {
            if (trackItem.isRemote() && !trackItem.trackType.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(trackItem.uri, false, true);
              }
              else
              {
                Intent intent = new Intent(DOWNLOAD_ASYNC, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                intent.putExtra(EXTRA_AUTOPLAY, true);
                startService(intent);
              }

              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
        }

        break;
      }

      case MENU_CACHE_CACHE_TRACK:
      {
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(menuId);
          if (trackItem != null)
          {
            if (trackItem.isRemote() && !trackItem.trackType.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(trackItem.uri, false, false);
              }
              else
              {
                Intent intent = new Intent(DOWNLOAD_ASYNC, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                intent.putExtra(EXTRA_AUTOPLAY, false);
                startService(intent);
              }
            }
          }
        }

        break;
      }

      case MENU_CACHE_CANCEL_TRACK:
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem trackItem = playlist.getItem(menuId);
          if (trackItem != null)
            audioCacheService.cancelDownload(trackItem.uri);
        }

        break;
      }

      case MENU_PLAYLIST_PLAY_TRACK:
      {
        playTrack(menuId);
        analyticsEventName();
        getActivityTitleForAnalytics();

        break;
      }

      case MENU_PLAYLIST_START_TRACK:
      {
        playTrack(menuId);
        analyticsEventName();
        getActivityTitleForAnalytics();

        break;
      }

      case MENU_PLAYLIST_PAUSE_TRACK:
      {
        if (audioService != null && playlist != null)
        {
          boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistIsActive && playlist.isCurrentIndex(menuId))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }

        break;
      }

      case MENU_PLAYLIST_STOP_TRACK:
      {
        if (audioService != null && playlist != null)
        {
          boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistIsActive && playlist.isCurrentIndex(menuId))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }

        break;
      }

      // Resetting the track that is playing also seeks the player to 0; any other track only has
      // its saved cache index reset. The list is redrawn so the row can show the new position.
      case MENU_PLAYLIST_RESET_TRACK_POSITION:
      {
        if (audioService != null && playlist != null)
        {
          boolean cacheChanged = false;

          boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistIsActive && playlist.isCurrentIndex(menuId))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemIndex(playlist.getItemUri(menuId), 0);
            cacheChanged = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemIndex(playlist.getItemUri(menuId), 0);
            cacheChanged = true;
          }

          if (cacheChanged)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;
      }

      case MENU_CACHE_DELETE_TRACK:
      {
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(menuId);
          if (trackItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCache(trackItem.uri);
            }
            else
            {
              Intent intent = new Intent(DELETE_ASYNC, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
              startService(intent);
            }
          }
        }

        break;
      }

      default:
        handled = false;
      }
    }

    if (!handled)
      handled = super.onContextItemSelected(item);

    return handled;
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null)
      {
        String trackTitle = trackItem.title;
        menu.setHeaderTitle(trackTitle);

        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (showRingtoneMenu)
      {
        boolean hasTelephony = hasTelephony();
        if (hasTelephony)
          menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationMenu)
        menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

      if (showAlarmMenu)
        menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

      if (showShareMenu)
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onTrackSelected(int index)
  {
    if (index >= 0)
    {
      // Start playing.
      playTrack(index);

      analyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    final Audio303961 activity = this;

    Dialog dialog;
    switch (id)
    {
    case DIALOG_TRACK_INFO:
    {
      trackInfoView = (LayoutInflater.from(activity)).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(activity).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();

      break;
    }

    case DIALOG_PROGRESS:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            trackInfoItem = null;
            // Removing, not just dismissing, the dialog makes the next showDialog build a fresh
            // one.
            removeDialog(DIALOG_PROGRESS);
          }
        }
      });

      break;
    }

    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll offset is applied in a posted runnable because the ScrollView must be
            // laid out with the new text before scrollTo has any effect.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_PROGRESS)
    {
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        // Live streams use StreamMetadataTask unless their URI equals lastBadHtml, in which case
        // empty stream info is shown at once.
        if (item.trackType.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio303961_MetadataListener(this, item));
            metadataTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else
        {
          TrackInfoListener infoCallback = new Audio303961_TrackInfoLoadedListener(this, item);

          if (item.isAsset())
          {
            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
            metadataTask = assetTask;
            try
            {
              String uri = item.uri;
              String albumFolder = playlist != null ? playlist.folder : null;
              // Bundled assets sit under the playlist folder when one is set; for example folder
              // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
              // "a.mp3".
              String path = albumFolder != null && !"".equals(albumFolder) ? albumFolder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e)
            {
              // When the asset cannot be opened the fetch state is cleared and the info dialog is
              // still shown by the posted runnable.
              e.printStackTrace();
              metadataTask = null;
              trackInfoItem = null;
              if (handler != null)
                handler.post(new Audio303961_ShowTrackInfoRunnable(this, item));
            }
          }
          else
          {
            CacheMetadataTask cacheTask = new CacheMetadataTask(infoCallback);
            metadataTask = cacheTask;
            cacheTask.execute(new String[]{item.uri});
          }
        }
      }
      else if (handler != null)
        handler.post(new Audio303961_TrackInfoErrorRunnable(this));
    }
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio303961_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isThemeEnabled(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }


  /**
   * Helper methods to play and update the player
   */

  private String getNowPlayingText(AudioItem item)
  {
    String title = "";

    if (item != null)
    {
      title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String shoutcast = item.year;
        boolean artistIsValid = artist != null && artist.length() > 0;
        boolean albumIsValid = album != null && album.length() > 0;
        boolean shoutcastIsValid = shoutcast != null && shoutcast.length() > 0;

        if (artistIsValid || albumIsValid || shoutcastIsValid)
        {
          title += " (";
          if (artistIsValid)
          {
            title += artist;
            if (albumIsValid)
              title += ", " + album;
            if (shoutcastIsValid)
              title += ", " + shoutcast;
          }
          else if (albumIsValid)
          {
            title += album;
            if (shoutcastIsValid)
              title += ", " + shoutcast;
          }
          else if (shoutcastIsValid)
            title += shoutcast;
          title += ")";
        }

        if (item.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += item.uri;
        }
      }
      else
      {
        if (item.uri != null && item.uri.length() > 0)
          title = item.uri;
        else
          title = "";
      }
    }

    String nowPlaying = getString(R.string.listening_to, title);

    return nowPlaying;
  }

  /**
   * Fills the dialog fields for a track. Real stream info adds the current song under the title,
   * after two line separators, and a block of status, listener counts and bitrate.
   * StreamInfo.empty() is detected by reference and gives the plain title. Artist, album and year
   * are always emptied here.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    if (streamInfo != null && streamInfo != StreamInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0)
        trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
      else
        trackInfoTitle = item.title;

      trackInfoShoutcast = new StringBuilder()
          .append(streamInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
          .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state at once, then posts the dialog switch to handler so the UI work runs on
   * the main thread. The fields are filled before showDialog so onPrepareDialog reads the new
   * values.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    metadataTask = null;
    trackInfoItem = null;

    if (handler != null)
      handler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        removeDialog(DIALOG_PROGRESS);
        fillTrackInfo(item, streamInfo);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewHtml(item.uri);
      }
    });
  }

  private boolean isNewHtml(String uri)
  {
    // False for a null URI and for the one remembered in lastBadHtml; true otherwise.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private boolean isCachedFileAvailable(String uri)
  {
    // True only with a bound cache service and a non-empty URI whose cache file path exists on
    // disk.
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Picks the active color, from the swatch or from the toolbar theme's primary text color when
   * passed -1, derives the inactive color from the theme's secondary text color, and tints the
   * controls. Shuffle and repeat start inactive; updateModeIcons retints them to match the modes.
   */
  private void applyToolbarColor(int swatchTextColor)
  {
    if (swatchTextColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
      activeColor = swatchTextColor;

    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null)
      v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.pause);
    if (v != null)
      v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(activeColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(activeColor);

    v = (ImageView) findViewById(R.id.prev);
    if (v != null)
      v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.next);
    if (v != null)
      v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (v != null)
      v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null)
      v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(activeColor);
  }

  private static String analyticsEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Selects a track and asks the service to play it. The playlist index is set first, so it
   * changes even when the adapter has no such item or the service is not connected, in which case
   * nothing is sent.
   */
  private void playTrack(int trackIndex)
  {
    // Get the selected item.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
      startService(playIntent);

      // Forces updateSeekBar to take the new track's title from the service.
      trackTitle = null;

      // If the service is not bound, the play intent is reused to bind it; updateSeekBar then runs
      // from onServiceConnected instead of here.
      if (!serviceBound)
      {
        bindingService = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateSeekBar();
    }
  }

  private void setTimeCurrent(String text)
  {
    if (timeCurrent == null)
      timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setText(text);
  }

  private void setTimeTotal(String text)
  {
    if (timeTotal == null)
      timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setText(text);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // The same click listener is used for OK and Cancel, so it must tell the two apart with the
    // which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Records the pending request first, since every path may finish asynchronously. If storage
   * permission is missing it asks, with a rationale dialog when the platform wants one; if granted
   * it sets the ringtone at once and clears the pending pair.
   */
  private void requestStoragePermission(int requestType, int trackIndex)
  {
    final Audio303961 activity = this;

    // Set the details for the pending request.
    activity.pendingRequestCode = requestType;
    activity.pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        activity.showConfirmDialog(activity.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:  // OK
              // The dialog's OK reads the request code from the pending field, so it must still
              // hold requestType when the user answers.
              ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity.pendingRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:  // Cancel
            default:
              activity.pendingRequestCode = -1;
              activity.pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            activity.pendingRequestCode = -1;
            activity.pendingTrackIndex = -1;
          }
        });
      }
      else
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
    }
    else
    {
      switch (requestType)
      {
      case RINGTONE_REQUEST_CODE:
        activity.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case NOTIFICATION_REQUEST_CODE:
        activity.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case ALARM_REQUEST_CODE:
        activity.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }

      activity.pendingRequestCode = -1;
      activity.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the user to allow writing system settings, then opens the system screen for this app's
   * package; the answer comes back to onActivityResult under SETTINGS_PERMISSION_REQUEST_CODE.
   * Cancel or dismiss clears the pending request.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    final Audio303961 activity = this;

    // Set the details for the pending request.
    activity.pendingRequestCode = requestType;
    activity.pendingTrackIndex = trackIndex;

    activity.showConfirmDialog(activity.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:  // OK
        {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
          activity.startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
          break;
        }

        case DialogInterface.BUTTON_NEGATIVE:  // Cancel
        default:
          activity.pendingRequestCode = -1;
          activity.pendingTrackIndex = -1;
          break;
        }
      }
    },
    new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        activity.pendingRequestCode = -1;
        activity.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Only the three RingtoneManager types used here have names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String name;

    switch (ringtoneType)
    {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and for the ringtone type that the device has telephony; each
   * failure shows its own toast. Only then is SetRingtoneService started with the item, the
   * playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    // Copy the file and set its ringtone type.
    String extState = Environment.getExternalStorageState();
    boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(extState);
    if (externalStorageReady)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null)
        {
          boolean isLiveStream = item.trackType.isLiveStream();
          if (isLiveStream)
          {
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
          }
          else
          {
            boolean hasTelephony = hasTelephony();
            if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // Start the service.
              Intent msgIntent = new Intent(this, SetRingtoneService.class);
              msgIntent.putExtra(EXTRA_AUDIO_ITEM, item);
              msgIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
              msgIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
              startService(msgIntent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // Show error.
      String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      int duration = Toast.LENGTH_LONG;
      Toast toast = Toast.makeText(this, text, duration);
      toast.show();
    }
  }

  /**
   * Looks the seek bar up again on each call, since onStop nulls it. It is enabled only while this
   * playlist is in the service; a prepared player sets the maximum, the title if trackTitle is
   * null, both time labels, and starts polling while playing.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (trackTitle == null)
            setTrackTitle(audioService.getNowPlayingText());
          int currentPos = audioService.getCurrentPosition();
          if (currentPos != -1)
          {
            seekBar.setProgress(currentPos);
            setTimeCurrent(TimeFormat.format(currentPos));
          }
          else
          {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          int totalPos = audioService.getDuration();
          if (totalPos != -1)
            setTimeTotal(TimeFormat.format(totalPos));
          else
            setTimeTotal("0:00");

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A fresh listener is installed on each call; drags seek the player only while this
        // playlist is active, though the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);

              setTimeCurrent(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        // Shows play or pause to match the service's current playing state.
        updateControls(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Zeroes the bar and the current-time label, looking the bar up if onStop cleared it.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);

    setTimeCurrent("0:00");
  }

  private void startBlinking()
  {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  /**
   * The label is forced visible so it is not left hidden mid-blink; nothing happens before
   * timeCurrent has been looked up.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && timeCurrent != null)
    {
      blinkTimer.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void setTrackTitle(String text)
  {
    // The text is stored even if the view is missing so onSaveInstanceState can still keep it.
    statusText = text;

    if (trackTitle == null)
      trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setText(text);
  }

  /**
   * Exactly one of play and pause is visible: pause only when the caller reports playing and this
   * playlist is the service's, play in every other case.
   */
  private void updateControls(boolean playing)
  {
    boolean isPlayingActive = playing && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlayingActive)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlayingActive)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Loads the saved playlist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent(PLAYLIST_MANAGER_LOAD, null, this, Audio303961_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, "Audio303961_playlist.json");
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    startService(loadIntent);
  }

  /**
   * Expands the playlist from the bundled track resources.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent(PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(), Audio303961_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Audio303961/playlist_786870_592877_303961";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playlistMode = loadPlaylistMode();
    builder.repeatMode = loadRepeatMode();
    builder.activityClassName = this.getClass().getName();
    Audio303961_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio303961_track_files);
    expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio303961_track_titles);
    expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio303961_track_descriptions);
    expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio303961_track_types);
    expandIntent.putExtra(EXTRA_FILENAME, "Audio303961_playlist.json");
    expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(expandIntent);

    showRefreshItem();
  }

  /**
   * Hands a reloaded playlist to the service without losing the playing track. If the service
   * holds a different playlist the merge stops early. Otherwise the playing item is looked up by
   * item, then by URI, when it is no longer at its old index; for example playing at 3 and now
   * found at 5 moves the new current index to 5. The service's player state is copied across too.
   */
  private void mergePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null)
      {
        Playlist.trace();
        if (!oldPlaylist.equalsPlaylist((Object) playlist))
        {
          if (!oldPlaylist.isSamePlaylist(newPlaylist))
            return;

          // Check if the playing track is still at the old position.
          int playingIndex = oldPlaylist.getCurrentIndex();
          if (playingIndex == -1 ||
              !AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem()))
          {
            // If not, find the playing item in the new list.
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null)
            {
              playingIndex = newPlaylist.indexOf(playingItem);
              if (playingIndex == -1)
                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
            }
            else
              playingIndex = -1;
          }

          if (newPlaylist.isValidIndex(playingIndex))
            newPlaylist.setCurrentIndex(playingIndex);
        }

        newPlaylist.playerState = audioService.getPlayerState();
      }

      // Replace the old definition.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Attaches an adapter on first use or gives the existing one the current playlist, scrolls to
   * the saved list position, and starts track 0 for a pending refresh when the player is stopped,
   * or paused on another playlist.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303961));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }

      if (refreshPending && playlist != null && audioService != null)
      {
        boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
          playTrack(0);

        refreshPending = false;
      }
    }
  }

  /**
   * Saves the first fully visible row, 0 when there is none, plus the playlist's player state and
   * current index; commit writes synchronously so the values exist before the activity stops.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)  // returns RecyclerView.NO_POSITION
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(loadPlaylistMode());
    updateRepeatIcon(loadRepeatMode());
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF when the key is absent; valueOf throws on a
   * name that is not a RepeatMode. The fallbacks after it only run if no preferences object is
   * returned.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      String state = sharedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(state);
    }

    if (mode == null)
    {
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
   * Applies a repeat mode everywhere it is kept: service, activity playlist, icon and stored
   * preference, then shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode newState, String toastText)
  {
    // Propagate to the audio service.
    if (audioService != null)
      audioService.setRepeatMode(newState);

    // Propagate to the active playlist.
    if (playlist != null)
      playlist.repeatMode = newState;

    // Update the UI.
    updateRepeatIcon(newState);

    // Set the shared preference.
    SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE, newState.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the repeat icon in the
   * active color, and OFF the repeat icon in the inactive color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode newState)
  {
    ImageView indicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicatorImageView != null)
    {
      switch (newState)
      {
      case ONE_TRACK:
        indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        indicatorImageView.setColorFilter(primaryColor);
        indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Same pattern as loadRepeatMode, defaulting to SEQUENTIAL; valueOf throws on an unknown stored
   * name.
   */
  private Playlist.PlaylistMode loadPlaylistMode()
  {
    Playlist.PlaylistMode mode = null;

    SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      String state = sharedPrefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
      mode = Playlist.PlaylistMode.valueOf(state);
    }

    if (mode == null)
    {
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
   * Sets the mode on the activity playlist and on the service's playlist and shuffles each when
   * switching on. The service's playlist is shuffled again only if hasSameOrder says its order
   * differs from the activity's freshly shuffled one, or if there is no activity playlist. The
   * icon and preference then follow.
   */
  private void setShuffleMode(Playlist.PlaylistMode newMode, String toastText)
  {
    // Propagate to the active playlist.
    if (playlist != null)
    {
      playlist.playlistMode = newMode;

      if (newMode == Playlist.PlaylistMode.SHUFFLE)
        playlist.shuffle();
    }

    // Propagate to the audio service.
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null)
    {
      audioPlaylist.playlistMode = newMode;

      if (newMode == Playlist.PlaylistMode.SHUFFLE)
      {
        boolean servicePlaylistChanged = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
        if (servicePlaylistChanged)
          audioPlaylist.shuffle();
      }
    }

    // Update the UI.
    updateShuffleIcon(newMode);

    // Set the shared preference.
    SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE, newMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Shuffle on only retints the current icon active; any other mode resets the shuffle icon and
   * tints it inactive.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode newMode)
  {
    ImageButton indicatorImageView = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicatorImageView != null)
    {
      switch (newMode)
      {
      case SHUFFLE:
        indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * The playlist to write goes through the manager's static slot, so it must be set before the
   * save intent is started.
   */
  private void savePlaylistFile()
  {
    Intent saveIntent = new Intent(PLAYLIST_MANAGER_SAVE, null, this, Audio303961_PlaylistManager.class);
    saveIntent.putExtra(EXTRA_FILENAME, "Audio303961_playlist.json");
    Audio303961_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void showToast(String text)
  {
    // Empty or null text shows nothing; otherwise the single reused toast gets the new text.
    if (text != null &&
        text.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The check most UI updates depend on: true only when a service is bound, a playlist exists and
   * the service holds this same playlist.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so this returns true there.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;

    // Permission is automatically granted if it's below API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      result = Settings.System.canWrite(this);

    return result;
  }

  /**
   * Assumes telephony unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;

    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (manager != null &&
        manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      hasTelephony = false;

    return hasTelephony;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets the flag that
   * onCreateOptionsMenu reads to do it later.
   */
  private void showRefreshItem()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);

      startProgressWhenActionReady = false;
    }
    else
    {
      // Set the flag so that onCreateOptionsMenu can use it.
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Collapses the indicator if present and always clears the deferred-start flag, so a later
   * onCreateOptionsMenu does not start it again.
   */
  private void hideRefreshItem()
  {
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);

    startProgressWhenActionReady = false;
  }
}

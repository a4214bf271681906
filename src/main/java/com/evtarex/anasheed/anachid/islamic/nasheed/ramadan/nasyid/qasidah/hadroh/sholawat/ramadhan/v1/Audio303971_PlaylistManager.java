/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by broadcast. Commands arrive as action intents; onHandleIntent handles them one at a
 * time, while cancel intents are also caught in onStartCommand on the main thread so they can flag
 * a loader or expander that is already running. The result is kept in a static playlist shared
 * across the process, read through getPlaylist. Progress is kept in a volatile field and also
 * persisted to private SharedPreferences, so other components can query it through the static
 * getStatus helpers even when the service is not running.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303971_PlaylistManager extends IntentService {
    /**
     * Prefix for the command and broadcast actions only; the extra keys below are full literal
     * strings, so senders and receivers must use these constants exactly.
     */
    public static final String ACTION_PREFIX = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager.";
    private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303971.PlaylistManager";
    /**
     * Preference key holding the name of a PlaylistStatus constant, written by setStatus and
     * parsed back by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Command actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_LOADING_OR_SAVING = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    /**
     * Result actions broadcast by this service, each with CATEGORY_DEFAULT added.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; null until a load, expand or setPlaylist stores one.
     */
    private static Playlist currentPlaylist;
    /**
     * Store for the current load or save; volatile because onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFileStore loader;
    /**
     * Set by a cancel intent; checked after a load and before an expansion builds.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value given to setStatus; broadcasts read it for EXTRA_STATUS, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio303971_PlaylistManager() {
        super("Audio303971_PlaylistManager");
    }

    /**
     * Returns the shared playlist, or null if none has been stored yet.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds a fresh store, loads the file, then judges its age from the store's timestamp.
     * Returns null when cancelled, failed, stale, missing or unreadable; if the store is cancelled
     * or fails without throwing, the status stays at whatever the caller set (LOADING). A maxAge
     * of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(final String playlistFile, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFileStore();

        if (loader != null) {
            try {
                // Taken before the load starts, so time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFile);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = (now - loader.timestamp);

                    // Example: maxAge 86,400,000 (24 h) and a timestamp 25 h old give fileAge
                    // 90,000,000, so STALE and null is returned; a timestamp later than now gives
                    // a negative age and is also treated as STALE.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status through any context, returning UNKNOWN when nothing has been
     * stored; valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, and in isSaving below as saving too, since an expansion can end
     * in a save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist; a later ACTION_SAVE_PLAYLIST writes whatever is stored here.
     */
    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that
     * onHandleIntent is doing right now. The cancel intent is still passed to super and queued,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_LOADING_OR_SAVING.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Setting the state directly is how the load or save is told to stop.
                    loader.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy cancelling any
                // task still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is skipped here so the file is not left half-written; loads are
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * Called on the worker thread for each queued intent in order, so load, expand and save never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 h = 86,400,000 ms when the sender gives no max age.
                long playlistMaxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hours

                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // then omits the filename extra if it is null.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, playlistMaxAgeMs);

                    // Cancellation wins even when a playlist was returned, and a cancelled
                    // expander counts as well.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers can read it through
                            // getPlaylist.
                            currentPlaylist = playlist;

                            result.putExtra(EXTRA_FILENAME, playlistFile);

                            sendBroadcast(result);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the store failed without throwing.
                        Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, playlistFile);

                        sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String[] filesToUseToExpandPlaylist = null;
                String[] titlesToUseToExpandPlaylist = null;
                String[] descriptionsToUseToExpandPlaylist = null;
                String[] trackTypesToUseToExpandPlaylist = null;
                String originalPlaylistId = null;
                String expandedPlaylistFile = null;
                boolean saveExpandedPlaylistToFile = false;
                Playlist playlist = null;
                // Snapshot of the shared playlist; expansion builds a new playlist from it rather
                // than changing it.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;

                    // Each array ID defaults to 0, which is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException; senders must supply
                    // all four.
                    final int filesToUseToExpandPlaylistId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesToUseToExpandPlaylistId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsToUseToExpandPlaylistId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesToUseToExpandPlaylistId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    expandedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // reports ERROR_SAVING.
                    saveExpandedPlaylistToFile = (!"".equals(expandedPlaylistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder keeps the original id and title; the copied modes,
                            // source and activity class name carry the original settings into the
                            // expanded playlist.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                filesToUseToExpandPlaylist = res.getStringArray(filesToUseToExpandPlaylistId);
                                titlesToUseToExpandPlaylist = res.getStringArray(titlesToUseToExpandPlaylistId);
                                descriptionsToUseToExpandPlaylist = res.getStringArray(descriptionsToUseToExpandPlaylistId);
                                trackTypesToUseToExpandPlaylist = res.getStringArray(trackTypesToUseToExpandPlaylistId);

                                expander.playlistMode = originalPlaylist.playlistMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.source = originalPlaylist.source;
                                expander.activityClassName = originalPlaylist.activityClassName;

                                playlist = expander.expand(filesToUseToExpandPlaylist, titlesToUseToExpandPlaylist, descriptionsToUseToExpandPlaylist, trackTypesToUseToExpandPlaylist).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if build returned a playlist, and the
                    // shared playlist is left unchanged.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting so receivers see the expanded playlist
                            // through getPlaylist.
                            currentPlaylist = playlist;

                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(result);
                        }

                        // Runs after the EXPANDED broadcast and sends its own SAVED or ERROR
                        // broadcast, moving the status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveExpandedPlaylistToFile) {
                            savePlaylist(playlist, expandedPlaylistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no playlist to expand, the error broadcast carries neither a filename
                    // nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

                // A null shared playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, playlistFile);
            } else if (ACTION_CANCEL_LOADING_OR_SAVING.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The parameter hides the static field of the same name. Needs a non-null playlist and a
     * non-empty filename; success broadcasts SAVED and returns early, while bad input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String playlistFile) {
        if (currentPlaylist != null && playlistFile != null && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy and cancel intents act on this save; status
            // SAVING keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistFileStore(currentPlaylist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFile);

                setStatus(PlaylistStatus.SAVED);

                Intent result = new Intent();
                result.setAction(ACTION_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);

                result.putExtra(EXTRA_FILENAME, playlistFile);

                sendBroadcast(result);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Reads the status field, so each caller calls setStatus first; the filename and ID extras are
     * added only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent error = new Intent();

        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (playlistFile != null) {
            error.putExtra(EXTRA_FILENAME, playlistFile);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(error);
    }
}

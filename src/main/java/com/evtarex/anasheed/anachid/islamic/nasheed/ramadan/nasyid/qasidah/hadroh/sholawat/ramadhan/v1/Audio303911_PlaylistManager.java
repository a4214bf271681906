package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistBuilder;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistFileStore;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistFileStore.FileTaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a background service (IntentService) for loading, expanding and
 * saving playlists. It stores the current playlist in a global static member.
 * When an instance of this class has completed loading the playlist, the client
 * can either fetch it directly, i.e., synchronously from the service's global
 * static member, or listen for the broadcasts notifying about the loading
 * process:
 * 
 * <ul>
 * <li>ACTION_PLAYLIST_LOADED will be broadcasted if the playlist has been
 * loaded successfully. EXTRA_FILENAME holds the filename of the loaded
 * playlist.</li>
 * <li>ACTION_PLAYLIST_NOT_LOADED will be broadcasted if the playlist could not
 * be loaded. EXTRA_STATUS holds the PlaylistStatus that was current at the time
 * of failure. EXTRA_FILENAME holds the filename of the playlist that failed to
 * load.</li>
 * </ul>
 */
public class Audio303911_PlaylistManager extends IntentService {
    /**
     * Name of the shared preferences file where this service saves its status.
     */
    public static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager";

    /**
     * Key of the shared preference setting that holds the status of the most
     * recent operation of this service.
     */
    public static final String STATUS = "STATUS";

    /**
     * Sent after a successful load, once currentPlaylist holds the result. It carries
     * EXTRA_FILENAME.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent after a successful write, with EXTRA_FILENAME. Status is already SAVED when it is sent.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent after a successful expand, with EXTRA_PLAYLIST_ID. currentPlaylist already holds the
     * expansion when it is sent.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS, which is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
     * or still LOADING.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Always carries EXTRA_STATUS. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when
     * non-null.
     */
    public static final String ACTION_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand on the main thread, so it can reach a request that the worker
     * thread is already handling.
     */
    public static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303911.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";

    /** Resource id of the string array that holds the track files. */
    public static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";

    /** Resource id of the string array that holds the track titles. */
    public static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource id of the string array that holds the track descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource id of the string array that holds the track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Defaults to 24 * 3600000 = 86,400,000 ms, which is one day. Zero or negative turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ignored for an empty filename. A null filename still passes, and savePlaylist then fails
     * with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The playlist that is the result of the last successful load or expand
     * operation.
     */
    private static Playlist currentPlaylist;

    /**
     * Must keep a reference to the currently running load or save task in case we
     * need to terminate it.
     */
    private volatile PlaylistFileStore loader;

    /**
     * Must keep a reference to the currently running builder task in case we need
     * to terminate it.
     */
    private volatile PlaylistBuilder expander;

    /** This is set when a cancel request has been received. */
    private volatile boolean cancelled;

    /**
     * This is a COPY of the value of the STATUS setting in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio303911_PlaylistManager() {
        super("Audio303911_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     * 
     * This service is stateful. The current playlist is kept between load, expand
     * and save operations.
     */
    static Playlist getCurrentPlaylist() {
        // This is null until the first successful load or expand, or a call to setCurrentPlaylist.
        // Being static, it outlives each service instance.
        return currentPlaylist;
    }

    /**
     * Loads a playlist previously saved in a file.
     * 
     * @param filename name of the file that holds the playlist
     * @param maxAge   if zero or negative, the age of the file is not checked;
     *                 else, the list will only be returned as a result if it is
     *                 at most that many milliseconds old.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist results = null;
        // Stored in the field before opening, so onStartCommand and onDestroy can cancel this
        // task.
        loader = new PlaylistFileStore();
        if (loader != null) {
            try {
                // The time is taken before opening, so age is measured from when the request was
                // handled.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Reads only if load left the task neither cancelled nor failed. Otherwise status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a file timestamp in the future, counts as stale.
                    // Example: with maxAge 86,400,000, a file 90,000,000 ms old becomes STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        results = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file is never read, so the caller gets null and broadcasts
                        // NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return results;
    }

    /**
     * Convenience method, to read the most recent PlaylistStatus from the shared
     * preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when the setting has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences parameters = context.getSharedPreferences(PREFS_NAME, 0);
        if (parameters != null && parameters.contains(Audio303911_PlaylistManager.STATUS)) {
            String value = parameters.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // setStatus writes only name() values.
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio303911_PlaylistManager.currentPlaylist = playlist;
    }

    /** Attempts to save the playlist into a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // plus an error broadcast.
        boolean noError = playlist != null && (filename != null && !"".equals(filename));

        if (noError) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load task in the field, so a cancel now targets this write.
            loader = new PlaylistFileStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Set before the broadcast, so receivers that call readStatus already see SAVED.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast a message with filename of saved text file:
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // For all the other cases:
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached both for invalid input and for a failed write.
        broadcastError(filename, null /* playlist ID */);
    }

    /**
     * Stores the status both in this instance and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is updated first, because the broadcasts read this.status rather than
        // the preferences.
        this.status = status;
        SharedPreferences parameters = this.getSharedPreferences(PREFS_NAME, 0);
        if (parameters != null) {
            SharedPreferences.Editor preferences = parameters.edit();
            if (preferences != null) {
                preferences.putString(STATUS, status.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows. That blocks only the worker thread.
                preferences.commit();
            }
        }
    }

    /**
     * Sends an Intent to broadcast info about the current error status. The
     * filename and playlist id extras are optional. Call this method only if the
     * operation has failed or has been cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status must already be set, since EXTRA_STATUS is taken from this.status.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status, so they reflect the last value any instance
     * committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXTRA_STATUS of EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish:
        if (status != PlaylistStatus.SAVING) {
            // Only the file task is held back during SAVING. The builder below is cancelled
            // regardless.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = FileTaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread of this IntentService and handles the load,
     * expand and save requests one at a time. Expanding builds the playlist from
     * the resource arrays passed in the EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * etc. extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled one at a time on the worker thread, so only one load, expand or
        // save runs at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoading is true even for a
                // request that is about to fail.
                setStatus(PlaylistStatus.LOADING);
                // When a playlist is loaded, its full file name must be
                // specified:
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */);
                } else {
                    // A cancel request, a cancelled loader, or a cancelled builder all
                    // turn the outcome into CANCELLED_LOADING, even if a playlist was read.
                    Playlist loaded = loadPlaylist(filename, maxAgeInMillisecs);
                    boolean noErrors = (!cancelled) && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled());
                    if (noErrors) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers calling getCurrentPlaylist
                                // get this playlist. On failure, the previous playlist is kept.
                                currentPlaylist = loaded;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // FRESH is never sent here, because a null result means loadPlaylist
                            // set another status or left LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* playlistId */);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a snapshot, so a later setCurrentPlaylist does not change the source of
                // this expand.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // Missing extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expansion = null;
                    // The cancelled flag is checked only once, before building. A cancel during
                    // the build is seen through the builder instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, original.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(original.id, original.title);
                            if (expander != null) {
                                // Read the arrays from the application resources:
                                String[] files = resources.getStringArray(filesId);
                                // The four arrays are passed to expand as read. Their lengths
                                // are not compared here.
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Create the playlist and add all the tracks:
                                expander.playlistMode = original.playlistMode;
                                // The expansion keeps the original's id and name through the
                                // constructor, and its timestamp, revision, source and flag here.
                                expander.repeatMode = original.repeatMode;
                                expander.source = original.source;
                                expander.activityClassName = original.activityClassName;
                                expansion = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may have been cancelled while it was running:
                    if (expander != null && expander.isCancelled()) {
                        // This branch is checked first, so a cancelled build is reported as
                        // cancelled even if it produced a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, playlistId);
                    } else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers of EXPANDED read the expansion
                            // from getCurrentPlaylist.
                            currentPlaylist = expansion;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            this.sendBroadcast(broadcast);
                        }
                        // The save follows the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expansion, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /* filename */, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* filename */, null /* playlistId */);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Retrieve the destination filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded yet, this passes null and ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset in this class, so later load or expand requests handled by this
                // instance also report cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = FileTaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Immediately terminate this service:
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by super. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

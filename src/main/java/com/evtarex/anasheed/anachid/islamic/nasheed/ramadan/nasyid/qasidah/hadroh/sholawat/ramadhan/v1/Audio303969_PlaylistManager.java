/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker, and reports
 * each outcome by broadcast. Each job records its progress in a PlaylistStatus that is held in a
 * field and also committed to shared preferences, so other components can poll it through the
 * static status queries. The static current playlist links the jobs: a load or an expand replaces
 * it, while an expand or a save reads it, so one must be loaded, or set through
 * setCurrentPlaylist, before expanding or saving. A cancel intent sets flags on the main thread at
 * once, and the running job checks them when its step ends.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303969_PlaylistManager extends IntentService {
    /**
     * Action strings select the job in onHandleIntent; the broadcast strings that follow are the
     * actions of the result intents, each sent with the DEFAULT category.
     */
    public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_PLAYLIST = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_PLAYLIST = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.action.SAVE";
    public static final String BROADCAST_EXPANDED_PLAYLIST = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED_PLAYLIST = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED_PLAYLIST = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys for request and result intents; the four resource-id extras must name string
     * arrays for an expand to succeed.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_ACTION_PLAYLIST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS".
     */
    public static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303969.PlaylistManager";
    /**
     * Shared by every intent and every service instance in the process; it outlives the service
     * and is replaced only by a successful load, a successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFileStore store;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it is fresh; every other outcome returns null and
     * leaves the reason in the status that the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistFileStore();
        if (this.store != null) {
            try {
                // The time is taken before the read, so a slow load does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // A cancelled or failed store leaves the status at LOADING; the caller then
                // reports either a cancellation or a NOT_LOADED broadcast carrying LOADING.
                if (!(this.store.isCancelled() || this.store.hasFailed())) {
                    // A timestamp in the future gives a negative age, which counts as stale unless
                    // the limit is non-positive.
                    long playlistAge = now - this.store.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed status, so any context can use it, even one that is not running this
     * service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rtnVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, 0);
        // valueOf throws IllegalArgumentException if the stored name matches no constant, so
        // renaming a PlaylistStatus constant breaks values that were saved earlier.
        return (prefs == null || !prefs.contains("STATUS")) ? rtnVal : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio303969_PlaylistManager() {
        super("Audio303969_PlaylistManager");
    }

    /**
     * Saves the playlist to the named file and broadcasts PLAYLIST_SAVED with that filename; a
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistFileStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent done = new Intent();
                    done.setAction(BROADCAST_PLAYLIST_SAVED);
                    done.addCategory("android.intent.category.DEFAULT");
                    done.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(done);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached for invalid arguments and also when the save threw, because the catch block
        // falls through to here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the error broadcasts and the check in onDestroy; the preference is what the
     * static queries read.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        this.status = statusToSet;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusToSet.name());
                // commit writes synchronously, so the status is already on disk when a broadcast
                // sent after this call is received.
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, which lets receivers tell
     * cancellation, a missing file and failure apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(INTENT_ACTION_PLAYLIST_ERROR);
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, since an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only when the status is not SAVING and the store is running
        // or pending, so a save still under way is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null || !(this.store.isRunning() || this.store.isPending()))) {
            this.store.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            Intent result;
            // Outcomes of a load: CANCELLED_LOADING or ERROR_LOADING go out as an error broadcast,
            // a fresh playlist goes out as PLAYLIST_LOADED, and anything else goes out as
            // PLAYLIST_NOT_LOADED with its status.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The default limit of 86,400,000 ms is 24 hours; for example, a file saved
                // 90,000,000 ms ago is STALE and produces PLAYLIST_NOT_LOADED.
                long maxAgeOfFreshSavedPlaylist = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeOfFreshSavedPlaylist);
                // The cancelled flag is set by onStartCommand; the expander check also sees a
                // builder left over from an earlier expand.
                if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        result = new Intent();
                        result.setAction(BROADCAST_LOADED_PLAYLIST);
                        result.addCategory("android.intent.category.DEFAULT");
                        // The playlist is published before the broadcast, so receivers can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                        return;
                    }
                    return;
                } else {
                    result = new Intent();
                    result.setAction(BROADCAST_NOT_LOADED_PLAYLIST);
                    result.addCategory("android.intent.category.DEFAULT");
                    result.putExtra(EXTRA_STATUS, this.status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(result);
                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // The expand builds a new playlist from four parallel string arrays, using the
                // current playlist's id and title, and may then save it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist intentPlaylist = currentPlaylist;
                if (intentPlaylist != null) {
                    // A missing extra gives 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so every caller must pass all four ids.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String targetFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra returns null when the filename is absent, and
                    // !"".equals(null) is true, so a save request without a filename still calls
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(targetFilename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String playlistId = intentPlaylist.id;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (intentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Holding the builder in a field lets onStartCommand and onDestroy
                            // cancel it while expand is running.
                            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(playlistId, intentPlaylist.title);
                            this.expander = builder;
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Only these four settings are carried over to the expanded
                                // playlist, together with the id and title passed to the builder.
                                builder.source = intentPlaylist.source;
                                builder.playlistMode = intentPlaylist.playlistMode;
                                builder.activityClassName = intentPlaylist.activityClassName;
                                builder.repeatMode = intentPlaylist.repeatMode;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over the result, even when a
                    // playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_EXPANDED_PLAYLIST);
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast is sent, and
                            // it stays replaced even if the save that follows fails.
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, targetFilename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there is no current playlist, so no playlist id can be
                // included.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, but only for valid arguments; an invalid
                // filename goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL_PLAYLIST_MANAGER.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
            // Nothing in this class resets the flag, so for the rest of this instance's life a
            // load reports CANCELLED_LOADING and an expand reports CANCELLED_EXPANDING.
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancellation for any store or builder
            // that is still active.
            stopSelf();
        }
        // The cancel intent is still queued like any other, but onHandleIntent starts no work for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save jobs as a background intent service that handles one intent
 * at a time on its worker thread, and reports each outcome to the rest of the app through
 * broadcasts. A load reads a playlist file through Playlist.PlaylistFileStore, keeps it only if it
 * is within a maximum age, and publishes it as the shared static current playlist. An expand
 * rebuilds that current playlist from four string-array resources through Playlist.PlaylistBuilder
 * and may then save it, and a save writes the current playlist to a file. Each status change goes
 * through setStatus, which also persists the status name in shared preferences so that static
 * helpers such as isLoading can read it from any context.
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

public class Audio303961_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance; load and expand set it, while expand and save
     * read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * The file task of the most recent load or save, replaced on each call; volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistFileStore store;
    /**
     * The builder of the most recent expand; volatile for the same cross-thread reads as store.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never reset in this class, so later load and expand intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status, read to fill EXTRA_STATUS in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio303961_PlaylistManager()
    {
        super("Audio303961_PlaylistManager");
    }

    /**
     * Returns null until a load or expand has succeeded in this process.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Returns the playlist only when the store read it and its age is accepted, otherwise null; a
     * cancelled or failed store returns null without changing the status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        store = new Playlist.PlaylistFileStore();
        if (store == null) return playlist;

        try {

            // Taken before the load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            store.load(this,filename);
            if (store.isCancelled() || store.hasFailed()) return playlist;

            // Example: a file stamped two hours ago with the one-day default gives age 7200000,
            // which is within 86400000, so the playlist is FRESH.
            long age = now - store.timestamp;

            // A maxAge of zero or less turns the age check off; a timestamp in the future gives a
            // negative age, which counts as stale whenever maxAge is positive.
            if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                // Load the playlist.
                playlist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else {
                // The maximum age was specified and it has
                // been exceeded. The playlist will not be
                // loaded because it is considered stale.
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // Only indicate that the playlist was not found.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so both must use the same preferences name; a
     * stored string that is not a PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager",Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * before any store is created.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // onDestroy reads this status to leave the store of a running save alone.
        setStatus(PlaylistStatus.SAVING);

        store = new Playlist.PlaylistFileStore(playlist);
        if (store == null) return;

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast to notify listeners that the playlist has been saved.
            Intent intent = new Intent();
            // Only a successful save reaches this broadcast, which carries the filename the
            // playlist was written to.
            intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The status extra comes from the field, so callers set the status first, as each caller here
     * does.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it answers from any context, not only inside the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onDestroy()
    {
        // Uses the in-memory status of this instance, not the persisted one.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is not cancelled.
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, including during a save that follows an
        // expand.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while earlier work is still running on the worker thread.
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    // Marks the running load or save; loadPlaylist and onHandleIntent check
                    // isCancelled afterwards.
                    store.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id asks the system to stop the service, which leads to
                // onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so a missing filename moves straight from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins over its result, so a
                    // cancelled load reports CANCELLED_LOADING even if a playlist was read; the
                    // expander check also sees a builder left from an earlier expand.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Send a broadcast to notify listeners that the playlist has been loaded.
                                Intent messageIntent = new Intent();
                                messageIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is set before the broadcast so receivers
                                // can read it at once.
                                Audio303961_PlaylistManager.setCurrentPlaylist(playlist);
                                messageIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(messageIntent);
                            }
                        } else {
                            // Send a broadcast to indicate that the playlist could not be loaded.
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the store failed.
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(messageIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist was loaded or expanded last; with none, the branch at
                // the end reports ERROR_EXPANDING with no playlist id.
                Playlist playlist = Audio303961_PlaylistManager.this.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // An id missing from the intent becomes 0; each of the four ids is passed to
                    // getStringArray unchecked.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which is not equal to the empty string, so the
                    // save flag is still read; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before the build skips the resource reads entirely.
                    if (cancelled) {
                            // The expansion was cancelled.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            playlist = null;
                            return;
                        }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id,playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder starts from only the id and title, so the remaining
                                // settings are copied from the playlist being expanded.
                                expander.source = playlist.source;
                                expander.playlistMode = playlist.playlistMode;
                                expander.activityClassName = playlist.activityClassName;
                                expander.repeatMode = playlist.repeatMode;
                                // The built playlist replaces the local reference; the static
                                // current playlist stays unchanged until the expand succeeds.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Cancellation takes priority over a built playlist, which is then discarded.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {

                        // The status reaches EXPANDED before any save, which then moves it on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Send a broadcast to notify listeners that the playlist has been expanded.
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with a load, the current playlist is updated before listeners are
                            // told.
                            setCurrentPlaylist(playlist);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(messageIntent);
                        }

                        // Save the playlist.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here before the argument checks, which savePlaylist repeats by setting
                // SAVING again or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio303961_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Milliseconds; zero or less turns the age check off, and when absent a load uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by load, expand and save, and carried by the saved, loaded, not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
     */
    public static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.LOAD";
    /**
     * Reads the four resource id extras, plus EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING when
     * the result should also be saved.
     */
    public static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand as it arrives, not in queue order.
     */
    public static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303961.PlaylistManager.action.CANCEL";

}

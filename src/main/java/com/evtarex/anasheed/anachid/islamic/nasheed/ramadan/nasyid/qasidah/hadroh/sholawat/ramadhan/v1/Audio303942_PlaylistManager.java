/*
 * Runs playlist jobs (load from a file, save to a file, expand with resource arrays) one at a time
 * on the IntentService worker thread, and reports each outcome as a broadcast. Each step writes a
 * PlaylistStatus to the service's own instance fields and to SharedPreferences, so the static
 * readStatus, isLoading, isSaving and isExpanding checks can see it without a service instance.
 * The current playlist is kept in a static field that LOAD and EXPAND replace and SAVE writes out.
 * A CANCEL intent is caught in onStartCommand on the main thread before it is queued. It flags the
 * running file store or builder so that the job in progress stops early.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303942_PlaylistManager extends IntentService {

    /**
     * Store of the current load or save. It is replaced on every call to loadPlaylist or
     * savePlaylist, and the main thread reads it in onStartCommand and onDestroy to cancel it,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    /**
     * Builder of the current EXPAND job, kept in a field so a CANCEL or onDestroy on the main
     * thread can reach it while the worker runs expand.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Shared by every instance and by callers of getLoadedPlaylist and setLoadedPlaylist. LOAD and
     * EXPAND set it before their success broadcast, so receivers can read it at once.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status written by setStatus. The error and not-loaded broadcasts
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. The worker checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Audio303942_PlaylistManager() {
        super("Audio303942_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status counts as loading here and as saving in isSaving, so both checks are
     * true during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status most recently committed by setStatus. It returns UNKNOWN when the
     * preferences hold no STATUS key. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called after stopSelf from a CANCEL or when the queue empties. It cancels unfinished work,
     * but a file store is left alone while the status is SAVING, so a save in progress is not
     * marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL still reaches this queue because onStartCommand passes it to super after
            // setting the flags. By then the job it cancelled has already stopped, so nothing is
            // left to do.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one
                // day. A value of zero or less turns the age check in loadPlaylist off.
                long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist p = null;
                // A null or empty filename fails at once, without touching any file store.
                boolean failed = filename == null ||
                        "".equals(filename);
                if (failed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a CANCEL is still reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set by loadPlaylist, and the static field
                            // is replaced before the broadcast goes out.
                            loadedPlaylist = p;
                            broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadCastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returns null without being cancelled. The
                        // STATUS extra then carries whatever loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS", status.name());
                        broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadCastIntent);
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is currently held statically. If nothing has been
                // loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already held in loadedPlaylist. It builds a new playlist
                // with the same id and title, adds tracks from four string-array resources whose
                // ids arrive as extras, and copies the mode, repeat, source and activity settings
                // over.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist p = loadedPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    int filesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. In that case the flag depends
                    // only on the extra, and the later save then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This is the only cancel check before the builder is created. A CANCEL that
                    // arrives during expand is caught through builder.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else {
                        if (p != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                builder = new Playlist.PlaylistBuilder(p.id, p.title);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.playlistMode = p.playlistMode;
                                    builder.repeatMode = p.repeatMode;
                                    builder.source = p.source;
                                    builder.activityClassName = p.activityClassName;
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types. Each is loaded from the resource
                                    // id given by its matching extra.
                                    newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled builder takes priority over a non-null result, the same way the
                    // LOAD branch handles cancellation.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadCastIntent);
                        }
                        // The optional save runs only after the PLAYLIST_EXPANDED broadcast. That
                        // save sets its own SAVING status, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no playlist loaded there is no id to report, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
        }
    }

    /**
     * Sends the ERROR broadcast, whose STATUS extra is the current status field. Call setStatus
     * first so the extra names the right failure. The filename and playlist id are added only when
     * they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.broadcast.ERROR");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadCastIntent);
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a readStatus
     * on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the stored playlist only when the load was neither cancelled nor failed and the file
     * is young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING when one of those cases applies.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist p = null;
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // The current time is taken before the load starts, so the time spent loading is
                // not counted toward the file's age.
                long newTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                if ((!fileStore.isCancelled()) && (!fileStore.hasFailed())) {
                    boolean tooOld = false;
                    if (maxAgeInMilliSecs > 0) {
                        // Example: with a maximum of 86,400,000 ms, a timestamp 90,000,000 ms old
                        // is too old. A timestamp later than now gives a negative age, and that is
                        // also treated as too old.
                        long age = newTime - fileStore.timestamp;
                        tooOld = age < 0 || age > maxAgeInMilliSecs;
                    }

                    if (!tooOld) {
                        p = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new file store, which replaces the one onDestroy and CANCEL would act on. It
     * then broadcasts PLAYLIST_SAVED or an ERROR.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(p);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadCastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
     * earlier intent. Every intent, including CANCEL, is then passed to super, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303942.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never cleared, so later jobs handled by this same instance also see
                // it as set.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any work still
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

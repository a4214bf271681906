/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by broadcast. Load reads a file through PlaylistFileStore, checks how old it is,
 * and stores the result in the static currentPlaylist. Expand rebuilds currentPlaylist from four
 * string-array resources through PlaylistBuilder and can save the result afterwards. Save writes
 * currentPlaylist to a named file. Each step records a status both in a field and in
 * SharedPreferences, and static helpers read that status back. Cancel requests arrive in
 * onStartCommand and flag the running file store or builder, so the worker thread sees them.
 */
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

public class Audio303898_PlaylistManager extends IntentService {

    /**
     * Actions this service handles; the EXPAND constant is private, so other classes cannot name
     * it when building an intent.
     */
    static final String action_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.action.CANCEL";
    static final String action_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.action.LOAD";
    private static final String action_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.action.EXPAND";
    static final String action_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.action.SAVE";
    /**
     * Actions of the outgoing broadcasts; every broadcast built here carries CATEGORY_DEFAULT.
     */
    private static final String action_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String action_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String action_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String action_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String action_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; the four resource-id extras are read with a default of 0 when absent.
     */
    static final String extra_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
    static final String extra_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
    static final String extra_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
    static final String extra_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String extra_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
    static final String extra_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus writes the status name and getStatus reads
     * it, so the status outlives this service instance.
     */
    private static final String prefs = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303898.PlaylistManager";
    private static final String prefs_STATUS = "STATUS";

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus has to run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file store, builder and flag are volatile because onStartCommand writes them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistBuilder builder;
    private volatile boolean cancelled;

    public Audio303898_PlaylistManager() {
        super("Audio303898_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once while a
     * load, expand or save is still in progress; the CANCEL intent is still passed to super and
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // If it's a request to cancel, set the cancelled flag
            String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.fileStore != null) {
                    this.fileStore.state = FileTaskState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }


                // Stopping the service leads to onDestroy, which cancels whichever store or
                // builder task is still running or pending.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file store is left alone while the status is SAVING, so a write in progress is not cut
        // off; a load store and the builder are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isRunning() || this.fileStore.isPending())) {
            this.fileStore.state = FileTaskState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_FILENAME);
                // Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAgeMilliseconds = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename reports ERROR_LOADING; broadcastError adds the filename
                // extra only when it is not null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns, and any of the three flags
                    // wins: even a playlist read in full is then dropped, and currentPlaylist
                    // stays as it was.
                    if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            final Playlist loadedPlaylist = playlist;
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio303898_PlaylistManager.action_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries only the filename, so receivers fetch the
                                // loaded playlist through getCurrentPlaylist.
                                Audio303898_PlaylistManager.currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(extra_FILENAME, filename);

                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status here is whatever loadPlaylist left. It can be STALE,
                            // NOT_FOUND or ERROR_LOADING. It is still LOADING if the store failed
                            // or was cancelled without throwing. Receivers tell these cases apart
                            // by the status extra.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio303898_PlaylistManager.action_PLAYLIST_NOT_LOADED);
                            broadcastIntent	.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(extra_STATUS, this.status.name());
                            broadcastIntent.putExtra(extra_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            else if (Audio303898_PlaylistManager.action_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist already in memory, so a load or
                // setCurrentPlaylist must come first or ERROR_EXPANDING is reported.
                final Playlist playlist = Audio303898_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String currentPlaylistId = playlist.id;
                    final int filesResIdentifier = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResIdentifier = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResIdentifier = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResIdentifier = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(extra_FILENAME);
                    // Saving afterwards is skipped for an empty filename; a null filename passes
                    // this test and then reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building started ends the request here with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.builder = new PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                final String[] tracks = resources.getStringArray(filesResIdentifier);
                                final String[] titles = resources.getStringArray(titlesResIdentifier);
                                final String[] descriptions = resources.getStringArray(descriptionsResIdentifier);
                                final String[] trackTypes = resources.getStringArray(trackTypesResIdentifier);

                                // The builder starts from only the id and title, so mode, source,
                                // repeat mode and activity class are copied over for the expanded
                                // playlist to keep them.
                                this.builder.playlistMode = playlist.playlistMode;
                                this.builder.source = playlist.source;
                                this.builder.repeatMode = playlist.repeatMode;
                                this.builder.activityClassName = playlist.activityClassName;

                                // The four arrays are passed to expand together with the tracks,
                                // titles, descriptions and types in that order.
                                expandedPlaylist = this.builder.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during expand takes precedence over any result it
                    // returned.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        final Playlist playlistExpanded = expandedPlaylist;
                        if (playlistExpanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio303898_PlaylistManager.action_PLAYLIST_EXPANDED);
                            broadcastIntent	.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the expanded playlist.
                            Audio303898_PlaylistManager.currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistExpanded.id);

                            this.sendBroadcast(broadcastIntent);
                        }
                        // After a save the status goes from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and receivers get a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }

            else if (action_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio303898_PlaylistManager.currentPlaylist, intent.getStringExtra(extra_FILENAME));
            }

            else if (action_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns right after the SAVED broadcast on success. An IOException, a null playlist, or a
     * null or empty filename falls through to ERROR_SAVING and an ERROR broadcast with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
            // alone because the status is SAVING.
            this.fileStore = new PlaylistFileStore(playlist);
            if (this.fileStore == null) {
                return;
            }
            try {
                this.fileStore.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio303898_PlaylistManager.action_PLAYLIST_SAVED);
                broadcastIntent	.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extra_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and is fresh;
     * every other path returns null with the status explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {

        Playlist playlist = null;
        this.fileStore = new PlaylistFileStore();

        if (this.fileStore != null) {
            try {
                // now is taken before load. A timestamp later than now gives a negative age,
                // and the file is treated as stale.
                final long now = System.currentTimeMillis();
                this.fileStore.load(this, filename);

                // A store that reports failure or cancellation without throwing leaves the
                // playlist null and the status unchanged, so it is still LOADING.
                if (!this.fileStore.hasFailed() && !this.fileStore.isCancelled()) {
                    final long age = (now - this.fileStore.timestamp);
                    // A maximum age of zero or less turns the age check off. Example: with
                    // 86,400,000 ms allowed, a timestamp 3,600,000 ms old is FRESH, while one
                    // 172,800,000 ms old is STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = this.fileStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously rather than in the background as apply does, so a getStatus call
     * right after this one reads the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences(prefs, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefs_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The status name is always included; the filename and playlist id are added only when known,
     * so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String currentPlaylistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio303898_PlaylistManager.action_ERROR);
        broadcastIntent	.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(extra_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(extra_PLAYLIST_ID, currentPlaylistId);
        }

        this.sendBroadcast(broadcastIntent);
    }


    /**
     * Read and written without synchronization by callers outside the service as well as by the
     * worker thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(prefs, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(prefs_STATUS)) {
                final String status = preferences.getString(prefs_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }


    /**
     * Each helper checks the stored status rather than the field, so it works from any component
     * even when this service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}

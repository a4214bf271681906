/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it to a file, handling queued requests one at a time on its
 * worker thread. Results go out as broadcasts in the default category, with the file name,
 * playlist id or status carried as extras. Each step's status is written to a volatile field and
 * to SharedPreferences under "STATUS", so the static helpers can read it from any context without
 * a service instance. The loaded or expanded playlist is kept in a static field that other code
 * reads and replaces through currentPlaylist and setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand, on the main thread, so they take effect while earlier work is still running.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303967_PlaylistManager extends IntentService {
	/**
	 * Preference file that holds only the STATUS key, written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager";

	/**
	 * Request actions: CANCEL is acted on in onStartCommand, the other three in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.action.CANCEL";

	/**
	 * Reply actions: NOT_LOADED and ERROR carry the status name, and ERROR also carries the
	 * filename or playlist id when one is known.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303967.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum age in milliseconds; the four resource-id extras default to 0 when absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so the playlist outlives this service instance; it is written on the worker thread
	 * and read or replaced by callers through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel request and never reset in this instance; a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio303967_PlaylistManager() {
		super("Audio303967_PlaylistManager");
	}

	static Playlist currentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant, since Enum.valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio303967_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio303967_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio303967_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel sets all three flags before the intent is queued, because a queued intent would
		// only run after the current one finishes. The intent is still passed to super and later
		// reaches the empty CANCEL branch.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileStore != null) {
					this.fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Default age limit: 24*60*60*1000 = 86,400,000 ms, used only when the LOAD intent has no
		// max-age extra.
		long maxAge = 24*60*60*1000;
		boolean saveAfterExpanding;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;
		String filename, action, playlistId;
		Playlist playlist = null;
		Playlist source;
		Intent broadcast;
		Resources res;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns off the staleness check in loadPlaylist.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation may have reached the service flag, the file store or the
					// builder, so all three are checked.
					if (!this.cancelled && ((this.fileStore == null) || !this.fileStore.isCancelled()) && ((this.builder == null) || !this.builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio303967_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING when the store reported failure
							// without throwing.
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Cancelled while loading: the playlist is discarded, even if it loaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename ends the load before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist, so a LOAD or setCurrentPlaylist must come
				// first; otherwise the ERROR broadcast below carries neither filename nor id.
				playlist = Audio303967_PlaylistManager.currentPlaylist;
				saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true, so the save flag
					// is still read; savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Only the service flag is checked here; a cancel that arrives during expand
					// is seen later through builder.isCancelled.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else {
						source = playlist;
						playlist = null;
						res = null;
						if (source != null) {
							res = getResources();
							if (res != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
								if (this.builder != null) {
									// Each of the four extras must name a string-array resource;
									// the arrays are passed to expand in the order files, titles,
									// descriptions, track types.
									filesArray = res.getStringArray(filesResId);
									titlesArray = res.getStringArray(titlesResId);
									descriptionsArray = res.getStringArray(descriptionsResId);
									trackTypesArray = res.getStringArray(trackTypesResId);
									// Only the id and title go through the constructor, so these
									// settings are copied across to keep them on the expanded
									// playlist.
									this.builder.source = source.source;
									this.builder.activityClassName = source.activityClassName;
									this.builder.playlistMode = source.playlistMode;
									this.builder.repeatMode = source.repeatMode;
									playlist = this.builder.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					// builder is null here only if resources were unavailable, and then playlist
					// is null, so the result is ERROR_EXPANDING.
					if ((this.builder == null || !this.builder.isCancelled())) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio303967_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast on the same thread, so
							// status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING
				// with this filename.
				savePlaylist(Audio303967_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * errorSaving starts true and is cleared only once a playlist and a non-empty filename are
	 * present, then set again on IOException. For example, a null playlist leads straight to an
	 * ERROR_SAVING broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving;
		Intent broadcast;

		errorSaving = true;
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					errorSaving = false;
					// Kept in the field so the load and cancel paths see the current store;
					// onDestroy leaves it alone while the status is SAVING.
					this.fileStore = new Playlist.PlaylistFileStore(playlist);
					if (this.fileStore != null) {
						try {
							this.fileStore.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_SAVED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} catch (IOException e) {
							e.printStackTrace();
							errorSaving = true;
						}
					}
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the file loaded without cancellation or failure and is fresh.
	 * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		boolean isStale;
		long currentTime, timestamp;

		this.fileStore = new Playlist.PlaylistFileStore();
		if (this.fileStore != null) {
			try {
				// The clock is read before loading, so the time spent loading is not counted in
				// the file's age.
				currentTime = System.currentTimeMillis();
				this.fileStore.load(this, filename);
				if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
					timestamp = this.fileStore.timestamp;
					isStale = false;
					if (maxAge > 0) {
						// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
						// the limit and the file is stale; a timestamp later than now gives a
						// negative age and is also stale.
						long age = (currentTime - timestamp);
						if (age < 0 || age > maxAge) {
							isStale = true;
						}
					}
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs;

		this.status = newStatus;
		prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as of this call, which is why every caller runs setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, a pending or running store is not marked cancelled, so a
		// save in progress continues; a load's store is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && (this.fileStore.isPending() || this.fileStore.isRunning())) {
			this.fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
		}
		// A builder that is still pending or running is cancelled whatever the status, so an
		// expand in progress ends as CANCELLED_EXPANDING.
		if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}
	
}

/*
 * A background service that runs load, expand and save requests for playlists one at a time and
 * reports each outcome as a broadcast. A load reads a playlist file through a PlaylistFileStore,
 * rejects it if it is too old, and keeps the result in a static field. An expand rebuilds that
 * stored playlist with a PlaylistBuilder fed from four resource string arrays, and can save the
 * result afterwards. A save writes the stored playlist to a named file. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll
 * progress through the static helpers.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistBuilder;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistFileStore;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistFileStore.FileTaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves {@link Playlist Playlists}, and populates {@link Playlist
 * Playlists} with data loaded from resources within the app.
 */
public class Audio303900_PlaylistManager extends IntentService {

	/** Name of the shared preferences file that holds the status. */
	private static final String TAG = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager";

	/**
	 * Intent actions accepted by the service; cancel is acted on in onStartCommand and ignored in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the broadcasts sent when work finishes; all carry the default category.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303900.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent and broadcast extra keys; the resource id extras fall back to 0 when absent.
	 */
	private static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default maximum age of a loaded playlist file. */
	private static final long DAY_IN_MILLISECS = 86400000L;

	/** The up-to-date status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The manager to use for load/save operations. */
	private volatile PlaylistFileStore fileStore;

	/** The {@link PlaylistBuilder builder} to use for expansions. */
	private volatile PlaylistBuilder builder;

	/** {@code true} if loading/expanding/saving has been cancelled. */
	private volatile boolean cancelled;

	/**
	 * The {@link Playlist} that has previously been loaded or expanded by this
	 * service.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an instance of {@link Audio303900_PlaylistManager}.
	 */
	public Audio303900_PlaylistManager() {
		// Names the worker thread that IntentService uses to run onHandleIntent.
		super("Audio303900_PlaylistManager");
	}

	/**
	 * Reads the last status written by setStatus from the shared preferences file named by TAG,
	 * mapping the stored enum name back to a PlaylistStatus; returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Gets whether the service is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		// Repeats the lookup done by getStatus instead of calling it, so both must agree on the
		// preferences file and the "STATUS" key.
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the service is currently loading/expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the service is currently saving/expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the {@link Playlist} that has previously been loaded or expanded by
	 * this service.
	 * 
	 * @return The playlist, or {@code null} if one has not yet been loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sets the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist p) {
		// The playlist is static, so it outlives each service instance and is shared with any
		// caller in the same process.
		loadedPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// make sure any running load/expand/save tasks are stopped
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileStore != null
					&& (this.fileStore.isPending() || this.fileStore.isRunning())) {
				// Cancelling works by setting the store's state field, which the running load is
				// expected to observe.
				this.fileStore.state = FileTaskState.CANCELLED;
			}
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			// Android may restart the service with a null intent, which carries no work.
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// load a playlist from the named file
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no max age given, a file older than one day counts as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

			if (fileName != null && !"".equals(fileName)) {
				Playlist p = loadPlaylistFile(fileName, maxAgeMillisecs);
				// Cancellation may come from the cancel flag or from either task, so all three are
				// checked before any result is reported.
				if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					// The status sent here is whatever loadPlaylistFile left behind, for example
					// STALE, NOT_FOUND or ERROR_LOADING; if the store failed without throwing, it
					// is still LOADING.
					if (p == null) {
						Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(notLoadedBroadcastIntent);
					} else {
						if (p != null) {
							// broadcast playlist loaded event
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is published before the broadcast, so receivers
							// can fetch it at once through getLoadedPlaylist.
							loadedPlaylist = p;
							intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(intentBroadcast);
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand a loaded playlist
			setStatus(PlaylistStatus.EXPANDING);

			boolean saveAfter = false;
			// Expansion works only on a playlist kept by an earlier load or expand; without one,
			// it ends with ERROR_EXPANDING.
			Playlist loaded = loadedPlaylist;
			if (loaded != null) {
				String playlistId = loaded.id;

				Playlist expanded = null;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The save-after flag is read unless the name is the empty string; savePlaylist
				// itself rejects a null or empty name with ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Checks for a cancel request that arrived before the builder exists; the early
				// return skips both the build and the save.
				if (this.cancelled) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else {
					if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							this.builder = new PlaylistBuilder(loaded.id, loaded.title);
							if (this.builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new builder copies the loaded playlist's source, modes and
								// activity class name, so the expanded playlist keeps the
								// original's settings and only its tracks come from the resource
								// arrays.
								this.builder.source = loaded.source;
								this.builder.playlistMode = loaded.playlistMode;
								this.builder.repeatMode = loaded.repeatMode;
								this.builder.activityClassName = loaded.activityClassName;

								expanded = this.builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// The builder may be cancelled from onStartCommand or onDestroy while expand runs,
				// and that is reported ahead of any result it returned.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// broadcast playlist expanded event
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save or
							// expand works on the expanded version.
							loadedPlaylist = expanded;

							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(intentBroadcast);
						}
						if (saveAfter) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the loaded playlist to the named file
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread and not on the worker, so a cancel takes effect while a
			// long load or expand is still running instead of waiting in the intent queue behind
			// it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileStore != null) {
					this.fileStore.state = FileTaskState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		// Passing the intent on queues it for onHandleIntent, including the cancel action, which
		// has no effect there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads a {@link Playlist Playlist} from the named file.
	 * 
	 * @param filename
	 *            The name of the file to load.
	 * @param maxAgeMillisecs
	 *            The maximum age in milliseconds that the playlist is allowed
	 *            to be, or 0 to allow any age.
	 * @return The {@link Playlist Playlist}, or {@code null} if the file could
	 *         not be loaded or is too old.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// A new store is created for each load and kept in the field, so onStartCommand and
		// onDestroy can cancel the store that is running.
		this.fileStore = new PlaylistFileStore();
		if (this.fileStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				this.fileStore.load(this, filename);
				// A cancelled or failed load returns null and leaves the status unchanged.
				if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) {
				} else {
					now -= this.fileStore.timestamp;
					// With the default age of 86400000 ms, a file stamped 25 hours ago gives
					// 90000000 > 86400000 and is stale. A timestamp in the future gives a negative
					// age and is also stale. A max age of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (now < 0 || now > maxAgeMillisecs)) {
						// file is stale, so return null
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is told apart from other I/O errors, so callers can tell
				// NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in the field, so onDestroy can see the save and avoid cancelling
			// it.
			this.fileStore = new PlaylistFileStore(playlist);
			if (this.fileStore != null) {
				try {
					this.fileStore.save(this, filename);
					// Success is recorded only after save returns without an IOException; any
					// other exception passes through untouched.
					success = true;
					setStatus(PlaylistStatus.SAVED);

					// broadcast playlist saved event
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentBroadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Every path that did not save, including a null playlist or a bad name, ends with
		// ERROR_SAVING and an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts sent on this thread report the new status; commit
		// writes synchronously, so a getStatus call made afterwards reads this value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status field, so setStatus must be called before this
		// to report the right error kind.
		intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intentBroadcast);
	}
}

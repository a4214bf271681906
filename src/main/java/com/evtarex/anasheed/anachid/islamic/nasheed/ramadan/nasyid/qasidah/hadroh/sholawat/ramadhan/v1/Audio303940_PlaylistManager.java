package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled one at a time by onHandleIntent on a worker thread. onStartCommand runs
 * on the main thread before queueing, so ACTION_CANCEL takes effect while a load or expansion is
 * still running.
 */
public class Audio303940_PlaylistManager extends IntentService {
	// Actions
	public final static String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.action.CANCEL";
	// Extras
	public final static String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLIS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
	// Broadcast events
	public final static String BROADCAST_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager.broadcast.ERROR";
	// SharedPreferences names
	public final static String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303940.PlaylistManager";

	/**
	 * This is static so the playlist outlives the service instance, which stops itself once its
	 * queue is empty. Activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and it is never reset. Later load or expand intents handled by
	 * the same instance therefore end as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio303940_PlaylistManager() {
		super("Audio303940_PlaylistManager");
	}

	/**
	 * Returns a reference to the playlist currently loaded into memory.
	 *
	 * @return A previously created {@link Playlist} object or null if no playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the current Playlist object from storage.
	 *
	 * @param sourceFilename The filename (relative path) of the playlist file to load.
	 * @param maxAgeMillis   The maximum number of milliseconds between now and the file's last modification time
	 *                       above which the playlist will not be loaded.
	 * @return If the file can be found and is not stale, a {@link Playlist} object initialized from the file. Otherwise, null.
	 */
	private Playlist loadPlaylist(final String sourceFilename, long maxAgeMillis) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistFileStore();

		if (fileStore != null) {
			try {
				// The time is taken before prepare, so time spent preparing does not add to the
				// file's age.
				long now = System.currentTimeMillis();

				fileStore.load(this, sourceFilename);

				// The file is read only when load leaves the store neither cancelled nor failed.
				// Otherwise null is returned and the status stays as the caller set it.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long playlistAge = now - fileStore.timestamp;

					// A maxAgeMillis of zero or less turns the age check off. A modification time
					// in the future gives a negative age and counts as stale. With the default of
					// 86400000 (24 × 60 × 60 × 1000), a file modified 90000000 ms ago is stale.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Reads the status of the Audio303940_PlaylistManager from shared preferences.
	 *
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		// Status lives in shared preferences so other components can query it without a reference
		// to the service. valueOf throws IllegalArgumentException if the stored name matches no
		// enum constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Sets the current playlist reference, making it accessible to activities.
	 *
	 * @param playlist The playlist loaded into memory.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String targetFilename) {
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING without touching any
		// file.
		if (playlist == null || targetFilename == null || "".equals(targetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistFileStore(playlist);

			if (fileStore != null) {
				try {
					fileStore.save(this, targetFilename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, targetFilename);

					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetFilename, null);
				}
			}
		}
	}

	/**
	 * Sets the current processing status.
	 *
	 * @param status An enum value representing the current state of the service.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcasts read it. commit writes synchronously, so
		// readStoredStatus sees the new value as soon as this returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run before this for receivers to
	 * see the matching state. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		// EXPANDING counts as both loading and saving, so callers checking either one see an
		// expansion in progress.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called when the service is created, used mostly for one time initializations.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the service is destroyed. Cancels running file and expansion tasks.
	 */
	@Override
	public void onDestroy() {
		if (status == PlaylistStatus.SAVING) {
			// Saves in progress are not cancelled.
		} else if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
		}

		// An expansion is cancelled whether it has only started or is already running.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called when the service is started. This has already been run on a separate background thread, so it isn't necessary to create one solely
	 * for this service.
	 *
	 * @param intent The {@link Intent} that started the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			/*
			 * Loads a playlist in the background.
			 */
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename check, so even a rejected request leaves a
				// stored state.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel that arrives during the load wins: any loaded playlist is discarded
					// and CANCELLED_LOADING is broadcast.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// At this point, the playlist is loaded.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist loaded earlier. Without one, it falls to the final
				// else with ERROR_EXPANDING and no ids.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;

				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// These ids default to 0, which never names a resource. getStringArray throws
					// Resources.NotFoundException for such an id, and nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still enables saving. savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								if (cancelled) {
									expander.cancel();
								}

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.activityClassName = sourcePlaylist.activityClassName;
								expander.source = sourcePlaylist.source;
								expander.playlistMode = sourcePlaylist.playlistMode;
								expander.repeatMode = sourcePlaylist.repeatMode;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancel during the build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						/*
						 * At this point, the playlist has been expanded.
						 */

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the broadcast, so receivers read
							// the expanded playlist. EXPANDED is broadcast before saving, so it
							// stands even if the save fails.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcast);
						}

						/*
						 * If the user has requested a newly expanded playlist be saved, do the save.
						 */

						if (saveAfterExpanding) {
							savePlaylist(playlist, targetFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called when an {@link Intent} is used to start this service.
	 *
	 * @param intent  The Intent supplied to startService(Intent), as given.
	 * @param flags   Additional data about this start request.
	 * @param startId A unique integer representing this start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Cancel is acted on here rather than queued. It sets the flags the worker checks, and
			// stopSelf then leads to onDestroy. The cancel intent is still passed on to super, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * An IntentService that loads a playlist from a file, expands it from four string-array resources
 * and saves it, reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents are handled one
 * at a time on the IntentService worker thread by onHandleIntent. A static field carries the
 * playlist from an earlier LOAD into later EXPAND and SAVE requests. Status is kept in a volatile
 * field and also in shared preferences, so the static helpers can query progress through any
 * ContextWrapper. CANCEL is acted on at once in onStartCommand on the main thread, which sets a
 * flag and cancels the current loader or builder.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303972_PlaylistManager extends IntentService {
	
	/**
	 * Shared preferences file that holds the STATUS key; setStatus writes to it and getStatus
	 * reads from it, so both must use this same name.
	 */
	public static final String PREFERENCE_FILE_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager";
	public static final String STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303972.PlaylistManager.broadcast.ERROR";
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent replaces it on the worker thread for each load or save.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths check it after
	 * their slow step.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives any single service instance; LOAD and EXPAND write it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio303972_PlaylistManager() {
		super("Audio303972_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the store reports cancelled or failed, when the file is missing or
	 * unreadable, or when it is stale. A cancelled or failed load leaves the status at LOADING, so
	 * the caller decides what to report. Example: with maxAge 86400000 and a timestamp 90000000 ms
	 * old, 90000000 > 86400000 gives STALE and null. A maxAge of zero or less turns the age check
	 * off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loaded = null;
		playlistLoader = new Playlist.PlaylistFileStore();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				playlistLoader.load(this, filename);;
				//nothing is returned if loading was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed());
				else {
					long timeSinceLastLoad = now - playlistLoader.timestamp;
					// A negative difference, meaning a timestamp later than now, also counts as
					// stale.
					if ((maxAgeMilliSecs > 0) && ((timeSinceLastLoad < 0) || (timeSinceLastLoad > maxAgeMilliSecs))) setStatus(PlaylistStatus.STALE);
					else {
						loaded = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
            } catch (FileNotFoundException fnfe) { 
            	// The caller then sends PLAYLIST_NOT_LOADED carrying this status.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return loaded;
	}

	/**
	 * Returns UNKNOWN until some status has been written. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name. Mode 0 is MODE_PRIVATE.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
		//if settings file is created
		if ((settings != null) && (settings.contains(STATUS))) status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio303972_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. On success it sends PLAYLIST_SAVED and returns early, so the error path below is
	 * reached only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist toBeSaved, String filename) {
		if ((toBeSaved != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFileStore(toBeSaved);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
		    	return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the preference is on disk before the caller sends its
	 * broadcast, and receivers that call getStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus s = getStatus(contextWrapper);
    	return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus s = getStatus(contextWrapper);
    	// EXPANDING counts as saving too, because an expand may end with a save.
    	return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets a status first, so status queries reflect the request before any
			// slow work starts.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//get filename of source of unexpanded playlist
				String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				//get maximum acceptable age of this file in milliseconds (one day by default)
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				// An empty or absent filename is rejected before any file access.
				if ((filenameToLoad == null) || ("".equals(filenameToLoad))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
				else {
					Playlist loaded = loadPlaylist(filenameToLoad, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					}
					else if (loaded != null) {
						if (loaded != null) {
				        	Intent loadedIntent = new Intent();
				        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Stored before the broadcast so receivers can fetch it through
				        	// getLoadedPlaylist; the status stays at the FRESH set by
				        	// loadPlaylist.
				        	loadedPlaylist = loaded;
				        	loadedIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
				        	sendBroadcast(loadedIntent);
				        	return;
						}
					}
					else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or still LOADING if the store reported failure without
						// throwing.
						Intent notLoadedIntent = new Intent();
			        	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			        	notLoadedIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
			        	sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toBeExpanded = loadedPlaylist;
				if (toBeExpanded != null) {
					// Captured up front so every error broadcast below can name the playlist.
					String idOfPlaylistToExpand = toBeExpanded.id;
					Playlist expanded = null;
					// All four array ids are required. Each goes straight to getStringArray, and
					// the arrays feed expand together.
					int resIdOfFilesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdOfTitlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdOfDescriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdOfTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty filename. A null filename passes
					// this test, because "".equals(null) is false, and savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filenameForSaving)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Checked before any resources are read, so a CANCEL that arrives early skips
					// the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					}
					else if (toBeExpanded != null) {
						Resources toBeExpandedResources = getResources();
						if (toBeExpandedResources != null) {
							// The builder starts from the source playlist's id and title; the
							// lines below copy its source, modes and activity class name, and
							// expand adds the tracks from the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(toBeExpanded.id, toBeExpanded.title);
							if (playlistExpander != null) {
					        	// A missing extra leaves the id at 0, and getStringArray throws
					        	// Resources.NotFoundException for it; this code does not catch
					        	// that exception.
					        	String[] files = toBeExpandedResources.getStringArray(resIdOfFilesArray);
					        	String[] titles = toBeExpandedResources.getStringArray(resIdOfTitlesArray);
					        	String[] descriptions = toBeExpandedResources.getStringArray(resIdOfDescriptionsArray);
					        	String[] trackTypes = toBeExpandedResources.getStringArray(resIdOfTypesArray);
								playlistExpander.source = toBeExpanded.source;
								playlistExpander.playlistMode = toBeExpanded.playlistMode;
								playlistExpander.activityClassName = toBeExpanded.activityClassName;
								playlistExpander.repeatMode = toBeExpanded.repeatMode;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes priority over any result the builder returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idOfPlaylistToExpand);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
				        	Intent expandedIntent = new Intent();
				        	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The expanded playlist replaces the loaded one, so a later SAVE
				        	// writes the expanded form.
				        	loadedPlaylist = expanded;
				        	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				        	sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expanded, filenameForSaving);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, idOfPlaylistToExpand);
					}
				}
				else {
					// No LOAD has stored a playlist, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever LOAD or EXPAND last stored; savePlaylist reports ERROR_SAVING if
				// nothing has been stored yet.
				setStatus(PlaylistStatus.SAVING);
				String toSaveToLocalFilesystem = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, toSaveToLocalFilesystem);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/** Cancels unfinished loading or expanding before the service is destroyed. */
	@Override
    public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so an unfinished save is left
		// alone. A load is cancelled by setting the store's state directly, while the builder is
		// cancelled through its own cancel method.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
			(playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
    	super.onDestroy();
	}

	/** Called by the system every time a client explicitly starts the service by calling startService(). */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running on the worker thread. super.onStartCommand still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}

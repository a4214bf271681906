/*
 * Loads a playlist from a file, expands the current in-memory playlist from four string-array
 * resources, and saves a playlist to a file, reporting each outcome by broadcast. Work intents run
 * one at a time in onHandleIntent on the service's worker thread. A cancel intent is handled
 * earlier in onStartCommand: it sets a flag and cancels the active file store or builder, so the
 * running handler sees the cancellation when its call returns. The current playlist sits in a
 * static field shared across intents, and every status change goes to both a field and shared
 * preferences, so other components can poll progress through readStatus and the is-helpers.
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

public class Audio303977_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives one intent and one service instance. It is set after a
	 * successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set only in onStartCommand and never reset in this instance. Load checks it after loading,
	 * and expand checks it before building.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while handlers use it
	 * on the worker thread. Load and save each replace it.
	 */
	private volatile Playlist.PlaylistFileStore fileStore = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Kept equal to the value last persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio303977_PlaylistManager()
	{
		super("Audio303977_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file loads and is young enough. Age is now minus the stored
	 * timestamp, and now is taken before loading, so load time doesn't count. With the default
	 * one-day maxAgeMillis, a timestamp 25 hours old is STALE, and so is one in the future. If
	 * maxAgeMillis is zero or less, there is no age check. A cancelled or failed load sets no
	 * status and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		// Stored in the field before loading so that a cancel on the main thread can reach it
		// mid-load.
		fileStore = new Playlist.PlaylistFileStore();
		if(fileStore != null)
		{
			try {
				long now = System.currentTimeMillis();
				fileStore.load(this,filename);
				if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long diff = now - fileStore.timestamp;
					if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = fileStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch sits before the IOException one because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The file store is left alone while saving, so a write in progress is not cut off. A running
	 * builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// cancel unfinished tasks
		if(status != PlaylistStatus.SAVING &&
				fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatches on the action. Each branch sets an in-progress status first, then a final
		// status, and sends a matching broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio303977_PlaylistManager.ACTION_LOAD.equals(action)) {
				// load playlist from file
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio303977_PlaylistManager.EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in
				// int arithmetic.
				long maxAgeMillis = intent.getLongExtra(Audio303977_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					// load playlist from file
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// cancelled?
					if(cancelRequested || fileStore != null && fileStore.isCancelled() || expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(playlist != null) {
						// save current playlist
						setCurrentPlaylist(playlist);
						// broadcast playlist
						if(playlist != null) {
							Intent response = new Intent();
							response.setAction(Audio303977_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(Audio303977_PlaylistManager.EXTRA_FILENAME,filename);
							sendBroadcast(response);
						}
					} else {
						// Carries the status that explains the null result: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the store failed.
						Intent response = new Intent();
						response.setAction(Audio303977_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(Audio303977_PlaylistManager.EXTRA_STATUS, status.name());
						response.putExtra(Audio303977_PlaylistManager.EXTRA_FILENAME,filename);
						sendBroadcast(response);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Audio303977_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// expand current playlist
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of the branch works on one snapshot even if
				// the static field changes.
				Playlist current = Audio303977_PlaylistManager.currentPlaylist;
				if(current != null) {
					// get the old playlist ID
					final String oldId = current.id;
					// get resource IDs of list items
					final int filesResID = intent.getIntExtra(Audio303977_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(Audio303977_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descrResID = intent.getIntExtra(Audio303977_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(Audio303977_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					// save after expanding?
					final boolean saveAfter;
					String filename = intent.getStringExtra(Audio303977_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(Audio303977_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					} else {
						saveAfter = false;
					}
					// expand playlist
					Playlist playlist = null;
					// A cancel that arrived before building returns early and reports the old
					// playlist ID.
					if(cancelRequested) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					} else {
						if(current != null) {
							Resources resources = this.getResources();
							if(resources != null) {
								// The builder is kept in the field so cancel and onDestroy can
								// stop it. The id, title, source, activity class and both modes
								// are carried over, so only the items change.
								expander = new Playlist.PlaylistBuilder(current.id, current.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descrs = resources.getStringArray(descrResID);
									String[] types = resources.getStringArray(typesResID);
									expander.source = current.source;
									expander.activityClassName = current.activityClassName;
									expander.playlistMode = current.playlistMode;
									expander.repeatMode = current.repeatMode;
									// The four arrays are passed as parallel lists of item fields.
									// build() then yields the new playlist.
									playlist = expander.expand(files, titles, descrs, types).build();
								}
							}
						}
					}
					// cancelled?
					if(expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldId);
					} else if(playlist != null) {
						// we've done our expansion
						this.setStatus(PlaylistStatus.EXPANDED);
						// save new playlist to memory
						Audio303977_PlaylistManager.setCurrentPlaylist(playlist);
						// broadcast the new playlist
						if(playlist != null) {
							Intent response = new Intent();
							response.setAction(Audio303977_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(Audio303977_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(response);
						}
						// save to disk?
						if(saveAfter) {
							// Saving comes after the expanded broadcast. It sets SAVING then SAVED
							// or ERROR_SAVING and sends its own broadcast.
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, oldId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor ID.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio303977_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// This may be null. savePlaylist then reports ERROR_SAVING.
				Playlist playlist = Audio303977_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio303977_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (Audio303977_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start, before the intent is queued. A cancel therefore acts
	 * at once instead of waiting behind queued work. The cancel intent still reaches super and
	 * later onHandleIntent, which ignores it. stopSelf asks the system to stop the service, which
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			String action = intent.getAction();
			if(Audio303977_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if(fileStore != null)
					fileStore.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
				if(expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// instantiate a file store with the provided playlist
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if(fileStore != null) {
				// write playlist object to file
				try {
					fileStore.save(this, filename);
					// broadcast that the playlist was saved
					this.setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction(Audio303977_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(Audio303977_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(response);
					// done saving
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is persisted before the caller moves on. It runs
	 * on the worker thread, where blocking is acceptable.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences shp = getSharedPreferences(SHP_NAME, Context.MODE_PRIVATE);
		if(shp != null) {
			SharedPreferences.Editor editor = shp.edit();
			if(editor != null) {
				editor.putString(SHP_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Tags the error with the current status name. filename and playlistId are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(Audio303977_PlaylistManager.BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(Audio303977_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			errorBroadcast.putExtra(Audio303977_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorBroadcast.putExtra(Audio303977_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Read the status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. setStatus writes enum names, so valueOf
		// maps them back to constants.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences shp = context.getSharedPreferences(Audio303977_PlaylistManager.SHP_NAME, Context.MODE_PRIVATE);
		if(shp != null && shp.contains(Audio303977_PlaylistManager.SHP_STATUS)) {
			result = PlaylistStatus.valueOf(shp.getString(Audio303977_PlaylistManager.SHP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Works from the persisted value, so callers need neither a service instance nor a binding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the persisted status for LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the persisted status for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Action names select the branch in onHandleIntent. Extras carry arguments and results,
	 * broadcast names tag the outcomes, and the SHP names locate the persisted status.
	 */
	private static final String
		ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.action.CANCEL",
		ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.action.EXPAND",
		EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
		EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID",
		BROADCAST_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager.broadcast.ERROR",
		SHP_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303977.PlaylistManager",
		SHP_STATUS = "STATUS";
}

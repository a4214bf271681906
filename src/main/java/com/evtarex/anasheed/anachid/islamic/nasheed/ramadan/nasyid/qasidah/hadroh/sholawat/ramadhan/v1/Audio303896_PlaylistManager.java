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
 * Background worker that loads, expands and saves playlists one request at a time. Each step's
 * status is kept in memory and in SharedPreferences, so other components can read it through the
 * static helpers without binding.
 */
public class Audio303896_PlaylistManager extends IntentService {
	/**
	 * Cache of the last loaded playlist or playlist that was expanded. 
	 */
	private static Playlist currentPlaylist;
	/**
	 * {@link Playlist.PlaylistFileStore} object used to load or save playlist files.
	 */
	private volatile Playlist.PlaylistFileStore store;
	/**
	 * {@link Playlist.PlaylistBuilder} object used to expand and parse playlist raw data.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Flag used internally to mark this task as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Convenience field to indicate the current status. A static version of this field with SharedPreferences backing store can be retrieved using {@link #getStatus(ContextWrapper)}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Convenience method that returns the convenience static cache of the currently loaded playlist in this service object, or <code>null</code>, 
	 * if no such record exists.
	 * @return the in memory {@link Playlist} loaded and cached by this service object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Empty constructor required by {@link IntentService}.
	 */
	public Audio303896_PlaylistManager() {
		super("Audio303896_PlaylistManager");
	}
	
	/**
	 * Load a playlist file from internal storage, based on some extra options requested by the client.
	 * @param filename name of the file to load within the app's internal storage
	 * @param maxAge the maximum age a file is allowed to reach before it's considered stale and not loaded
	 * @return the initialized {@link Playlist} object loaded from internal storage, or <code>null</code>, if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistFileStore();
		if (this.store == null) return null;
		
		try {
			// The clock is read before loading, so time spent reading the file does not add to the
			// file's age.
			long currentTime = System.currentTimeMillis();
			this.store.load(this, filename);
			if (!this.store.isCancelled() && !this.store.hasFailed()) {
				long timeAge = (currentTime - this.store.timestamp);
				// Example with the LOAD default of 86,400,000 ms (24 h): a file saved 25 h ago is
				// STALE and is not returned.
				if (maxAge <= 0 || (timeAge >= 0 && timeAge <= maxAge)) {
					playlist = this.store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Convenience method to retrieve the static {@link #status} field written to internal storage via {@link SharedPreferences}.
	 * @param wrapper the Context required for retrieving the internal SharedPreferences
	 * @return static {@link #status} value.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = wrapper.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		// The stored text must be the name of a PlaylistStatus constant, since valueOf throws
    		// IllegalArgumentException for any other string.
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	/**
	 * Convenience method to set the static field caching the last loaded or expanded {@link Playlist} object.
	 * @param playlist the {@link Playlist} object to cache statically.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a {@link Playlist} object to local storage.
	 * @param playlist {@link Playlist} object to be saved.
	 * @param filename local filename for the file to create
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as ERROR_SAVING with no file written.
		if (playlist == null || 
			filename == null || 
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.store = new Playlist.PlaylistFileStore(playlist);
		if (this.store == null) return;

		try {
			this.store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}
	
	/**
	 * Method used to set and persist the current status.
	 * @param status new status enumeration value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Method that broadcasts an error, based on enclosed internal status.
	 * @param filename affected playlist filename
	 * @param id affected playlist id
	 */
	private void broadcastError(String filename, String id) {
		// The STATUS extra comes from this.status, so callers must set the failing status before
		// calling this.
		Intent broadcast = new Intent();
		broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
		if (id != null) broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Utility method to determine if raw data files in {@link Playlist} are being expanded.
	 * @param context the Context necessary to retrieve internal storage containing the cached value, @see {@link #getStatus(ContextWrapper)}
	 * @return whether this service is actively expanding raw data files within {@link Playlist}
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Utility method to determine if {@link Playlist} is currently loaded from local storage.
	 * @param context the Context necessary to retrieve internal storage containing the cached value, @see {@link #getStatus(ContextWrapper)}
	 * @return whether this service is actively loading or expanding {@link Playlist}.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING
				);
	}
	
	/**
	 * Utility method to determine if {@link Playlist} is being saved to local storage.
	 * @param context the Context necessary to retrieve internal storage containing the cached value, @see {@link #getStatus(ContextWrapper)}
	 * @return whether this service is actively saving or expanding {@link Playlist}.
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving as well, since an EXPAND request may end with a save.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING
				);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives. onHandleIntent would only reach it after the work already queued ahead
		// of it.
		if (intent != null && 
				"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				
			// cancel all outstanding operations
			this.cancelled = true;
			if (this.store != null) this.store.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			
			// and wrap up service
			stopSelf();
		}
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A store that is mid-save is not cancelled, so a save already under way is left to
		// finish.
		if (this.status != PlaylistStatus.SAVING &&
				this.store != null &&
				(this.store.isRunning() || this.store.isPending())) {
			this.store.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
		}
		if (this.expander != null && 
				(this.expander.isRunning() ||
				this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist workingPlaylist;
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.LOAD".equals(action)) {
			// load a playlist from file
			setStatus(PlaylistStatus.LOADING);
			// Either a null or an empty filename fails at once with ERROR_LOADING.
			String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				workingPlaylist = null;
			} else {
				workingPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation wins over any result. A playlist that did load is dropped and
				// reported as CANCELLED_LOADING.
				if (this.cancelled || 
						(this.store != null && this.store.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					workingPlaylist = null;
					
				} else if (workingPlaylist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING. It can also still be
					// LOADING if the store failed or was cancelled without throwing.
					broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);

				}
				
				if (workingPlaylist != null) {
					// and send broadcast about load operation
					Intent broadcast = new Intent();
					broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = workingPlaylist;
					broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
		} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.EXPAND".equals(action)) {
			// expand the cached playlist from resource arrays and save it to file as well, if asked to
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already cached by an earlier LOAD or EXPAND. Its metadata is
			// carried over to the expanded copy.
			workingPlaylist = getCurrentPlaylist();
			// The id is taken before expansion so that error broadcasts can name the source
			// playlist.
			String id = (workingPlaylist != null ? workingPlaylist.id : null);
			if (workingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
			} else {
				int dataResId, titlesResId, descriptionsResId, mimeTypesResId;
				// All four extras must hold valid string-array resource ids. getStringArray throws
				// Resources.NotFoundException for an unknown id, including the default 0.
				dataResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				mimeTypesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns saving off here. A null filename with the flag set
				// still tries to save, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist sourcePlaylist = workingPlaylist;
				workingPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (this.expander != null) {
							this.expander.source = sourcePlaylist.source;
							this.expander.playlistMode = sourcePlaylist.playlistMode;
							this.expander.activityClassName = sourcePlaylist.activityClassName;
							this.expander.repeatMode = sourcePlaylist.repeatMode;
							workingPlaylist = expander.expand(
									resources.getStringArray(dataResId), 
									resources.getStringArray(titlesResId), 
									resources.getStringArray(descriptionsResId),
									resources.getStringArray(mimeTypesResId))
								.build();
						}
					}
				}
				
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					
				} else if (workingPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (workingPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As with LOAD, the cache is replaced before receivers are told.
						currentPlaylist = workingPlaylist;
						broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					if (save) {
						// The save runs on this same worker thread, after the EXPANDED broadcast
						// has gone out.
						savePlaylist(workingPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			
		} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.SAVE".equals(action)) {
			// save existing, cached playlist to local file
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again and handles a missing cached playlist or filename.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME"));
			
		} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303896.PlaylistManager.action.CANCEL".equals(action)) {
			// use onStartCommand to cancel any active operation
		}
	}
}

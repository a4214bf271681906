/*
 * Keeps a cache of audio files, keyed by source URI, inside an Android service and hands the slow
 * work to three other services: FileDownloader fetches files, AudioCacheSaver writes the cache map
 * to a file and AudioCacheLoader reads one back. Each of those reports back through broadcasts.
 * Three inner receivers update the map and re-broadcast the result under AudioCache actions.
 * Switching cache files is a two-step chain: requestCache saves the currently loaded map, keeps
 * the new name in pendingName, and loads it once the save reports back. Every status change inside
 * the map is forwarded as a STATUS_CHANGE broadcast and to the optional listener. onDestroy
 * unregisters the receivers and saves the loaded map before dropping it.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implementation of {@link AudioCache} within a {@link Service}. This service is transient, and
 * will only live for as long as its expected to. Caches are loaded into a {@link AudioCacheMap},
 * and saved back into a file upon service completion.
 */
public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Name of the cache file whose contents are in cache. It stays empty until a LOADED broadcast
	 * matching loadingName arrives, and requestCache treats empty as "nothing loaded yet", so it
	 * loads directly instead of saving first.
	 */
	private String loadedName = "";
	/**
	 * File name of the load in flight. The loader receiver ignores broadcasts whose FILENAME
	 * differs, and loadCache will not start a second load for the same name. It is reset to "" in
	 * onCreate, in onDestroy and when a result arrives.
	 */
	private String loadingName;
	/**
	 * File name of the save in flight, matched against the saver's FILENAME extra in the same way
	 * as loadingName.
	 */
	private String savingName;
	/**
	 * File requested through requestCache while a different one was loaded. It is loaded once the
	 * save of loadedName reports saved, cancelled or error, and "" means nothing is waiting.
	 */
	private String pendingName = "";
	
	private boolean loading;
	private boolean saving;
	
	/**
	 * Target of all AudioCache calls. It is replaced outright by the loader's parcelled map on
	 * LOADED and set to null in onDestroy, which is why each delegate below checks for null.
	 */
	private AudioCache cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	/**
	 * Optional callback, invoked after the STATUS_CHANGE broadcast for every status change in the
	 * current map.
	 */
	private AudioCacheListener listener;
	
	/**
	 * The three receivers are registered in onCreate and unregistered in onDestroy; null means not
	 * registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;		
	}
	
	/**
	 * The query delegates return a neutral value when cache is null: false, CacheState.NONE, "" or
	 * CacheItem.empty().
	 */
	@Override
	public final boolean contains(String fileName) {
		return cache != null ? cache.contains(fileName) : false;
	}
	
	@Override
	public final boolean isCached(String fileName) {
		return cache != null ? cache.isCached(fileName) : false;
	}

	@Override
	public final CacheState getStatus(String fileName) {
		return cache != null ? cache.getStatus(fileName) : CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String fileName) {
		return cache != null ? cache.getFilePath(fileName) : "";
	}
	
	@Override
	public final String getFileName(String fileName) {
		return cache != null ? cache.getFileName(fileName) : "";
	}
	
	@Override
	public final String getTempPath(String fileName) {
		return cache != null ? cache.getTempPath(fileName) : "";
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}
	
	@Override
	public final CacheItem getItem(String fileName) {
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}
	
	/**
	 * The setters silently do nothing once cache is null, for example after onDestroy.
	 */
	@Override
	public final void setItemIndex(String fileName, int index) {
		if (cache != null) {
			cache.setItemIndex(fileName, index);
		}
	}
	
	@Override
	public final void setItemStatusAt(String filePath, int index, CacheState status) {
		if (cache != null) {
			cache.setItemStatusAt(filePath, index, status);
		}
	}
	
	@Override
	public final void setItemStatus(String filePath, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(filePath, status);
		}
	}

	@Override
	public final void setItemPath(String fileName, String path) {
		if (cache != null) {
			cache.setItemPath(fileName, path);
		}
	}
	
	@Override
	public final void setItemFlag(String fileName, boolean flag) {
		if (cache != null) {
			cache.setItemFlag(fileName, flag);
		}
	}

	/**
	 * Returns true when a download was started or the file is already on disk. It returns false
	 * for a null or empty URI, a null cache, or no connectivity. Example: with overwrite false,
	 * isCached true and the file present, the status becomes READY, ALREADY_IN_CACHE is broadcast
	 * and true is returned without using the network.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
		boolean download = false;
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// overwrite forces a new download even for an entry already marked cached.
			if (overwrite || !cache.isCached(fromUri)) {
				download = true;
			} else {
				String filePath = cache.getFilePath(fromUri);
				File cacheFile = new File(filePath);
				
				// An entry marked cached whose file is missing on disk is downloaded again.
				if (!cacheFile.exists()) {
					download = true;
				} else {
					// The status is set before the broadcast, so a receiver that calls getStatus
					// on this service sees READY.
					cache.setItemStatus(fromUri, CacheState.READY);

					final Intent i = new Intent();
					i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", fromUri);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH", filePath);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
					
					return true;
				}
			}
			
			if (download) {
				// When offline, download is reset to false and the entry's status and path are
				// left untouched.
				if (ConnectivityUtils.isConnected()) {
					// Directory must exist for Temp file creation
					cache.setItemStatus(fromUri, CacheState.QUEUED);
					
					File dir = new File(cache.getCachePath());
					dir.mkdirs();
					
					String tempPath = cache.getTempPath(fromUri);
					// While queued, the item's path points at the temp location, but the
					// downloader is given the final getFilePath value as TO_PATH.
					cache.setItemPath(fromUri, tempPath);
					
					Intent downloader = new Intent(AudioCacheService.this,
							FileDownloader.class);
					
					downloader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", fromUri);
					downloader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH", cache.getFilePath(fromUri));
					downloader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ACCEPT_HEADER", "audio/*");
					downloader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", autoplay);
					downloader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.OVERWRITE", false);
					
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					downloader.putStringArrayListExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					
					startService(downloader);
				} else {
					download = false;
				}
			}
		}
		
		return download;
	}
	
	/**
	 * Generic ERROR broadcast carrying an empty FILE extra. It is used when a failure has no
	 * message to pass on.
	 */
	final void broadcastError() {
		final Intent i = new Intent();
		i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILE", "");
		
		sendBroadcast(i);
	}
	
	/**
	 * Receivers get the enum constant's name as a string, for example "DOWNLOADING", under the
	 * STATUS extra.
	 */
	final void broadcastStatus(String fileName, CacheState status) {
		final Intent i = new Intent();
		i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATUS", status.name());
		i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILE", fileName);
		
		sendBroadcast(i);
	}

	/**
	 * Ignores a null or empty name, a null cache, and a save of the same name already in progress.
	 * The whole map travels to the saver as a parcelable extra, and completion comes back through
	 * AudioCacheSaverReceiver.
	 */
	private void saveCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingName)) {
			/*
			 * saving always goes true -> false
			 * Broadcasts will indicate to us the success or failure of the save event
			 */
			Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The cast holds for maps created in onCreate and for maps received from the loader,
			// both AudioCacheMap.
			saver.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saver.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME", fileName);
			
			saving = true;
			savingName = fileName;
			
			startService(saver);
		}
	}
	
	/**
	 * Reports a cancelled save or load to clients, naming the cache file involved.
	 */
	final void broadcastCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME", fileName);
		
		sendBroadcast(i);
	}
	
	/**
	 * Ignores a null or empty name, a null cache, and a repeat of the load already in progress.
	 * Starting the load clears pendingName if that was the name waiting, so the saver receiver
	 * does not start the same load twice.
	 */
	final void loadCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingName)) {
			/*
			 * loading always goes true -> false
			 * Broadcasts will indicate to us the success or failure of the load event
			 */
			Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME", fileName);
			
			loading = true;
			loadingName = fileName;
			
			startService(loader);
			
			if (fileName.equals(pendingName)) {
				pendingName = "";
			}
		}
	}
	
	/**
	 * fileName must be non-null, because length() is called on it directly. Example: with
	 * loadedName "a.dat", requesting "b.dat" sets pendingName to "b.dat" and saves "a.dat"; any
	 * saver outcome then calls loadCache("b.dat"). Requesting "a.dat" again only clears any
	 * pending switch.
	 */
	public final void requestCache(final String fileName) {
		if (fileName.length() > 0) {
			if (loadedName == null || loadedName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(loadedName)) {
				pendingName = fileName;
				saveCache(loadedName);
			} else {
				pendingName = "";
			}
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		// The binder wraps this instance so bound clients can call its public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent i) {
		// Returning true makes Android call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A fresh map is made when the field is null or holds the shared EMPTY instance, so
		// setters never write into that shared object.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// This bridge is attached to this particular map object, so it has to be attached again
		// whenever the map is replaced; the loader receiver does so.
		cache.setListener(new AudioCacheListener() {
			@Override
			public void onStatusChanged(String fileName, CacheState status) {
				broadcastStatus(fileName, status);
				
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});
			
		if (downloaderReceiver == null) {
			IntentFilter completeFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.DOWNLOADED");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.DOWNLOADING");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.CANCELLED");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.ERROR");
			completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    downloaderReceiver = new FileDownloaderReceiver();
		    
		    if (downloaderReceiver != null) {
			    registerReceiver(downloaderReceiver, completeFilter);
		    }
		}
		
		/*
		 * Only allow one save/load task
		 */
		if (saverReceiver == null) {
			IntentFilter completeFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.broadcast.SAVED");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.broadcast.CANCELLED");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.broadcast.ERROR");
			completeFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    // The saving state is reset only when the receiver is newly registered, so a later
		    // onCreate does not wipe a save in flight.
		    saverReceiver = new AudioCacheSaverReceiver();
		    
		    if (saverReceiver != null) {
			    registerReceiver(saverReceiver, completeFilter);
			    saving = false;
			    savingName = "";
		    }
		}

		if (loaderReceiver == null) {
			IntentFilter completeFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheLoader.broadcast.LOADED");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheLoader.broadcast.CANCELLED");
			completeFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheLoader.broadcast.ERROR");
			completeFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    loaderReceiver = new AudioCacheLoaderReceiver();
		    
		    if (loaderReceiver != null) {
			    registerReceiver(loaderReceiver, completeFilter);
			    loading = false;
			    loadingName = "";
		    }
		}
	}
	
	/**
	 * The receivers are unregistered before the final save, so that save's result broadcast is
	 * never handled here. saveCache must run before cache is set to null, because it returns early
	 * when the map is null; with loadedName empty nothing is saved.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingName = "";
		}
		
		saveCache(loadedName);
		
		if (cache != null) {
			cache.setListener(null);
		}

		cache = null;
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Each recognised action dispatches to a method of this class. A missing FILENAME for
		// SAVE_CACHE or LOAD_CACHE falls back to the default cache file name.
		String action = i.getAction();
		
		if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.START")) {
		
		} else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.SAVE_CACHE")) {
			String fileName = i.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1_cache.dat";
			}
			
			saveCache(fileName);
		} else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.LOAD_CACHE")) {
			String fileName = i.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1_cache.dat";
			}

			loadCache(fileName);
		} else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			String fromUri = i.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI");
			boolean overwrite = i.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.OVERWRITE", false);
			boolean autoplay = i.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
			
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE")) {
			String fromUri = i.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI");
			
			deleteCache(fromUri);
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new intents are delivered.
		return START_NOT_STICKY;
	}
	
	/*
	 * Each broadcast should also contain filename and purpose
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Every branch ignores URIs that are null, empty or not in the current map, so results for
		 * entries of a different loaded cache file are dropped. Each handled result updates the
		 * entry's status, which also reaches clients as STATUS_CHANGE.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH");
					
					// Only the status moves here; the item path set during queueing is not changed
					// by this receiver.
					cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
					
					final Intent i = new Intent();
					i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", fromUri);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH", toPath);
					sendBroadcast(i);
				}
			}

			if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH");
					
					// The flag is set before the status becomes DOWNLOADED, so a listener reacting
					// to DOWNLOADED sees the entry flagged.
					cache.setItemFlag(fromUri, true);
					cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", false);
					
					final Intent i = new Intent();
					i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", fromUri);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH", toPath);
					i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Cancellation only records the status; no AudioCache-level broadcast beyond
					// STATUS_CHANGE is sent.
					cache.setItemStatus(fromUri, CacheState.CANCELLED);
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setItemStatus(fromUri, CacheState.ERROR);
					
					// The downloader's message is forwarded when present; otherwise the generic
					// empty ERROR is sent.
					String errMessage = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");
					
					if (errMessage != null && errMessage.length() > 0) {
						final Intent i = new Intent();
						i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILE", errMessage);
						
						sendBroadcast(i);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/*
	 * Each broadcast should also contain filename
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingName)) {
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME", fileName);
					sendBroadcast(savedBroadcast);
					
					// saving to false since we've successfully saved
					saving = false;
					savingName = "";
					
				    // pendingName is cleared after loadCache, which also clears it; this keeps it
				    // empty even when loadCache returned early.
				    if (pendingName != null && pendingName.length() > 0) {
				    	loadCache(pendingName);
				    	pendingName = "";
				    }
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");

				if (fileName != null && fileName.equals(savingName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingName = "";

				    if (pendingName != null && pendingName.length() > 0) {
				    	loadCache(pendingName);
				    	pendingName = "";
				    }
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingName)) {
					broadcastError();
					saving = false;
					savingName = "";
				    
				    if (pendingName != null && pendingName.length() > 0) {
				    	loadCache(pendingName);
				    	pendingName = "";
				    }
				}
			}
		}
	}
	
	/*
	 * Each broadcast should also contain filename
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingName)) {
					loadedName = fileName;
					
					// The new map arrives without the service's status bridge, which is reattached
					// just below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUDIO_CACHE");
					
					// A switch that is already satisfied is cleared here, so it is not reloaded
					// later.
					if (fileName.equals(pendingName)) {
						pendingName = "";
					}
					
					cache.setListener(new AudioCacheListener() {
						@Override
						public void onStatusChanged(String fileName, CacheState status) {
							broadcastStatus(fileName, status);
							
							if (listener != null) {
								listener.onStatusChanged(fileName, status);
							}
						}
					});
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
					
					// The loading state is cleared only after the LOADED broadcast has been sent.
					loading = false;
					loadingName = "";
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingName = "";
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingName)) {
					broadcastError();
					loading = false;
					loadingName = "";
				}
			}

		}
	}

	/**
	 * Only an entry in DOWNLOADING status triggers a CANCEL request to FileDownloader. The
	 * resulting status change arrives later through the downloader's CANCELLED broadcast handled
	 * above.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheState status = cache.getStatus(fromUri);
			
			if (status == CacheState.QUEUED) {
				
			} else if (status == CacheState.DOWNLOADING) {
				final Intent downloader = 
					new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		
				downloader.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", fromUri);
				startService(downloader);
			}
		}
	}

	/**
	 * Returns false for a null cache, a null or empty URI, no connectivity, or an entry not marked
	 * cached; otherwise it returns true. A true result comes before the asynchronous delete has
	 * finished, whose outcome arrives as a DELETED or ERROR broadcast. An empty local path also
	 * yields true with nothing changed.
	 */
	public final boolean deleteCache(final String fromUri) {
		
		boolean result = true;
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (ConnectivityUtils.isConnected()) {
				if (cache.isCached(fromUri)) {
					final String localPath = cache.getFilePath(fromUri);						
					
					if (localPath != null && localPath.length() > 0) {
						File cacheFile = new File(localPath);
						
						if (cacheFile.exists()) {
							// On success the entry is unflagged and set back to READY, keeping its
							// record so it can be downloaded again. On failure an ERROR broadcast
							// carries a message built from the path, plus the URI as FILE.
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										AudioCacheService.this.setItemFlag(fromUri, false);
										AudioCacheService.this.setItemStatus(fromUri, CacheState.READY);
										
										final Intent i = new Intent();
										i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.DELETED");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI", fromUri);
										i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TO_PATH", localPath);
										sendBroadcast(i);
									} else {
										String errMessage = getString(R.string.unable_to_delete_file, localPath);

										final Intent i = new Intent();
										i.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.broadcast.ERROR");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE", errMessage);
										i.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FILE", fromUri);
										sendBroadcast(i);
									}
								}
							});
							
							deleteTask.execute(localPath);
						} else {
							// A file already missing from disk is treated as deleted at once: the
							// entry is unflagged and set to READY, and no DELETED broadcast is
							// sent.
							cache.setItemFlag(fromUri, false);
							cache.setItemStatus(fromUri, CacheState.READY);
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
}

/*
 * Runs playlist work (loading from a file, expanding from resource string arrays, saving to a
 * file) on the single background worker thread of an IntentService, one queued intent at a time,
 * and reports each outcome with a broadcast. The playlist those actions act on is held in one
 * static field, so a load or expand replaces the playlist that later expand and save requests use.
 * Every status change is written to private SharedPreferences, and static helpers read it back so
 * other components can ask whether a load, expand or save is under way. A cancel intent is caught
 * in onStartCommand on the main thread, before queuing, and sets volatile flags and task states
 * that the worker checks between steps.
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

public class Audio303962_PlaylistManager extends IntentService
{
  public static final String ACTION_CANCEL = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.CANCEL";

  
  public static final String ACTION_EXPAND = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.EXPAND";

  
  public static final String ACTION_LOAD = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.LOAD";

  
  public static final String ACTION_SAVE = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.SAVE";

  
  public static final String BROADCAST_ACTION_ERROR = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.ERROR";

  
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_LOADED";

  
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_SAVED";

  
  public static final String EXTRA_DESCRIPTIONS_RES_ID = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  
  public static final String EXTRA_FILENAME = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME";

  
  public static final String EXTRA_FILES_RES_ID = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID";

  
  public static final String EXTRA_MAX_AGE_MILLISECS = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS";

  
  public static final String EXTRA_PLAYLIST_ID = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.PLAYLIST_ID";

  
  public static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  
  public static final String EXTRA_STATUS = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS";

  
  public static final String EXTRA_TITLES_RES_ID = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID";

  
  public static final String EXTRA_TRACK_TYPES_RES_ID = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Name of the private preferences file that holds only the last status, under the PREF_STATUS
   * key.
   */
  private static final String PREFS_NAME = 
      "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Static, so it is shared by every instance of the service and by callers of the static
   * accessors; it is set after a successful load or expand, and ACTION_SAVE writes whatever it
   * holds.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  
  private volatile Playlist.PlaylistFileStore loader;
  
  /**
   * Set only by a cancel request and checked by the worker before and after long steps.
   */
  private volatile boolean cancelled;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  
  public Audio303962_PlaylistManager()
  {
    super("Audio303962_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns the loaded playlist only when the file was read and is new enough; in every other case
   * it returns null and the status tells why, except that a cancelled or failed load sets no
   * status here and leaves the earlier one in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist newList = null;
    
    loader = new Playlist.PlaylistFileStore();
    
    if (loader != null)
    {
      try
      {
        // The time is taken before the read, so the time spent loading does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        
        loader.load(this, filename);
        
        if (!loader.isCancelled() && (!loader.hasFailed()))
        {
          long age = now - loader.timestamp;
          
          // A maxAgeMillis of zero or less turns the age check off. A negative age means the
          // stored timestamp is in the future and also counts as stale. Example: with maxAgeMillis
          // 86400000 and a file saved 90000000 ms ago, age exceeds the limit, so the status is
          // STALE and null is returned.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            newList = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return newList;
  }
  
  /**
   * Reads the persisted status so callers outside the service can query it without a running
   * instance; it falls back to UNKNOWN when nothing has been stored. PlaylistStatus.valueOf throws
   * if the stored text matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 
        Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains(PREF_STATUS)))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
          PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Checks its inputs, writes the playlist through a new file store, and broadcasts either
   * PLAYLIST_SAVED with the file name or an error carrying the ERROR_SAVING status.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Assigning the shared loader field lets onDestroy see this store, but onDestroy skips
    // cancelling it while the status is SAVING, so a save in progress runs to the end.
    loader = new Playlist.PlaylistFileStore(playlist);
    
    if (loader == null)
    {
      return;
    }
    
    try
    {
      loader.save(Audio303962_PlaylistManager.this, filename);
      setStatus(PlaylistStatus.SAVED);
      
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio303962_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Audio303962_PlaylistManager.EXTRA_FILENAME, filename);
      sendBroadcast(broadcastIntent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    // Reached only when save threw an IOException, because the success path returns first.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates the in-memory field first, which broadcastError reads, then persists the name; commit
   * writes synchronously, so readStatus in another component sees the new value at once.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString(PREF_STATUS, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status field, so the caller must set the failure status before calling this;
   * null file names and ids are left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(i);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Counts EXPANDING as saving too, because an expand request may end by saving the result.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  /**
   * Asks running or pending tasks to stop when the service ends, except a file store that is
   * saving.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning() || (loader.isPending()))))
    {
      loader.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
    }
    
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time, in the order the intents were queued.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives a one day limit of 86400000 ms.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // 1 day default
        
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist newList = loadPlaylist(filename, maxAgeMillis);
        
        // Cancellation is checked after the load returns, so a cancelled load is reported as
        // CANCELLED_LOADING even if a list came back, and it never reaches the loaded or
        // not-loaded broadcasts.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        // Here the broadcast carries whatever status loadPlaylist left, such as STALE or
        // NOT_FOUND, so receivers can tell why nothing loaded.
        if (newList == null)
        {
          Intent failedIntent = new Intent();
          failedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
          failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          failedIntent.putExtra(EXTRA_STATUS, status.name());
          failedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(failedIntent);
          return;
        }
        
        if (newList != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced only on success, so a failed load keeps the previous
          // one.
          currentPlaylist = newList;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(loadedIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // The static field is read once, so the rest of the branch works on one playlist even if
        // the field is replaced meanwhile.
        Playlist currPlaylist = currentPlaylist;
        Playlist newList = null;
        
        if (currPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        String id = currPlaylist.id;
        
        // These default to 0 when an extra is missing, and Resources.getStringArray throws for an
        // id of 0, so a caller must supply all four array ids.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // A null file name passes this test because "".equals(null) is false; if the save flag is
        // set, savePlaylist then rejects the name with ERROR_SAVING after the expand has
        // succeeded.
        boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
        
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currPlaylist.id);
          return;
        }
        else
        {
          Resources res = getResources();
          
          if (res != null)
          {
            // The builder starts from the current playlist's id and title, and the lines below
            // copy its modes, source and activity class name, so only the tracks come from the
            // resource arrays.
            expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
            
            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              expander.playlistMode = currPlaylist.playlistMode;
              expander.repeatMode = currPlaylist.repeatMode;
              expander.source = currPlaylist.source;
              expander.activityClassName = currPlaylist.activityClassName;
              newList = expander
                  .expand(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        
        // The builder is checked after the expand call, because a cancel from onStartCommand can
        // arrive while the expand is running.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        }
        else if (newList != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          if (newList != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newList;
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
            sendBroadcast(loadedIntent);
          }
          
          // The EXPANDED broadcast is sent before the save starts, so receivers may see the new
          // playlist while it is still being written.
          if (save)
          {
            savePlaylist(newList, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself, or ERROR_SAVING at once when the playlist is null
        // or the file name is empty.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        
        if (loader != null)
        {
          // The store's state is set directly, which is the same way onDestroy cancels it.
          loader.state = Playlist.PlaylistFileStore.FileTaskState.CANCELLED;
        }
        
        if (expander != null)
        {
          expander.cancel();
        }
        
        stopSelf();
      }
    }
    
    // The cancel intent is still passed on and queued, which is why onHandleIntent has an empty
    // branch for ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}

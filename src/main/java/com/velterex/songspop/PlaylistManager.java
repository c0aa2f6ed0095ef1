/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * status field and also in private SharedPreferences, so the static helpers can query progress
 * through any ContextWrapper without a service instance. A loaded or expanded playlist becomes the
 * static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or a setCurrentPlaylist call
 * must come before them. A CANCEL intent is handled in onStartCommand on the main thread and sets
 * flags that the worker checks after it loads or expands.
 */
package com.velterex.songspop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
extends IntentService
{
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread. It is only ever set to true, so once set, every later LOAD or EXPAND
   * handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load or save. The main thread reads it in onStartCommand and onDestroy to
   * mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
   * its name.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and SAVE
   * read it.
   */
  private static Playlist currentPlaylist;
  
  public PlaylistManager()
  {
    super("Audioplayer_1583058303_bd9e28ad15_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
   * this extra gets one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
    
    loadIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME", fileName);
    
    loadIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return loadIntent;
  }
  
  /**
   * Opens the file, rejects it as STALE when it is too old, and otherwise reads it and hands it to
   * AudioService. It returns null on cancellation, staleness, a loader error, a missing file or an
   * I/O failure, and sets a status for each case except cancellation, which the caller detects
   * from the loader.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      long now = 0L;
      try
      {
        now = System.currentTimeMillis();
        loader.open(this, fileName);
        if (!loader.isCancelled())
        {
          if (!loader.hasError())
          {
            // a positive max age rejects playlists saved too long ago or with a future timestamp
            long age = now - loader.lastModified;
            // With maxAgeMillis 86400000 and a file saved 90000000 ms before now, age is 90000000,
            // which exceeds the limit, so the result is STALE and null; with maxAgeMillis 0 the
            // check is skipped whatever the age.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
            {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told before the caller publishes the playlist as currentPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          // A cancelled open returns null with no status change; onHandleIntent then sees
          // loader.isCancelled() and records CANCELLED_LOADING.
          return playlist;
        }
      }
      catch (FileNotFoundException notFoundException)
      {
        // Caught before IOException, its superclass, so a missing file is reported as NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && 
      (preferences.contains("STATUS"))) {
      // The stored string must be a PlaylistStatus constant name, as saveStatus writes it; valueOf
      // throws on any other string.
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  /**
   * All action and broadcast names used here start with this prefix, while the extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Only a successful save returns early, with SAVED and a PLAYLIST_SAVED broadcast. A null
   * playlist, a null or empty file name, or an IOException all fall through to ERROR_SAVING and an
   * error broadcast that carries the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        
        setStatus(PlaylistStatus.SAVED);
        
        broadcastPlaylistSaved(fileName);
   
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Writes the field and the preference together, so in-process reads and the static readStatus
   * agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    
    savedIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME", fileName);
    
    broadcastManager.sendBroadcast(savedIntent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name, so callers set the status first. The file name and playlist
   * id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    
    errorIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These read the persisted status, so they reflect the last step recorded by any instance, even
   * after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = readStatus(contextWrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = readStatus(contextWrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Obtained here rather than in the constructor because a service's context is not ready until
    // it is created; every broadcast helper depends on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled unless a save is under way, so stopping the
    // service does not cut a save short. A pending or running expander is cancelled in every case.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      
      String fileName = intent.getStringExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME");
      
      // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent always sends
      // 0, which skips the age check.
      long maxAgeMillis = intent.getLongExtra("com.examplemaker.songspop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the load, so a CANCEL that arrives mid-load reports CANCELLED_LOADING even
      // if a playlist was read.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          
          // Published before the broadcast so that receivers calling getCurrentPlaylist see the
          // new playlist.
          currentPlaylist = playlist;
          
          loadedIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME", fileName);
          
          loadedIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers which of
      // these occurred.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME", fileName);
      
      broadcastManager.sendBroadcast(notLoadedIntent);
      
      return;
    }
    if ("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      // Expansion works from the last loaded or set playlist, not from a file.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      

      // Each of the four ids must name a string-array resource; the default 0 names none.
      int filesResId = intent.getIntExtra("com.examplemaker.songspop.PlaylistManager.extra.FILES_RES_ID", 0);
      

      int titlesResId = intent.getIntExtra("com.examplemaker.songspop.PlaylistManager.extra.TITLES_RES_ID", 0);
      

      int descriptionsResId = intent.getIntExtra("com.examplemaker.songspop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      

      int trackTypesResId = intent.getIntExtra("com.examplemaker.songspop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      

      String fileName = intent.getStringExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME");
      

      boolean saveAfterExpanding = false;
      // A null file name passes this test, so the flag is still read and savePlaylist later
      // rejects the name with ERROR_SAVING.
      if (!"".equals(fileName)) {
        saveAfterExpanding = intent.getBooleanExtra("com.examplemaker.songspop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }
      Playlist expandedPlaylist
      
        = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          

          String[] files = null;String[] titles = null;
          String[] descriptions = null;String[] trackTypes = null;
          if (expander != null)
          {
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            

            // The id and name go through the constructor; these fields copy the remaining metadata
            // into the expander before build.
            expander.description = playlist.description;
            expander.author = playlist.author;
            expander.source = playlist.source;
            expander.version = playlist.version;
            
            expandedPlaylist = expander
              .addItems(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, so a cancel during expansion discards the result, even a non-null
      // one.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService receives the expanded playlist before it replaces currentPlaylist and is
        // broadcast.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.examplemaker.songspop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          
          broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs only after PLAYLIST_EXPANDED has gone out, so receivers see the expansion
        // first and then PLAYLIST_SAVED or an error.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.examplemaker.songspop.PlaylistManager.extra.FILENAME"));
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in onHandleIntent because IntentService queues intents behind the
    // running one. This code runs at once on the main thread and flags the worker's loader and
    // expander.
    if ((intent != null) && ("com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent matches no branch for it and does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}

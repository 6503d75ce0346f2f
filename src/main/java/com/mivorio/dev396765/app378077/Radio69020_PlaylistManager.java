/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the loaded or expanded playlist in the static currentPlaylist so other components can
 * read it through getCurrentPlaylist. Each step writes a PlaylistStatus both to the status field
 * and to private SharedPreferences, so the static getStatus and is... helpers can report progress
 * from any context without a service instance. Results go out as local broadcasts: a loaded,
 * expanded or saved notice on success, or an error broadcast carrying the status name. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the running loader or builder
 * and stops the service.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio69020_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives service instances; LOAD and EXPAND replace it, and SAVE and EXPAND read
   * it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent; each new service instance starts with false.
   */
  private volatile boolean cancelled;
  /**
   * Held in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
   * job the worker thread is running.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written by setStatus; broadcasts read this field rather than the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio69020_PlaylistManager()
  {
    super("Radio69020_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent for startService; a queued load runs only after any job already in
   * progress.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.LOAD", null, context, Radio69020_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    // a max age of 0 disables the staleness check
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L / 1000L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist or null. Null comes back for stale data, a missing file, an IO
   * error, or a loader that ends cancelled or failed; in that last case the status is left as the
   * caller set it (LOADING).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // now is taken before load runs, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long age = now - loader.timestamp;
          // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age > maxAge, so the
          // result is STALE; a timestamp in the future gives a negative age and is also treated as
          // stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent checks for cancellation, so it can receive
          // a playlist whose load is then reported as cancelled.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so this catch must come first to get its own
        // status.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status stored by setStatus and returns UNKNOWN when none is stored; valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
   * or empty filename, or an IOException leads to ERROR_SAVING and an error broadcast with no
   * playlist id.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Uses the shared loader field; onDestroy skips cancelling it while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so the stored status is in place before any broadcast that
   * follows, and receivers that call getStatus see it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name, so callers must call setStatus first to record which error
   * occurred.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not marked cancelled while a save is in progress, so destroying the service does
    // not flag a save as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
    {
      if ((this.loader.isPending() == true) || (this.loader.isRunning())) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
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
    // LOAD sets LOADING, rejects a null or empty filename, loads, and then checks for cancellation
    // before success, so a cancel wins even when a playlist was read.
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
      // Without this extra, a maximum age of 86400000 ms (one day) applies.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast goes out, so receivers that call getCurrentPlaylist get the
          // new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      // A null playlist without cancellation: the broadcast carries whatever status loadPlaylist
      // left, such as STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.EXPAND".equals(action))
    {
      // EXPAND rebuilds the current playlist from four parallel string-array resources whose ids
      // come from the intent, keeping the source's id, title and metadata.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // Each id must name a string-array resource; otherwise getStringArray throws
      // Resources.NotFoundException, and that includes the default of 0.
      int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, and savePlaylist then turns it into ERROR_SAVING; an
      // empty filename never requests a save.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          // Stored in expander before building, so a CANCEL that arrives during addTracks can
          // reach it.
          this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
          if (this.expander != null)
          {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            builder.description = source.description;
            builder.album = source.album;
            builder.author = source.author;
            builder.imageUrl = source.imageUrl;
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
      }
      else
      {
        expanded = null;
      }
      // Checked after build, so a cancel during building reports CANCELLED_EXPANDING even when a
      // playlist came back.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist. currentPlaylist switches to it just below.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding)
        {
          // The save runs in this same job, after the expanded broadcast, and leaves the status at
          // SAVED or ERROR_SAVING.
          savePlaylist(expanded, filename);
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
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService handles intents one at a time on a worker thread, so a queued CANCEL would
    // only run after the current job; catching it here, on the main thread, lets it reach the
    // loader or builder that is running.
    if ((intent != null) && ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}

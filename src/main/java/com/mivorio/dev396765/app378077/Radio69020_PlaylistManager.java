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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a worker thread and reports each outcome as
 * a local broadcast. The last status is also written to shared preferences so other components can
 * read it through getStatus.
 */
public class Radio69020_PlaylistManager
  extends IntentService
{
  /**
   * Static so it outlives a single service instance. EXPAND and SAVE read it, so both end in an
   * error status while it is null.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio69020_PlaylistManager()
  {
    super("Radio69020_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.LOAD", null, paramContext, Radio69020_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", paramString);
    // a max age of 0 disables the staleness check
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L / 1000L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        loader.load(this, paramString);
        // A cancelled or failed open returns null without setting a status, so the LOADING status
        // set by the caller remains.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: read at 10,000 and stamped 4,000 gives an age of 6,000 ms, which is stale
          // when the max age is 5,000.
          long lAge = l - loader.timestamp;
          // A negative age, meaning a stamp later than now, also counts as stale, but only when a
          // positive max age is given.
          if ((paramLong > 0L) && ((lAge < 0L) || (lAge > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads what setStatus persisted, so it works without a running service. A stored name that
   * matches no constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty file name. Otherwise, or when save throws
   * IOException, the status becomes ERROR_SAVING and an ERROR broadcast is sent, carrying the file
   * name if there is one.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The field feeds broadcasts from this instance. commit writes synchronously, so getStatus sees
   * the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Always carries the current status name. The file name and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A loader that is saving is left running. Only pending or running loads are marked cancelled.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String localFileName = paramIntent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
      // Default max age when the extra is absent: 86,400,000 ms, which is 24 hours.
      long l = paramIntent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A missing or empty file name fails with ERROR_LOADING before any file access.
      if ((localFileName == null) || ("".equals(localFileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(localFileName, l);
      // Checked after loading, so a CANCEL that arrived during the load overrides a loaded result.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", localFileName);
          localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
        return;
      }
      // Reached for stale, missing, failed or unfinished loads. Receivers tell these apart by the
      // STATUS extra.
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", localFileName);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The expanded playlist keeps the source's id, title, description, album, artist and image
      // name. Only the tracks change.
      Playlist localSource = currentPlaylist;
      if (localSource == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String localPlaylistId = localSource.id;
      boolean saveAfterExpanding = false;
      // These are resource ids of string arrays and default to 0 when absent. An id of 0 names no
      // resource, so getStringArray throws.
      int i = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String localFileName = paramIntent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
      // A null file name passes this test and is rejected later by savePlaylist. Only an empty one
      // is filtered here.
      if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist localExpanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localSource.id);
        return;
      }
      else if (localSource != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistBuilder(localSource.id, localSource.title);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
            localPlaylistBuilder.description = localSource.description;
            localPlaylistBuilder.album = localSource.album;
            localPlaylistBuilder.author = localSource.author;
            localPlaylistBuilder.imageUrl = localSource.imageUrl;
            localExpanded = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
          else
          {
            localExpanded = null;
          }
        }
        else
        {
          localExpanded = null;
        }
      }
      else
      {
        localExpanded = null;
      }
      // A CANCEL arriving while build() ran overrides the result, so no EXPANDED broadcast is
      // sent.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylistId);
        return;
      }
      if (localExpanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist. currentPlaylist switches to it just below.
        AudioService.onPlaylistExpanded(localExpanded);
        if (localExpanded != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localExpanded;
          localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
        if (saveAfterExpanding)
        {
          // Runs on the same worker thread, so the next queued request waits. The outcome comes as
          // a separate PLAYLIST_SAVED or ERROR broadcast.
          savePlaylist(localExpanded, localFileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, localPlaylistId);
      }
      return;
    }
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.SAVE".equals(str))
    {
      // Set first so observers see SAVING even when savePlaylist rejects its arguments straight
      // away.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.CANCEL".equals(str))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread because onHandleIntent would only reach it after
    // the running request finished. The intent is still queued by super, and onHandleIntent then
    // does nothing with it.
    if ((paramIntent != null) && ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

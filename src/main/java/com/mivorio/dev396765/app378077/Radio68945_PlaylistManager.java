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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread, while
 * onStartCommand runs on the main thread. So a CANCEL acts at once on the request in progress,
 * through the volatile fields below.
 */
public class Radio68945_PlaylistManager extends IntentService
{
  private static Playlist sharedPlaylist;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio68945_PlaylistManager()
  {
    super("Radio68945_PlaylistManager");
  }

  /**
   * Max age 0 turns off the staleness check in loadPlaylist. A LOAD intent without this extra
   * falls back to 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.LOAD", null, paramContext, Radio68945_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // The loader is stored in the field before load() runs, so a CANCEL arriving meanwhile can
    // mark it cancelled.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // A cancelled or failed load returns null without changing status, so the status stays
        // LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists saved too long ago or in the future.
          long l2 = l1 - this.loader.timestamp;
          // Example: saved at 1000, now 5000, gives an age of 4000. With a max age of 3000 that is
          // STALE. A negative age, meaning a timestamp later than now, is also STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.readPlaylist(this);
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

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty file name, or a null playlist, skips saving and reports ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
   * The status is written synchronously with commit() so that getStatus, called from other
   * components, reads the latest value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager", 0);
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
   * The broadcast carries the current status name, so callers set the status before calling this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.";
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager", 0);
    // The stored name must match a PlaylistStatus constant, or valueOf throws
    // IllegalArgumentException.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as saving as well as loading, because an expand request may end in a save.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setSharedPlaylist(Playlist paramPlaylist)
  {
    sharedPlaylist = paramPlaylist;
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
    // A loader that is saving is not marked cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str14 = paramIntent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str14 != null) && (!"".equals(str14)))
        {
          Playlist localPlaylist2 = loadPlaylist(str14, l);
          // Any cancellation, whether the service flag, the loader or the expander, overrides the
          // load result.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist2 != null)
            {
              Playlist localPlaylist3 = localPlaylist2;
              if (localPlaylist3 != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is set before the broadcast, so receivers calling
                // getSharedPlaylist see the new one.
                setSharedPlaylist(localPlaylist3);
                localIntent2.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", str14);
                localIntent2.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                this.broadcastManager.sendBroadcast(localIntent2);
              }
              return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
            // silent loader failure.
            localIntent1.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", str14);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str14, null);
          return;
        }
        // A missing or empty file name never reaches the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str14, null);
        return;
      }
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = sharedPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          boolean bool = false;
          // The resource ids default to 0 when an extra is absent.
          int i = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
          // A null file name still enables saving here. savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool = true;
          Playlist localPlaylist4;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
                // The expanded playlist keeps the shared playlist's id, title, creator, info,
                // annotation and image. Only the tracks come from the four string arrays.
                localPlaylistBuilder.author = localPlaylist1.author;
                localPlaylistBuilder.link = localPlaylist1.link;
                localPlaylistBuilder.description = localPlaylist1.description;
                localPlaylistBuilder.imageUrl = localPlaylist1.imageUrl;
                localPlaylist4 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist4 = null;
              }
            }
            else
            {
              localPlaylist4 = null;
            }
          }
          else
          {
            localPlaylist4 = null;
          }
          // A cancel during building wins over any playlist the builder returned.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist4 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist4);
            if (localPlaylist4 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced by the expanded one before the broadcast, and a
              // requested save writes that expanded playlist.
              setSharedPlaylist(localPlaylist4);
              localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (bool)
            {
              savePlaylist(localPlaylist4, str3);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is currently shared, and fails with ERROR_SAVING if there
        // is none.
        savePlaylist(getSharedPlaylist(), paramIntent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // This flag is never cleared. Once set, every later request handled by this service instance
      // is treated as cancelled.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

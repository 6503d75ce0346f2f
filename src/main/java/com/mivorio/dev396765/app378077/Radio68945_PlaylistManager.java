/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so other components can read progress
 * through getStatus and the isLoading, isSaving and isExpanding helpers. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static sharedPlaylist, which later
 * EXPAND and SAVE requests read, so those need an earlier successful LOAD or a setSharedPlaylist
 * call. A CANCEL intent takes effect in onStartCommand by flagging the service and cancelling the
 * current loader or expander.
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

public class Radio68945_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; EXPAND and SAVE read it, and LOAD and EXPAND
   * replace it on success.
   */
  private static Playlist sharedPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, so it is volatile;
   * nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Held in fields so onStartCommand and onDestroy can cancel the expansion or load in progress
   * from another thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last value passed to setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio68945_PlaylistManager()
  {
    super("Radio68945_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this extra
   * gets 86400000 ms (24 hours) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.LOAD", null, context, Radio68945_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale or missing, or on
   * an I/O error. On cancel or failure it sets no status, so the LOADING set by onHandleIntent
   * stays in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before load so the time spent reading does not count toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists saved too long ago or in the future.
          long age = now - this.loader.timestamp;
          // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, age exceeds the limit
          // and the result is STALE; a timestamp later than now gives a negative age and is also
          // STALE.
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent stores it as the shared
          // playlist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through the catch blocks; every path without an exception has already
      // returned.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING
   * plus an error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
   * commit() writes synchronously, so once this returns getStatus in other components sees the new
   * value. The enum name is stored so getStatus can parse it back with valueOf.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status, so callers set the status first; null filename or id extras are left
   * out.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.";
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * Reads the persisted value, so it reflects the last setStatus even after the service has
   * stopped. valueOf throws IllegalArgumentException if the stored string matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as saving as well.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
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
    // A loader is left alone while status is SAVING, so a save under way runs on; pending or
    // running loads and expansions are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always puts
        // 0.
        long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Three cancellation sources are checked: the service flag, the loader and the expander.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (newPlaylist != null)
            {
              if (newPlaylist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setSharedPlaylist(newPlaylist);
                broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcast);
              }
              return;
            }
            // Not cancelled but no playlist: status is NOT_FOUND, STALE or ERROR_LOADING, or still
            // LOADING when the loader reported failure.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached for a null or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so a replacement of the shared playlist during the build does not change the
        // playlist being expanded.
        Playlist playlist = sharedPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Ids default to 0; getStringArray throws Resources.NotFoundException for an id that
          // does not resolve, so the intent must carry all four array ids.
          int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
          // A null filename passes this check because "".equals(null) is false; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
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
              // The expanded playlist keeps the original id and title, copies author, link,
              // description and image URL, and takes its tracks from the four resource arrays.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.author = playlist.author;
                builder.link = playlist.link;
                builder.description = playlist.description;
                builder.imageUrl = playlist.imageUrl;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Catches a CANCEL that arrived while the builder was running.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the shared playlist is replaced and PLAYLIST_EXPANDED is
            // broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setSharedPlaylist(expandedPlaylist);
              broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs only after the expanded playlist is broadcast, so listeners get
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, saveFilename);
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
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever shared playlist exists; savePlaylist sets SAVING again and handles a null
        // playlist as an error.
        savePlaylist(getSharedPlaylist(), intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a load
    // or expansion already running on the worker thread. stopSelf leads to onDestroy, which also
    // cancels pending work.
    if ((intent != null) && ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The superclass queues the intent, including CANCEL, which then does nothing in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}

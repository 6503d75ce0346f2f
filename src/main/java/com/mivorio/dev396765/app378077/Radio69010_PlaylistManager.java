/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, can reject it as stale, and publishes it as the static current
 * playlist. An expand rebuilds the current playlist from four string-array resources and can then
 * save it, and a save writes the current playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and in SharedPreferences, and a cancel intent is handled at once on the main
 * thread through the shared loader and builder fields.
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

public class Radio69010_PlaylistManager extends IntentService {
  
  private LocalBroadcastManager broadcaster;
  
  /**
   * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
   * other components can build or match these names.
   */
  private static final String ACTION_PREFIX =
      "com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.";
  
  private static final String ACTION_CANCEL =
      ACTION_PREFIX +
      "action.CANCEL"
      ;
  
  private static final String ACTION_EXPAND =
      ACTION_PREFIX +
      "action.EXPAND"
      ;
  
  private static final String ACTION_LOAD =
      ACTION_PREFIX +
      "action.LOAD"
      ;
  
  private static final String ACTION_SAVE =
      ACTION_PREFIX +
      "action.SAVE"
      ;
  
  /**
   * broadcastError appends "ERROR" to this prefix to form the single error broadcast action.
   */
  private static final String PLAYLIST_STATUS_BROADCAST_PREFIX =
      ACTION_PREFIX +
      "broadcast."
      ;
  
  private static final String BROADCAST_CODE_PLAYLIST_EXPANDED =
      ACTION_PREFIX +
      "broadcast.PLAYLIST_EXPANDED"
      ;

  private static final String BROADCAST_CODE_PLAYLIST_LOADED =
      ACTION_PREFIX +
      "broadcast.PLAYLIST_LOADED"
      ;

  private static final String BROADCAST_CODE_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX +
      "broadcast.PLAYLIST_NOT_LOADED"
      ;

  private static final String BROADCAST_CODE_PLAYLIST_SAVED =
      ACTION_PREFIX +
      "broadcast.PLAYLIST_SAVED"
      ;

  /**
   * Extras use a different prefix from the actions (it has no "Radio69010"), so they must always
   * be read through these constants rather than built from ACTION_PREFIX.
   */
  private static final String EXTRA_PREFIX =
      "com.mivorio.dev396765.app378077.PlaylistManager.extra."
      ;

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX +
      "DESCRIPTIONS_RES_ID"
      ;

  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX +
      "FILENAME"
      ;

  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX +
      "FILES_RES_ID"
      ;

  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX +
      "MAX_AGE_MILLISECS"
      ;

  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX +
      "PLAYLIST_ID"
      ;

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX +
      "SAVE_AFTER_EXPANDING"
      ;

  private static final String EXTRA_STATUS =
      EXTRA_PREFIX +
      "STATUS"
      ;

  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX +
      "TITLES_RES_ID"
      ;

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX +
      "TRACK_TYPES_RES_ID"
      ;
  
  private static final String STATUS_PREFERENCE =
      "STATUS"
      ;
  
  /**
   * Drops the trailing dot, so the preferences file is named
   * "com.mivorio.dev396765.app378077.Radio69010.PlaylistManager".
   */
  private static final String PREFERENCES_NAME = 
      ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  
  /**
   * Static, so it outlives any one service instance; it is set by a successful load or expand and
   * is the input for every expand and save.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Loader for the latest load or save; it is written on the worker thread and read by
   * onStartCommand and onDestroy on the main thread to signal cancellation.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  
  /**
   * Builder for the latest expand, shared with the main thread so that a cancel request can stop
   * it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Set only by a cancel intent; onHandleIntent checks it after a load and before an expand.
   */
  private volatile boolean cancelled;
  
  /**
   * In-memory copy of the last status written by setStatus; broadcasts read their EXTRA_STATUS
   * from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Returns UNKNOWN when no status has been stored yet, and otherwise parses the enum name that
   * setStatus last committed.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    );
    if ((prefs != null) && (prefs.contains(STATUS_PREFERENCE))) {
      String tmp = prefs.getString(
          STATUS_PREFERENCE,
          PlaylistStatus.UNKNOWN.name()
      );
      ret = PlaylistStatus.valueOf(tmp);
    }
    return ret;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving as well.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus tmp = readStatus(context);
    return (tmp == PlaylistStatus.LOADING) || 
        (tmp == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus tmp = readStatus(context);
    return (tmp == PlaylistStatus.SAVING) || 
        (tmp == PlaylistStatus.EXPANDING);
  }
  
  static public String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
      ACTION_LOAD,
      null,
      context, 
      Radio69010_PlaylistManager.class
    );
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
    // extra gets the one-day default in onHandleIntent instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  public Radio69010_PlaylistManager() {
    super("Radio69010_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is in progress its loader is left alone, so destroying the service does not
    // interrupt the write; an expansion is signalled regardless.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        // Ask a load or save that is still running to stop.
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      // Ask an expansion that is still running to stop.
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Returns null on cancellation, failure, staleness or an exception; only the last three set a
   * status, so a loader that fails without throwing leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist ret = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
          return(ret);
        }
        // Example: now = 100000, timestamp = 40000 gives age 60000, which exceeds a maximum of
        // 50000, so the playlist is STALE; a timestamp later than now gives a negative age and is
        // also stale.
        long age = now - playlistFile.timestamp;
        if (
          (maxAgeMillisecs > 0) && (
            (age < 0) || (age > maxAgeMillisecs)
          )
        ) {
          setStatus(PlaylistStatus.STALE);
          return(null);
        }
        ret = playlistFile.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist before onHandleIntent sends the LOADED
        // broadcast.
        AudioService.onPlaylistLoaded(ret);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }    
    }
    return(ret);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 86400000 ms is 24 hours.
      long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 
          86400000L
      );
      // An empty or missing filename is reported as ERROR_LOADING without touching the loader.
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Any of three cancel signals (the service flag, the loader or the builder) turns the result
      // into CANCELLED_LOADING, even if a playlist was read.
      if (cancelled || 
          (playlistFile != null && playlistFile.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else {
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_CODE_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
          }
        } else {
          // The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND
          // or ERROR_LOADING.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_CODE_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcast);
        }
      }
      return;
    }
    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Reads the static field once, so the whole expansion works on one source even if it is
      // replaced meanwhile.
      Playlist source = currentPlaylist;
      if (source != null) {
        String id = source.id;
        // The caller must supply all four array resource ids; they default to 0 when absent and
        // are passed directly to getStringArray.
        int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables saving; a null one passes this test, and savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING,
            false
        );
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else {
          if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistBuilder(source.id, source.title);
              if (expander != null) {
                String[] files = resources.getStringArray(fileResId);
                String[] titles = resources.getStringArray(titleResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] trackTypes = resources.getStringArray(trackTypeResId);
                // The rebuilt playlist keeps the source's shuffle, autoplay and repeat settings.
                expander.shuffleMode = source.shuffleMode;
                expander.autoPlay = source.autoPlay;
                expander.repeatMode = source.repeatMode;
                playlist = expander.addTracks(
                  files, 
                  titles, 
                  descriptions, 
                  trackTypes
                ).build();
              }
            }
          }
        }
        // A cancel that arrives while tracks are added or built discards the result, so neither
        // AudioService nor currentPlaylist sees it.
        if ((expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_CODE_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
          }
          // The save runs only after the EXPANDED broadcast, so receivers get that broadcast
          // before any SAVED or error broadcast from the save.
          if (saveAfter) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      // Reached only when there is no current playlist to expand, so the error carries neither a
      // filename nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(action)) {
      // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(
        currentPlaylist, 
        intent.getStringExtra(EXTRA_FILENAME)
      );
      return;
    }
    if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may be busy on the worker, which is why the
    // flag and the signalled objects are volatile fields.
    if ((intent != null) && 
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // Ask a running load or save to stop.
      if (playlistFile != null) { 
        playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      // Ask a running expansion to stop.
      if (expander != null) { 
        expander.cancel();
      }
      stopSelf();
    } 
    // The cancel intent is still passed on and queued; onHandleIntent takes no action for it when
    // it reaches it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit() writes synchronously, so a readStatus call made right after this returns the new
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    );
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS_PREFERENCE, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Publishes SAVING before the write, so readStatus and isSaving report it while the file is
   * written.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this, filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_CODE_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }  

  /**
   * Reads the status field for EXTRA_STATUS, so callers must call setStatus before this to report
   * the right cause.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_STATUS_BROADCAST_PREFIX + "ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) { 
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }  
}

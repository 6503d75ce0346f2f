/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the branch from the intent action and reporting each outcome as a local
 * broadcast under ACTION_PREFIX. The loaded or expanded playlist lives in the static
 * currentPlaylist, so expand and save act on whatever an earlier load, expand or
 * setCurrentPlaylist left there. Each status change goes into a volatile field and into
 * SharedPreferences, which the static readStatus helpers query without an instance. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the loader and builder
 * that the worker checks after its long steps.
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

public class Radio69022_PlaylistManager extends IntentService {

  /**
   * Static final strings that specify actions/broadcasts.
   */
  final static String ACTION_PREFIX = 
      "com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.";
  final static String ACTION_LOAD = 
      ACTION_PREFIX + "action.LOAD";
  final static String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  final static String ACTION_SAVE = 
      ACTION_PREFIX + "action.SAVE";
  final static String ACTION_CANCEL = 
      ACTION_PREFIX + "action.CANCEL";
  final static String ACTION_PLAYLIST_LOADED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  final static String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  final static String ACTION_PLAYLIST_SAVED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  final static String ACTION_PLAYLIST_ERROR = 
      ACTION_PREFIX + "broadcast.ERROR";
  final static String ACTION_PLAYLIST_NOT_LOADED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Static so it outlives each service instance and can be read through getCurrentPlaylist; it is
   * replaced only after a successful load or expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
   * setStatus also persists it for readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the most recent load or save so that cancel and onDestroy, running on the
   * main thread, can mark it CANCELLED.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set by a cancel intent and not cleared afterwards, so on this instance later load and expand
   * intents also end in their CANCELLED status.
   */
  private volatile boolean cancelled;

  /**
   * Creates the service; the name is used for the worker thread.
   */
  public Radio69022_PlaylistManager() {
    super("Radio69022_PlaylistManager");
  }
  
  /**
   * Static method to create an Intent for ACTION_LOAD.
   * 
   * @param filename filename of the playlist file to load.
   * @return An Intent configured for launching this service to load the
   * specified filename.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio69022_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Handles the load, expand, save and cancel actions.
   *
   * @param intent The Intent that specifies the work to be performed and the parameters for the work.
   */

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    
    if (intent != null) {
      action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename =
            intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
        // Without the extra the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
        // createLoadIntent always passes 0, which turns the staleness check off.
        long maxAgeMS = 
            intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        // A null filename gives an error broadcast with no FILENAME extra; an empty one is passed
        // along as the empty string.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // loadPlaylist leaves its outcome in status and returns a playlist only on the path that
        // sets FRESH.
        Playlist playlist = loadPlaylist(filename, maxAgeMS);

        // Cancellation is checked only once the load has finished, so a playlist read while a
        // cancel arrived is discarded and currentPlaylist keeps its old value.
        if (cancelled ||
            (playlistFile != null && playlistFile.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          
          // Tell listeners that the playlist has been loaded
          if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
        else {
          // The STATUS extra carries what loadPlaylist last set, letting receivers tell a stale
          // file from a missing or unreadable one.
          Intent localIntent = new Intent();
          localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(localIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        boolean saveAfter = false;
        Playlist oldPlaylist = null;
        Playlist newPlaylist = null;
        
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works on the playlist already held in currentPlaylist, so a load or
        // setCurrentPlaylist has to come first; with none, the error broadcast has neither
        // filename nor id.
        oldPlaylist = currentPlaylist;
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = oldPlaylist.id;
        // Each of the four ids must name a string-array resource: getStringArray throws
        // Resources.NotFoundException for an unknown id, including the default 0.
        int filesResId =
            intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId =
            intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = 
            intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId =
            intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = 
            intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");

        // A null filename passes this test, so saveAfter can be true and the later savePlaylist
        // call then reports ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfter = 
              intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        }
        else if (oldPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The builder keeps the old id and title, copies author, category and imageUrl, and
            // takes tracks from the four parallel arrays; it is kept in the field so
            // onStartCommand can cancel it mid-build, which the check after this block detects.
            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              playlistExpander.author = oldPlaylist.author;
              playlistExpander.category = oldPlaylist.category;
              playlistExpander.imageUrl = oldPlaylist.imageUrl;
              newPlaylist =
                  playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(newPlaylist);
          
          if (newPlaylist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
          
          // savePlaylist sends its own SAVED or ERROR broadcast, moving status from EXPANDED
          // through SAVING.
          if (saveAfter) {
            savePlaylist(newPlaylist, filename);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        String filename = null;
        Playlist playlist = null;
        
        setStatus(PlaylistStatus.SAVING);

        filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
        
        // Save always writes currentPlaylist; the intent supplies only the target filename, and a
        // missing playlist or filename ends in ERROR_SAVING.
        playlist = currentPlaylist;

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been stored. valueOf accepts only
   * enum names, which are all that setStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus answer = PlaylistStatus.UNKNOWN;
    SharedPreferences settings =
        context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager", Context.MODE_PRIVATE);
    String statusStr;
    // Reads the same preferences file and STATUS key that setStatus writes, so the answer reflects
    // the last status written by any instance of the service.
    if (settings != null && settings.contains("STATUS")) {
      statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      answer = PlaylistStatus.valueOf(statusStr);
    }
    return answer;
  }
  
  /**
   * Returns a string that is used as a prefix to prepend to broadcast actions
   * indicating the success or failure or long-running operations such as
   * loading, expanding, or saving a playlist.
   * 
   * @return The prefix for broadcast actions of this service.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Replaces the shared playlist directly, with no status change and no broadcast, giving expand
   * and save something to work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which takes
   * intents one by one, so a cancel can reach a load or expansion already in progress; the intent
   * is still passed to super, which queues it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String intentAction = intent.getAction();
      if (ACTION_CANCEL.equals(intentAction)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    Playlist playlist = null;
    
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null) {
      return null;
    }
    
    try {
      long now = System.currentTimeMillis();

      playlistFile.load(this, filename);
      
      if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
        return playlist;
      }
      
      long loadTimeMilliSecs = playlistFile.timestamp;
      // Age is now minus the loader's timestamp, in ms; with a limit of 86,400,000, a file stamped
      // 90,000,000 ms earlier is STALE, and so is one stamped in the future, which gives a
      // negative age.
      long ageMilliSecs = now - loadTimeMilliSecs;
      if (maxAgeMilliSeconds > 0L &&
          (ageMilliSecs < 0L ||
          ageMilliSecs > maxAgeMilliSeconds)
         ) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      playlist = playlistFile.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

      // AudioService hears of the playlist here, before onHandleIntent stores it in
      // currentPlaylist and broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
      
    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    
    // The saving loader replaces any earlier loader in playlistFile, so a cancel now targets this
    // save, while onDestroy leaves it alone as long as status is SAVING.
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null) {
      return;
    }
    
    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_PLAYLIST_SAVED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(localIntent);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously on the worker thread, so readStatus sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    SharedPreferences settings = 
        this.getSharedPreferences("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = null;
    if (settings != null) {
      editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is taken from the field at call time, so every caller sets the error status
   * before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, not the field, so they work from any context without
   * a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Created before any intent is handled; every broadcast in this class goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Only a loader that is pending or running is marked cancelled, and not while status is
    // SAVING, so a save underway is not flagged.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
}

package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Asynchronous service to manage Playlist loading and saving, to keep potentially lengthy file access
 * operations off the UI thread (to reduce the potential for ANR messages).</p>
 * <p/>
 * Applications send intents with action codes
 * <ul>
 * <li>LOAD to load a Playlist from a file, with data specifying the file path and an optional age window</li>
 * <li>SAVE to save the current Playlist to a file, with data specifying the file path to save it to</li>
 * <li>EXPAND to expand the current Playlist from resource arrays, optionally saving it afterwards</li>
 * <li>CANCEL to cancel any loading/expanding that is in progress (also remembers this state so that any loading after will also be cancelled)</li>
 * </ul>
 * </p>
 *
 */
public class Radio69001_PlaylistManager extends IntentService
{
  // Unique prefix to differentiate our intent actions
  public static String getActionPrefix()
  {
    // The ACTION_ and BROADCAST_ constants below start with this prefix. The EXTRA_ constants and
    // PREFS_NAME use a different prefix, so they will not match it.
    return "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.";
  }

  // For intent actions received when using this service
  private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.action.CANCEL";
  
  // For broadcast intents when playlist loading/expanding/saving is complete  
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager.broadcast.ERROR";

  // Extras associated with above broadcast actions
  private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"; 
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

  // EXPAND extras
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // LOAD extras
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Status values for preferences
  private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio69001.PlaylistManager";
  /**
   * The value is stored as PlaylistStatus.name() and read back with valueOf() in getStatus().
   * Renaming an enum constant makes an old stored value throw when it is read.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Convenience method for creating an Intent to load the specified filename.
   * <p>Note: MAX_AGE is set to 0 - do not restrict the age of the file to load.</p>
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // The explicit component sends this intent only to this service. The action selects the branch
    // taken in onHandleIntent().
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio69001_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns the age check off, because loadPlaylist() tests the age only when the limit is
    // above 0. Without this extra, onHandleIntent() uses a default of one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Obtain the named playlist file and pass its contents to the AudioService.
   * <p>If the playlist file is successfully loaded, return the Playlist object - otherwise, return null.</p> 
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
  {
    // Stays null when the file is stale, missing, unreadable, failed or cancelled.
    Playlist loadedPlaylist = null;

    // A fresh loader is made for every load. It is kept in a field so that onStartCommand() and
    // onDestroy() can cancel it from the main thread.
    playlistLoader = new Playlist.PlaylistLoader(); 
    if (playlistLoader != null)
    {
      try
      {
        // Check the date stamp of this file against the allowed age
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          // There was no error loading the playlist; is it too old to use?
          boolean isDateStampInvalid = ((now - playlistLoader.timestamp) > maxAgeMillisecs);
          // A limit of 0 or less accepts any age. A timestamp in the future counts as stale only
          // when a limit applies.
          if ((maxAgeMillisecs > 0) &&
              ((now < playlistLoader.timestamp) || isDateStampInvalid))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Playlist is fresh and ready to use. Return it.
            loadedPlaylist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent() checks for cancellation. A cancel that
            // arrives after the load still reaches AudioService with this playlist.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }//if..else
        }//if
      }//try
      catch (FileNotFoundException fnfe)
      {
        // This catch must stay before IOException, because FileNotFoundException is a subclass of
        // it and would otherwise be caught there.
        setStatus(PlaylistStatus.NOT_FOUND);
      }//catch
      catch (IOException ioex)
      {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }//catch
    }//if

    return loadedPlaylist;
  }
  
  /**
   * Return the current status
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Stays UNKNOWN until setStatus() has stored a value.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
      {
        // valueOf() throws if the stored text is not the name of a constant.
        status = PlaylistStatus.valueOf(
            prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }//if
    }//if
    return status;
  }
  
  // Storage for the currently-loaded / loading / saving playlists and their state data,
  // using 'volatile' to force synchronisation of these between threads.
  private static Playlist currentPlaylist;
  /**
   * volatile because onStartCommand() and onDestroy() run on the main thread, while
   * onHandleIntent() runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Nothing resets this flag. Once a CANCEL arrives, every later LOAD or EXPAND handled by this
   * instance is treated as cancelled. A new instance starts at false.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager localBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Standard constructor for an IntentService
   */
  public Radio69001_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent().
    super("Radio69001_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast from this service goes only to receivers inside this app's process.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Terminate anything that was in progress
    if (status != PlaylistStatus.SAVING)
    {
      if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }//if
    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();

    // Tidy up
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // If nothing was received, just exit
    if (intent == null)
      return;

    // Grab the load/save action from the passed intent
    String action = intent.getAction();

    // IntentService handles intents one at a time on a single worker thread, in the order they
    // arrive.
    if (ACTION_LOAD.equals(action))
    {
      // Set status saying that we're loading
      setStatus(PlaylistStatus.LOADING);

      // Grab the filename and check it's valid
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of one day applies only when the extra is absent.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      // Both null and empty names are rejected. A null name is left out of the error broadcast.
      if ((filename == null) || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }//if

      // Now try to load that file. If the load was successful, we'll have the freshly-loaded Playlist, otherwise we'll have null
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

      // Check whether or not we've been cancelled
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }//if
      else 
      {      
        // Tell the world whether or not we successfully loaded the Playlist
        if (null == loadedPlaylist)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status that loadPlaylist() left, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }//if
        else 
        {
          if (loadedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only by a load that succeeded and was not cancelled.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }//if
        }//if
      }//if..else
    }//if
    else if (ACTION_EXPAND.equals(action))
    {
      // Set status saying that we're expanding
      setStatus(PlaylistStatus.EXPANDING);

      // Get the current playlist; without one there is nothing to expand
      Playlist originalPlaylist = Radio69001_PlaylistManager.currentPlaylist;
      if (originalPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }//if
      Playlist expandedPlaylist = null;
      String originalPlaylistId = originalPlaylist.id;

      // Get resource IDs for the expansion arrays, or 0 if they're not present
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      // Similarly, get the filename and the 'save after expanding' flag
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Only an empty name turns saving off. A null name leaves the flag set, and savePlaylist()
      // then reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // Now try to expand that Playlist. If it was successful we'll have the freshly-expanded Playlist, otherwise we'll have null
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      }//if
      else if (originalPlaylist != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          // Create a new PlaylistBuilder based on the current playlist
          playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
          if (playlistExpander != null)
          {
            // Load expansion arrays from their resources, copy the playlist settings,
            // and perform the expansion creating a new Playlist
            String[] urls = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // Settings are carried over from the original so the expanded playlist keeps them.
            playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
            playlistExpander.imageUrl = originalPlaylist.imageUrl;
            playlistExpander.repeatMode = originalPlaylist.repeatMode;
            expandedPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
          }//if
        }//if
      }//if..else

      // Check whether or not we've been cancelled while expanding
      if (playlistExpander != null && playlistExpander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);
      }//if
      else 
      {
        // (Only) if we successfully expanded the Playlist, tell the world about it
        // Also grab the expanded version of the playlist
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the save below, so a later SAVE intent also uses the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }//if

          // ALSO, if we were asked to do so, save the expanded Playlist
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }//if
        else
        {
          // Tell the world that there was an error expanding the playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }//if
      }//if..else
    }//if
    else if (ACTION_SAVE.equals(action))
    {
      // Set status saying that we're saving
      setStatus(PlaylistStatus.SAVING);

      // Try to save the current playlist (if there is one currently) using the supplied filename
      Playlist originalPlaylist = Radio69001_PlaylistManager.currentPlaylist;
      // If there is no current playlist or no filename, savePlaylist() broadcasts ERROR_SAVING.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(originalPlaylist, filename);
    }//if
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancellation is handled in onStartCommand
    }//if
  }//onHandleIntent
  
  /**
   * Helper method to run on a background thread and save the specified Playlist to the specified file
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // First make sure that everything is valid for performing the save 
    boolean saveOk = true;
    // A missing playlist or filename skips the save and reports ERROR_SAVING below.
    if ((playlist == null) || (filename == null) || "".equals(filename))
      saveOk = false;
    if (saveOk)
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in playlistLoader, the field that onStartCommand() cancels. onDestroy() leaves it
      // alone while the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;
    }//if

    // Performing the actual save itself
    if (saveOk)
    {
      try
      {
        playlistLoader.save(this, filename);
        // SAVED is set only after save() returns without throwing.
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
      }//try
      catch (IOException ioex)
      {
        ioex.printStackTrace();
        saveOk = false;
      }//catch
    }//if
    
    // Now report how the save operation completed (if it did not work, broadcast a suitable message)
    if (!saveOk)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }//if
  }//savePlaylist
  
  /**
   * Set the current status to the specified value, and store it in the shared preferences
   */
  private void setStatus(PlaylistStatus status)
  {
    // The field is set first, because broadcastError() reads it for EXTRA_STATUS.
    this.status = status;
    
    // Save in shared preferences so that anyone else can get at the load/save states
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        // commit() writes synchronously. That is acceptable here because setStatus() is called
        // from the worker thread.
        editor.commit();
      }//if
    }//if
  }//setStatus
  
  /**
   * A central, consistent location for broadcasting details of an error during playlist load/save/expand
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every caller sets the status before calling this method, so this reports the current error
    // state.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    // Null values are left out, so receivers get no extra for them.
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }//broadcastError

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Check whether this is a cancellation
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      // onStartCommand() runs on the main thread as soon as the intent arrives. The cancel
      // therefore reaches a load or expansion that is blocking the worker thread.
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      // Stopping the service also runs onDestroy(), which cancels any loader or expander that is
      // still running.
      stopSelf();
    }//if

    // super queues every intent, including CANCEL, for onHandleIntent().
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Return the current Playlist (or null if there isn't one)
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }//getCurrentPlaylist

  /**
   * Set the current Playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }//setCurrentPlaylist

  /**
   * Return true if expanding the playlist
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the stored status, which reflects the last setStatus() from any instance.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }//isExpanding

  /**
   * Return true if loading or expanding the playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }//isLoadingOrExpanding

  /**
   * Return true if saving or expanding the playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }//isSavingOrExpanding

}//Radio69001_PlaylistManager

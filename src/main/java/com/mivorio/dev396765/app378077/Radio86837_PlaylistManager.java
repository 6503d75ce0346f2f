/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file with an optional
 * age limit, expanding the current playlist with tracks read from string-array resources, and
 * saving it back to a file. Each job records its progress as a PlaylistStatus that setStatus
 * writes to shared preferences, so the static helpers such as isLoading can read it from any
 * context without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field that later
 * expand and save jobs read, so a load or setCurrentPlaylist must come first. A cancel intent is
 * handled in onStartCommand on the main thread, where it flags the loader and builder that the
 * worker checks.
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

/*
 * usage:
 * startService(Radio86837_PlaylistManager.createLoadIntent(context, playlistFilename));
 */
public class Radio86837_PlaylistManager extends IntentService {
   /**
    * Broadcast and action names both start with this string, and getActionPrefix exposes it so
    * receivers can match it.
    */
   private static final String broadcastActionPrefix = "com.mivorio.dev396765.app378077.Radio86837.PlaylistManager.";
   public static final String SETTINGS_NAME = "com.mivorio.dev396765.app378077.Radio86837.PlaylistManager";
   public static final String BROADCAST_NOT_LOADED = broadcastActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_ERROR = broadcastActionPrefix + "broadcast.ERROR";
   public static final String BROADCAST_LOADED = broadcastActionPrefix + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_EXPANDED = broadcastActionPrefix + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_SAVED = broadcastActionPrefix + "broadcast.PLAYLIST_SAVED";
   public static final String PREFS_PLAYLIST_STATUS = "STATUS";
   public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
   private static final String ACTION_LOAD = broadcastActionPrefix + "action.LOAD";
   private static final String ACTION_SAVE = broadcastActionPrefix + "action.SAVE";
   private static final String ACTION_EXPAND = broadcastActionPrefix + "action.EXPAND";
   public static final String ACTION_CANCEL = broadcastActionPrefix + "action.CANCEL";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Static, so it outlives one service run: a successful load or expand replaces it,
    * setCurrentPlaylist can set it from outside, and ACTION_EXPAND and ACTION_SAVE read it.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
    * main thread, read them to cancel the loader and builder.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   /**
    * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
    * them for receivers to get the right status.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by a cancel intent in onStartCommand and never reset, so every later job on the same
    * instance also sees it.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   
   /**
    * The name passed to super names the IntentService worker thread.
    */
   public Radio86837_PlaylistManager() {
      super("Radio86837_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }
   
   /**
    * The max age of 0 makes loadPlaylist skip the staleness check; an intent without that extra
    * would get the 24-hour default in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio86837_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
      return intent;
   }

   /**
    * Returns the parsed playlist, or null when the load is cancelled, fails, is stale, or throws;
    * in the stale, not-found and I/O error cases it also records the matching status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null) {
         try {
            // Taken before loading, so the age is measured from the start of the job rather than
            // its end.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
               return playlist;
            }
            long age = now - playlistLoader.timestamp;
            // Example: with the 24-hour limit of 86,400,000 ms, a file stamped 25 hours earlier
            // has age 90,000,000 and is stale; a stamp later than now gives a negative age and is
            // stale too. A limit of 0 or less skips the check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }

            // AudioService learns of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts BROADCAST_LOADED.
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the status last persisted by setStatus, falling back to UNKNOWN when nothing is stored;
    * any context works, so other components can query a job without binding to the service.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return broadcastActionPrefix;
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
    * before anything is written; otherwise a loader wrapping the playlist writes it and
    * BROADCAST_SAVED goes out with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
         return;
      }
      
      try {
         playlistLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(BROADCAST_SAVED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(broadcastIntent);
      } catch (IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Updates the in-memory status and persists its enum name; commit writes synchronously, so a
    * readStatus call from another component right after sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_PLAYLIST_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends BROADCAST_ERROR with the current status name, adding filename and playlist id only when
    * they are non-null so receivers can tell which are present.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Both isLoading and isSaving treat EXPANDING as in progress; an expand job can go on to save
    * when SAVE_AFTER_EXPANDING is set.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus progress = readStatus(context);
      return (progress == PlaylistStatus.LOADING || progress == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus progress = readStatus(context);
      return (progress == PlaylistStatus.SAVING || progress == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast sent from the worker thread uses this manager, and onHandleIntent only
      // runs after onCreate.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A loader left pending or running is marked cancelled unless a save is in progress, so a
      // save's loader is left alone; a pending or running builder is cancelled either way.
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
         playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      
      String action = intent.getAction();
      // A null or empty filename fails at once with ERROR_LOADING before any file access.
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         Playlist playlist = loadPlaylist(filename, maxAgeMillis);
         // A cancel is checked before the result, so a playlist read just before the cancel is
         // dropped and CANCELLED_LOADING is reported instead.
         if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         // BROADCAST_NOT_LOADED carries the status loadPlaylist left, such as STALE or NOT_FOUND,
         // so receivers can tell why.
         if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
         }

         if (playlist != null) {
            // broadcast success
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
         }

         return;
      }

      if (ACTION_EXPAND.equals(action)) {
         boolean save = false;
         Playlist newPlaylist = null;
         setStatus(PlaylistStatus.EXPANDING);
         // This local shadows the static field; the success path writes the static one through the
         // class name.
         Playlist currentPlaylist = getCurrentPlaylist();
         if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         String currentPlaylistId = currentPlaylist.id;
         int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename passes this test, so the save flag is still read; savePlaylist then
         // rejects the null name with ERROR_SAVING.
         if (!"".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         }

         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
         } else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
               // The builder keeps the current playlist's id, title, description, image URL,
               // author and category, and takes its tracks from the four string arrays.
               playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
               if (playlistExpander != null) {
                  String[] filenames = resources.getStringArray(filesResID);
                  String[] titles = resources.getStringArray(titlesResID);
                  String[] descriptions = resources.getStringArray(descriptionsResID);
                  String[] trackTypes = resources.getStringArray(trackTypesResID);
                  playlistExpander.description = currentPlaylist.description;
                  playlistExpander.imageUrl = currentPlaylist.imageUrl;
                  playlistExpander.author = currentPlaylist.author;
                  playlistExpander.category = currentPlaylist.category;
                  newPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
               }
            }
         }

         // A cancel that lands while tracks are being added makes the builder report cancelled,
         // and the built result is discarded.
         if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
         }

         // On success AudioService is told first, then the new playlist replaces the static one
         // and BROADCAST_EXPANDED goes out; the optional save runs last, so a save failure leaves
         // the expansion in place.
         if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_EXPANDED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               Radio86837_PlaylistManager.currentPlaylist = newPlaylist;
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            if (save) {
               savePlaylist(newPlaylist, filename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
         }

         return;
      }

      if (ACTION_SAVE.equals(action)) {
         // Saves whatever playlist is held statically; savePlaylist reports ERROR_SAVING if none
         // is set.
         setStatus(PlaylistStatus.SAVING);        
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(currentPlaylist, filename);
         return;
      }
      
      // The cancel work was already done in onStartCommand when this intent arrived, so the queued
      // copy needs nothing.
      if (ACTION_CANCEL.equals(action)) {
         return;
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int start) {
      // Runs on the main thread before the intent is queued, so a cancel reaches a job the worker
      // is still running; the flags set here are what that job checks after loading or building,
      // and stopSelf then leads to onDestroy.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
         if (playlistExpander != null) {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, start);
   }
}

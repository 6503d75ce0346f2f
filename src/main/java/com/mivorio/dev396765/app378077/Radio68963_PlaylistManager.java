/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome to in-app receivers through LocalBroadcastManager. A LOAD reads a playlist file, can
 * reject it as stale, and keeps the result in a static field. EXPAND then rebuilds that playlist
 * with tracks taken from string-array resources and can save it straight afterwards, while SAVE
 * writes out whatever the field holds. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through the static getStatus
 * and is* helpers, and broadcasts carry the status name. CANCEL intents are caught in
 * onStartCommand on the main thread so they can stop work already running on the worker thread.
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

public class Radio68963_PlaylistManager extends IntentService {
	/**
	 * Intent extra keys shared by request and broadcast intents, plus the one-day default maximum
	 * age used when a LOAD intent carries no age extra.
	 */
	private static class Extra {
		private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/**
		 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
		 */
		private static final long DAY_MILLISECS = 1000L * 60L * 60L * 24L;
	}
	
	/**
	 * Request actions are matched as PREFIX + LOAD, EXPAND, SAVE or CANCEL, while broadcast
	 * actions already include PREFIX + "broadcast.", so receivers can filter on that.
	 */
	private static class IntentAction {
		private static final String PREFIX = "com.mivorio.dev396765.app378077.Radio68963.PlaylistManager.";
		private static final String BROADCAST = PREFIX + "broadcast.";
		private static final String LOAD = "action.LOAD";
    private static final String EXPAND = "action.EXPAND";
		private static final String ERROR = BROADCAST + "ERROR";
		private static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
		private static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
		private static final String SAVE = "action.SAVE";
    private static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String CANCEL = "action.CANCEL";
  }
	
	private static final String PREFS_FILENAME = "com.mivorio.dev396765.app378077.Radio68963.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";
	
	/**
	 * Written from the worker thread and read from the main thread in onDestroy, hence volatile;
	 * broadcastError sends this value, so it must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load or the one made for saving; onStartCommand and
	 * onDestroy mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handlers.
   */
  private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives a service instance; LOAD stores its result here, EXPAND
	 * reads and replaces it, SAVE writes it out, and other classes reach it through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio68963_PlaylistManager() {
		super("Radio68963_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD request for this service; a max age of 0 turns the staleness check
	 * off, whereas an intent without the extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(IntentAction.PREFIX + IntentAction.LOAD, null, context, Radio68963_PlaylistManager.class);
		intent.putExtra(Extra.EXTRA_FILENAME, filename);
		intent.putExtra(Extra.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when the load is cancelled, fails, is
	 * stale, or the file is missing or unreadable; the stale, missing and unreadable cases also
	 * set a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus error = null;
		//Load the playlist
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so time spent loading is not counted in the age.
				long systemTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Here the status stays LOADING, and onHandleIntent decides between
				// CANCELLED_LOADING and a not-loaded broadcast.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return playlist;
				long age = systemTime - playlistFile.timestamp;
				// With maxAge 0 any age is accepted. Example: with maxAge one day (86,400,000) a
				// file stamped 90,000,000 ms before systemTime is stale, and a timestamp in the
				// future (negative age) is stale too.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (error != null) setStatus(error);
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so callers outside the service can see it, and
	 * gives UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFKEY_STATUS)) {
				String statusString = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Cancel any loading or expanding process
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
        // While saving, playlistFile is the writer made in savePlaylist, so it is left alone; the
        // loader is cancelled by setting its state directly, the builder through its cancel
        // method.
        if (playlistFile.isPending() || playlistFile.isRunning()) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so an EXPAND
	 * or SAVE queued after a LOAD sees the playlist that LOAD stored.
	 */
	@Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((IntentAction.PREFIX + IntentAction.LOAD).equals(action)) {
        //Load the playlist
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
        // Without the max-age extra, a cached file older than one day is refused as STALE.
        long maxAge = intent.getLongExtra(Extra.EXTRA_MAX_AGE_MILLISECS, Extra.DAY_MILLISECS);
        Playlist playlist = null;
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if ((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          //Check for cancellation or error
          if (cancelled ||
          			((playlistFile != null) && playlistFile.isCancelled()) ||
          			((playlistBuilder != null) && playlistBuilder.isCancelled())) {
          	// Cancellation wins even if a playlist was read, so nothing is stored or announced as
          	// loaded.
          	setStatus(PlaylistStatus.CANCELLED_LOADING);
          	broadcastError(filename, null);
          } else if (playlist == null) {
            //Broadcast a message saying the playlist couldn't be loaded
            Intent callback = new Intent();
            callback.setAction(IntentAction.PLAYLIST_NOT_LOADED);
            callback.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
            // when the loader stopped on failure without throwing.
            callback.putExtra(Extra.EXTRA_STATUS, status.name());
            callback.putExtra(Extra.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(callback);
          } else {
          	//Broadcast a message saying the playlist has loaded
            if (playlist != null) {
            	Intent callback = new Intent();
            	callback.setAction(IntentAction.PLAYLIST_LOADED);
            	callback.addCategory(Intent.CATEGORY_DEFAULT);
            	// Stored before sending, so receivers that call getLoadedPlaylist already get it.
            	loadedPlaylist = playlist;
            	callback.putExtra(Extra.EXTRA_FILENAME, filename);
            	callback.putExtra(Extra.EXTRA_PLAYLIST_ID, playlist.id);
            	broadcastManager.sendBroadcast(callback);
            }
          }
        } else {
        	setStatus(PlaylistStatus.ERROR_LOADING);
        	broadcastError(filename, null);
        }
      } else if ((IntentAction.PREFIX + IntentAction.EXPAND).equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
      	Playlist playlist = loadedPlaylist;
      	// Kept before building so that error broadcasts can still name the source playlist.
      	String playlistId = (playlist != null) ? playlist.id : null;
      	if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
      	} else {
      		//Expand the playlist
      		int filesResId = intent.getIntExtra(Extra.EXTRA_FILES_RES_ID, 0);
      		// A missing resource id extra reads as 0, which Resources.getStringArray rejects with
      		// a Resources.NotFoundException.
      		int titlesResId = intent.getIntExtra(Extra.EXTRA_TITLES_RES_ID, 0);
      		int descriptionsResId = intent.getIntExtra(Extra.EXTRA_DESCRIPTIONS_RES_ID, 0);
      		int trackTypesResId = intent.getIntExtra(Extra.EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
          // Saving afterwards is off for an empty filename; a null filename still follows the
          // extra and then ends in ERROR_SAVING inside savePlaylist.
          boolean expandedPlaylistSaved = (("".equals(filename)) ? false :
          			intent.getBooleanExtra(Extra.EXTRA_SAVE_AFTER_EXPANDING, false));
      		Resources res = getResources();
      		Playlist expandedPlaylist = null;
      		// Catches a cancel that arrived before building began; a cancel during building is
      		// caught by playlistBuilder.isCancelled() below.
      		if (cancelled) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlist.id);
	          return;
      		} else if (playlist == null) {
          } else if (res != null) {
          	// The expanded playlist keeps the source's id, title, description, settings, options
          	// and extras, and its tracks come from four parallel string arrays read from
          	// resources.
          	playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
          	if (playlistBuilder != null) {
  	        	String[] files = res.getStringArray(filesResId);
  	          String[] titles = res.getStringArray(titlesResId);
  	          String[] descriptions = res.getStringArray(descriptionsResId);
  	          String[] trackType = res.getStringArray(trackTypesResId);
  	          playlistBuilder.description = playlist.description;
  	          playlistBuilder.settings = playlist.settings;
  	          playlistBuilder.options = playlist.options;
  	          playlistBuilder.extras = playlist.extras;
  	          expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackType).build();
          	}
          }
          //Check for cancellation or error
          if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
          	// Cancellation is checked before the null result, so a cancelled build reports
          	// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
          	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          	broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) {
          	setStatus(PlaylistStatus.ERROR_EXPANDING);
          	broadcastError(null, playlistId);
          } else {
          	setStatus(PlaylistStatus.EXPANDED);
          	// AudioService gets the expanded playlist before it replaces loadedPlaylist and the
          	// broadcast is sent.
          	AudioService.onPlaylistExpanded(expandedPlaylist);
          	if (expandedPlaylist != null) {
          		Intent callback = new Intent();
          		callback.setAction(IntentAction.PLAYLIST_EXPANDED);
          		callback.addCategory(Intent.CATEGORY_DEFAULT);
          		loadedPlaylist = expandedPlaylist;
          		callback.putExtra(Extra.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          		broadcastManager.sendBroadcast(callback);
          	}
          	//Save the playlist?
          	if (expandedPlaylistSaved) savePlaylist(expandedPlaylist, filename);
          }
      	}
      } else if ((IntentAction.PREFIX + IntentAction.SAVE).equals(action)) {
      	//Save the currently loaded playlist
      	setStatus(PlaylistStatus.SAVING);
      	// Saves whatever loadedPlaylist holds now, which may be the expanded version; null leads
      	// to ERROR_SAVING.
      	Playlist playlist = loadedPlaylist;
      	String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
      	savePlaylist(playlist, filename);
      } else if ((IntentAction.PREFIX + IntentAction.CANCEL).equals(action)) {
      	//Cancelling is handled in onStartCommand
      }
    }
  }
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * can flag and stop work the worker thread is still doing; super still queues the CANCEL
	 * intent, and onHandleIntent does nothing with it.
	 */
	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((IntentAction.PREFIX + IntentAction.CANCEL).equals(intent.getAction())) {
				cancelled = true;
				//Cancel the background processing
				if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    }
		    if (playlistBuilder != null) {
		    	playlistBuilder.cancel();
		    }
		    // Stopping the service leads to onDestroy, which cancels anything still pending or
		    // running.
		    stopSelf();
			}
		}
	  return super.onStartCommand(intent, flags, startId);
  }

	private void setStatus(PlaylistStatus status) {
		//The status is also stored in a preference so it can be read from other components
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFKEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, adding filename and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent callback = new Intent();
  	callback.setAction(IntentAction.ERROR);
  	callback.addCategory(Intent.CATEGORY_DEFAULT);
  	callback.putExtra(Extra.EXTRA_STATUS, status.name());
  	if (filename != null) callback.putExtra(Extra.EXTRA_FILENAME, filename);
  	if (playlistId != null) callback.putExtra(Extra.EXTRA_PLAYLIST_ID, playlistId);
  	broadcastManager.sendBroadcast(callback);
	}
	
	/**
	 * Every failure here, whether a null playlist, a null or empty filename, or an IOException
	 * from save, ends in ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
  	//Save the playlist
  	boolean saved = false;
  	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
  		setStatus(PlaylistStatus.SAVING);
      //Build the file
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
      	try {
					playlistFile.save(this, filename);
					// Set only after save returns without throwing, so the error path below runs
					// for every IOException.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					//Broadcast that the playlist has been saved
					Intent serviceCallback = new Intent();
	        serviceCallback.setAction(IntentAction.PLAYLIST_SAVED);
	        serviceCallback.addCategory(Intent.CATEGORY_DEFAULT);
				  serviceCallback.putExtra(Extra.EXTRA_FILENAME, filename);
				  broadcastManager.sendBroadcast(serviceCallback);
				} catch (IOException e) {
					e.printStackTrace();
				}
      }
  	}
  	if (!saved) {
  		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
  	}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Lets receivers build or match this service's action strings.
	 */
	public static String getActionPrefix() {
    return IntentAction.PREFIX;
  }
}

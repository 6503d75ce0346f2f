/*
 * Runs playlist work on one background worker thread: loading a saved playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file.
 * onHandleIntent picks the step from the intent action. Each step records its progress in a status
 * that is committed to SharedPreferences, so other components can query it through the static
 * helpers, and ends with a local broadcast. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save intents read. A cancel request is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

public class Radio68955_PlaylistManager extends IntentService {
	/**
	 * Intent and broadcast actions use this prefix, and getPrefix exposes it so receivers can
	 * build names such as prefix + "broadcast.PLAYLIST_LOADED"; extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 3,600,000 ms per hour, so DAY_MILLISECS is 86,400,000.
	 */
	private static final long HOUR_MILLISECS        = 1 * 60 * 60 * 1000;
	private static final long DAY_MILLISECS         = 24 * HOUR_MILLISECS;
	
	/**
	 * Applies only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = DAY_MILLISECS;

	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68955.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance, which is destroyed once its queue empties;
	 * written after a successful load or expand and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio68955_PlaylistManager() {
        super("Radio68955_PlaylistManager");
    }
    
    /**
     * With max age 0, the load never reports STALE, however old the file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68955_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when loading is cancelled or fails without an exception (status stays as the
     * caller set it), when the file is stale (STALE), missing (NOT_FOUND) or unreadable
     * (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	this.playlistStore = new Playlist.PlaylistLoader();
    	PlaylistStatus errorStatus = null;
    	if (this.playlistStore != null) {
	    	try {
	    		// Taken before load so the time spent reading does not count towards the file's
	    		// age.
	    		final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
					return playlist;
				long fileAge = now - playlistStore.timestamp;
				// Example: with a one-day limit and a timestamp 25 hours old, fileAge is
				// 90,000,000 > 86,400,000, so the file is STALE; a negative age (timestamp in the
				// future) is also treated as stale.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.playlistStore.readPlaylist(this);
		    	updateStatus(PlaylistStatus.FRESH);
		    	// AudioService is told before the caller stores currentPlaylist and sends
		    	// PLAYLIST_LOADED.
		    	AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
    	}
    	if (errorStatus != null)
    		updateStatus(errorStatus);
    	return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an ERROR
     * broadcast; an IOException during save falls through to the same report.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	updateStatus(PlaylistStatus.SAVING);
    	// The saving loader replaces playlistStore, and onDestroy leaves it alone while status is
    	// SAVING, so a pending save is not marked cancelled.
    	this.playlistStore = new Playlist.PlaylistLoader(playlist);
    	if (this.playlistStore == null)
    		return;
		try {
			this.playlistStore.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
	        Intent intent = new Intent();
	        intent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * Reads the last committed status from any component with a Context; returns UNKNOWN when
	 * nothing was stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is set first because broadcastError reads it; commit() writes synchronously, so
	 * readStatus in other components sees the new value before the next step runs.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(PLAYLIST_STATUS, status.name());
	    		editor.commit();
    		}
    	}
	}

	/**
	 * Callers must call updateStatus first, since the broadcast carries the current status field;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status, so they report the last status committed, not whether
	 * the service is still running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast has a manager to send
        // through.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    public void onDestroy() { 
        // Marks a pending or running load as cancelled and cancels an active expansion when the
        // service is destroyed, unless a save is in progress.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
        	this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || playlistExpander.isRunning())) {
        	this.playlistExpander.cancel();
        }
        super.onDestroy(); 
    }
    
    @Override
   	protected void onHandleIntent(Intent intent) {
           if (intent != null) {
               final String action = intent.getAction();
               if (ACTION_LOAD.equals(action)) {
            	   // LOADING is written before the filename is checked, so a missing or empty
            	   // filename moves it straight to ERROR_LOADING.
            	   updateStatus(PlaylistStatus.LOADING);
                   final String filename = intent.getStringExtra(EXTRA_FILENAME);
                   final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                   if (filename != null && !"".equals(filename)) {
                	   Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                   	   // The cancel flag, the loader or an expander from an earlier intent in this
                   	   // instance can each mark the load as cancelled.
                   	   if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                   		   updateStatus(PlaylistStatus.CANCELLED_LOADING);
		    		        broadcastError(filename, null);
   						   return;
   					   }
			           if (playlist != null) {
			        	   if (playlist != null) {
							        Intent resultsIntent = new Intent();
							        resultsIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
							        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							        // currentPlaylist is replaced only when a playlist was read.
							        currentPlaylist = playlist;
							        resultsIntent.putExtra(EXTRA_FILENAME, filename);
					  		        resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					  		        broadcastManager.sendBroadcast(resultsIntent);
			        	   }
			           } else {
					        Intent resultsIntent = new Intent();
					        resultsIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status here is what loadPlaylist left: STALE, NOT_FOUND,
					        // ERROR_LOADING, or still LOADING when the loader failed without an
					        // exception.
					        resultsIntent.putExtra(EXTRA_STATUS, status.name());
					        resultsIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(resultsIntent);
			           }
                   } else {
                	   updateStatus(PlaylistStatus.ERROR_LOADING);
   			           broadcastError(filename, null);
                   }
               } else if (ACTION_EXPAND.equals(action)) {
            	   updateStatus(PlaylistStatus.EXPANDING);
            	   // Expansion needs a playlist already loaded or set; without one it reports
            	   // ERROR_EXPANDING with no filename or id.
            	   Playlist seed = currentPlaylist;
            	   Playlist playlist = null;
            	   if (seed != null) {
            		   String playlistId = seed.id;
            		   // Each resource id defaults to 0, which is not a valid resource id, so
            		   // getStringArray throws Resources.NotFoundException unless the caller
            		   // supplies all four.
            		   final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                       final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                       final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                       final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                       final String filename = intent.getStringExtra(EXTRA_FILENAME);
                       // An empty filename turns saving off, but a null filename passes this check
                       // and savePlaylist then reports ERROR_SAVING.
                       final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                       if (cancelled) {
                  	       updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                           broadcastError(null, seed.id);
                           return;
                       } else if (seed != null) {
	            	       Resources resources = getResources();
	            	       if (resources != null) {
		            	       // The builder keeps the seed's id and title; its other metadata is
		            	       // copied from the seed before the resource tracks are added from
		            	       // the four parallel arrays.
		            	       this.playlistExpander = new Playlist.PlaylistBuilder(seed.id, seed.title);
		            	       if (this.playlistExpander != null) {
		            	    	   String fileNames[] = resources.getStringArray(fileNamesResId);
		            	    	   String titles[] = resources.getStringArray(titlesResId);
		            	    	   String descriptions[] = resources.getStringArray(descriptionsResId);
		            	    	   String trackTypes[] = resources.getStringArray(trackTypesResId);
		            	    	   Playlist.PlaylistBuilder expander = this.playlistExpander;
		            	    	   expander.description = seed.description;
		            	    	   expander.category = seed.category;
		            	    	   expander.author = seed.author;
		            	    	   expander.imageUrl = seed.imageUrl;
		            	    	   playlist = expander
			            	    	   .addTracks(fileNames, titles, descriptions, trackTypes)
			            	    	   .build();
		            	       }
	            	       }
                       }
		               // Checked after build so a cancel that arrives during expansion is reported
		               // as CANCELLED_EXPANDING rather than as a result.
		               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
		            	   updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		       broadcastError(null, playlistId);
						   return;
					   }
		               if (playlist != null) {
		            	    updateStatus(PlaylistStatus.EXPANDED);
		            	    // AudioService is told before currentPlaylist is replaced and
		            	    // PLAYLIST_EXPANDED is sent.
		            	    AudioService.onPlaylistExpanded(playlist);
			  		        if (playlist != null) {
								        Intent resultsIntent = new Intent();
								        resultsIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
								        currentPlaylist = playlist;
						  		        resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						  		        broadcastManager.sendBroadcast(resultsIntent);
			  		        }
			  		        // Saving comes after the expanded broadcast, so the status moves from
			  		        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
			  		        if (saveAfterExpand)
			  		        	savePlaylist(playlist, filename);
		               } else {
				        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    		        broadcastError(null, playlistId);
		               }
            	   } else {
			        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    		        broadcastError(null, null);
		           }
               } else if (ACTION_SAVE.equals(action)) {
            	   updateStatus(PlaylistStatus.SAVING);
                   final String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // Saves whatever currentPlaylist holds; null is reported as ERROR_SAVING.
                   savePlaylist(currentPlaylist, filename);
               } else if (ACTION_CANCEL.equals(action)) {
            	   // cancelling is handled in onStartCommand
               }
           }
       }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker; the queued CANCEL intent itself does nothing
		// when handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * IntentService that loads, expands and saves one playlist held in a static field, and reports
 * each outcome as a local broadcast. Work intents run one at a time on the service's worker
 * thread. Each step writes a status to a volatile field and also commits it to private shared
 * preferences, where the static getStatus and is* helpers read it. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a running job through the cancelled flag and
 * the loader and expander fields. EXPAND and SAVE work on the current playlist, so a LOAD or
 * setCurrentPlaylist must come first.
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

public class Radio68923_PlaylistManager extends IntentService {
	// Actions
    public static final String ACTION_PREFIX = 		"com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.";
	/**
	 * onHandleIntent ignores any action other than these four.
	 */
	public static final String ACTION_LOAD = 		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = 		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = 		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = 		ACTION_PREFIX + "action.CANCEL";

	// Extras
	public static final String EXTRA_PREFIX = 						"com.mivorio.dev396765.app378077.PlaylistManager.";
	/**
	 * Extras used both in request intents and in the broadcasts sent back; the four RES_ID extras
	 * name string-array resources read by EXPAND.
	 */
	public static final String EXTRA_FILENAME = 					EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 					EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 				EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 				EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Age limit for a loaded file: 0 or less turns the check off, and a missing extra means one
	 * day (86400000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 						EXTRA_PREFIX + "extra.STATUS";
	
	// Broadcasts
	public static final String BROADCAST_PREFIX = 		ACTION_PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 				BROADCAST_PREFIX + "ERROR";
	
	// Preferences
	private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.mivorio.dev396765.app378077.Radio68923.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread. Nothing in this class
	 * resets it, so after a cancel every later LOAD or EXPAND this instance handles ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate, before any intent is handled, and used by every broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader for a load and, after savePlaylist, the saver, so cancel and onDestroy act
	 * on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Stays set after an expansion ends, so the cancellation checks in LOAD also see a cancelled
	 * earlier expansion.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist. A successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio68923_PlaylistManager() {
	    super("Radio68923_PlaylistManager");
	}
	
	// Create intent to load the specified file to a playlist
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent ret = new Intent(Radio68923_PlaylistManager.ACTION_LOAD, null, ctx, Radio68923_PlaylistManager.class);
		ret.putExtra(Radio68923_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so the file is read however old it is.
		ret.putExtra(Radio68923_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Commits synchronously on the calling thread, so a getStatus call made afterwards from
	 * another component reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Stored by enum name and parsed back with valueOf in getStatus, so renaming a
				// constant makes valueOf throw for a previously stored name.
				ed.putString(PLAYLIST_MANAGER_STATUS_PREF, status.name());
				ed.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the saver, so it is left running; the expander is
		// cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day when the caller gives no age; createLoadIntent always passes
	        	// 0.
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	
	        	// A null filename adds no filename extra to the error broadcast.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	Playlist pl = loadPlaylist(filename, maxAgeMillis);
	        	// Checked after loading because CANCEL can arrive while loadPlaylist is running.
	        	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	if (pl != null) {
		        	// Send local broadcast with playlist info
	        		broadcastLoaded(pl, filename);
	        	} else {
	        		// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	        		// Status is still LOADING if the loader reported failure without an exception.
	        		Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        	
	        	return;
	            
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Without a prior load or setCurrentPlaylist this is null, and the else branch
	        	// reports ERROR_EXPANDING with no filename or id.
	        	Playlist sourcePlaylist = currentPlaylist;
	        	Playlist expPlaylist = null;
	        	String playlistId = null;
	        	String newFilename = null;
	        	boolean saveAfterExpanding = false;
	        	if (sourcePlaylist != null) {
	        		playlistId = sourcePlaylist.id;
	        		
	        		// All four IDs must be supplied. A missing one defaults to 0, which names no
	        		// resource, so getStringArray throws for it.
	        		int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            newFilename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes the empty check. Example: EXTRA_SAVE_AFTER_EXPANDING
		            // true with no filename gives true here, then savePlaylist rejects null and
		            // reports ERROR_SAVING.
		            saveAfterExpanding = (!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		            
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, sourcePlaylist.id);
		        		return;
		            } else if (sourcePlaylist != null) {
		            	// Expand the playlist
		            	Resources res = this.getResources();
		            	if (res != null) {
			            	// Populate the builder from resources and the current playlist
			            	playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
			            	if (playlistExpander != null) {
				                String[] files = res.getStringArray(filesID);
				                String[] titles = res.getStringArray(titlesID);
				                String[] descriptions = res.getStringArray(descriptionsID);
				                String[] trackTypes = res.getStringArray(trackTypesID);
				                Playlist.PlaylistBuilder builder = playlistExpander;
				                // Only the id, title, author, image URL, album and category carry
				                // over from the source; the tracks come from the four resource
				                // arrays.
				                builder.author = sourcePlaylist.author;
				                builder.imageUrl = sourcePlaylist.imageUrl;
				                builder.album = sourcePlaylist.album;
				                builder.category = sourcePlaylist.category;
				                expPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
				                							.build();
				            }
		            	}
		            }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
		        // Checked after build because cancel() may have been called from onStartCommand
		        // while the build was running.
		        if (playlistExpander != null && playlistExpander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
		        }
		        
	            if (expPlaylist != null) {
		            // Order matters. broadcastExpanded makes the result the current playlist
		            // before receivers hear of it. Any save runs afterwards and moves the status
		            // on to SAVING, then SAVED or ERROR_SAVING.
		            setStatus(PlaylistStatus.EXPANDED);

		            if (sourcePlaylist != null)
		            	AudioService.onPlaylistExpanded(expPlaylist);

		            // Broadcast playlist has been expanded
		            if (expPlaylist != null) {
		            	broadcastExpanded(expPlaylist);
		            	
			            // Save it if specified
			            if (saveAfterExpanding) {
			            	savePlaylist(expPlaylist, newFilename);
			            }
		            }
	            } else {
	            	// Reached when getResources returned null or build produced no playlist.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
	            }
	            
	            return;
	            
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever playlist is current. A null playlist or an empty filename ends as
	        	// ERROR_SAVING with an error broadcast.
	        	Playlist pl = currentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(pl, filename);
	            
	        	return;
	            
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Ignore - handled in onStartCommand()
	        	return;
	        }
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		cancelled = true;
	    		if (playlistLoader != null)
	    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		if (playlistExpander != null)
	    			playlistExpander.cancel();
	    		this.stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been committed.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Radio68923_PlaylistManager.getStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Radio68923_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = Radio68923_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
        	Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
    	}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
        	Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the error, so receivers can tell which stage failed;
        // null filename or id extras are left out.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		// A new loader each call, kept in the field so that cancel and onDestroy can mark it
		// cancelled.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
	        try {
		        // The local clock is read before loading. Example: with a maxAge of 86400000 and a
		        // file timestamp 90000000 ms earlier, the age is over the limit, so the status is
		        // STALE and null is returned. A timestamp in the future gives a negative age and
		        // is also treated as stale.
		        long serverTime = System.currentTimeMillis();
		        
		        playlistLoader.load(this, filename);
		        
		        // Stop if loading was cancelled or failed
		        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
		        	return ret;
		        } 
		        
		        long playlistAge = serverTime - playlistLoader.timestamp;
		        if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
		        	setStatus(PlaylistStatus.STALE);
		        } else {
		        	// Only a fresh file is parsed and passed to AudioService.
		        	ret = playlistLoader.readPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
			        AudioService.onPlaylistLoaded(ret);
		        }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a CANCEL during the save marks the saver; onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
	        	playlistLoader.save(this, filename);
	        	
        		setStatus(PlaylistStatus.SAVED);
	        	Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	            
	            error = false;
	            
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Stays true unless the save finished, which covers a null playlist, a null or empty
		// filename and an IOException.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}

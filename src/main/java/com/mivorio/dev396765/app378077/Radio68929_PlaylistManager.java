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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports results
 * as local broadcasts. Each status change is also written to SharedPreferences so other components
 * can poll it with readStatus.
 */
public class Radio68929_PlaylistManager extends IntentService {
	
	private static final String TAG_PLAYLIST_MANAGER = "PlaylistManager";

	// Name of the SharedPreferences file holding the last status of this service
	private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio68929." + TAG_PLAYLIST_MANAGER;
	
	/**
	 * All actions and broadcasts share this prefix. Extras use EXTRA_PREFIX, which is a different
	 * string, so receivers cannot match extras by this prefix.
	 */
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68929." + TAG_PLAYLIST_MANAGER + ".";

	// Common prefix of the extras used by this service
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077." + TAG_PLAYLIST_MANAGER + ".extra.";

	/** Return the common prefix used by the actions of this service. */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	// Action to request a playlist be loaded / expanded / etc.
	public static final String ACTION_LOAD	= PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	
	// Action to broadcast the status of a loading operation
	public static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	// Extra string for the file name of the playlist.
	public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Extra string for the ID of the playlist being broadcast.
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Extra int for the resource ID of string array with files for a playlist
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	// Extra int for the resource ID of string array with titles for a playlist
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	// Extra int for the resource ID of string array with descriptions for a playlist
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	// Extra int for the resource ID of string array with track types for a playlist
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Extra string for the status of a playlist operation
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Extra for saving the expanded playlist after expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Timeout (how old is too stale) in milliseconds for the playlist
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * assigns these fields.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every intent this instance handles after a CANCEL reports a
	 * cancelled status.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager = null;

	/** Create an Intent to start loading a playlist from local storage.
	 * @param context - Context to use to create the Intent
	 * @param filename - File name of playlist to load
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68929_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
		// back to one day (86400000 ms = 24 * 60 * 60 * 1000).
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load the playlist from local storage unless it is older than maxAgeMillis (0 disables the age check)
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

    	long ticksNow = 0;
    	long ticksPlaylist = 0;
        ticksNow = System.currentTimeMillis();
        long age = 0;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null) {
        	try {
				this.fileLoader.load(this, filename);
	        	if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed())
	        	{
	            	ticksPlaylist = this.fileLoader.timestamp;

	            	age = ticksNow - ticksPlaylist;
	            	
	            	// A negative age means the file's timestamp is in the future, and it counts as
	            	// stale. Example: with a max of 86400000 and a file saved 25 hours ago, age
	            	// 90000000 exceeds the max, so the status becomes STALE.
	            	if (maxAgeMillis > 0 && (age < 0 || age >  maxAgeMillis))
	            		setStatus(PlaylistStatus.STALE);
	            	else
	            	{
	            		playlist = this.fileLoader.readPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	        	}
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. A stored name that is no longer a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException. The value persists across process
     * restarts, so it can still read LOADING after the process died mid-operation.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio68929_PlaylistManager() {
		super("Radio68929_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If not saving and there are one or more active loading threads, set cancel
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending()))
				this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();

		super.onDestroy();
    }
	
	/**
	* The IntentService calls this method from the default worker thread with
	* the intent that started the service. When this method returns, IntentService
	* stops the service, as appropriate.
	*/
    @Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	        	// Default maximum age is one day
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);

	        	// A missing or empty file name is reported as an error before any storage access.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	} else {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load is reported
					// even if a playlist was read. An expander left over from an earlier EXPAND on
					// this instance also counts.
					if (cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || 
									 (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
	        		else if (playlist == null) {
	        			// Error
	        			final Intent loadedIntent = new Intent();
			        	
	        			loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    	    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		
	    	    		// Carries the reason set by loadPlaylist (STALE, NOT_FOUND or
	    	    		// ERROR_LOADING) so receivers can tell failures apart.
	    	    		loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
	    	    		loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					    	
					    broadcastManager.sendBroadcast(loadedIntent);
	        		} else if (playlist != null) {
		        		if (playlist != null) {
			        		final Intent loadedIntent = new Intent();
					    	loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
				    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				  
				    		currentPlaylist = playlist;
				    		
				    		loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
		        		}
		        	}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

		        Playlist expandedPlaylist = null;

	        	if (currentPlaylist != null) {
		        	// Captured before expansion so error broadcasts name the playlist that was
		        	// being expanded.
		        	final String playlistId = currentPlaylist.id;
		        	// A missing extra leaves the id at 0, and getStringArray rejects 0 with
		        	// Resources.NotFoundException.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
		        	// An empty file name disables saving. A null name passes this check, and
		        	// savePlaylist then reports ERROR_SAVING.
		        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        if (cancelled) {
			        	// Cancelled!
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlaylist.id);
			    		return;
			        } else if (currentPlaylist != null) {
			        	
			        	Resources resources = getResources();
			        	if (resources != null) {
			        		// A new builder is created on each expansion
			        		this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
			        		
			        		if (this.playlistExpander != null) {
	
						        final String[] filesArray = resources.getStringArray(filesResId); 
						        final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								
								// Copy metadata...
								
								expandedPlaylist = playlistExpander.addTracks(
										filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
			        		}
			        	}
			        }
			        
					// Checked after build, so a cancel that arrives mid-expansion discards the
					// expanded result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
			        	// Cancelled!  Broadcast that you were stopped, hopefully this will still get through...
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {		
		        		setStatus(PlaylistStatus.EXPANDED);

	        			// Receives the newly expanded playlist; currentPlaylist is replaced below.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
			        		final Intent expandedIntent = new Intent();
					    	expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				  
				    		currentPlaylist = expandedPlaylist;
				    		
				    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);

							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first, then SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}

						}

					}
			        else {
	        			// Error
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} 
	        	} else {
        			// Error
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
	        	} 
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// A null current playlist or a missing file name ends in ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand()
	        }
	    }
    }

    /**
     * Every path that does not return after broadcasting SAVED falls through to ERROR_SAVING. The
     * status is SAVING while writing, so onDestroy leaves the loader running.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
	    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    		
				broadcastManager.sendBroadcast(loadedIntent);
				return;
	        	
			} catch (IOException e) {
				e.printStackTrace();
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
	/**
	 * commit() writes synchronously, so the stored status is already updated when the following
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so setStatus must be called before this. Null file names and
	 * ids are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
	final Intent errorIntent = new Intent();
	errorIntent.setAction(ACTION_ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
		errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	
	if (playlistId != null)
		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	broadcastManager.sendBroadcast(errorIntent);

    }
	
	static boolean isLoading (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

    static boolean isSaving (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, because a queued CANCEL would only reach onHandleIntent
		// after the current job finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	
        	if (this.fileLoader != null)
        		this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	
        	if (this.playlistExpander != null)
        		this.playlistExpander.cancel();
        	
        	// Stopping without a start id drops the remaining queued intents, and onDestroy then
        	// cancels any running work.
        	this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}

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
 * Handles LOAD, EXPAND and SAVE requests queued on one worker thread, and CANCEL at once in
 * onStartCommand(). Each status change is also written to private shared preferences, so other
 * components can read it with the static getStatus() helpers.
 */
public class Radio68936_PlaylistManager extends IntentService {
	static final String FULL_PACKAGE_NAME									= "com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.";

    // ---------------------------------------------------------------------
	// The actions this service knows how to handle:
	static final String ACTION_PREFIX										= FULL_PACKAGE_NAME + "action.";
	static final String ACTION_CANCEL										= ACTION_PREFIX + "CANCEL";
	static final String ACTION_EXPAND										= ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE											= ACTION_PREFIX + "SAVE";
	static final String ACTION_LOAD											= ACTION_PREFIX + "LOAD";

	// The broadcasts this service sends:
	static final String BROADCAST_PREFIX									= FULL_PACKAGE_NAME + "broadcast.";
	static final String PLAYLIST_LOADED										= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED									= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED									= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED										= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ERROR												= BROADCAST_PREFIX + "ERROR";

	// The extras used in the intents and broadcasts:
	static final String EXTRA_PREFIX										= "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	static final String EXTRA_FILENAME										= EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS								= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS										= EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID									= EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID									= EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID									= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID							= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID							= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING							= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// The preferences the status is kept in:
	static final String PREFERENCES_BASE_KEY								= "com.mivorio.dev396765.app378077.Radio68936.PlaylistManager";
	static final String PREFERENCE_STATUS									= "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms, one day. It is used when a LOAD intent carries no max-age
	 * extra.
	 */
	static final long DEFAULT_AGE_MILLISECS									= 86400000L;

	/**
	 * The current status.  While saving, the loader is not cancelled when
	 * the service is destroyed, so that it can finish saving.
	 */
	private volatile PlaylistStatus 		status 							= PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean				cancelled;
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE work on whatever a
	 * previous LOAD, EXPAND or setCurrentPlaylist() left here.
	 */
	private static Playlist					currentPlaylist;
	

	public Radio68936_PlaylistManager() {
		super(Radio68936_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The service is shutting down.  If there's a task in process, we want to
	 * stop it.  However, if there's no task, we don't want to create one here
	 * just so we can set its cancelled property.
	 */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && loader != null) {
        	if (loader.isPending() || loader.isRunning()) {
        		// The loader is cancelled by setting its state directly. Its read methods check
        		// that state.
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
    	}
    	if (builder != null) {
    		if (builder.isPending() || builder.isRunning()) {
    			builder.cancel();
    		}
    	}

    	super.onDestroy();
    }

	/**
	 * Handles the queued LOAD, EXPAND and SAVE requests one at a time on the
	 * service's worker thread, so that they are done in order and off of the
	 * UI thread.
	 * <p>
	 * The result of each request is reported with a local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            final long ageMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_AGE_MILLISECS);

            // A missing or empty filename never reaches the loader. It is reported as
            // ERROR_LOADING with no filename extra when it is null.
            if (playlistFileName == null || "".equals(playlistFileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(playlistFileName, null);
            	return;
            }
            
            final Playlist playlist = loadPlaylist(playlistFileName, ageMilliseconds);

            /*
             * If this task was cancelled while loading a file, it may actually
             * have finished the file.  Report the cancellation instead of the
             * result.
             */
            if (cancelled
             || (loader != null && loader.isCancelled())
             || (builder != null && builder.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(playlistFileName, null);
            }
            else {
            	if (playlist == null) {
                	final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if
                    // the loader failed or was cancelled after reading the header.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                	if (playlist != null) {
                    	final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The current playlist is set before the broadcast, so receivers that call
                		// getCurrentPlaylist() see the new one.
                		currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	final String saveFilename;
            // An EXPAND with no current playlist fails at once as ERROR_EXPANDING, with neither
            // filename nor ID in the error.
            final Playlist playlist = getCurrentPlaylist();
        	String playlistId = (playlist != null) ? playlist.id : null;
            final boolean saveAfterExpanding;
    		final Resources resources;
    		final String [] playlistTracks;
    		final String [] playlistTrackNames;
    		final String [] playlistDescriptions;
    		final String [] playlistTrackTypes;

            Playlist expandedPlaylist = null;
            
            if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            else {    		
	    		// A missing extra gives resource ID 0, and Resources.getStringArray(0) throws
	    		// Resources.NotFoundException.
	    		final int playlistTracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int playlistNamesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int playlistDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int playlistTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		
	            saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this test. savePlaylist() then reports ERROR_SAVING
	            // instead of saving.
	            saveAfterExpanding = (!"".equals(saveFilename)
	            				   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            
	            // The flag is set by a CANCEL handled in onStartCommand(). Once set, it is never
	            // cleared for the life of this instance.
	            if(cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		         	broadcastError(null, playlist.id);
		         	return;
	            }
	            else if (playlist != null
	                  && (resources = getResources()) != null) {
            		
        			builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        			if (builder != null) {
                		playlistTracks = resources.getStringArray(playlistTracksRes);
                		playlistTrackNames = resources.getStringArray(playlistNamesRes);
                		playlistDescriptions = resources.getStringArray(playlistDescriptionsRes);
                		playlistTrackTypes = resources.getStringArray(playlistTrackTypesRes);

                		builder.description = playlist.description;
                		builder.author = playlist.author;
                		builder.imageUrl = playlist.imageUrl;
                		builder.link = playlist.link;

                		expandedPlaylist = builder.addTracks(playlistTracks, playlistTrackNames,
                									playlistDescriptions, playlistTrackTypes).build();
        			}
        		}
	    	}

            /*
             * If the builder was cancelled, we're done.
             */
            if (builder != null && builder.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
            
            if (expandedPlaylist != null) {
        	    setStatus(PlaylistStatus.EXPANDED);
        	    AudioService.onPlaylistExpanded(expandedPlaylist);

            	if (expandedPlaylist != null) {
                	final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The current playlist is replaced before the broadcast, so receivers read the
        			// expanded playlist.
        			currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            	
	    	    /*
	    	     * Save it if we're supposed to
	    	     */
	    	    if(saveAfterExpanding) {
	            	// This save runs on the same worker thread before any later queued request.
	            	// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
	            	savePlaylist(expandedPlaylist, saveFilename);
	            }
            }
            else {
             	setStatus(PlaylistStatus.ERROR_EXPANDING);
             	broadcastError(null, playlistId);
            }
    	
    	}
        else if (ACTION_SAVE.equals(action)) {
        	// SAVING is set first so that onDestroy() leaves the loader running until the file is
        	// written.
        	setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
         		          intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand().
        }
        
	}
	
	/**
	 * Load a playlist from a file.
	 * If the playlist isn't found, or was saved more than the given
	 * number of milliseconds in the past, it is not loaded.
	 * 
	 * @param playlistFileName						The name of the file containing
	 * 												the saved playlist.
	 * @param ageMilliseconds						The maximum age of the saved
	 * 												playlist, in milliseconds from
	 * 												the time it was saved.  Not
	 * 												checked if it isn't positive.
	 * @return										The loaded playlist, or
	 * 												<code>null</code> if it was
	 * 												not loaded.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long ageMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
		}
		else {
			try {
				
				final long startingLoadTime = System.currentTimeMillis();
	
				// The header is read before the body so a stale file can be rejected without
				// reading the whole playlist.
				loader.load(this, playlistFileName);
				
				// Returning here gives null and leaves the status as LOADING.
				if (loader.isCancelled()
				 || loader.hasFailed()) {
					return playlist;
				}
					
				// And see if it was saved too long ago
				
				final long saveAgeInMillis = startingLoadTime - loader.timestamp;
				
				// A negative age means the save time is later than now. It is treated as stale
				// too. Example: a max age of 86400000 and a file saved 90000000 ms ago gives
				// STALE.
				if (ageMilliseconds > 0 && (saveAgeInMillis < 0 || saveAgeInMillis > ageMilliseconds)) {
	            	setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.readPlaylist(this);
				// FRESH is set only after the body has been read without an exception.
				setStatus(PlaylistStatus.FRESH);
				
				/*
				 * Hand the loaded playlist to the AudioService
				 */
                AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	// ---------------------------------------------------------------------
	// Static methods for interacting with a pending or running Intent
	
	/**
	 * Generate an intent to load a playlist.
	 * 
	 * @param context						The context the intent is sent in
	 * @param playlistFileName				The playlist's filename.
	 * @return								The intent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68936_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the age check, so this intent loads the file however old it is.
		// Leaving the extra out would apply the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Determine the current status of the PlaylistManager, as stored in the
	 * private shared preferences.
	 * 
	 * @param context						The context in whose <code>SharedPreferences</code>
	 * 										we can find the status string.
	 * @return								The current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		

		/*
		 * The status is kept in private shared preferences.
		 */
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_BASE_KEY,
														Context.MODE_PRIVATE);
        if (sharedPreferences != null
         && sharedPreferences.contains(PREFERENCE_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

		return status;
	}
	
	
	
	// ---------------------------------------------------------------------
	// Static accessors and transformers
	
	public static String getFullPackageName() {
		return FULL_PACKAGE_NAME;
	}



	/**
	 * Get the current playlist.
	 * <p>
	 * This value is set by the <code>PlaylistManager</code> after it loads
	 * or expands a playlist.
	 * 
	 * @return				The <code>Playlist</code> that is currently loaded,
	 * 						or <code>null</code> if none was set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * @param playlist						The updated playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Determine if a playlist is being expanded.
	 * 
	 * @param context						The settings from the context are used
	 * 										to check this.
	 * @return								<code>true</code> if the stored status
	 * 										is <code>EXPANDING</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING ;
	}
	
	/**
	 * Determine if a playlist is being loaded or expanded.
	 * 
	 * @param context						The settings from the context are used
	 * 										to check this.
	 * @return								<code>true</code> if the stored status
	 * 										is <code>LOADING</code> or
	 * 										<code>EXPANDING</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		/*
		 * Return true if the playlist is being loaded or expanded
		 */
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine if a playlist is being saved or expanded.
	 * 
	 * @param context						The settings from the context are used
	 * 										to check this.
	 * @return								<code>true</code> if the stored status
	 * 										is <code>SAVING</code> or
	 * 										<code>EXPANDING</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING 
			 || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	// ---------------------------------------------------------------------
	// private methods for handling the different actions

	/**
	 * Save a playlist into a file.
	 * 
	 * @param playlist
	 * @param playlistFilename
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if ((playlist == null)
		 || (playlistFilename == null) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// A new loader wrapping the playlist replaces the field, so a later CANCEL or
			// onDestroy() acts on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			}
			else {
				try {
					loader.save(this, playlistFilename);
	            	
	            	setStatus(PlaylistStatus.SAVED);
	            	
	            	/*
					 * Broadcast that the playlist is saved.
					 */
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		            broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(playlistFilename, null);
				}
			}
		}
	}
	
	/**
	 * Set the current status of the PlaylistManager.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory field is set first because broadcastError() reads it for the STATUS extra.
		this.status = status;

		/*
		 * The status is kept in private shared preferences.
		 */
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_BASE_KEY,
														Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
		}
		else {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit() writes before returning, so the stored status keeps step with each
				// change on the worker thread.
				editor.commit();
			}
		}
	}

    /**
     * Broadcast an error.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus() before this so the STATUS extra matches the failure.
        // Filename and ID extras are left out when null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // ---------------------------------------------------------------------

    /*
     * @param intent The Intent supplied to Context.startService(Intent),
     * as given.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     * @see onHandleIntent(Intent)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled on the main thread as soon as it arrives, while the worker thread
            // may be busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
            	/*
            	 * This is the only intent that is handled here.
            	 * The rest are queued.  This one is not processed in
            	 * the IntentService's single thread, but instead it
            	 * interrupts what's currently running.
            	 */
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (builder != null) {
            		builder.cancel();
            	}

            	/*
            	 * And we don't need to keep running until we've handled all
            	 * the queued intents
            	 */
            	stopSelf();
            }
    	}
        
    	// The CANCEL intent is still passed on and queued. onHandleIntent() does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. File
 * work goes to Playlist.PlaylistLoader and track building to Playlist.PlaylistBuilder. Each job
 * records its progress through setStatus, which keeps an in-memory status and also persists it to
 * private SharedPreferences, so the static helpers can query it from any context. Results go out
 * as LocalBroadcastManager broadcasts. The static currentPlaylist holds the latest loaded or
 * expanded playlist, and expand and save operate on it, so a load or setCurrentPlaylist must come
 * first. Cancel intents are handled in onStartCommand on the main thread, which flags the running
 * loader or builder through volatile fields.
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

/**
 * This service handles asynchronous management of playlists via other
 * threads or the UI. It is responsible for loading, saving
 * and expanding (auto-populating) Playlists.
 * 
 * - The service itself does not perform any modification; it offloads
 *   the work to either a PlaylistLoader or a PlaylistBuilder.
 * - Playlist modification including loading, saving and expanding
 *   is potentially time-consuming, hence this activity is performed
 *   asynchronously in an IntentService.
 * - Callers should listen for broadcasts sent through
 *   LocalBroadcastManager to be notified on state changes.
 */
public class Radio68997_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file that holds the persisted status; readStatus and
     * setStatus must use the same name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name(); readStatus turns it back into an
     * enum with valueOf, so only enum names belong under this key.
     */
    private static final String PLAYLIST_MANAGER_PREF_STATE = "STATUS";
    /**
     * Returned by getActionPrefix; every action and broadcast action string below begins with this
     * prefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.";
    /**
     * Intent actions handled by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent by the service: LOADED carries filename and playlist id, NOT_LOADED carries
     * status and filename, SAVED carries filename, and EXPANDED carries playlist id. ERROR carries
     * status plus whichever of filename or playlist id is known.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist file age for a load; zero or negative accepts any age, and when the extra
     * is absent DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then saved under
     * that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of the string arrays read by ACTION_EXPAND; they default to 0 when missing, so
     * callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms), used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS, and onDestroy
	 * checks it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread while a job runs and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which the framework calls before any intent is handled, so every broadcast
	 * path can use it.
	 */
	private LocalBroadcastManager broadcastManager;

    // the playlist currently managed by the service
    private static Playlist currentPlaylist;

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Radio68997_PlaylistManager() {
		super("Radio68997_PlaylistManager");
	}
	
	/**
	 * Builds a load intent with max age 0, so loadPlaylist accepts the stored file however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio68997_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
	}

    /**
     * Loads filename through a fresh PlaylistLoader and returns the playlist only when the loader
     * neither failed nor was cancelled and the file is fresh enough. Otherwise it returns null,
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING. When the loader failed or was
     * cancelled without throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
             try {
                // Taken before loading, so age is measured from when the job started rather than
                // after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaded = loader.timestamp;
                    long age = now - loaded;
                    // Example: with maxAgeMillis 86,400,000 and a file stamped 2 hours ago, age is
                    // 7,200,000 and the playlist is read. A timestamp later than now gives a
                    // negative age and counts as STALE.
                    if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent makes this result the current
                        // playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                           
            } catch (FileNotFoundException nf) {
            	// FileNotFoundException is an IOException, so this clause must stay ahead of the
            	// general one for NOT_FOUND to be reported instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

	/**
	 * Reads the status persisted by setStatus, so it works from any component even when no service
	 * instance is running; returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
	    if(prefs!=null && prefs.contains(PLAYLIST_MANAGER_PREF_STATE))
	    	status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREF_STATE, PlaylistStatus.UNKNOWN.name()));
	    return status;
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Lets other code install the playlist that later expand and save jobs work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a PlaylistLoader wrapping the playlist; success sets SAVED and broadcasts the
	 * filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
            try {
                loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // if we get here, an error occurred
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * commit() writes synchronously, so the static status queries see the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    	if(prefs!=null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor!=null) {
    			prefsEditor.putString(PLAYLIST_MANAGER_PREF_STATE, status.name());
    			prefsEditor.commit();
    		}
    	}
    }
	
	/**
	 * EXTRA_STATUS comes from the current status field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a live service, so they reflect whatever
	 * setStatus stored last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // The loader is cancelled by setting its state directly, as onStartCommand does; the
        // expander below is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
        	// a save in progress is not cancelled
        	if (loader != null) {
        		if (loader.isPending() || loader.isRunning())
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the max-age extra gets the 24-hour default, whereas
				// createLoadIntent sends 0 for no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			    if (filename!=null && !"".equals(filename)) {
					// A cancel seen through the flag, the loader or the expander takes precedence
					// over the result, even when a playlist came back.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Check if we've been cancelled
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
		            } else if (playlist==null) {
		                // Stale, missing or failed loads end here; EXTRA_STATUS tells which, such
		                // as STALE or NOT_FOUND.
		                Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcast);
		            } else { // Loaded the playlist successfully, set it as the current play list and send out messages
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The new playlist becomes current only after a successful, uncancelled
	            		// load.
	            		currentPlaylist = playlist;
	            		broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
		            }
			    } else {
			    	// A missing or empty filename fails at once without creating a loader.
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist filledPlaylist = null;
				// Expansion builds from whatever playlist is current; with none, the job ends in
				// ERROR_EXPANDING further down.
				Playlist base = currentPlaylist;
				if (base!=null) {
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String idToUse = base.id;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so only an empty filename turns saving off here; a
					// null filename still reaches savePlaylist, which rejects it.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // A cancel that arrived before this point skips the build entirely.
	                if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, base.id);
	            		return;
	                } else if (base!=null) {
		                Resources resources = getResources();
		                if (resources!=null) {
		                	// The builder keeps the base playlist's id and title. The four arrays
		                	// are added as tracks, and category, subtitle and extras are carried
		                	// over from the base.
		                	expander = new Playlist.PlaylistBuilder(base.id , base.title);
	                		if (expander!=null) {
		    	                // Resources.getStringArray throws Resources.NotFoundException for
		    	                // an ID that names no array, which includes the default 0.
		    	                String[] files = resources.getStringArray(filesResId);
			                    String[] titles = resources.getStringArray(titlesResId);
			                    String[] descriptions = resources.getStringArray(descriptionsResId);
			                    String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    // Add optional metadata from the base playlist
		                		expander.category = base.category;  // propagate category
		                		expander.subtitle = base.subtitle;
		                		expander.extras = base.extras;
		                		filledPlaylist = expander
		                				.addTracks(files, titles, descriptions, trackTypes)
		                				.build();                		
		    	            }
		                }
	                }
					// The expander may have been cancelled from the main thread while build() ran.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idToUse);
					} else {
						if (filledPlaylist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears of the expanded playlist before it replaces the
							// current one and the broadcast goes out.
							AudioService.onPlaylistExpanded(filledPlaylist);
							if (filledPlaylist!=null) {
			            		Intent broadcast = new Intent();
			            		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            		currentPlaylist = filledPlaylist;
			            		broadcast.putExtra(EXTRA_PLAYLIST_ID, filledPlaylist.id);
			            		broadcastManager.sendBroadcast(broadcast);
					        }
					        // The save runs on this same worker thread, so its SAVED or
					        // ERROR_SAVING status replaces EXPANDED.
					        if (saveAfterExpanding)
					        	savePlaylist(filledPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, idToUse);
				        }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		        }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; a null playlist or a missing filename is reported as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Sets the cancellation flags as soon as a cancel command arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Control commands
		if (intent!=null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so it can reach
			// a job already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null) 
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				// stopSelf leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}

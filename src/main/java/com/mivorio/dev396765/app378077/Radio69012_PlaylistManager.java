/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a saved playlist and rejects it as
 * stale when it is too old; expand rebuilds the current playlist from four string-array resources;
 * save writes the current playlist to a file. The static currentPlaylist carries the result of a
 * load into a later expand or save. Every status change is written to shared preferences, so other
 * components can poll it through the static helpers. Cancel requests are handled in onStartCommand
 * on the main thread, which flags the running loader or builder.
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

public class Radio69012_PlaylistManager extends IntentService {

    // Intent actions
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.action.CANCEL";
    
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.action.SAVE";
    
    // Intent extras
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.FILES_RES_ID";

    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Only honoured when expanding succeeds; an empty filename turns it off, while a null filename
     * lets the save run and fail with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Carries the PlaylistStatus enum name in error and not-loaded broadcasts, so receivers can
     * tell NOT_FOUND from STALE or a cancellation.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077"
		+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasts sent
    public static final String PLAYLIST_ERROR = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.broadcast.ERROR";
    
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio69012"
		+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Preferences
    public static String getPreferencesName() {
    	return "com.mivorio.dev396765.app378077.Radio69012"
    			+ ".PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance: a successful load or expand replaces it,
     * and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean	 cancelled;

    /**
     * Holds whichever loader ran last: the one reading a file in loadPlaylist or the one writing
     * in savePlaylist. onDestroy and onStartCommand cancel through it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, which runs before any intent reaches onHandleIntent; its broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio69012_PlaylistManager() {
    	// The name labels the worker thread that IntentService creates.
    	super("Radio69012_PlaylistManager");
    }

    /**
     * Passing a max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio69012_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * data is fresh enough; every other path returns null. A FileNotFoundException sets NOT_FOUND,
     * and any other IOException sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
	
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
		    	// The time is taken before loading, so the age is measured from when the request
		    	// started.
		    	long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (!loader.isCancelled() && !loader.hasFailed()) {
		    		long loaderAge = now - loader.timestamp;
		    		// A negative age means the saved timestamp lies in the future, and that counts
		    		// as stale. Example: with the one-day default of 86,400,000 ms and a file
		    		// stamped 25 hours ago, the age is 90,000,000 ms, so the status becomes STALE
		    		// and null is returned.
		    		if ((maxAgeMilliSecs > 0L)
		    				&& ((loaderAge < 0L) || (loaderAge > maxAgeMilliSecs))) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told here, before onHandleIntent checks whether the
			    		// request was cancelled.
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

    @Override
    public void onDestroy() {
		// While saving, the loader field holds the writer, so it is left untouched; only a load
		// that is still pending or running is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isRunning() || loader.isPending())) {
		    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
	
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
		    builder.cancel();
		}
	
		super.onDestroy();
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Intents arrive here one at a time in the order they were started, so a save queued after
    	// a successful expand sees the expanded currentPlaylist.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAgeMilliSecs = intent.getLongExtra(
    					EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // one day
    			// An empty or missing filename fails at once with ERROR_LOADING, without touching
    			// any file.
    			if ((filename == null) || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    				// Cancellation is checked after the load returns, so a playlist read just
    				// before a cancel is neither stored nor broadcast.
    				if (cancelled || (loader != null && loader.isCancelled()) || 
    						(builder != null && builder.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist != null) {
    		    		if (playlist != null) {
    			    		Intent doneLoading = new Intent();
    			    		doneLoading.setAction(PLAYLIST_LOADED);
    			    		doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
    			    		// currentPlaylist is replaced before sending, so receivers that call
    			    		// getCurrentPlaylist already see the new playlist.
    			    		currentPlaylist = playlist;
    			    		doneLoading.putExtra(EXTRA_FILENAME, filename);
    			    		doneLoading.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			    		broadcaster.sendBroadcast(doneLoading);
    		    		}
    		    	} else {
        				Intent doneLoading = new Intent();
        				doneLoading.setAction(PLAYLIST_NOT_LOADED);
        				doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
        				// Receivers get STALE, NOT_FOUND or ERROR_LOADING here, or LOADING if the
        				// loader failed without throwing.
        				doneLoading.putExtra(EXTRA_STATUS, status.name());
        				doneLoading.putExtra(EXTRA_FILENAME, filename);
        				broadcaster.sendBroadcast(doneLoading);
    		    	}
    		    	
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expanding needs a playlist left by an earlier load or expand.
    			Playlist passedPlaylist = currentPlaylist;
    			String passedId;
    			Playlist expandedPlaylist = null;
    			
    			int filesResId;
    			int titlesResId;
    			int descriptionsResId;
    			int trackTypesResId;
    			String filename;
    			boolean autoSave = false;

    			if (passedPlaylist != null) {
    				passedId = passedPlaylist.id;
    				// All four array ids must be supplied; an absent extra yields 0, which is
    				// never a valid resource id, so getStringArray would throw
    				// Resources.NotFoundException.
    				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				filename = intent.getStringExtra(EXTRA_FILENAME);
    				autoSave = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, passedPlaylist.id);
    					return;
    				} else if (passedPlaylist != null) {
    					Resources resources = getResources();
    					if (resources != null) {
    						// The builder keeps the passed playlist's id and title and copies its
    						// description, extras, type and flags, so only the track list changes.
    						builder = new Playlist.PlaylistBuilder(passedPlaylist.id,
    								passedPlaylist.title);
    						if (builder != null) {
    							String[] files = resources
								    .getStringArray(filesResId);
    							String[] titles = resources
								    .getStringArray(titlesResId);
    							String[] descriptions = resources
								    .getStringArray(descriptionsResId);
    							String[] trackTypes = resources
								    .getStringArray(trackTypesResId);
    							builder.description = passedPlaylist.description;
    							builder.extras = passedPlaylist.extras;
    							builder.type = passedPlaylist.type;
    							builder.flags = passedPlaylist.flags;
    							expandedPlaylist = builder
								    .addTracks(files, titles,
									    descriptions,
									    trackTypes).build();
    						}
    					}
    				}
    				
    				boolean failed = false;
    				// A cancel from onStartCommand during the build takes precedence over a built
    				// playlist.
    				if (builder != null && builder.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					failed = true;
    					broadcastError(null, passedId);
    				} else if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					failed = true;
    					broadcastError(null, passedId);
    				}

		    		if (!failed && expandedPlaylist != null) {
			    		Intent doneExpanding = new Intent();
			    		doneExpanding.setAction(PLAYLIST_EXPANDED);
			    		doneExpanding.addCategory(Intent.CATEGORY_DEFAULT);
			    		// currentPlaylist becomes the expanded playlist before the broadcast;
			    		// AudioService was already told above.
			    		currentPlaylist = expandedPlaylist;
			    		doneExpanding.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		broadcaster.sendBroadcast(doneExpanding);
		    		}

    				// The save runs on this same worker thread right after the expanded broadcast,
    				// so its own saved or error broadcast follows that one.
    				if (!failed && autoSave) {
    					savePlaylist(expandedPlaylist, filename);
    				}
    			} else {
    				// With no current playlist, the error broadcast carries neither a filename nor
    				// an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
    			// in ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Nothing to do here; cancelling is handled in onStartCommand
    		}
    	}
    }

    /**
     * Every error broadcast carries the status that was just set; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}

    	broadcaster.sendBroadcast(intent);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// builder while the worker is still busy with an earlier intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;
	
		    if (loader != null) {
		    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    }
	
		    if (builder != null) {
		    	builder.cancel();
		    }
	
		    stopSelf();
		}
	
		// The superclass still queues the cancel intent, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any run of the service;
     * a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences preferences = cw.getSharedPreferences(
			"com.mivorio.dev396765.app378077.Radio69012.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
		    // Enum.valueOf throws IllegalArgumentException if the stored string names no
		    // PlaylistStatus constant.
		    status = PlaylistStatus.valueOf(preferences.getString(
			    "STATUS", PlaylistStatus.UNKNOWN.name()));
		}
	
		return status;
    }

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
	
		    // Because the writer replaces loader here, onDestroy skips cancelling it while the
		    // status is SAVING.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
				try {
				    loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
		    		Intent savedIntent = new Intent();
		    		savedIntent.setAction(PLAYLIST_SAVED);
		    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		savedIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcaster.sendBroadcast(savedIntent);
				    return;
				} catch (IOException e) {
				    e.printStackTrace();
				}
		    }
		}
	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller broadcasts, and a
     * receiver that polls getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(
    			"com.mivorio.dev396765.app378077.Radio69012.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Like getStatus, these helpers read the persisted value rather than the instance field, so
     * they work from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
}

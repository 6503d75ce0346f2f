/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a local file and
 * rejects it if it is older than a maximum age, EXPAND rebuilds the current playlist with tracks
 * taken from string-array resources, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, which the static is*
 * helpers read so other components can poll progress. Results are announced through local
 * broadcasts, and the static currentPlaylist carries a loaded or expanded playlist from one job to
 * the next, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist. A CANCEL intent is
 * acted on in onStartCommand, on the main thread, by flagging the running loader or builder.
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

// Loads, expands and saves a playlist on a worker thread.

public class Radio69007_PlaylistManager extends IntentService {
	
	/**
	 * Action strings for intents sent to this service; broadcasts sent back use the same prefix
	 * followed by "broadcast.".
	 */
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =  EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS =  EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Resource ids of four string arrays that EXPAND reads and passes together to addTracks.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +	"SAVE_AFTER_EXPANDING";
	
	// IntentService only runs one task at a time.
	private volatile boolean cancelled;
	/**
	 * The worker thread assigns these while onStartCommand and onDestroy read them on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status last written by setStatus from the same preferences file and key, returning
	 * UNKNOWN when nothing has been stored yet; going through SharedPreferences lets any component
	 * check progress without a reference to the running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = activity.getSharedPreferences(
				"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	
	// Playlist shared with other components through this manager
	private static Playlist currentPlaylist;
	
	public Radio69007_PlaylistManager() {
		super("Radio69007_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, whereas a LOAD intent with no
	 * age extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context appContext, String localFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext,
        		Radio69007_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, localFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 => ignore age of loaded file.
        return intent;
	}
	

	/**
	 * Returns the parsed playlist, or null when the load was cancelled, failed, or the file was
	 * too old, missing or unreadable; the cause is left in status for the broadcast sent by
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(String localFilename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
        	try {
        		// Taken before load so the time spent loading does not count toward the file's
        		// age.
        		final long now = System.currentTimeMillis();
    			loader.load(this, localFilename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	        		// Example: with maxAgeMillis 86400000 (one day) and a file stamped two days
	        		// ago, fileAge is 172800000, which exceeds the limit, so the status becomes
	        		// STALE and null is returned; a negative age, meaning a timestamp after now,
	        		// is treated as stale too.
	        		long fileAge = now - loader.timestamp;
	        		if (maxAgeMillis > 0) {
	        			if (fileAge < 0 || fileAge > maxAgeMillis) {
	        				setStatus(PlaylistStatus.STALE);
	        				return null;
	        			}
	        		}
	
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
		        	// AudioService hears of the playlist here, before onHandleIntent stores it in
		        	// currentPlaylist and broadcasts PLAYLIST_LOADED.
		        	AudioService.onPlaylistLoaded(playlist);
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
	
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Writes playlist to localFilename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty filename, or an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String localFilename) {
		if (playlist != null && localFilename != null && ! "".equals(localFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, localFilename);
				setStatus(PlaylistStatus.SAVED);
	        	Intent l = new Intent();
        		l.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        		l.addCategory(Intent.CATEGORY_DEFAULT);
	        	l.putExtra(EXTRA_FILENAME, localFilename);
				broadcastManager.sendBroadcast(l);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
    			e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(localFilename, null);
	}

	
    /**
     * Updates both the field used inside this service and the persisted copy read by readStatus;
     * commit writes synchronously, so a reader sees the new status once this returns.
     */
    private void setStatus (PlaylistStatus status) {
    	this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs!= null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * Sends the current status with whichever of filename and playlist id are known, so setStatus
     * must be called first for the broadcast to carry the failure state.
     */
    private void broadcastError (String localFilename, String id) {
		Intent l = new Intent();
		l.setAction(ACTION_PREFIX + "broadcast.ERROR");
		l.addCategory(Intent.CATEGORY_DEFAULT);
		l.putExtra(EXTRA_STATUS, status.name());
		if (localFilename != null) {
			l.putExtra(EXTRA_FILENAME, localFilename);
		}
		if (id != null) {
			l.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(l);
		
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
    public void onDestroy() {
		// Stop a load in progress on exit unless saving; stop an expansion in progress too
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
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
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours, applied when the sender gave no age extra.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        	// A CANCEL handled in onStartCommand may have arrived during the load, so every
        	// cancellation source is checked and cancellation wins over any loaded result.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
        	}
			if (playlist == null) {
	        	// Playlist remains stale or was not found or there was an error.
				Intent l = new Intent();
        		l.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        		l.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status left by loadPlaylist tells receivers why nothing was loaded.
        		l.putExtra(EXTRA_STATUS, status.name());
        		l.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(l);
			} 
			else {
				// Announce that a new playlist has become available
	        	if (playlist != null) {
		        	Intent l = new Intent();
	        		l.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	        		l.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Stored before broadcasting so receivers that call getCurrentPlaylist see the
		        	// new playlist.
		        	currentPlaylist = playlist;
		        	l.putExtra(EXTRA_FILENAME, filename);
		        	l.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(l);
	        	}
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever LOAD or setCurrentPlaylist stored last.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlist.id;
			Playlist unexpanded = null;
			
			// Each id must name an existing string-array resource; 0 is the value used when the
			// extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a filename other than empty; a null filename passes
			// this test and is then turned away by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A CANCEL seen before the builder is created skips building altogether.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the id and header fields of the current one,
						// while its tracks come from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes =  resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.copyright = playlist.copyright;
							unexpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
				
    		// expander.cancel from onStartCommand or onDestroy can stop the build, and a cancelled
    		// build is reported as such even if build returned a playlist.
    		if (expander != null && expander.isCancelled()) {
    			// Expansion was cancelled - exit quickly;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
    		}
    		if (unexpanded != null) {
    			setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService gets the built playlist.
	        	AudioService.onPlaylistExpanded(unexpanded);
				// Announce that the expanded playlist has become available
	        	if (unexpanded != null) {
		        	Intent l = new Intent();
	        		l.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	        		l.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Replaces the shared playlist so a later SAVE writes the expanded version.
		        	currentPlaylist = unexpanded;
		        	l.putExtra(EXTRA_PLAYLIST_ID, unexpanded.id);
					broadcastManager.sendBroadcast(l);
	        	}
	        	// Saving runs on the same worker thread after the broadcast, so PLAYLIST_EXPANDED
	        	// is sent before PLAYLIST_SAVED.
	        	if (saveAfterExpanding) {
	        		savePlaylist(unexpanded, filename);
    			}
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, id);
    		}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared playlist, not one carried in the intent.
			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
			return;
		}
		
		// A CANCEL intent is still queued by super.onStartCommand and reaches here, but its work
		// was already done on the main thread.
		if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
			return;
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier job is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if cancel was requested.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running load or expansion and stop.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

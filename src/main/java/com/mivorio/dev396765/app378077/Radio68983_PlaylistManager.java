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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of
 * a playlist in a background thread.
 * 
 */
public class Radio68983_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives any one service instance. Other threads read it through
	 * getCurrentPlaylist. It is replaced only after a load or expand completes, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * In-memory copy of the status. setStatus also persists it, so getStatus works without a
	 * running service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// IntentService action and extra string constants
	private static final String PACKAGE_PREFIX =
            "com.mivorio.dev396765.app378077.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Radio68983.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "Radio68983.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX =
			PACKAGE_PREFIX + "PlaylistManager.extra.";
	private static final String PREFS_GROUP =
			PACKAGE_PREFIX + "Radio68983.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "CANCEL";
	/**
	 * 24 * 60 * 60 * 1000 ms. This applies only to load intents that lack the max-age extra.
	 */
	private static final long MAX_AGE_DEFAULT = 86400000L;	// 1 day
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ACTION_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public Radio68983_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent. Intents are handled one at a time, in
		// arrival order.
		super("Radio68983_PlaylistManager");
	}

	/**
	 * Creates an Intent that starts this service to load a pre-existing playlist from a file,
	 * without any maximum age. If the service is already performing a task this action will be queued.
	 * Note: this will cause a broadcast to be received (ACTION_PLAYLIST_LOADED) 
	 * when the loading task completes.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio68983_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so a file of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Function to load a pre-existing playlist file.
	 * 
	 * @param filename String containing name of file to load the playlist from.
     * @param maxAgeMillis long (use 0 for no maximum age or an age in milliseconds) defining the  
     *   maximum age of a playlist file to use. If a stored playlist is older than this value it 
     *   will not be loaded and the playlist will need to be re-expanded.
	 * @return Playlist consisting of the file entries that were loaded or null if the function fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;			
		if (loader != null) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file gives NOT_FOUND rather than ERROR_LOADING. A cancelled or failed header read
			// leaves the status unchanged and returns null.
			try {
				// Taken before reading, so time spent reading doesn't count toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (age < 0) also counts as stale. Example: with
					// maxAgeMillis 86400000, a file written 25 hours ago gives age 90000000, so
					// the status is STALE and null is returned.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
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
	 * Get the current status of playlist manager.
	 * This value is persistent between sessions so the status
	 * is still valid even if the service was destroyed since
	 * this status was last set.
	 * @param context Context to use to access the required resources.
	 * @return the current status of the playlist manager service as a PlaylistStatus enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// Stays UNKNOWN until setStatus has run once. Values are written with name() so
			// valueOf maps them back; any other stored string would make valueOf throw.
			if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf
                        (prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Helper function to return the prefix of the playlist manager's action and broadcast names.
	 * @return The prefix that is prepended to the actions and broadcasts of the playlist manager.
	 */
	public static String getPrefix() {
		// Gives "com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.", which starts every
		// action and broadcast name. The extra names use a different prefix.
		return PREFS_GROUP + ".";
	}

	/**
	 * Set the current Playlist (only use if the service is not currently performing a modify
	 * operation (e.g. load, expand or save)
	 * @param playlist the playlist instance to be set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name is rejected before any write and reported as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			// SAVING is set before writing, so onDestroy leaves this loader running instead of
			// cancelling the write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME,  filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so getStatus on any thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must set the error status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
    		broadcast.putExtra(EXTRA_FILENAME,  filename);
        if (playlistId != null)
    		broadcast.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Used by other threads to used to synchronously get the current playlist.
	 * 
	 * @return the current Playlist if it is loaded else null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Used by other threads to used to check if the playlist is currently expanding.
	 * 
	 * @param context Context to use to access the required resources.
	 * @return true if playlist is expanding else false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Used by other threads to used to check if the playlist is currently loading or expanding.
	 * 
	 * @param context Context to use to access the required resources.
	 * @return true if playlist is loading or expanding else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Used by other threads to used to check if the playlist is currently saving or expanding.
	 * 
	 * @param context Context to use to access the required resources.
	 * @return true if playlist is saving or expanding else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish and only a load is cancelled. The expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means a one-day limit. createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The loaded playlist is dropped if a cancel arrived through onStartCommand
					// during loading.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME,  filename);
								i.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
								broadcastManager.sendBroadcast(i);							
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME,  filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist != null) {
					String originalPlaylistId = expandablePlaylist.id;
					// Each resource id defaults to 0, which is never a valid resource, so
					// getStringArray throws unless all four extras are given.
					int filesTokenizedResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesTokenizedResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsTokenizedResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesTokenizedResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String autoSavePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING. Saving happens only when the flag extra is true.
					final boolean autoSavePlaylist = !"".equals(autoSavePlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, expandablePlaylist.id);
		    			return;
					} else if (expandablePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(expandablePlaylist.id,
									expandablePlaylist.title);
							if (expander != null) {
								final String[] fileNames = res.getStringArray(filesTokenizedResId);
								final String[] titles = res.getStringArray(titlesTokenizedResId);
								final String[] descriptions = res.getStringArray(descriptionsTokenizedResId);
								final String[] trackTypes = res.getStringArray(trackTypesTokenizedResId);
								expander.description = expandablePlaylist.description;
								expander.imageUrl = expandablePlaylist.imageUrl;
								expander.author = expandablePlaylist.author;
								expander.category = expandablePlaylist.category;
								playlist = expander
										.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}						
					}
					
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before the optional save, which
							// writes this expanded playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
							broadcastManager.sendBroadcast(i);							
						}
						if (autoSavePlaylist) {
							savePlaylist(playlist, autoSavePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is reached in the queue. A
				// null playlist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the task
		// onHandleIntent is running now.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set before stopSelf, so the worker thread sees the cancel when its current step
				// returns.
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

/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist, reporting
 * each outcome through local broadcasts. onHandleIntent handles load, expand and save requests one
 * at a time, while onStartCommand handles cancel on the calling thread by raising a flag and
 * cancelling the active loader or builder. Each step records a PlaylistStatus through setStatus,
 * which also writes it to shared preferences so that the static readers can check progress from
 * other components. The last loaded or expanded playlist is kept in a static field used by the
 * expand and save actions and is also handed to AudioService.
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
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 */
public class Radio68943_PlaylistManager extends IntentService {

	// IntentService contract and intent (and broadcast) constants
	private final static String PREFS_FILE_NAME = "com.mivorio.dev396765.app378077.Radio68943.PlaylistManager";
	/**
	 * Actions and broadcasts take their prefix from getActionPrefix, but extras use the separate
	 * EXTRA_CONTRACT prefix, so receivers must match these exact strings.
	 */
	private final static String PLAYLIST_MANAGER_CONTRACT = Radio68943_PlaylistManager.getActionPrefix();
	private final static String EXTRA_CONTRACT = "com.mivorio.dev396765.app378077.PlaylistManager.";
	/**
	 * onHandleIntent and onStartCommand compare incoming intent actions against these four names.
	 */
	private final static String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_CONTRACT + "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_CONTRACT + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_CONTRACT + "action.SAVE";
	private final static String ACTION_CANCEL = PLAYLIST_MANAGER_CONTRACT + "action.CANCEL";
	private final static String PLAYLIST_BROADCAST_CONTRACT = PLAYLIST_MANAGER_CONTRACT + "broadcast.";
	/**
	 * Each handled request ends in one of these broadcasts; ERROR and PLAYLIST_NOT_LOADED carry
	 * the status name so receivers can tell what happened.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = PLAYLIST_BROADCAST_CONTRACT + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_CONTRACT + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = PLAYLIST_BROADCAST_CONTRACT + "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_CONTRACT + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = PLAYLIST_BROADCAST_CONTRACT + "ERROR";
	private final static String EXTRA_FILENAME = EXTRA_CONTRACT + "extra.FILENAME";
	private final static String EXTRA_FILES_RES_ID = EXTRA_CONTRACT + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_CONTRACT + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_CONTRACT + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_CONTRACT + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_CONTRACT + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_CONTRACT + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_CONTRACT + "extra.PLAYLIST_ID";
	/**
	 * A load intent without this extra gets DEFAULT_MAX_AGE_MILLISECS; zero or a negative value
	 * turns off the staleness check in loadPlaylist.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_CONTRACT + "extra.MAX_AGE_MILLISECS";

	// SharedPreferences constants
	private final static String STATUS = "STATUS";

	// Default maximum age of a loaded playlist in milliseconds
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	// Currently active playlist
	private static Playlist currentPlaylist = null;

	// (private members)

	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Both loader and builder are volatile because onStartCommand and onDestroy read them on the
	 * main thread to cancel work, while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	// Status of the playlist manager; also persisted to the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets this back to false, so once a cancel arrives, every later load on
     * this instance ends as CANCELLED_LOADING and every expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

	@Override public void onCreate() {
		super.onCreate();
		// The framework calls onCreate before onStartCommand or onHandleIntent, so broadcaster is
		// set before any send.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel any loading or expansion in progress
	 */
	@Override public void onDestroy() {
		// During a save the loader is left alone so the write is not flagged cancelled; the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		// Do not reset status here, so that it can still be read after the service is gone
		super.onDestroy();
	}

	// #################### Methods to create Intents ####################

	/**
	 * Create intent to load the playlist from the given file
	 * @param callingContext
	 * @return Intent that can be started via a context
	 */
	static Intent createLoadIntent(Context callingContext, String defaultFileName) {
		// The intent names this class explicitly, so starting it delivers the load action to
		// onHandleIntent.
		Intent callIntent = new Intent(ACTION_LOAD_PLAYLIST, null, callingContext, Radio68943_PlaylistManager.class);
		callIntent.putExtra(EXTRA_FILENAME, defaultFileName);
		// A max age of zero means the playlist is never treated as stale
		callIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return callIntent;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is not
	 * stale; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING. The local variable shadows the static field, so the caller is the one that stores
	 * the result.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist currentPlaylist = null;

		// A fresh loader per call is kept in the field so that a cancel can reach the load in
		// progress.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Record time before attempting to load, to check that playlist is not stale
				long currentDateTimeMillisecs = System.currentTimeMillis();

				fileLoader.load(this, filename);
				// Only populate currentPlaylist if load was successful
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Example: time taken 1,000,000, file timestamp 900,000 gives an age of
					// 100,000 ms, fresh under the one-day default; a timestamp later than now
					// gives a negative age, which counts as stale.
					long ageMillisecs = currentDateTimeMillisecs - fileLoader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						currentPlaylist = fileLoader.readPlaylist(this);
						// Fresh playlist is handed to the audio service straight away
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(currentPlaylist);
					}
				}
			} 
			catch (FileNotFoundException fileNF) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 

		return currentPlaylist;
	}

	// Reads the status persisted by the service, so that callers outside the service can check it
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefStorage = appContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

    	if (prefStorage != null) {
    		// Status stays UNKNOWN if it has never been stored
    		if (prefStorage.contains(STATUS)) {
    			String statusName = prefStorage.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException if the stored name matches no
    			// PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
		return status;
    }

	public static String getActionPrefix() { 
		return "com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.";
	}
	
	public Radio68943_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio68943_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty path, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast; only success returns early after the SAVED broadcast carrying the
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String targetPath) {
		if (playlist != null && targetPath != null && !"".equals(targetPath)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; onDestroy checks for SAVING so
			// it does not mark this loader cancelled.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, targetPath);
					setStatus(PlaylistStatus.SAVED);
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_FILENAME, targetPath);
					broadcaster.sendBroadcast(doneIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetPath, null);
	}

    private void setStatus(PlaylistStatus newStatus) {
    	// Set memory-only status variable and also persist it to storage, so it can be read
    	// from outside the service
    	status = newStatus;

    	// commit writes synchronously, so the new status is stored before any broadcast that
    	// follows, and a receiver calling readStatus sees it.
    	SharedPreferences prefStorage = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if (prefStorage != null) {
    		SharedPreferences.Editor prefStorageEditor = prefStorage.edit();
    		if (prefStorageEditor != null) {
    			prefStorageEditor.putString(STATUS, newStatus.name());
    			// Commit changes
    			prefStorageEditor.commit();
    		}
    	}
    }

	/**
	 * The broadcast carries the current status name, so every caller runs setStatus first to set
	 * the reason.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());		
		if (playlistFileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// These methods are static and take a Context, as they read the persisted status
	static boolean isExpanding(ContextWrapper appContext) { 
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) { 
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Cancellation is handled here, on the calling thread, so that it takes effect while a
	// load or expansion is still running in onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag covers the window before onHandleIntent has created a loader or builder
				// for the request.
				cancelled = true;
				// Cancel load or expansion directly, without waiting for the worker thread
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent still goes to the queue, where onHandleIntent matches no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();

    		if (ACTION_LOAD_PLAYLIST.equals(action)) {
    			// Status is set before the extras are read, so isLoading is already true while the
    			// load runs.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// An intent from createLoadIntent carries 0, so it is never stale; other intents
    			// without the extra use the one-day default.
    			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			if (filename != null && !"".equals(filename)) {
    				Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
    				// Any of the three counts as cancelled: the service flag, the loader's own
    				// state, or a builder left cancelled by an earlier expand on this instance.
    				if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
    					if (newPlaylist != null) {
    						if (newPlaylist != null) {
    							Intent loadedIntent = new Intent();
    							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated, so getCurrentPlaylist and later
								// expand and save requests use this playlist.
								this.currentPlaylist = newPlaylist;
    							loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(loadedIntent);
    						}
    					}
    					else {
							// Include status as extra, so that clients can tell why no playlist was loaded
    						Intent notLoadedIntent = new Intent();
    						// Reached when the load finished uncancelled but returned null, such
    						// as a stale, missing or unreadable file.
    						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());		
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
    					}
    				}
    				else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
    			}
    			else {
    				// A missing or empty filename is reported as ERROR_LOADING without touching
    				// the file system.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		}
    		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
    			// Expansion works on the static playlist, which must have been loaded or set
    			// beforehand; if it is null the result is ERROR_EXPANDING with no id.
    			Playlist workingPlaylist = currentPlaylist;
    			if (workingPlaylist != null) {
					String oldPlaylistId = workingPlaylist.id;

    				// All four resource ids are read with default 0; the resource loads below
    				// assume the caller supplied each one.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty path turns saving off here; a null path passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(savePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expansion = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					} else if (workingPlaylist != null) {
       					Resources r = getResources();
						if (r != null) {
							// The builder copies id, title, author, description and image URL, so
							// the expansion keeps the original playlist id.
							expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.title);
							if (expander != null) {
								expander.author = workingPlaylist.author;
								expander.description = workingPlaylist.description;
								expander.imageUrl = workingPlaylist.imageUrl;
								String[] fileList = r.getStringArray(filesResId);
								String[] titleList = r.getStringArray(titlesResId);
								String[] descriptionList = r.getStringArray(descriptionsResId);
								String[] trackTypeList = r.getStringArray(trackTypesResId);
    							// The four resource arrays are passed together to addTracks.
    							expansion = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();  
							}
						}
					}
					// Treat as a cancellation also if builder was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else
    				if (expansion != null) {
        				setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expansion before the broadcast and before any
						// save.
						AudioService.onPlaylistExpanded(expansion);
						if (expansion != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the expansion in the static field means a later save action
							// writes the expanded playlist.
							this.currentPlaylist = expansion;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
							broadcaster.sendBroadcast(doneIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs on the same worker thread, moving status from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
							savePlaylist(expansion, savePath);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
    			}
    			else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again; if no current playlist exists it ends at
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// ACTION_CANCEL is handled in onStartCommand
    	}
    }
}

/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * rejects it if too old, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static status helpers, and each step reports its result with local broadcasts. The
 * static currentPlaylist is shared state: LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it. CANCEL is acted on in onStartCommand, on the calling thread, because queued intents only run
 * after the current one finishes.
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

public class Radio86831_PlaylistManager extends IntentService {

	/**
	 * Returned by getActionPrefix; it ends with a dot, unlike the preferences name below, and
	 * every action and broadcast name here starts with it.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.";
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the key
	 * STATUS.
	 */
	static final String PREFS_ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager";

	static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.CANCEL";

	static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must use these constants
	 * rather than build keys from getActionPrefix.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Last status set by this instance, copied into EXTRA_STATUS of error and not-loaded
	 * broadcasts. It is volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread, and the worker checks isCancelled after load returns.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; other classes read and replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by CANCEL from the main thread and not reset here; a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled;
	
	public Radio86831_PlaylistManager() {
		super("Radio86831_PlaylistManager");
	}

	/**
	 * Sends the current status name, so a receiver learns which operation failed, for example
	 * ERROR_SAVING or CANCELLED_EXPANDING; the filename and id extras are added only when
	 * non-null.
	 */
	private void broadcastError (String filename, String id) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_ERROR);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		toBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			toBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(toBroadcast);
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
	 * loader. Otherwise the status goes to SAVING, then to SAVED with a broadcast carrying the
	 * filename, or to ERROR_SAVING with an error broadcast if save throws IOException.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field; because the status is SAVING, onDestroy leaves this loader
		// alone instead of marking it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent toBroadcast = new Intent();
				toBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				toBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(toBroadcast);
			} catch (IOException ioe) {
				// an error occurred
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
	 * The status becomes STALE, NOT_FOUND or ERROR_LOADING on the matching paths, and FRESH when a
	 * playlist is returned, after AudioService has been told about it.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured against the moment loading began.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) { // loading was cancelled or failed
					return playlist;
				}
				long loadedTime = loader.timestamp;
				long diff = startTime - loadedTime;
				// A maxAgeMs of 0 or less turns the age check off, as createLoadIntent does.
				// Otherwise a timestamp in the future (diff < 0) or one older than maxAgeMs counts
				// as stale: with the one-day default, a file stamped 90,000,000 ms before
				// startTime gives diff 90,000,000 > 86,400,000 and returns null.
				if ((maxAgeMs > 0) && ((diff < 0) || (diff > maxAgeMs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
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
	 * Writes the status to the field and to preferences with commit, which blocks until the write
	 * is done, so getStatus called from another component reads the new value straight away.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets a max age of 0, so loads started this way skip the staleness check; without the extra,
	 * onHandleIntent would apply the one-day default.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86831_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the persisted status, or UNKNOWN when none was ever stored; valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ACTION_PREFIX, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads from preferences, so the result reflects the last status any instance stored, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path in onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can stop a job already running on
		// the worker thread. The intent still goes to super, and onHandleIntent does nothing with
		// it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
		// Leaves a save alone; any other loader, and any expander, that is still running or
		// pending is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			// loading is in progress, stop it
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before validation, so even a bad filename is recorded first and
            	// then replaced by ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if ((filename == null) || "".equals(filename)) {
            		// Filename can't be null or blank
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                	return;
            	}
            	
            	// try to load the playlist file
            	Playlist playlist = loadPlaylist(filename, maxAgeMs);
            	// A CANCEL that arrives during the load wins over the load result: the status
            	// becomes CANCELLED_LOADING and BROADCAST_ERROR is sent instead of a loaded or
            	// not-loaded broadcast.
            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// Null covers stale, missing, unreadable and failed loads; EXTRA_STATUS carries
            	// whatever status loadPlaylist left.
            	if (playlist == null) {
            		// broadcast that the playlist was not loaded
            		Intent toBroadcast = new Intent();
            		toBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		toBroadcast.putExtra(EXTRA_STATUS, status.name());
    				toBroadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(toBroadcast);
                	return;
            	}

            	// send a broadcast with results of operation
        		if (playlist != null) {
            		Intent toBroadcast = new Intent();
                	toBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                	toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Set before the broadcast so that a receiver calling getCurrentPlaylist gets
                	// this playlist.
                	currentPlaylist = playlist;
                	toBroadcast.putExtra(EXTRA_FILENAME, filename);
                	toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(toBroadcast);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Works on the current playlist, so a LOAD or setCurrentPlaylist must come first;
            	// without one the status ends as ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = currentPlaylist;
            	if (p == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String id = p.id;
            	// Each id defaults to 0 when absent, and getStringArray cannot resolve 0, so
            	// callers must supply all four arrays, which are passed together to addTracks.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs both a non-empty filename and the flag; a null filename passes the
            	// empty test, but savePlaylist then reports ERROR_SAVING.
            	boolean saveAfter = !("".equals(filename));
				saveAfter = saveAfter && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist playlist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, p.id);
            		return;
            	} else {
            		Resources resources = getResources();
            		if (resources != null) {
            			// The builder starts from the current playlist's id and title and copies
            			// its author, image, description and link, so only the tracks come from
            			// resources. It is kept in the field so that a CANCEL can call
            			// expander.cancel() while tracks are being added.
            			expander = new Playlist.PlaylistBuilder(p.id, p.title);
            			if (expander != null) {
            				String[] files = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] trackTypes = resources.getStringArray(trackTypesResId);
            				Playlist.PlaylistBuilder builder = expander;
            				builder.author = p.author;
            				builder.imageUrl = p.imageUrl;
            				builder.description = p.description;
            				builder.link = p.link;
            				playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// Checked after build because a cancel can arrive mid-expansion from
            	// onStartCommand; the id taken before expansion identifies the playlist in the
            	// error.
            	if ((expander != null) && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, id);
            		return;
            	}
            	if (playlist != null) {
                	// AudioService is told about the new playlist before the broadcast, and
                	// currentPlaylist is replaced before the broadcast is sent.
                	setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                		Intent toBroadcast = new Intent ();
                		toBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = playlist;
                		toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(toBroadcast);
                    }
            		// Runs on the same worker thread, so the status moves on from EXPANDED to
            		// SAVING and then to SAVED or ERROR_SAVING.
            		if (saveAfter) {
            			savePlaylist(playlist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds at this moment; a null playlist or a
            	// missing filename ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
		}
	}

}

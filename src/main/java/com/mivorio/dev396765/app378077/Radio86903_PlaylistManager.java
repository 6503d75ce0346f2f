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
 * IntentService runs each queued intent one at a time on a worker thread. The status is also
 * written to shared preferences so other components can read it through getStatus().
 */
public class Radio86903_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.";

	private static final String NAME_PREFIX = "com.mivorio.dev396765.app378077.";
	
	static final String PREFERENCES = NAME_PREFIX + "Radio86903.PlaylistManager";

	/**
	 * Status of the playlist
	 */
	static final String PREF_NAME_STATUS = "STATUS";

	/**
	 * Intent action to load a playlist from storage.
	 * Parameters:
	 * - {@link #EXTRA_FILENAME}
	 * - {@link #EXTRA_MAX_AGE_MILLISECS}
	 * 
	 * @see #ACTION_EXPAND
	 * @see #ACTION_SAVE
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Intent action to expand the current playlist by adding the tracks from resource arrays.
	 * Parameters:
	 * - {@link #EXTRA_FILES_RES_ID}
	 * - {@link #EXTRA_TITLES_RES_ID}
	 * - {@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * - {@link #EXTRA_TRACK_TYPES_RES_ID}
	 * - {@link #EXTRA_SAVE_AFTER_EXPANDING}
	 * - {@link #EXTRA_FILENAME}
	 * 
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Intent action to save the playlist to a file.
	 * Parameters:
	 * - {@link #EXTRA_FILENAME}
	 * 
	 * @see #ACTION_LOAD
	 * @see #ACTION_EXPAND
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Intent action to cancel loading, expanding, or saving.
	 * There are no parameters.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Intent broadcast action - error loading, expanding or saving.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Intent broadcast action - playlist loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Intent broadcast action - playlist not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Intent broadcast action - playlist expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Intent broadcast action - playlist saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Status of the current operation.
	 */
	public static final String EXTRA_STATUS = NAME_PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * Filename of the playlist
	 */
	static final String EXTRA_FILENAME = NAME_PREFIX + "PlaylistManager.extra.FILENAME";

	/**
	 * ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = NAME_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Whether to save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = NAME_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource ID of the files array.
	 */
	private static final String EXTRA_FILES_RES_ID = NAME_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the titles array.
	 */
	private static final String EXTRA_TITLES_RES_ID = NAME_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the descriptions array.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = NAME_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID of the track types array.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = NAME_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Maximum age of the saved playlist to use when loading.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = NAME_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The maximum playlist age used when a load intent does not give one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
	
	/**
	 * Playlist currently loaded
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader instance.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander instance.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Local broadcast manager for intents.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Whether the playlist has been cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio86903_PlaylistManager() {
		super("Radio86903_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running load has its loader marked
		// cancelled.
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
	
	/**
	 * Creates an {@link Intent} for loading a playlist with no maximum age.
	 * 
	 * @param context the context
	 * @param filename the filename to load from
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the saved file however old it is.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio86903_PlaylistManager.class);
		i.putExtra(Radio86903_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio86903_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 h (86,400,000 ms). A value of 0 or less turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename fails at once, before a loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets the status (FRESH, STALE, NOT_FOUND or ERROR_LOADING). The
				// NOT_LOADED broadcast below carries it as the reason.
				Playlist pl = loadPlaylist(filename, maxAgeMillis);

				// Exit because of cancellation
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result without cancellation means not found, too old, or failed.
				// Receivers tell these apart by EXTRA_STATUS.
				if (pl == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				} else if (pl != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is static and is set before the broadcast, so receivers can
					// read it through getCurrentPlaylist().
					currentPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					localBroadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This works on a snapshot of the static field, so a concurrent
				// setCurrentPlaylist() does not change the source mid-expand.
				Playlist srcPlaylist = currentPlaylist;
				
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist dstPlaylist = null;
				
				// All four array IDs come from the intent. A missing extra is read as 0.
				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename disables saving. A null filename still passes here and ends in
				// ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// This catches a cancel that arrived before the builder was created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else if (srcPlaylist == null) {
					dstPlaylist = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						dstPlaylist = null;
					} else {
						expander = new Playlist.PlaylistBuilder(
								srcPlaylist.id, srcPlaylist.title);
						
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
									descriptionsResId);
							String[] trackTypes = res.getStringArray(
									trackTypesResId);
							
							// Playback settings are copied from the source, so the expanded
							// playlist keeps them.
							expander.imageUrl = srcPlaylist.imageUrl;
							expander.repeatMode = srcPlaylist.repeatMode;
							expander.shuffleMode = srcPlaylist.shuffleMode;
							expander.autoPlay = srcPlaylist.autoPlay;
							
							dstPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						} else {
							dstPlaylist = null;
						}
					}
				}

				// Exit because of cancellation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}

				if (dstPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the expanded playlist before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(dstPlaylist);

					if (dstPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is only replaced on success. On error the source
						// playlist stays current.
						currentPlaylist = dstPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, dstPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}
					
					// The save runs on the same worker thread after the broadcast, so the EXPANDED
					// status is overwritten by SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(dstPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever playlist is current when the intent is handled. If there is
				// none, it ends in ERROR_SAVING.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * This runs on the main thread as soon as an intent arrives, not after the intents queued
	 * before it. That lets a cancel reach a load or expand that is already running on the worker
	 * thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled here and not in onHandleIntent()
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
		
		// The cancel intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(
			String filename, long maxAgeMillis) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return pl;
		}
		
		try {
			// The time is taken before reading, so the time spent loading does not count toward
			// the age.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			}

			// Example: saved 3 h ago with the 24 h limit gives FRESH. Saved 25 h ago gives STALE
			// and null. A negative age (saved time in the future) is also rejected unless the
			// limit is off.
			long ageInMillisec = now - loader.timestamp;
			if (maxAgeMillis <= 0
					|| (ageInMillisec >= 0 && ageInMillisec <= maxAgeMillis)) {
				// Loading succeeded within the maximum age allowed
				pl = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is only told about fresh loads. A stale file is read but never
				// turned into a playlist.
				AudioService.onPlaylistLoaded(pl);
			} else {
				// Loaded, but too old
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// A missing file is not an error here. No error broadcast is sent, and the caller
			// sends NOT_LOADED with status NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The saver replaces the loader field. A cancel from onStartCommand therefore marks this
		// saver, but onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Gets the status of the service from the shared preferences.
	 * @param contextWrapper the context to read the preferences with
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// With no stored value the result is UNKNOWN. A stored value must be a PlaylistStatus
		// name, or valueOf throws IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Updates the shared preferences with the new status.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance. commit() writes the preference synchronously, so
		// getStatus() sees the new value as soon as this returns.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the status at call time, so setStatus must come before every
		// broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The playlist is static, so it is shared by every service instance and by callers outside the
	 * service.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand can end in a save.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

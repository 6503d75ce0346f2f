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
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. The
 * status is written to shared preferences so the static queries below can read it from any
 * component. Results go out as local broadcasts.
 */
public class Radio86842_PlaylistManager extends IntentService {

	// The current playlist
	private static Playlist currentPlaylist = null;

	// The status of playlist management
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader that loads or saves the playlist (used to monitor the loader for cancellation)
	private volatile Playlist.PlaylistLoader loader = null;

	// Playlist builder that expands loaded playlist (used to monitor the builder for cancellation)
	private volatile Playlist.PlaylistBuilder expander = null;

	// True if task was cancelled
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	public Radio86842_PlaylistManager() {
		super("Radio86842_PlaylistManager");
	}

	// Return an intent to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Radio86842_PlaylistManager.ACTION_LOAD, null, context, Radio86842_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Shared preferences holding the saved status
	private static final String PREFERENCES = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager";

	// Action to load a playlist from a file
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.LOAD";

	// Action to expand the current playlist
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.EXPAND";

	// Action to save the current playlist
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.SAVE";

	// Action to cancel loading or expanding of the current playlist
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.CANCEL";

	// Parameters for various actions
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	// Broadcast action when a playlist has been successfully loaded
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast action when a playlist has not successfully been loaded
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action when a playlist has been expanded
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast action when a playlist has been saved
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast action for any errors
	public static final String ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.ERROR";

	// Prefix for various actions
	public static String getExtraPrefix() {
		return "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.";
	}

	// Return the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Return whether a playlist is in the process of being expanded
	static boolean isExpanding(ContextWrapper owner) {
		return (getStatus(owner) == PlaylistStatus.EXPANDING);
	}

	// Return whether a playlist is in the process of being loaded
	static boolean isLoading(ContextWrapper owner) {
		final PlaylistStatus st = getStatus(owner);
		// EXPANDING counts as loading here, and also as saving below, because an expansion may be
		// followed by a save.
		return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
	}

	// Return whether a playlist is in the process of being saved
	static boolean isSaving(ContextWrapper owner) {
		final PlaylistStatus st = getStatus(owner);
		return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while onHandleIntent is still
		// busy with an earlier request. The CANCEL intent is still queued by super and does
		// nothing when it reaches onHandleIntent.
		if (intent != null) {
			final String act = intent.getAction();
			if (ACTION_CANCEL.equals(act)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or builder still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished work, but let a save in progress complete
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the saved status, or if there is no saved status, the unknown status
	 */
	static PlaylistStatus getStatus(ContextWrapper owner) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = owner.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null) {
			// valueOf throws if the stored name no longer matches a constant. Renaming a
			// PlaylistStatus constant breaks reading a status saved before the rename.
			if (pref.contains("STATUS")) {
				final String s = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(s);
			}
		}
		return defaultStatus;
	}

	/**
	 * Sets the current status and saves it
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes to disk before returning, so the status is stored before any
				// broadcast that follows.
				edit.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String act = intent.getAction();

			if (ACTION_LOAD.equals(act)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				// Load the file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age is 24 hours (86400000 ms).
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);

				// Send an intent to indicate the playlist has been loaded or the load was cancelled
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
					// if the loader was interrupted, since loadPlaylist then returns without
					// setting a status.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(act)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works on one playlist even if the static field
				// changes meanwhile.
				final Playlist loaded = currentPlaylist;
				Playlist expanded = null;
				String playlistId = (loaded == null) ? null : loaded.id;
				if (loaded != null) {
					// Callers must supply all four array resource ids. With the default of 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty save name turns saving off. A null name keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpansion = "".equals(saveFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
							if (expander != null) {
								final String[] filenames = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								// Populate the builder
								expander.imageUrl = loaded.imageUrl;
								expander.link = loaded.link;

								// Expand it
								expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand can land during addTracks or build, so it is
					// checked only after building.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist, before
						// currentPlaylist switches to it.
						AudioService.onPlaylistExpanded(expanded);
						// Send intent indicating playlist has been expanded
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on this same thread, so the EXPANDED broadcast always goes
						// out before SAVED or the save error.
						if (saveAfterExpansion) {
							savePlaylist(expanded, saveFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(act)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(act)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves the playlist
	 */
	private void savePlaylist(Playlist playlist, String saveFile) {
		// A null playlist, or a null or empty name, falls through to ERROR_SAVING.
		if ((playlist != null) && (saveFile != null) && !"".equals(saveFile)) {
			// Save the playlist to a file
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees status SAVING and lets this save finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFile);
				// Broadcast intent indicating playlist has been saved
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, saveFile);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				// After logging, control falls through to the ERROR_SAVING broadcast.
				e.printStackTrace();
			}
		}
		// Either playlist, save filename is invalid, or an error occurred saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFile, null);
	}

	/**
	 * Attempts to load a playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				// Load the playlist from a file to check if it is recent
				loader.load(this, filename);

				// See if the loader has been interrupted
				if (loader.isCancelled()) {
					// Loader has been cancelled
					return null;
				} else if (loader.hasFailed()) {
					// Loader has been interrupted
					return null;
				}

				// Get the loaded playlist to check if it is recent
				final long fileAge = now - loader.timestamp;
				// A max age of 0 or less accepts any file. A timestamp in the future gives a
				// negative age and is treated as stale. Example: with maxAge 86400000, a file
				// saved 2 hours ago (age 7200000) is fresh, and one saved 25 hours ago is stale.
				if ((maxAge <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAge))) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// No playlist is returned, so the caller broadcasts NOT_LOADED with status
					// STALE.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}

	/**
	 * Broadcast for errors any error that occurs
	 */
	private void broadcastError(String saveFilename, String id) {
		// The status comes from the field as last set. The filename and id extras are left out
		// when null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (saveFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

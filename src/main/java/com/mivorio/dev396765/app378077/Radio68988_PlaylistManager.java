/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action,
 * and every path records its progress with updateStatus. That status lives in a volatile field and
 * in private shared preferences, so other components can poll it through readStatus and the is...
 * helpers. A successful load or expand replaces the static current playlist and is also handed to
 * AudioService. A CANCEL intent is caught in onStartCommand, before queueing, so it can flag the
 * loader or builder that a queued request is running.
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

public class Radio68988_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance and by the static helpers and outlives one service
	 * instance in the process. Broadcasting a loaded or expanded playlist sets it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND
	 * requests handled by the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Serves both loading and saving; savePlaylist replaces it with a loader that wraps the
	 * playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Persisting the status here lets readStatus answer from any ContextWrapper, even after this
	 * service instance is gone.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.CANCEL";
	
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Radio68988_PlaylistManager() {
		super("Radio68988_PlaylistManager");
	}

	/**
	 * Matches the start of PREFS_NAME and of the action constants; the EXTRA_ keys use a shorter
	 * prefix without Radio68988.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Each of these checks reads the persisted status, so it reflects the last value committed by
	 * updateStatus.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
			
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it parses the enum name that
	 * updateStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(PREF_STATUS)) {
				String statusName = statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled by setting its state directly, but not while SAVING,
		// when the loader holds a write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, not after earlier queued requests
		// finish, so it can interrupt the current one.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it matches no
		// action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
				// createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, because a cancel can arrive mid-load. A
					// builder still flagged from an earlier expand also counts as a cancel here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Playlist manager was cancelled while loading
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Load finished normally
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							// loadPlaylist has already stored STALE, NOT_FOUND or ERROR_LOADING,
							// or left LOADING when the loader failed, and that status travels in
							// the broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already set by a successful load or by
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist; // Expand the current playlist
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each id defaults to 0 when absent, so callers must supply all four string-array
				// resources.
				final int songFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int songTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int songDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					// Explicit cancellation
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder takes id and title, then the category and options copied
						// below, and tracks from the four parallel arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] songFiles = res.getStringArray(songFilesResId);
							String[] songTitles = res.getStringArray(songTitlesResId);
							String[] songDescriptions = res.getStringArray(songDescriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.category = playlist.category;
							expander.options = playlist.options;
							expanded = expander
									.addTracks(songFiles, songTitles, songDescriptions, trackTypes)
									.build();
						}
						
					}
				}
				// Checked after build, since onStartCommand may cancel the builder while tracks
				// are being added.
				if (expander != null && expander.isCancelled()) {
					// Playlist manager was cancelled while expanding
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Expand finished normally
					if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before the broadcast;
						// broadcastPlaylistExpanded also makes it the current playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastPlaylistExpanded(expanded);
						}
						if (saveAfterExpand) {
							// Status moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, saveFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				Playlist plistToSave = currentPlaylist;
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(plistToSave, saveFilename);
			}
		}
	}
	
	// Stores the status in memory and in the shared preferences
	private void updateStatus(PlaylistStatus status) {
		// Uses commit rather than apply, so the write is finished when this returns and a
		// readStatus call right afterwards sees it.
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so receivers can tell which operation failed and how, for
	 * example CANCELLED_LOADING versus ERROR_SAVING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent action = new Intent();
		action.setAction(ACTION_ERROR);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		action.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			action.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			action.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(action);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent action = new Intent();
		action.setAction(ACTION_PLAYLIST_NOT_LOADED);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		action.putExtra(EXTRA_STATUS, status.name());
		action.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(action);
	}
	
	/**
	 * The current playlist is replaced before sending, so a receiver calling getCurrentPlaylist
	 * gets the expanded one.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent action = new Intent();
		action.setAction(ACTION_PLAYLIST_EXPANDED);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(expandedPlaylist);
		action.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(action);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent action = new Intent();
		action.setAction(ACTION_PLAYLIST_SAVED);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		action.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(action);
	}
	
	/**
	 * Sets the current playlist before sending, for the same reason as the expanded broadcast.
	 */
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		Intent action = new Intent();
		action.setAction(ACTION_PLAYLIST_LOADED);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(loadedPlaylist);
		action.putExtra(EXTRA_FILENAME, filename);
		action.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(action);
	}
	
	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough;
	 * each outcome leaves its own status behind.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the load starts.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Only use the result if the loader was neither cancelled nor failed
					long ageMillis = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the playlist
					// is STALE. A timestamp in the future gives a negative age and is also STALE.
					// A limit of 0 skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// File was not found
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// File was not successfully read, deal with the exception and bail out
				ioe.printStackTrace();
				// Any other read error ends as ERROR_LOADING with a null result.
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist pl, String saveFilename) {
		if (pl == null || saveFilename == null || "".equals(saveFilename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replacing the loader while status is SAVING keeps onDestroy from marking it cancelled.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		} else {
			try {
				loader.save(this, saveFilename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFilename);
			} catch (IOException ioe) {
				// File was not successfully written, deal with the exception and bail out
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68988_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No expiry time - always take saved playlist
		return intent;
	}
	
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or a status
 * name. The last loaded or expanded playlist is kept in a static field that callers share through
 * setCurrentPlaylist and getCurrentPlaylist. Every step records a PlaylistStatus both in the
 * volatile instance field and in private shared preferences, so the static helpers can answer from
 * any context without a service instance. Expansion reads the static current playlist, so a load
 * or setCurrentPlaylist must come first, and a save writes whatever that field holds when it runs.
 * Cancel requests are handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading or building.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio193862_PlaylistManager extends IntentService {

	// Actions handled by intent service; can be sent by caller via startService(Intent) method
	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.CANCEL";

	// Extras used by intent service
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

	// Broadcasts sent to caller using LocalBroadcastManager
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.ERROR";

	// Preferences used to persist the current playlist status
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Static helper methods

	/**
	 * Builds an intent that asks this service to load the given playlist file
	 * regardless of its age.
	 */
	static Intent loadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio193862_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 turns off the freshness test in loadPlaylist, because that test only
		// rejects by age when maxAge > 0; without this extra, onHandleIntent falls back to 24
		// hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Reads the value last stored by setStatus and returns UNKNOWN when nothing has been stored
	 * yet; valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String savedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	/**
	 * Returns the shared leading part of the action and broadcast names declared above; the extra
	 * names use a different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.";
	}

	/**
	 * Replaces the static playlist that the EXPAND and SAVE actions read; because it is static, it
	 * is shared by every instance and remains set after the service is destroyed, for as long as
	 * the process lives.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read preferences rather than the instance field, so they reflect the last
	 * status written by any instance, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Instance members

	private volatile PlaylistStatus status;
	/**
	 * Assigned on the worker thread by loadPlaylist and savePlaylist and read on the main thread
	 * in onStartCommand and onDestroy, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created fresh for each expand request; a cancel() from the main thread is noticed through
	 * isCancelled() after build() returns.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so any request handled later by
	 * the same instance also sees it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;

	public Radio193862_PlaylistManager() {
		super("Radio193862_PlaylistManager");
		// Starts as UNKNOWN so that broadcastError and the NOT_LOADED broadcast, which both call
		// status.name(), have a value before the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result goes through this manager, and IntentService calls onCreate before any
		// onHandleIntent, so it is set before first use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is the one savePlaylist created, so its state is left
		// untouched; otherwise a pending or running load is marked cancelled.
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a 24-hour limit applies: a file written 25 hours ago yields
				// STALE and a NOT_LOADED broadcast.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.HOURS.toMillis(24));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// This check comes after loading because a cancel can arrive from the main thread
				// while loadPlaylist blocks; a cancelled load is reported as an error even if a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Publishing the playlist here is what lets a later EXPAND or SAVE request
						// find it.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// playlist not loaded or not fresh
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// status holds whatever loadPlaylist last set: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reports failure or
					// cancellation without an exception.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy of the static field keeps the same playlist through the
				// whole expansion, even if setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// playlist has not been previously loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four ids must name string array resources; getStringArray throws
				// Resources.NotFoundException for an id, such as the default 0, that names none.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off here, but a null name with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING and an error broadcast.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Build the expanded playlist from the string array resources given by the intent
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							Playlist expPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							expandedPlaylist = expPlaylist;
						}
					}
				}
				// A cancel during build() takes priority over a built result, so a cancelled
				// expansion does not replace the current playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE request
						// writes the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED, and status moves from EXPANDED through SAVING to
					// SAVED.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Saves whatever playlist is current when this request is handled, which may be an
				// expanded one; with none loaded, savePlaylist reports ERROR_SAVING.
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, file);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expansion already running in onHandleIntent on the worker thread.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent is still handed to super below and queued, and onHandleIntent takes
				// no action for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is fresh
	 * enough; every other path returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left unchanged after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// now is read before loading, so the time spent reading is not counted in the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return playlist;
			}
			if (loader.hasFailed()) {
				return playlist;
			}
			// Example: with maxAge 86,400,000 ms (24 h) and a timestamp 90,000,000 ms before now,
			// the age exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and is also STALE.
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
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
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader that wraps it, then broadcasts PLAYLIST_SAVED; a
	 * null playlist, a null or empty filename, or an IOException each fall through to ERROR_SAVING
	 * and an error broadcast.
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
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the stored preference in step; commit() writes synchronously,
	 * so getStatus called from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name as the error reason; filename and playlist id are added only
	 * when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}

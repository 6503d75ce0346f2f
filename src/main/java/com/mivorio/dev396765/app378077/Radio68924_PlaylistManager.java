/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome as a local broadcast. onHandleIntent picks the work by intent action: loadPlaylist,
 * an inline expand step, or savePlaylist. Each step records its progress through setStatus, which
 * keeps the status in a field and in shared preferences, so the static isLoading, isExpanding and
 * isSaving queries can read it from any context. The last loaded or expanded playlist is kept in a
 * static field that later expand and save requests act on. Cancel requests are caught in
 * onStartCommand, on the main thread, and reach the running work through volatile fields.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio68924_PlaylistManager extends IntentService {
	/**
	 * Values starting with ".action." are request actions this service handles; values starting
	 * with ".broadcast." are result actions it sends through broadcastManager.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager.broadcast.ERROR";

	// Parameters for Starting the Service
	/**
	 * The filename to load from
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum age in milliseconds that a cached playlist may be before it should be
	 * considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Return Extras
	/**
	 * The status of the service at the time of broadcast
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	/**
	 * The ID of the playlist
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

	// Parameters for Service
	/**
	 * Resource ID of the files string array to use for expanding a playlist
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ID of the titles string array to use for expanding a playlist
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID of the descriptions string array to use for expanding a playlist
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the track types string array to use for expanding a playlist
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Should the playlist be saved to the file specified by EXTRA_FILENAME after expanding? true means, yes,
	 * false means no (default)
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences namespace.
	 */
	private static final String PREFERENCES_NAMESPACE = "com.mivorio.dev396765.app378077.Radio68924.PlaylistManager";

	/**
	 * Shared preference key for status.
	 */
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Default status for when none has been reported yet;
	 */
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	/**
	 * 24 hours.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * The currently loaded playlist, if any.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Created in onCreate, before any intent is handled, so the load, expand and save paths can
	 * always send through it; local broadcasts only reach receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Track whether we've been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Remember the PlaylistLoader instance.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Remember the PlaylistBuilder instance.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio68924_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Radio68924_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the file with
	 * the given filename, whatever the age of that file.
	 *
	 * @see IntentService
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent that targets this class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio68924_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero limit fails the "maxAge > 0L" test in loadPlaylist, so the freshness check is
		// skipped and a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null unless the file was read and counted as fresh; the status explains why. If the
	 * loader ends cancelled or failed without throwing, the result is null and the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// A new loader is stored in the shared field on each call so that onStartCommand and
		// onDestroy can cancel this load.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				long playlistLastModifiedTime;

				storage.load(this, filename);

				// Have we been cancelled?
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// No. Get the playlist last modified time and check whether it's fresh.
					playlistLastModifiedTime = now - storage.timestamp;
					// The file's age is the current time minus the loader's timestamp. With a
					// one-day limit of 86,400,000 ms, an age of 90,000,000 ms is STALE, and so is
					// a negative age from a timestamp in the future.
					if (maxAge > 0L && (playlistLastModifiedTime < 0 || playlistLastModifiedTime > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it as current and broadcasts PLAYLIST_LOADED.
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
	 * Returns UNKNOWN when no status has been saved yet; a saved name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences preferences;

		preferences = context.getSharedPreferences(PREFERENCES_NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null &&
				preferences.contains(PREFERENCES_STATUS)) {
			String serialisedStatus = preferences.getString(PREFERENCES_STATUS, DEFAULT_STATUS.name());
			status = PlaylistStatus.valueOf(serialisedStatus);
		}
		return status;
	}

	/**
	 * The namespace plus a dot is the start of every action and broadcast constant in this class,
	 * but not of the extra keys.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAMESPACE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, for example a save before anything has been loaded, or a null or empty
	 * filename, ends in ERROR_SAVING and an ERROR broadcast, with no write.
	 */
	private void savePlaylist(Playlist Playlist, String filename) {
		if (Playlist == null || filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist to write it. Because it is the shared
			// storage field and the status is SAVING, onDestroy will not cancel it.
			storage = new Playlist.PlaylistLoader(Playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first for broadcastError, which reads it. commit() writes
	 * synchronously, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;

		this.status = status;
		preferences = getSharedPreferences(PREFERENCES_NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCES_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the status name, so setStatus must run before this; the
	 * filename and playlist ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the got Playlist object if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If not saving, cancel loading.
		if (status != PlaylistStatus.SAVING &&
				storage != null &&
				(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// A running or pending build is cancelled whatever the status, unlike the loader above.
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAge;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist Playlist;

					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even if a playlist came back.
					Playlist = loadPlaylist(filename, maxAge);
					// Have we been cancelled?
					if (cancelled ||
							((storage != null) && storage.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (Playlist != null) {
						Intent broadcastIntent;

						if (Playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current before the broadcast, so a
							// receiver that calls getCurrentPlaylist gets it.
							setCurrentPlaylist(Playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, Playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader ended cancelled or failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean save;
				int filesResID;
				int titlesResID;
				int descriptionsResID;
				int trackTypesResID;
				String filename;
				Playlist newPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// Expanding builds on the current playlist; with none, the request ends in
				// ERROR_EXPANDING with no filename or ID in the broadcast.
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					String oldPlaylistID = oldPlaylist.id;

					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives true on the empty-string test, so save can be
					// requested; savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Have we been cancelled?
					if (cancelled) {
						// The early return skips the builder-cancelled check further down.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources;

						resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old ID and title, and the copied
							// description, category, author and image URL; only its tracks come
							// from the resource arrays.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								// Each array is looked up by the resource ID taken from the
								// intent; a missing extra gives ID 0.
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descriptionsResID);
								trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Have we been cancelled?
					if (this.expander != null && this.expander.isCancelled()) {
						// onStartCommand or onDestroy may cancel the builder while it runs; any
						// playlist it built is then discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					} else if (newPlaylist != null) {
						// On success, AudioService is told first, then the new playlist replaces
						// the current one and PLAYLIST_EXPANDED is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Saving comes after the expand broadcast, so the status goes on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;

				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist may be null here, which savePlaylist reports as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel is acted on here rather than waiting in the queue. The cancel intent is still
		// queued by the call to super, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is volatile so the worker thread sees it at its next cancel check.
			this.cancelled = true;
			if (this.storage != null) {
				this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

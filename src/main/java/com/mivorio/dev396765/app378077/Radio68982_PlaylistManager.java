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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Results go
 * out as local broadcasts. Each status change is also written to SharedPreferences, so other
 * components can read it through readStatus without binding.
 */
public class Radio68982_PlaylistManager extends IntentService {
	public static final String PACKAGE_NAME = "com.mivorio.dev396765.app378077";
	public static final String ACTION_LOAD = PACKAGE_NAME+".Radio68982.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME+".Radio68982.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME+".Radio68982.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME+".Radio68982.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME+".Radio68982.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME+".Radio68982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME+".Radio68982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME+".Radio68982.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PACKAGE_NAME+".Radio68982.PlaylistManager.broadcast.ERROR";

	// Utility method for quickly creating the Intent for the LOAD action
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68982_PlaylistManager.class);
		intent.putExtra(Radio68982_PlaylistManager.EXTRA_FILENAME, fileName);
		// LOAD intents built here carry MAX_AGE_IMMEDIATE (0), so loadPlaylist skips the staleness
		// check. A LOAD intent without this extra falls back to MAX_AGE_DAILY in onHandleIntent.
		intent.putExtra(Radio68982_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio68982_PlaylistManager.MAX_AGE_IMMEDIATE);
		return intent;
	}

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

	public static final long MAX_AGE_IMMEDIATE = 0L;
	/**
	 * 1000L * 60 * 60 * 24 = 86,400,000 ms, one day. The leading long literal keeps the whole
	 * product in long arithmetic.
	 */
	public static final long MAX_AGE_DAILY = 1000L * 60 * 60 * 24;

	/**
	 * Static so the loaded playlist outlives this service instance, which is destroyed once its
	 * queue drains.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because these fields are written on the worker thread and read on the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset, so every later intent handled
	 * by this instance sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * Default constructor
	 */
	public Radio68982_PlaylistManager() {
		super("Radio68982_PlaylistManager");
	}

	/**
	 * Helper method for loading a playlist from internal storage
	 *
	 * @param fileName the name of the file to load the serialised Playlist from
	 * @param maxStaleness the maximum age of the playlist data in milliseconds; zero or less skips the check
	 * @return the Playlist loaded, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxStaleness) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the file's age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// If after loading either flag is set, exit early
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns without a new status, so status stays LOADING; onHandleIntent then
					// checks for cancellation.
					return null;
				}

				// If there's a maximum staleness set, check the staleness of the file of the playlist
				if (maxStaleness > 0) {
					// E.g. maxStaleness 86,400,000 and a timestamp 25 hours old gives 90,000,000,
					// which is STALE. A negative age, meaning a timestamp in the future, is also
					// treated as stale.
					long millisecondsOld = now - loader.timestamp;
					if (millisecondsOld < 0 || millisecondsOld > maxStaleness) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ee) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ee) {
				ee.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Utility method that reads the serialised status from the PlaylistManager's
	 * SharedPreferences
	 *
	 * @param context the ContextWrapper to use to access its SharedPreferences
	 * @return the status currently (according to the SharedPreferences)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must be the same preferences file that setStatus writes to.
		SharedPreferences sp = context.getSharedPreferences(PACKAGE_NAME+".Radio68982.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// The stored string must be a PlaylistStatus name, because valueOf throws for any
				// other. A missing key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix shared by this service's actions and broadcasts.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME+".Radio68982.PlaylistManager.";
	}

	/**
	 * Sets the current Playlist to a given Playlist object.
	 *
	 * @param p the Playlist to make the current one
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Serialises the given Playlist to a file with the given name.
	 *
	 * @param playlist the Playlist to persist
	 * @param fileName the name of the file to save the serialised Playlist to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, but onDestroy skips cancelling it while status is SAVING, so a
		// write is not interrupted.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent bcast = new Intent();
			bcast.setAction(ACTION_PLAYLIST_SAVED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(bcast);
			// Skips the error path below, which is reached only after an IOException.
			return;
		} catch (IOException ee) {
			ee.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the internal status field, and saves the value to the SharedPreferences.
	 *
	 * @param status the new Status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PACKAGE_NAME+".Radio68982.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new value once this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends out the broadcast intents for an error condition
	 *
	 * @param fileName the file to save to (if SAVING) or load from (if LOADING)
	 * @param playlistId the id of the playlist concerned, or null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(ACTION_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must call setStatus before broadcastError.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Accessor that returns the currently-loaded Playlist
	 *
	 * @return the current Playlist, or null if none loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a boolean value indicating whether the PlaylistManager is expanding
	 *
	 * @param context the ContextWrapper to use to access its SharedPreferences
	 * @return whether the status (according to the SharedPreferences) is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a boolean value indicating whether the PlaylistManager is loading
	 *
	 * @param context the ContextWrapper to use to access its SharedPreferences
	 * @return whether the status (according to the SharedPreferences) is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a boolean value indicating whether the PlaylistManager is saving
	 *
	 * @param context the ContextWrapper to use to access its SharedPreferences
	 * @return whether the status (according to the SharedPreferences) is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles actions passed in with the {@link Intent}.
	 * The intent should not be null; if it is, the method quietly returns. If the intent
	 * is not null, then the {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}
	 * actions are handled, and the other actions are ignored.
	 *
	 * @param intent the Intent describing the action to carry out.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DAILY);
				// Status is already LOADING, so a missing file name is reported as ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist == null) {
					Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason the load failed, such as STALE, NOT_FOUND or
					// ERROR_LOADING. After a loader failure it stays LOADING.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcast);
					return;
				}
				if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, fileName);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist updatePlaylist = null;
				final String playlistId = p.id;
				
				// All four IDs must be supplied. getStringArray throws Resources.NotFoundException
				// for the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final boolean saveAfterExpanding;
				final String expandIntoFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off. A null name with the save flag set reaches
				// savePlaylist and ends as ERROR_SAVING.
				if ("".equals(expandIntoFileName)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						// Stored in the field before building, so ACTION_CANCEL and onDestroy can
						// cancel it mid-build.
						expander = new Playlist.PlaylistBuilder(p.id, p.title);
						if (expander != null) {
							String[] fileUrls = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.description = p.description;
							builder.author = p.author;
							builder.imageUrl = p.imageUrl;
							builder.link = p.link;
							updatePlaylist = builder.addTracks(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled build wins over any result it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (updatePlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(updatePlaylist);
					if (updatePlaylist != null) {
						Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						currentPlaylist = updatePlaylist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, updatePlaylist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast and moves status on to SAVING, then
						// SAVED or ERROR_SAVING.
						savePlaylist(updatePlaylist, expandIntoFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist this ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand(Intent intent, int flags, int startId)
			}
		}
	}

	/**
	 * Specifically handles the {@link #ACTION_CANCEL}, where the current attempt to
	 * build a Playlist is cancelled, as is the run of this service.
	 *
	 * @param intent the Intent to queue
	 * @param flags the flags
	 * @param startId the startId
	 * @return the status
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets a cancel
		// reach the running load or build at once, instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy repeats the cancellation for anything still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

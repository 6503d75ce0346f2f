/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader, accepts it only if it is young enough, and keeps it in the static
 * loadedPlaylist. An expand builds a new playlist from that one plus track data from string-array
 * resources, and can then save it; a save writes loadedPlaylist to a file. Each step records a
 * PlaylistStatus both in the service and in shared preferences, so static helpers can read it from
 * other components. A cancel intent is caught in onStartCommand on the main thread, where it flags
 * the loader or builder the worker may be using.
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

public class Radio68975_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager";
	/**
	 * Static, so the playlist outlives each service instance (an IntentService stops itself once
	 * its queue is empty) and is shared with getLoadedPlaylist and setLoadedPlaylist callers;
	 * expand reads it as its base and replaces it, and save writes it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a cancel intent; nothing in this class clears it, so later load or expand
	 * requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader or builder the worker thread is using, kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Broadcasts
	private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use a prefix without "Radio68975.", so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	public Radio68975_PlaylistManager() {
		super("Radio68975_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no limit, so the
	 * stored playlist is accepted however old it is; the 24-hour default applies only to intents
	 * that omit the extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio68975_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write is not marked cancelled; a load or
		// a build is cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();		
	}
	
	/**
	 * IntentService invokes this from a worker thread to handle each Intent
	 * that is passed to it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename gives ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority over a loaded result; the expander test also
					// sees a builder left cancelled by an earlier expand in this instance.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);							
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH as set in loadPlaylist, and AudioService already
							// received the playlist there before this broadcast.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Send broadcast to say failed to load
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or still LOADING if the loader reported failure without
						// throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());								
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);							
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = loadedPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;

					// Missing extras default to 0, so callers must supply all four array resource
					// ids; getStringArray throws Resources.NotFoundException for an id that names
					// no array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename; a null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);							
						return;
					} else if (basePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder starts from the base playlist's id and title and copies
							// its description, category, author and image, so only the track list
							// differs.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.category = basePlaylist.category;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after building because onStartCommand or onDestroy may cancel the
					// builder while addTracks or build is running.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, not the base one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base, so a later save or expand
							// uses it.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);							
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The SAVING status set here is what keeps onDestroy from cancelling the store
				// during the write.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued; cancel must act here
	 * because the worker would reach a queued cancel intent only after the current request
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which cancels any pending or
				// running loader and builder again.
				stopSelf();
			}
		}
		// The cancel intent is still handed to super, so it is also queued and later reaches the
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reports ERROR_SAVING without writing when there is no playlist or no filename; otherwise
	 * writes through a new PlaylistLoader wrapping the playlist and reports PLAYLIST_SAVED, or
	 * ERROR_SAVING on IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in playlistStore so a cancel intent can reach it, though onDestroy leaves it alone
		// while status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null){
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns the stored playlist only when the load succeeded and its age fits maxAgeMillis;
	 * otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the playlist's
				// age.
				final long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load sets no new status, leaving LOADING, and returns
				// null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long ageMillis = (timeNow - playlistStore.timestamp);
					// With the 86,400,000 ms default, a timestamp 2 hours old gives ageMillis
					// 7,200,000 and is FRESH, while one 25 hours old gives 90,000,000 and is
					// STALE; a timestamp after timeNow gives a negative age, which is STALE unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
				// must stay before the IOException one, since IOException is its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Matches the start of every action and broadcast string in this class.
	 */
	static public String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.";
	}

	/**
	 * Stores the status in this service and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call in another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from the shared preferences, UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return True if the stored status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return True if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return True if the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each error broadcast carries the current status name; the filename and playlist id are added
	 * only when non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}

}

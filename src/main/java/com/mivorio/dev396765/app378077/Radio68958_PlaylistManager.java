package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time. Each
 * step's status is also written to shared preferences, so the static status checks below work from
 * any component.
 */
public class Radio68958_PlaylistManager extends IntentService {
	private static final String STATUS = "STATUS";

	private static final String prefsName = "com.mivorio.dev396765.app378077.Radio68958.PlaylistManager";
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.";

	// Intent. Action: Load Playlist from file
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX
			+ "action.LOAD";

	// Intent. Action: Expand Playlist
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX
			+ "action.EXPAND";

	// Intent. Action: Save Expanded Playlist to file
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX
			+ "action.SAVE";

	// Intent. Action: Cancel the IntentService
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX
			+ "action.CANCEL";

	// Special intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";

	// Intent. Extra: the resource id of the string array resource containing
	// the list of urls
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	// Intent. Extra: the resource id of the string array resource containing
	// the list of titles
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	// Intent. Extra: the resource id of the string array resource containing
	// the list of descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	// Intent. Extra: the resource id of the string array resource containing
	// the list of track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	// Intent. Extra: the cache file name to load or save
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Intent. Extra: the max age of the cache file to load
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	// / Intent. Extra: Flag indicating we should save the playlist after
	// / expanding.
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// Intent. Extra: PlaylistManager Status
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Intent. Extra: the id of the playlist
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// broadcast that the playlist has been loaded
	public final static String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	// broadcast that the playlist could not be loaded
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	// broadcast that the playlist has been expanded
	public final static String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	// broadcast that the playlist has been saved
	public final static String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	// broadcast that there was an error loading, expanding or saving the
	// playlist
	public final static String BROADCAST_ERROR = INTENT_ACTION_PREFIX
			+ "broadcast.ERROR";

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist(). It is replaced only by a successful load or expansion, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio68958_PlaylistManager() {
		super("Radio68958_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio68958_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
				// The time is taken before open(), so the age is measured against when the read
				// began.
				long now = System.currentTimeMillis();
				loader.load(this,
						filename);
				if (!loader.isCancelled()&&!loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. A timestamp in the future (negative
					// age) counts as stale. Example: maxAge 86,400,000 and a file 25 hours old
					// gives an age of 90,000,000, so the status is STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}} 
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus constant
	 * name, as written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String value = prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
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
	 * commit() writes synchronously, so readStatus in other components sees the new value as soon
	 * as this returns. Callers set the status before broadcasting, because broadcasts copy the
	 * current status.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever status was last set. Filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s==PlaylistStatus.LOADING||s==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s==PlaylistStatus.SAVING||s==PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is no longer used and is being destroyed. Here we
	 * cancel the current load or expansion if any.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled. Only a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending()||loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending()||builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * When the playlist is loaded, we cache it in a static variable and
	 * broadcast a message that the playlist has been loaded so that other
	 * components can update themselves.
	 * 
	 * @param intent
	 *            holds the action to take and the parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Without the extra, the max age is 86400 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading. It reports CANCELLED_LOADING even if
					// a playlist was read, and currentPlaylist is left unchanged.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist. PLAYLIST_NOT_LOADED
							// keeps the previous one.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds from the currently loaded playlist, so a load must have
				// succeeded first.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The base id is kept so that every error broadcast below can name the
					// playlist.
					String id = basePlaylist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id.
					int fileResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set reaches
					// savePlaylist and ends as ERROR_SAVING.
					boolean save = "".equals(filename) ? false : intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								builder = new PlaylistBuilder(
										basePlaylist.id,
										basePlaylist.title);
								if (builder != null) {
									String[] files = res
											.getStringArray(fileResId);
									String[] titles = res
											.getStringArray(titleResId);
									String[] descs = res
											.getStringArray(descResId);
									String[] types = res
											.getStringArray(trackTypeResId);
									// The expanded playlist takes its metadata from the base
									// playlist. Only the tracks come from the resource arrays.
									builder.description = basePlaylist.description;
									builder.imageUrl = basePlaylist.imageUrl;
									builder.author = basePlaylist.author;
									builder.link = basePlaylist.link;
									expandedPlaylist = builder.addTracks(files, titles,
											descs, types).build();
								}
							}
						}
					}
					// Builder cancellation is tested first, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, on the same worker thread,
						// so it delays any intents queued behind it.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist then overwrites this status with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so a cancel reaches the load or build
	 * running in onHandleIntent. The cancel intent is still queued and handled there as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancel = false;
		if (intent != null) {
			cancel = ACTION_CANCEL.equals(intent.getAction());
		}
		if (cancel) {
			// Never reset, so once cancelled this instance reports every later load or expansion
			// as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels any pending loader or
			// builder.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

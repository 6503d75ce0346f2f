/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported two ways: as a PlaylistStatus saved in private SharedPreferences, and
 * as a local broadcast carrying the filename, the playlist id or the status name. Loading reads a
 * file through Playlist.PlaylistLoader and accepts it only if it is recent enough. Expanding
 * rebuilds the static loaded playlist with tracks from four string-array resources and can then
 * save it. Cancel intents are seen in onStartCommand on the main thread, which sets a volatile
 * flag and cancels the loader and builder the worker thread is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio193858_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for both the request actions this service handles and the broadcast actions it
	 * sends; getActionPrefix exposes it to callers.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.";
	// This is the action we use to load a playlist file.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// This is the action we use to expand a playlist.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// This is the action we use to save a playlist file.
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// This is the action we use to cancel an operation.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Playlist loaded
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Playlist not loaded.
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Playlist was saved
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Playlist was expanded
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// notifies that an error occurred.
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Broadcast extra keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * EXTRA_STATUS carries the PlaylistStatus enum name as it stood when the broadcast was sent.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// Extras for holding arguments to expand playlist.
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// If true, save the playlist after expanding.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Staleness limit read from load requests: zero or less turns the age check off, and a missing
	 * extra falls back to DEFAULT_MAX_AGE, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// The default amount of recent-ness we'll allow in a playlist before considering it stale.
	private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;
	// The preference file.
	static final String PREFS = "com.mivorio.dev396765.app378077.Radio193858.PlaylistManager";
	// Status preference-setting key.
	static final String STATUS_KEY = "STATUS";

	// The current status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist handlers.
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Replaced on each load and each save; it is also read from onStartCommand and onDestroy,
	 * which run on a different thread from onHandleIntent, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	// The currently loaded playlist. May be null.
	private static Playlist loadedPlaylist;

	public Radio193858_PlaylistManager() {
		// The name passed to super names the worker thread that runs onHandleIntent.
		super("Radio193858_PlaylistManager");
	}

	/**
	 * Reads the persisted value rather than the instance field, so code without a service instance
	 * sees the last status any instance wrote; if nothing is stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The static playlist set here is the one that expand and save requests work on.
	 */
	static void setLoadedPlaylist(Playlist playList) {
		loadedPlaylist = playList;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the two helpers beside it, this rereads the preferences on every call, and EXPANDING
	 * counts for both this check and isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The max age is set to 0, which makes loadPlaylist accept the file whatever its timestamp, so
	 * DEFAULT_MAX_AGE applies only to load intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio193858_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);

		return intent;
	}

	/**
	 * Updates the field used in broadcast extras and then persists the name with commit, which
	 * writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which step failed; filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load gets its state set to
		// CANCELLED, while the expander is cancelled whatever the status is.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistFile != null)
			&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so a cancel takes effect while a
			// load or expand is still running on the worker thread; the intent is still passed to
			// super and later reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Handles the load, expand and save requests and broadcasts their results.
	 *
	 * @param intent the Intent to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day; intents from createLoadIntent always carry 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loadPlaylist returns, because a cancel during
					// the load only marks state; CANCELLED_LOADING then overwrites whatever status
					// loadPlaylist recorded.
					if (cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null playlist covers stale, not found, I/O error, and failed
							// loads; the status extra carries what loadPlaylist recorded, for
							// example STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Resources resources = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist being expanded is the static one, not anything named in the intent.
				Playlist playlistToExpand = loadedPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldId = playlistToExpand.id;
					// Missing extras give 0; all four IDs are passed to getStringArray below.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A save needs both the flag and a filename; an empty name turns it off here,
					// and a missing one is rejected later in savePlaylist, which then broadcasts
					// an error.
					boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before the builder was created ends the request here
					// and reports the id of the source playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						resources = getResources();
						if (resources != null) {
							// The builder takes the source playlist's id and title, and the next
							// lines copy its author, link, description and image URL; the tracks
							// come from the four resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(
								playlistToExpand.id,
								playlistToExpand.title
							);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;

								expandedPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// The builder's cancelled flag takes priority over a built result, so a cancel
					// during the build is reported as CANCELLED_EXPANDING with the old id.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (expandedPlaylist != null) {
						// Status becomes EXPANDED, and the broadcast replaces loadedPlaylist
						// before the optional save, which then moves the status on to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets the final status and sends the broadcast, including an error
				// when no playlist is loaded or the filename is empty.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private volatile boolean cancelled;

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and its timestamp
	 * is within validityDuration of the time taken before loading. For example, with the one-day
	 * default, a file stamped 25 hours earlier has an age of 90,000,000 ms, which exceeds
	 * 86,400,000, so the status becomes STALE and null is returned. A future timestamp gives a
	 * negative age, which is also stale unless validityDuration is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long validityDuration) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				long thisTime = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// A failed or cancelled load leaves the status at LOADING and returns null.
				if (!playlistFile.isCancelled() && (playlistFile.hasFailed() == false)) {
					long playlistAge = thisTime - playlistFile.timestamp;

					if ((validityDuration <= 0) ||
						((playlistAge >= 0) && (playlistAge <= validityDuration))) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist here, before the caller sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch sits ahead of the IOException one because FileNotFoundException is a
				// subclass of IOException; a missing file maps to NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private LocalBroadcastManager broadcastManager;

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Besides broadcasting, this makes the playlist the target of later expand and save
			// requests.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the static one, so a later save or expand uses it.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * A null playlist, an empty filename or an IOException all fall through to ERROR_SAVING and an
	 * error broadcast; success returns early after the SAVED broadcast. playlistFile is replaced
	 * by a loader wrapping the playlist, and onDestroy leaves that loader alone while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

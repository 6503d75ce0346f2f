/*
 * Background worker that runs load, expand and save requests one at a time and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus, both in a volatile field and
 * in private shared preferences, so the static helpers isLoading, isSaving and isExpanding can
 * read it without a service instance. A loaded or expanded playlist is cached in a static field;
 * expand and save both work on that cache, so a load must succeed before either has a playlist.
 * Cancel requests are acted on in onStartCommand, which runs as soon as they arrive, by flagging
 * the running loader and expander.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading, expanding and saving playlists.
 * <p>
 * LOAD: loads a playlist from file and broadcasts an intent with information on the loaded playlist,
 *      or failing that, broadcasts an intent with information on the error.
 * EXPAND: expands a playlist and broadcasts an extended playlist, with or without saving to file
 * SAVE: saves the current playlist to file
 * CANCEL: cancels a currently running LOAD or EXPAND process
 * <p>
 * helper for building a LOAD intent and helpers for reading the status and the current playlist
 */
public class Radio69023_PlaylistManager extends IntentService {

	// actions
	private static final String ACTION_LOAD 	= "com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND 	= "com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE 	= "com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 	= "com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.CANCEL";

	// common broadcasts
	private static final String BROADCAST_PREFIX 		= "com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// load broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// expand broadcasts
	private static final String BROADCAST_PLAYLIST_EXPANDED 	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID 				= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Used only when a LOAD intent carries no max-age extra; this is 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60L * 60 * 24 * 1000; // 24 hours


	private static final String PLAYLIST_MANAGER_PREFERENCES =
		"com.mivorio.dev396765.app378077.Radio69023.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // set in sub-threads

	// we'll cache the latest playlist for quick retrieval
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio69023_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The age is measured against the start time of the call. A null return means stale, not
	 * found, an IO error, or a loader that was cancelled or failed. In the last case no status is
	 * set here, so the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		final long t = System.currentTimeMillis();

		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = t - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
					// exceeds the limit and the result is STALE. A negative age, from a timestamp
					// in the future, is also STALE. With maxAge 0 both tests are skipped.
					if (maxAgeMilliSecs > 0L &&
						(age < 0L || age > maxAgeMilliSecs)) {

						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before the caller
						// broadcasts that it has loaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context
			.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write. Status goes straight to
	 * ERROR_SAVING and an error is broadcast with no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced here, so onDestroy and a cancel request then act on
			// this save loader. onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					/*
					 * confirm playlist was saved
					 */

					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);

				} catch (IOException e) {
					// FileNotFoundException, we want to catch it here too

					/*
					 * catch errors while saving playlist
					 */

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * The status is committed synchronously, so a static reader in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(
			PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE
		);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is read when the intent is built, so callers set the error status first. Filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, and isSaving counts it as saving too, because an expand
	 * may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio69023_PlaylistManager() {
		super("Radio69023_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while a save is in progress, so the file write is not
	 * interrupted. An expander is cancelled whenever it is running or pending.
	 */
	@Override
	public void onDestroy() {

		// try to halt running expanding and loading (well, not saving!)

		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one after another on a single worker thread, so a new
	 * request waits until the current one finishes.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
				);

				// An empty or missing filename fails at once with ERROR_LOADING and never reaches
				// the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a playlist loaded just as a
					// cancel arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast event

						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast, so receivers can call
							// getCurrentPlaylist and get this playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id
							);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {

						// broadcast event

						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader reported failure without throwing, the
						// status is still LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding starts from the cached playlist. With none cached, the request ends
				// with ERROR_EXPANDING and an error carrying no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;

					// Each missing resource id defaults to 0, which is then passed straight to
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, since only the empty string is excluded. A
					// save requested with a null filename then ends in ERROR_SAVING inside
					// savePlaylist.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;
					// The cancelled flag is checked before building. Returning here skips every
					// later broadcast and the save.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
								new PlaylistBuilder(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title
								);

							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.title = unexpandedPlaylist.title;
								playlistExpander.type = unexpandedPlaylist.type;

								// The four arrays go to addTracks in this order: files, titles,
								// descriptions, track types. Author, title and type are copied
								// from the unexpanded playlist.
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled during build is reported as CANCELLED_EXPANDING, even
					// if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// broadcast event
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the cached one, so a later SAVE or
							// EXPAND works on the expanded version.
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the expanded broadcast. A save failure therefore
						// leaves the playlist expanded and cached, and reports the failure in a
						// separate error broadcast.
						if (save) {
							savePlaylist(playlist, filename);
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
				// savePlaylist sets SAVING again or moves to ERROR_SAVING. The save always works
				// on the cached playlist, which is null until a load or expand succeeds.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, before the intent joins the
	 * worker queue. A CANCEL therefore reaches the running loader or expander right away instead
	 * of waiting its turn. The intent is still passed to super, so it is queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels the loader and expander again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist work in the background: it loads a playlist from a cached file, rebuilds a loaded
 * playlist with extra tracks taken from string-array resources, and saves a playlist to a file,
 * reporting each outcome through local broadcasts. Load, expand and save intents are handled one
 * at a time on the worker thread in onHandleIntent, while a cancel intent is caught earlier in
 * onStartCommand on the main thread so it can flag the job already running. Each status change is
 * kept in a volatile field and also written to shared preferences, so the static is* helpers can
 * query it without a service instance. Expand and save both act on the static loadedPlaylist,
 * which the last successful load or expand stored.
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
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68944_PlaylistManager extends IntentService {
	/**
	 * Action names are matched in onHandleIntent; ACTION_CANCEL is acted on only in
	 * onStartCommand.
	 */
	static private final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.action.CANCEL";

	static private final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.broadcast.ERROR";

	static private final String PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager";
	static private final String PREFERENCES_KEY_STATUS = "STATUS";

	static private final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.";

	static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a cached file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio68944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it is shared by every instance of the service; expand and save read it, and the
	 * loaded and expanded broadcasts overwrite it.
	 */
	static private Playlist loadedPlaylist;

	/**
	 * Volatile because onDestroy and the broadcast helpers read it on the main thread while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by cancel() and polled on the worker thread; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio68944_PlaylistManager() {
		super("Radio68944_PlaylistManager");
	}

	/**
	 * Posts a broadcast to inform the user interface that the playlist has failed to save or load, either
	 * because of an exception or some other problem.
	 * @param filename	the playlist target filename, or <code>null</code> if the exception occurred before it was set
	 */
	private void broadcastError(String filename, String loadedPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which step failed, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (loadedPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Posts a broadcast to inform the user interface that a playlist has been successfully expanded.
	 * @param playlist	the expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending, so a receiver that calls getLoadedPlaylist sees the expanded
			// playlist; a null playlist sends nothing and leaves the stored one unchanged.
			loadedPlaylist = playlist;
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Posts a broadcast to inform the user interface that a playlist has been successfully loaded.
	 * @param playlist		the playlist
	 * @param filename		the filename where the playlist is (or is to be) saved
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending so that a later expand or save intent acts on this playlist.
			loadedPlaylist = playlist;

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Posts a broadcast to inform the user interface that the playlist has been successfully saved.
	 * @param filename		the filename where the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Informs the calling activity or fragment that the playlist could not be loaded from the cached
	 * file.
	 */
	private void broadcastPlaylistNotLoaded(String playlistPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status gives the reason: STALE for a file older than the max age, NOT_FOUND,
		// ERROR_LOADING, or LOADING when the loader stopped without throwing.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, playlistPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Cancels the loading or expanding of the playlist.
	 */
	private void cancel() {
		// Called on the main thread while the worker may be busy, so it flags both the loader
		// (through its state) and the expander (through cancel()).
		cancelled = true;

		if (playlistLoader != null) {
			playlistLoader.state = LoadState.CANCELLED;
		}

		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
	}

	/**
	 * Builds a new playlist with the id, title and metadata of loadedPlaylist and tracks from four
	 * string arrays named by resource IDs in the intent; missing IDs default to 0.
	 */
	private Playlist expandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist result = null;
		Playlist playlist = loadedPlaylist;
		String id = null;
		
		if (playlist != null) {
			id = playlist.id;
			// The index order (files, titles, descriptions, types) must match the order of the
			// arguments to addTracks below.
			int[] trackFilesResIds = new int[] {
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
			};

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename gets through this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before the build begins skips all resource work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return result;
			}
			else if (playlist != null) {
				Resources res = getResources();

				if (res != null) {
					playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);

					if (playlistExpander != null) {
						String[] trackFiles = res.getStringArray(trackFilesResIds[0]);
						String[] trackTitles = res.getStringArray(trackFilesResIds[1]);
						String[] trackDescriptions = res.getStringArray(trackFilesResIds[2]);
						String[] trackTypes = res.getStringArray(trackFilesResIds[3]);
						playlistExpander.author = playlist.author;
						playlistExpander.album = playlist.album;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.category = playlist.category;
						PlaylistBuilder expander = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
						playlist = expander.build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}

			// Checked after build, so a cancel during addTracks or build is reported as cancelled
			// even if a playlist came back.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// The result is assigned inside the call; the audio service is told first, then
				// the broadcast also replaces loadedPlaylist.
				broadcastPlaylistExpanded(result = playlist);

				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else {
			// There is no loaded playlist to expand, so the error carries no id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}

		return result;
	}

	/**
	 * Reads the status that setStatus persisted, and returns UNKNOWN when the key has never been
	 * written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Gets the playlist that was most recently loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public static String getExtraPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68944.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * The current time is taken before load, so time spent loading does not count toward the age.
	 * With maxAge 86,400,000 and a file timestamp 25 hours old, age is 90,000,000, which exceeds
	 * maxAge, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled or failed load that throws nothing leaves the status as LOADING and
				// returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;

					// A negative age, meaning a timestamp in the future, also counts as stale
					// unless maxAge is 0 or less.
					if (maxAge <= 0L || !(age < 0L || age > maxAge)) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, playlistLoader holds the saving loader, so it is not cancelled here; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoadState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null  && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets cancel() and onDestroy reach the loader that does the
			// saving.
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// and fall through to error
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor newStatusWriter = prefs.edit();

			if (newStatusWriter != null) {
				newStatusWriter.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so a receiver reacting to the broadcast that
				// follows reads the new status.
				newStatusWriter.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread; intents queued behind this one wait until it returns.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is missing;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The expander is checked as well because these fields keep their values across
				// intents handled by the same instance.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				expandPlaylist(intent);
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Set before reading the filename; savePlaylist sets it again, or sets
				// ERROR_SAVING when loadedPlaylist is null.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because IntentService queues intents for onHandleIntent, where a cancel
			// would run only after the current job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancel();
				stopSelf();
			}
		}

		// The superclass still queues the intent, so a cancel intent also reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

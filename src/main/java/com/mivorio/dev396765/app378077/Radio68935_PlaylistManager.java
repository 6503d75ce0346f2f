/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome through local broadcasts. Each stage is recorded as a PlaylistStatus, both
 * in a field and in private shared preferences, so other components can query it through the
 * static read helpers. The current playlist lives in a static field shared with the rest of the
 * app. Expand and save read that field, so a load or setLoadedPlaylist must come first. Cancel
 * intents are caught on the main thread in onStartCommand, which sets a flag and cancels the
 * active loader or builder; the worker checks for this after each step.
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
 * Loads, expands and saves the playlist on a background thread
 */
public class Radio68935_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast path goes through it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared preferences file and key holding the status name, so the status outlives this service
	 * instance.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev396765.app378077.Radio68935.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// the playlist shared with other components
	private static Playlist loadedPlaylist;

	// also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// these are only handled by this class
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; fileLoader is also replaced by the save path.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio68935_PlaylistManager()
	{
		super("Radio68935_PlaylistManager");
	}

	/**
	 * Builds the action and broadcast names below; receivers must filter on these full strings.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service and
	 * reflects the last value written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status ||
			   PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status ||
			   PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus right after this returns sees the new value;
	 * the field copy is what broadcastError and the not-loaded broadcast report.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while SAVING so an in-progress write is not marked cancelled; a
	 * running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING &&
			fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Sends a max age of 0, so onHandleIntent's one-day default applies only to load intents that
	 * omit this extra.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio68935_PlaylistManager.ACTION_LOAD, null, context,
								   Radio68935_PlaylistManager.class);
		intent.putExtra(Radio68935_PlaylistManager.EXTRA_FILENAME, filename);

		// a max age of 0 disables the staleness check
		intent.putExtra(Radio68935_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * builder while an earlier intent is still being handled; the queued CANCEL intent is later
	 * ignored by onHandleIntent. The cancelled flag is never reset, so every later request in this
	 * instance ends as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the handler runs, so isLoadingOrExpanding and similar
				// queries report the stage at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														DEFAULT_MAX_AGE_MILLISECS);
				handleActionLoad(filename, maxAge);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A missing resource id stays 0, and Resources.getStringArray throws
				// NotFoundException for id 0.
				final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving here; a null filename passes this test but is
				// rejected later by savePlaylist.
				final boolean saveAfter = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				handleActionExpand(filesRid, titlesRid, descsRid, typesRid, filename, saveAfter);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				handleActionSave(filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	private void handleActionLoad(String filename, long maxAgeMillis) {
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		// Cancellation is checked after loading and overrides a successful result, so a playlist
		// read during a cancel is discarded rather than broadcast.
		if (cancelled || fileLoader != null && fileLoader.isCancelled() ||
			expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		// The not-loaded broadcast carries the status name: STALE, NOT_FOUND, ERROR_LOADING, or
		// still LOADING when the loader reported failure or cancellation without throwing.
		if (playlist == null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} else {
			broadcastPlaylistLoaded(playlist, filename);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}

		try {
			// The time is taken before reading, so time spent loading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();

			fileLoader.load(this, filename);
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				return null;
			}

			long fileAge = now - fileLoader.timestamp;
			// Example: with maxAge 86400000 and a timestamp 25 hours old, fileAge is 90000000,
			// which exceeds maxAge, so the result is STALE; a future timestamp gives a negative
			// age and is also stale; maxAge 0 skips the check.
			if (maxAgeMs > 0 && (fileAge < 0 || fileAge > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = fileLoader.readPlaylist(this);
			// AudioService is told before the broadcast goes out, and the shared field is set in
			// broadcastPlaylistLoaded.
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

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so a receiver calling getLoadedPlaylist sees this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Builds a new playlist that keeps the loaded one's id, title, type and description and adds
	 * tracks from four parallel string-array resources. It then replaces the shared playlist and
	 * saves it under filename when saveAfter is set. The save step moves the status on to SAVING
	 * and then SAVED or ERROR_SAVING.
	 */
	private void handleActionExpand(int filesRid, int titlesRid, int descsRid, int typesRid,
											 String filename, boolean saveAfter) {
		Playlist loaded = loadedPlaylist;
		if (loaded == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		// Captured for the error broadcasts below, which identify the playlist the failed
		// expansion started from.
		String loadedPlaylistId = loaded.id;
		Playlist expanded = null;

		// Early exit so no resources are read once a cancel has arrived.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loaded.id);
			return;
		} else {
			Resources res = this.getResources();
			if (res != null) {
				expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
				if (expander != null) {
					String[] files = res.getStringArray(filesRid);
					String[] titles = res.getStringArray(titlesRid);
					String[] descs = res.getStringArray(descsRid);
					String[] types = res.getStringArray(typesRid);
					expander.title = loaded.title;
					expander.type = loaded.type;
					expander.description = loaded.description;
					expanded = expander.addTracks(files, titles, descs, types).build();
				}
			}
		}

		if (expander != null && expander.isCancelled()) {
			// if they cancelled before it finished, we are done now
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loadedPlaylistId);
			return;
		}

		if (expanded != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expanded);
			broadcastPlaylistExpanded(expanded, expanded.id);

			if (saveAfter) {
				savePlaylist(expanded, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, loadedPlaylistId);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist, String expandedPlaylistId)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist, so later save requests write the expanded version.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Saves whatever is currently shared, which may be null; savePlaylist turns that into
	 * ERROR_SAVING.
	 */
	private void handleActionSave(String filename) {
		Playlist playlist = loadedPlaylist;
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(playlist, filename);
	}

	/**
	 * Wraps the playlist in a new loader and assigns it to fileLoader, and the status is SAVING,
	 * so onDestroy leaves the write running. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist saved, String filename)
	{
		if (saved != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistLoader(saved);
			if (fileLoader == null) {
				return;
			}

			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the playlist was saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name so receivers can tell which stage failed; the filename and
	 * playlist id are added only when non-null.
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
		broadcaster.sendBroadcast(intent);
	}

}

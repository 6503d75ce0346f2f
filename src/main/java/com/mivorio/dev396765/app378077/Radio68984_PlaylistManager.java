/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording a PlaylistStatus in private shared preferences,
 * which the static helpers read to answer progress questions without an instance. A load reads a
 * saved file through a PlaylistLoader, rejects it as STALE when older than the given maximum age,
 * and stores the result in the static currentPlaylist. An expand needs currentPlaylist to be set
 * first, by a load or by setCurrentPlaylist. It rebuilds that playlist from four string-array
 * resources, keeps its index, shuffle, repeat and position, and can then save it. A cancel intent
 * is acted on in onStartCommand, which sets a volatile flag and cancels the loader or builder in
 * flight; the worker checks these after each step.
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

public class Radio68984_PlaylistManager extends IntentService {

	/**
	 * ACTION_BASE also names the shared-preferences file, and getActionPrefix returns it with a
	 * trailing dot.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev396765.app378077.Radio68984.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	public static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

	private static final String EXTRA_BASE = "com.mivorio.dev396765.app378077.PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

	private static final String PREFS_FILE_NAME = ACTION_BASE;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance: an IntentService stops once its
	 * queue drains, and the instance created for a later expand or save still finds the playlist
	 * loaded earlier.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is never reset, so every later load or expand handled by this instance reports itself as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The persisted copy of this value, not the field, is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
	 * age is accepted. Load intents without this extra get 86400000 ms, one day, in
	 * handleActionLoad.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio68984_PlaylistManager.ACTION_LOAD, null, context, Radio68984_PlaylistManager.class);
		intent.putExtra(Radio68984_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio68984_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value in the preferences file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE+".";
	}

	public Radio68984_PlaylistManager() {
		super("Radio68984_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is running, the loader that savePlaylist installed is not marked cancelled, so
	 * only a running load or expansion is cut short here.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (Radio68984_PlaylistManager.ACTION_LOAD.equals(action)) {
			handleActionLoad(intent);
		}
		else if (Radio68984_PlaylistManager.ACTION_EXPAND.equals(action)) {
			handleActionExpand(intent);
		}
		else if (Radio68984_PlaylistManager.ACTION_SAVE.equals(action)) {
			handleActionSave(intent);
		}
		else if (Radio68984_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * LOADING is stored before anything else, so isLoadingOrExpanding is true for the whole load.
	 * A null or empty filename ends the load with ERROR_LOADING.
	 */
	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(Radio68984_PlaylistManager.EXTRA_FILENAME);
		final long maxAgeMillisecs = intent.getLongExtra(Radio68984_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		// A cancel from any of three places wins over the loaded result. playlistExpander is
		// whatever an earlier expand in this same instance left behind, because the field is not
		// cleared between intents.
		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		// status holds the reason loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING. When
		// the loader reports failure without throwing, loadPlaylist sets no status, so it is still
		// LOADING here.
		if (playlist == null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(Radio68984_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_STATUS, status.name());
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		else {
			final Intent broadcast = new Intent();
			broadcast.setAction(Radio68984_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast is sent, so a receiver that
			// calls getCurrentPlaylist sees the new one.
			setCurrentPlaylist(playlist);
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_FILENAME, filename);
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * All four resource-ID extras default to 0, which names no resource, so each must be supplied
	 * as a valid string-array ID.
	 */
	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		final Playlist unexpandedPlaylist = getCurrentPlaylist();
		if (unexpandedPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String unexpandedId = unexpandedPlaylist.id;
		final int filesResId = intent.getIntExtra(Radio68984_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(Radio68984_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(Radio68984_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(Radio68984_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(Radio68984_PlaylistManager.EXTRA_FILENAME);
		// An empty filename turns saving off. A null filename passes this test, but savePlaylist
		// then rejects it with ERROR_SAVING.
		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio68984_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

		// Expand the playlist, unless we were just told to cancel.
		final Playlist expandedPlaylist;
		// The flag is only checked before the build starts; a cancel that arrives during the build
		// shows up through the builder's isCancelled check further down.
		if (cancelled) {
			expandedPlaylist = null;
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpandedPlaylist.id);
			return;
		}
		else {
			// We have a playlist, so expand it.
			Resources resources = getResources();
			if (resources != null) {
				// The builder starts from the current playlist's id and title. The four copied
				// fields carry the playback index, modes and position over to the expanded
				// playlist.
				playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					playlistExpander.currentIndex = unexpandedPlaylist.currentIndex;
					playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
					playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
					playlistExpander.currentPosition = unexpandedPlaylist.currentPosition;
					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
				else {
					expandedPlaylist = null;
				}
			}
			else {
				expandedPlaylist = null;
			}
		}
		// unexpandedId was captured before the build, so the cancel broadcast still names the
		// playlist.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpandedId);
			return;
		}
		// Order here: status becomes EXPANDED, AudioService is notified, currentPlaylist is
		// replaced and broadcast, then the optional save runs. With save-after-expanding, the
		// final stored status is therefore SAVED or ERROR_SAVING, not EXPANDED.
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is given the expanded playlist before currentPlaylist is replaced
			// below.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(Radio68984_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expandedPlaylist);
				broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, unexpandedId);
		}

	}

	/**
	 * Saves whatever currentPlaylist holds. A null playlist or a missing filename gives
	 * ERROR_SAVING, and the cancelled flag is not checked.
	 */
	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);

		final Playlist playlist = getCurrentPlaylist();
		final String filename = intent.getStringExtra(Radio68984_PlaylistManager.EXTRA_FILENAME);

		savePlaylist(playlist, filename);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for every start request, even while the worker is
		// busy with an earlier intent, so a cancel takes effect mid-task. stopSelf then leads to
		// onDestroy, which cancels the loader and builder again.
		if (intent != null &&Radio68984_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * now is taken before the load starts. Example with the one-day default: a file stamped 25
	 * hours earlier gives an age of 90000000 ms, which is more than 86400000, so the status is
	 * STALE and null is returned. A timestamp later than now gives a negative age, which also
	 * counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// Loading was cancelled, so the result stays null.
				}
				else if (playlistLoader.hasFailed()) {
					// Loading was stopped, so the result stays null.
				}
				else {
					final long playlistAge = now - playlistLoader.timestamp;
					// Check the playlist's freshness only if the maximum age
					// in millisecs is greater than zero.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// The saved playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// This runs before handleActionLoad checks for a cancel, so AudioService
						// gets the playlist even when the load is then reported as cancelled.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// This replaces playlistLoader, so onDestroy's SAVING check applies to this save's loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(Radio68984_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made just after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Radio68984_PlaylistManager.PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is the only thing that tells receivers which failure happened. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String unexpandedId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio68984_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (unexpandedId != null) {
			broadcast.putExtra(Radio68984_PlaylistManager.EXTRA_PLAYLIST_ID, unexpandedId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Package-visible, so other classes can set the playlist that expand and save will work on.
	 */
	static void setCurrentPlaylist(Playlist myPlaylist) {
		currentPlaylist = myPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}

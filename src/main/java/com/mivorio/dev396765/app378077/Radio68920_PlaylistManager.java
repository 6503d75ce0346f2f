/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each result as a
 * local broadcast, and writes a status to SharedPreferences so other components can query it
 * through the static readers. onHandleIntent dispatches on the action. Load reads a file through
 * PlaylistLoader and checks its age, expand builds a larger playlist from four string-array
 * resources through PlaylistBuilder, and save writes currentPlaylist back to a file. The static
 * currentPlaylist is shared with the rest of the app and is replaced after a successful load or
 * expand. A cancel request arrives through onStartCommand on the main thread, which sets volatile
 * state that the worker checks after each step.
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

public class Radio68920_PlaylistManager extends IntentService {
	// Play List Actions
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.CANCEL";
	// Broadcast Events
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extras
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	/**
	 * The four resource-id extras name string arrays that expandPlaylist reads in parallel; an
	 * absent extra defaults to 0.
	 */
	public static final String EXTRA_FILES_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check; when the extra is absent the load uses
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Status preferences key.
	public static final String STATUS = "STATUS";
	// SharedPreferences file name
	private static final String PREFS_FILE = "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager";
	// Defaults
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it outlives one service instance; load and expand replace it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last setStatus call, so onDestroy on the main thread can read what the worker is
	 * doing, and broadcasts can copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * volatile because the worker thread assigns loader and builder, while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public Radio68920_PlaylistManager() {
		super("Radio68920_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio68920_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0L skips the staleness check, so the file is accepted whatever its timestamp.
	 */
	static Intent buildLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio68920_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These status readers use the persisted value, not the field, so they answer from any
	 * component even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored name goes through
	 * PlaylistStatus.valueOf, so it must match an enum constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * This prefix is shared by every ACTION_ and BROADCAST_ constant, but not by the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so results are delivered only inside the app
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is not marked cancelled; a
		// loader that is running or pending in any other state is cancelled by setting its state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here because onStartCommand runs immediately on the main thread,
		// whereas onHandleIntent would only get it after the current job. The intent still goes to
		// super, so it is queued and later reaches the empty branch below.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// ********** START: Load **************************************************
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour default applies.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				// A null or empty filename ends the load with ERROR_LOADING before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, so a playlist read in
				// the meantime is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// EXTRA_STATUS carries the reason loadPlaylist set, such as STALE, NOT_FOUND
					// or ERROR_LOADING; if the loader reports failure without throwing, the status
					// is still LOADING.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				// ********** END: Load ****************************************************
				// ********** START: Expand ************************************************
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand needs a playlist loaded earlier or set through setCurrentPlaylist;
				// without one it ends with ERROR_EXPANDING and an error broadcast with no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
							descriptionsResId, trackTypesResId);
					// The status test skips a second error broadcast when expandPlaylist has
					// already reported the cancellation itself.
					if (builder != null && builder.isCancelled() && status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService gets the expanded playlist before receivers of
						// BROADCAST_PLAYLIST_EXPANDED do.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist;
						// currentPlaylist switches to the expanded one below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				// ********** END: Expand ****************************************************
				// ********** START: Save ****************************************************
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or an empty filename is reported by savePlaylist as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				// ********** END: Save ****************************************************
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the loader finished without cancelling or failing and the
	 * file passed the age check; each other outcome leaves a status and returns null. The loader
	 * is stored in the field so cancellation can reach it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAgeMillis = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before
					// now, the age exceeds the limit and the result is STALE; a timestamp later
					// than now gives a negative age and is also STALE.
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before the caller checks for
					// cancellation and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * If cancel has already been requested, reports the cancellation itself and returns null
	 * without building. Otherwise it copies id, title, source, type, category and flags from the
	 * source playlist and adds tracks from four parallel arrays. Each resource id must name an
	 * existing string-array resource.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			final Resources res = getResources();
			if (res != null) {
				// Stored in the field so onStartCommand and onDestroy can cancel a build in
				// progress.
				builder = new PlaylistBuilder(playlist.id, playlist.title);
				if (builder != null) {
					final String files[] = res.getStringArray(filesResId);
					final String titles[] = res.getStringArray(titlesResId);
					final String descriptions[] = res.getStringArray(descriptionsResId);
					final String trackTypes[] = res.getStringArray(trackTypesResId);
					final PlaylistBuilder playlistBuilder = builder;
					playlistBuilder.source = playlist.source;
					playlistBuilder.type = playlist.type;
					playlistBuilder.category = playlist.category;
					playlistBuilder.flags = playlist.flags;
					expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Only a completed write returns early after the SAVED broadcast; a null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a saving loader lets onDestroy see it, and the
			// SAVING status keeps onDestroy from cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}

/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action: load reads a file through
 * PlaylistLoader and rejects stale data, expand builds a new playlist from the shared one plus
 * four resource string arrays through PlaylistBuilder, and save writes the shared playlist to a
 * file. The static sharedPlaylist carries a loaded or expanded result over to later expand and
 * save requests. Every status change is stored in shared preferences so other components can poll
 * it through readStatus. Cancel is acted on in onStartCommand on the main thread, which sets flags
 * and cancels the loader or builder that the worker is running.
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

public class Radio68976_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from getActionPrefix, while the extra keys below use
	 * their own separate literal prefix.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The prefix without its trailing dot, so the preferences file is named
	 * "...Radio68976.PlaylistManager"; calling the static method works during static
	 * initialization because it only returns a literal.
	 */
	private static final String STATUS_PREFERENCES_KEY = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because the worker thread assigns them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistBuilder mExpander;
	private volatile boolean mCancelled = false;
	/**
	 * Static, so it outlives the service instance and is shared by every request handled in the
	 * same process.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager mBroadcastManager;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	public Radio68976_PlaylistManager() {
		super("Radio68976_PlaylistManager");
	}

	// A max age of 0 means the saved playlist never goes stale
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so only this service receives it; the caller still has to
		// start the service with it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68976_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public static String getActionPrefix() {
    	return "com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return Radio68976_PlaylistManager.sharedPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio68976_PlaylistManager.sharedPlaylist = playlist;
    }
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name goes to
	 * valueOf, so it has to be a name that setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio68976_PlaylistManager.STATUS_PREFERENCES_KEY, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			String s = preferences.getString(STATUS_KEY, status.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving, so a write in progress can finish; the builder
		// is cancelled in every case.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
				mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents wait until the
			// current one finishes; this runs immediately on the main thread and flags the work
			// that is running.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is one day (1000*60*60*24 = 86,400,000 ms);
				// createLoadIntent passes 0 instead, which turns the check off.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// Covers a cancel request that arrived before the loader existed (mCancelled)
					// as well as one that reached the loader or the builder directly.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							broadcast.putExtra(EXTRA_STATUS, mStatus.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							mBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured before building so both error broadcasts below can name the
					// playlist even when no result exists.
					String expandedPlaylistID = source.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving is attempted, and savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source == null) {
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in mExpander so a cancel from the main thread
							// can reach it while addTracks runs; the four arrays are added as
							// parallel lists, one entry per track.
							mExpander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (mExpander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descriptionsResID);
								trackTypes = resources.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder expander = mExpander;
								expander.imageUrl = source.imageUrl;
								expander.description = source.description;
								expander.currentPosition = source.currentPosition;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because the cancel can arrive from the main thread at
					// any point during addTracks.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistID);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out and before any
						// save happens.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							mBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No action required.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
		mLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = mLoader;
		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before load so the age is measured from the moment the request started.
				final long timeNow = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (mLoader.isCancelled() || mLoader.hasFailed()) {
					// Stopped before reading: the status is left unchanged
					return playlist;
				}
				// For example, a file written 90,000,000 ms before timeNow with the one-day
				// default of 86,400,000 ms gives STALE and null; a timestamp later than timeNow
				// gives a negative age, which is also treated as stale.
				long age = timeNow - mLoader.timestamp;
				// A max age of 0 or less disables the staleness check
				if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = mLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * The do/while(false) acts as a block that can be left early with break; a null playlist or a
	 * null or empty filename skips the write and falls through to ERROR_SAVING plus an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = true;
		do {
			if (playlist == null) {
				saved = false;
				break;
			}
			if (filename == null || "".equals(filename)) {
				saved = false;
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			// Replaces mLoader with one that wraps the playlist; because the status is now SAVING,
			// onDestroy leaves it running.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, filename);

			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		} while (false);
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			mBroadcastManager.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and onDestroy read mStatus rather than the
		// stored preference.
		mStatus = status;
		SharedPreferences preferences = getSharedPreferences(Radio68976_PlaylistManager.STATUS_PREFERENCES_KEY, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current mStatus, so callers set the error status before calling this;
	 * a null filename or ID is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		mBroadcastManager.sendBroadcast(broadcast);
	}

}

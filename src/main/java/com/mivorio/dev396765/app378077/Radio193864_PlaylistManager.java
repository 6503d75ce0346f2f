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
 * Requests are handled one at a time on a worker thread. The status is mirrored into
 * SharedPreferences so the static getters can read it from any context, even after the service has
 * stopped.
 */
public class Radio193864_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader; // may be cached between calls to a single instance of the service
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives this service instance. It is replaced only by a successful load, a
	 * successful expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // may be cached beyond the lifetime of this service
	private LocalBroadcastManager localBroadcaster;
	private volatile boolean cancelled;

	public Radio193864_PlaylistManager() {
		super("Radio193864_PlaylistManager");
	}

	public static String getActionPrefix() { return "com.mivorio.dev396765.app378077.Radio193864.PlaylistManager."; }

	/**
	 * Create an intent to load a playlist from file.
	 * @param cxt context object to tie the intent to
	 * @param playlistFilename The name of the file containing the playlist to load.
	 * @return an intent that can be used to start this service.
	 */
	static Intent createLoadIntent(Context cxt, String playlistFilename) {
		// This action string must match the one compared in onHandleIntent.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, cxt,
				Radio193864_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 disables the staleness check. The one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * @param filename the name of the playlist file with no path information.
	 * @param maxAge an upper limit on the age of the playlist file in milliseconds, or 0 for no limit.
	 * @return the loaded playlist, or null if loading was cancelled or failed, or the file is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Only the exception handlers change this. When it stays UNKNOWN, the status was already
		// set below, or it stays LOADING if the loader reported cancel or error without throwing.
		PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before open, so the file age is measured from the start of the request.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					result = null;
				} else {
					long fileAge = currentTime - playlistLoader.timestamp;
					// A negative age means a modification time in the future, and that is also
					// treated as stale. For example, with maxAge 86400000 a file modified 90000000
					// ms ago is stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation and
						// stores currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (failureStatus != PlaylistStatus.UNKNOWN) {
			setStatus(failureStatus);
		}
		return result;
	}

	/**
	 * Get the current status.
	 * @param cxt A Context or ContextWrapper instance.
	 * @return The current PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper cxt) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This file name must match the one in setStatus.
		SharedPreferences sp = cxt.getSharedPreferences("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer an enum
			// constant, so renaming constants breaks previously saved values.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Get the currently loaded/expanded playlist, if available.
	 * @return The current in-memory playlist, or null if none has been loaded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Remember that the given playlist is the current playlist.
	 * @param playlist The Playlist object to remember.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Helper method to test whether this service is in the middle of expanding a playlist.
	 * @param cxt A Context or ContextWrapper instance.
	 * @return True if this service is currently expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper cxt) {
		return getStatus(cxt) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method to test whether this service is in the middle of loading or expanding a playlist.
	 * @param cxt A Context or ContextWrapper instance.
	 * @return True if this service is currently loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method to test whether this service is in the middle of saving or expanding a playlist.
	 * @param cxt A Context or ContextWrapper instance.
	 * @return True if this service is currently saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the current status.
	 * @param status The new PlaylistStatus value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so other threads calling getStatus see the new
				// value once setStatus returns.
				e.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast an error message with the current status.
	 * @param filename The name of the file that was being loaded or saved.
	 * @param playlistId The id of the playlist concerned.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// localBroadcaster is assigned only in onCreate.
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are in the middle of downloading a file or parsing a playlist, stop the processing now.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// This is called on a background thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before validation so that isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded playlist: the result is neither stored nor
					// announced.
					if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// remember the new playlist for the duration of the app
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND, ERROR_LOADING or still
						// LOADING, as left by loadPlaylist.
						broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expanding needs a current playlist. Without one, the request ends in
				// ERROR_EXPANDING with a null id.
				String filename = "";
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				String currentId = null;
				if (current != null) {
					currentId = current.id;
					// All four ids must name string-array resources. The default 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
					// A null filename still allows saving here; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Now that we have files, titles, etc. set the rest of the values
								playlistExpander.link = current.link;
								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// current is checked so that a canceled expander from an earlier request is not
				// reported when there was nothing to expand.
				if (current != null && playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This passes the expanded playlist. currentPlaylist is replaced with it just
					// below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// remember the new expanded playlist for the duration of the app
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				// This saves the static currentPlaylist. When none is set, the request ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	// This is called on the order of a regular service start, not a background thread
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, so a CANCEL reaches a request
		// already in progress instead of waiting behind it in the queue.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// Set only here, so every later LOAD or EXPAND handled by this instance reports
			// cancelled.
			cancelled = true;
			if (playlistLoader != null) {
				// Stop downloading a file or parsing a playlist
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent is still passed to super and queued, and onHandleIntent ignores
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means a CANCEL during a save sets this saver's state, while
			// onDestroy leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				// not expected, since a constructor never returns null
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * which is persisted to shared preferences so the static getStatus helpers can read it from any
 * ContextWrapper. It then calls load or save, which hand the file work to Playlist.PlaylistLoader,
 * or it builds a longer playlist with Playlist.PlaylistBuilder. A successful load or expansion
 * tells AudioService and replaces the static current playlist before its broadcast goes out. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or builder so the worker reports a cancelled status and an error broadcast.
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
 * PlaylistManager. An {@link IntentService} subclass for handling loading, saving and expanding playlists off the UI thread.
 */
public class Radio68925_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and kept after the service stops. A successful load or expansion
	 * replaces it before the matching broadcast, so receivers can read it with getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
	 * while the worker thread may be using it. save also replaces it with a loader built around
	 * the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent. LOAD and EXPAND check it so they report a cancelled outcome
	 * instead of success.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus. Broadcasts read it to tell receivers
	 * which step ended, and onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio68925_PlaylistManager() {
		super("Radio68925_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in load, so the file is read however old it
		// is. An intent without this extra would instead get the one-day default in
		// onHandleIntent.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio68925_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}


	//Needs to be called on a background thread.
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age measures the gap between the saved
				// timestamp and the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status at LOADING.
				// onHandleIntent then sends either a cancellation error or a not-loaded broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// Example: with maxAgeMillisecs 86400000 and a timestamp two days old, the age
					// is 172800000, so the status becomes STALE and null is returned. A timestamp
					// in the future gives a negative age and is also treated as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, the same file
		// setStatus writes to. UNKNOWN is returned until a status has been stored.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// Status is stored by enum name, so the saved string must match a PlaylistStatus
			// constant for valueOf to accept it.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Radio68925_PlaylistManager.currentPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio68925_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, so
		// stopping the service does not cut off a playlist being written. A running or pending
		// builder is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel request.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may be busy on the worker, so
			// cancellation takes effect here instead of waiting in the queue.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the default is 1000*60*60*24 = 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = load(filename, maxAge);
					// Cancellation is tested before the null result, so a cancelled load is
					// reported as CANCELLED_LOADING rather than as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoaded = new Intent();
						notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader reported failure without
						// throwing.
						notLoaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoaded);
					} else {
						Intent loaded = new Intent();
						loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the new one.
						Radio68925_PlaylistManager.setCurrentPlaylist(playlist);
						loaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
						loaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Radio68925_PlaylistManager.getCurrentPlaylist();
				String playlistID = null;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					boolean saveAfterExpanding = false;
					// Each extra names a string-array resource, and the four arrays are passed
					// together to addTracks.
					final int newFilesArrayResID = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
					final int newTitlesArrayResID = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int newDescriptionsArrayResID = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int newTrackTypesArrayResID = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the extra is true and the filename is not the
					// empty string.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					//If cancelled, this counts as a failure not as being saved.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] newFiles = resources.getStringArray(newFilesArrayResID);
								String[] newTitles = resources.getStringArray(newTitlesArrayResID);
								String[] newDescriptions = resources.getStringArray(newDescriptionsArrayResID);
								String[] newTrackTypes = resources.getStringArray(newTrackTypesArrayResID);
								Playlist.PlaylistBuilder builder = expander;
								// Playback index, repeat mode, shuffle mode and position are
								// copied so the expanded playlist resumes where the current one
								// stood.
								builder.currentIndex = currentPlaylist.currentIndex;
								builder.repeatMode = currentPlaylist.repeatMode;
								builder.shuffleMode = currentPlaylist.shuffleMode;
								builder.currentPosition = currentPlaylist.currentPosition;
								playlist = builder.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
										.build();
							}
						}
					}
					// A builder cancelled during addTracks or build takes priority over any
					// playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, which is also published just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							Radio68925_PlaylistManager.setCurrentPlaylist(playlist);
							loaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loaded);
						}

						// The save runs after the new playlist is published, so the file holds the
						// expanded tracks. Its SAVED or error broadcast follows the EXPANDED one.
						if (saveAfterExpanding) {
							save(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist there is nothing to expand and no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save reports ERROR_SAVING itself when there is no current playlist or no
				// filename.
				Playlist playlist = Radio68925_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				save(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand.
			}
		}

	}

	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist is kept in the field, so onDestroy sees the SAVING
			// status and leaves it to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after loader.save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent loaded = new Intent();
					loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(loaded);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is set just before each call, so receivers can tell which operation
		// failed. The filename and ID are added only when they are known.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(intent);

	}


	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68925.PlaylistManager.";
	}
}

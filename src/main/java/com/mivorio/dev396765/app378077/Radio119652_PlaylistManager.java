/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and also in private SharedPreferences, so other components can query
 * progress through the static helpers without binding. A successfully loaded or expanded playlist
 * is kept in a static field; EXPAND and SAVE both work on that field, so they need an earlier
 * successful load or setCurrentPlaylist. CANCEL is acted on in onStartCommand rather than waiting
 * in the queue, and it flags the running loader or expander.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one queued intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Radio119652_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	/**
	 * These four fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				currentStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return currentStatus;
	}

	/**
	 * These helpers read the persisted status, so they still answer after the service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.";
	}

	public Radio119652_PlaylistManager() {
		super("Radio119652_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so the file is read whatever its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio119652_PlaylistManager.ACTION_LOAD, null, context, Radio119652_PlaylistManager.class);
		loadIntent.putExtra(Radio119652_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Radio119652_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader wraps the playlist being written, so only a load in
		// progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
	
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// CANCEL is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// The result is dropped if any of the three cancel signals fired during the
					// load.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							handlePlaylistLoaded(newPlaylist, filename);
						} else {
							// A null playlist without cancellation means STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist, or still LOADING if the loader
							// failed without throwing; that status goes out in EXTRA_STATUS.
							handlePlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static playlist, so it needs a playlist set by an
				// earlier load or by setCurrentPlaylist.
				Playlist loadedPlaylist = currentPlaylist; // Get playlist to expand.
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;

					// Each ID must name a string-array resource, because getStringArray is called
					// for all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save needs both the flag and a filename other than ""; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder is stored in the field before the tracks are added,
								// so a CANCEL or onDestroy can reach it mid-build.
								playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
								
								if (playlistExpander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);

									playlistExpander.author = loadedPlaylist.author;
									playlistExpander.link = loadedPlaylist.link;
									playlistExpander.description = loadedPlaylist.description;
									playlistExpander.imageUrl = loadedPlaylist.imageUrl;

									expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					// Cancellation is checked before the result, so a playlist finished just as a
					// cancel arrived is still discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Order: status EXPANDED, AudioService notified, current playlist
							// replaced and broadcast, then an optional save that moves the status
							// on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							handlePlaylistExpanded(expandedPlaylist);

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
					return;
				}

				// Reached only when no current playlist exists.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
				return;
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null. Storing the loader in the field first lets a cancel
	 * reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
			
		if (playlistLoader != null) {
			try {
				// Age is measured against the time taken before the load started.
				long nowMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
	
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = nowMillis - playlistLoader.timestamp;
					// With a one-day limit (86400000 ms) and a file stamped 25 hours ago, fileAge
					// is 90000000, which is over the limit, so the result is STALE and nothing is
					// read. A future timestamp, giving a negative age, is also stale, and a limit
					// of 0 or below skips the check.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Sets playlistLoader to a loader wrapping the playlist; onDestroy leaves that loader
	 * untouched while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			saved = true;

			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				handlePlaylistSaved(filename);

			} catch (IOException e) {
				// A failed write falls through to the ERROR_SAVING broadcast below.
				saved = false;
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String loadFilename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the status before they broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (loadFilename != null) {
			intent.putExtra(EXTRA_FILENAME, loadFilename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	
		broadcastManager.sendBroadcast(intent);
	}

	private void handlePlaylistLoaded(Playlist loadedPlaylist, String loadFilename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is replaced only on success; a failed load keeps the previous
			// one.
			currentPlaylist = loadedPlaylist;

			intent.putExtra(EXTRA_FILENAME, loadFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handlePlaylistNotLoaded(String loadFilename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, loadFilename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other components install or read the shared playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void handlePlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
			// version.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handlePlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
}

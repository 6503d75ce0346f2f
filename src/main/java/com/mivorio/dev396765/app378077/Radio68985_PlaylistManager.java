/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. It also writes a status value to
 * shared preferences, which the static is… helpers read without needing a running instance. A
 * loaded or expanded playlist becomes the static current playlist that later SAVE and EXPAND
 * requests read, so an expand needs a prior successful load or a setCurrentPlaylist call. CANCEL
 * is caught in onStartCommand on the main thread, where it sets volatile flags that the worker
 * checks after loading or building.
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

public class Radio68985_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum file age for LOAD in milliseconds. A value of 0 or less skips the staleness check,
	 * and a missing extra means 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource id of XML array of media file paths
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource id of XML array of track titles
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource id of XML array of track descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource id of XML array of track types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Indicates whether to save a playlist after it is expanded from arrays
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance. Successful LOAD and EXPAND requests and
	 * setCurrentPlaylist set it; SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand writes them on
	 * the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true. Once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status. setStatus also writes it to preferences, and the
	 * broadcasts read this field for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio68985_PlaylistManager() {
		super("Radio68985_PlaylistManager");
	}

	/**
	 * Creates an intent to start this service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68985_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough. Otherwise it
	 * returns null after setting STALE, NOT_FOUND or ERROR_LOADING where those apply, and the
	 * caller reports that status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The clock is read before loading, so time spent loading is not counted in the
				// file's age.
				long nowMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long ageMillis = nowMillis - this.playlistLoader.timestamp;
					// A negative age means the stored timestamp lies in the future, and that is
					// treated as stale too. Example: with a maximum of 86,400,000 ms, a file
					// written 90,000,000 ms ago gives STALE and a null result.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sets currentPlaylist and
						// broadcasts PLAYLIST_LOADED.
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

	/**
	 * Reads the status that setStatus stored, or UNKNOWN when nothing has been stored, so
	 * components outside the service can check progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev396765.app378077.Radio68985.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING
		// and an ERROR broadcast carrying the filename.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Records the current status of this manager in preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev396765.app378077.Radio68985.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast indicating an error with loading/expanding/saving
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so setStatus must run first for the broadcast to name the
		// right failure.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read only the stored status, so any component holding a ContextWrapper can
	 * call them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for an ongoing save is left alone. Otherwise, any running or pending
		// loader or expander is marked cancelled as the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation signal, whether the flag or a cancelled loader or expander,
					// turns the outcome into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if(playlist != null) {
								final Intent playlistIntent = new Intent();
								playlistIntent.setAction(PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This becomes the playlist that later EXPAND and SAVE requests
								// operate on.
								currentPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME,
										filename);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						}
						else {
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist set, such as STALE or
							// NOT_FOUND, so receivers can see why nothing loaded.
							playlistIntent.putExtra(EXTRA_STATUS,
									status.name());
							playlistIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// A local reference keeps this request on one playlist even if the static field is
				// replaced during the build.
				Playlist expandablePlaylistCopy = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (expandablePlaylistCopy != null) {
					playlistId = expandablePlaylistCopy.id;
					// Android never assigns resource id 0, so all four id extras must be present
					// for the getStringArray lookups below.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not the empty string. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpandingExpandable = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource work, so a CANCEL received earlier stops the
					// request right away.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylistCopy.id);
						return;
					}
					else if (expandablePlaylistCopy != null) {
						final Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistBuilder(
									expandablePlaylistCopy.id, expandablePlaylistCopy.title);
							if (this.playlistExpander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descId);
								final String[] trackTypes = res.getStringArray(trackTypeId);
								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								// Playlist-level fields are copied from the source, so only the
								// track list comes from the resource arrays.
								expander.description =
										expandablePlaylistCopy.description;
								expander.album = expandablePlaylistCopy.album;
								expander.author = expandablePlaylistCopy.author;
								expander.imageUrl = expandablePlaylistCopy.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build throws away the built playlist, even
					// if it is complete.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist switches to the result just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save ERROR.
						if (saveAfterExpandingExpandable) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time.
			// There, CANCEL would only be seen after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any running or pending loader or
				// expander.
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

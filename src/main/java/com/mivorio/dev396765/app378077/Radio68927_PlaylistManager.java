/*
 * Runs playlist work in the background: it loads a playlist from a local file, expands the current
 * playlist from string-array resources, and saves it back to a file, reporting each outcome
 * through local broadcasts. onHandleIntent handles queued intents one at a time on a worker
 * thread. A cancel intent is caught earlier in onStartCommand on the main thread, where it marks
 * the live loader or builder so that running work stops. The current playlist lives in a static
 * field shared across service instances, so an expand or a save needs an earlier successful load
 * or setCurrentPlaylist. Each PlaylistStatus is kept in a field and also written to private shared
 * preferences, so other components can query it through the static helpers.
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

public class Radio68927_PlaylistManager extends IntentService {
	/** Broadcast sent when a new playlist has been loaded from file
	 * String extra data:<br/>
	 * <ul>
	 *   <li>{@link #EXTRA_PLAYLIST_ID}</li>
	 *   <li>{@link #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	
	/**
	 * Broadcast sent when a playlist couldn't be loaded from file
	 * String extra data:<br/>
	 * <ul>
	 *   <li>{@link #EXTRA_STATUS}</li>
	 *   <li>{@link #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast sent when a playlist has been saved, perhaps after expansion.
	 * String extra data:<br/>
	 * <li>{@link #EXTRA_FILENAME}</li>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent after an expansion succeeds, carrying the expanded playlist's id under
	 * EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * An error occurred attempting to load, or save, or expand a playlist, or the attempt was cancelled
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	/**
	 * Longest age in milliseconds a loaded file may have before it counts as stale. Zero or a
	 * negative value accepts any age, and when the extra is absent the age defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	/**
	 * The four *_RES_ID extras are the ids of the string arrays that ACTION_EXPAND reads. All four
	 * must name string-array resources, and they are passed in this order to addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.action.CANCEL";

	/**
	 * Name of the private preferences file that holds the last status under PREF_STATUS.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance. Load and expand write it, expand and save
	 * read it, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio68927_PlaylistManager() {
		super("Radio68927_PlaylistManager");
	}
	
	/**
	 * Common prefix of the ACTION_ and BROADCAST_ names. The EXTRA_ names use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68927.PlaylistManager.";
	}
	
	/**
	 * With a max age of 0, loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68927_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Re-load regardless of age
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onDestroy() {
		// During a save, playlistLoader holds the loader that is writing the file, so it is left
		// alone and the write completes. Only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // One day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and takes precedence over
					// both the null and the success outcomes.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null)  {
						// Send BROADCAST_PLAYLIST_NOT_LOADED
						Intent data = new Intent();
						data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						data.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example NOT_FOUND,
						// ERROR_LOADING or STALE, or LOADING when the loader reported failure
						// without throwing.
						data.putExtra(EXTRA_STATUS, status.name());
						data.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(data);
					} else {
						// Send BROADCAST_PLAYLIST_LOADED
						if (playlist != null) {
							Intent data = new Intent();
							data.setAction(BROADCAST_PLAYLIST_LOADED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed load keeps the previous
							// playlist.
							currentPlaylist = playlist;
							data.putExtra(EXTRA_FILENAME, filename);
							data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(data);
						}
					}
				} else {
					// No file has been specified so give up now
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expansion.
				final Playlist playlist = currentPlaylist;
				// The playlist must have already been loaded
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Expand Playlist
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the loaded playlist's id and title and copies
							// its source, category and options below. Its tracks come from the
							// four resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] typesArray = res.getStringArray(typesResId);
								// playlistExpander is assigned before addTracks and build run, so
								// a cancel from onStartCommand or onDestroy can reach it during
								// the build.
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.source = playlist.source;
								builder.category = playlist.category;
								builder.options = playlist.options;
								expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is never published even
					// if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order of steps: status EXPANDED, AudioService notified, currentPlaylist
						// replaced, broadcast sent, then the optional save, which moves the status
						// on to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent data = new Intent();
							data.setAction(BROADCAST_PLAYLIST_EXPANDED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							data.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(data);
						}
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is loaded, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Creates a new loader on each call and stores it in the field so a cancel can reach it.
	 * Returns a playlist only when the load was not cancelled, did not fail and the file is fresh.
	 * Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				Playlist playlist = null;
				// Load the playlist from the local file
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Don't do anything
				} else {
					// Check the age of the loaded file and update if required
					final long ageMillis = currentTime - playlistLoader.timestamp;
					// Example: with the one-day limit of 86,400,000 and a file stamped two hours
					// earlier, the age is 7,200,000, so the file is read. A timestamp in the
					// future gives a negative age, which is stale unless maxAgeMillis <= 0.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						// readPlaylist is called only for a fresh file.
						playlist = playlistLoader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// Update the list of audio items
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it to filename, then reports SAVED and sends
	 * BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends
	 * at ERROR_SAVING with BROADCAST_ERROR. Because the field is replaced and the status is
	 * SAVING, onDestroy leaves this loader running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Set only after save returns without throwing, so the check below catches
					// every failure path.
					saved = true;

					Intent data = new Intent();
					data.setAction(BROADCAST_PLAYLIST_SAVED);
					data.addCategory(Intent.CATEGORY_DEFAULT);
					data.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents, so a cancel placed in the queue would only be seen after
		// the running work ended. Handling it here on the main thread reaches the loader or
		// builder at once. super still queues the intent, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

	private void broadcastError(String filename, String playlistId) {
		Intent data = new Intent();
		data.setAction(BROADCAST_ERROR);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS is always present and comes from the field. The filename and id are added
		// only when they are non-null.
		data.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			data.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(data);
	}
}

/*
 * Runs playlist loads, expansions and saves on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each step writes its status to
 * SharedPreferences so other components can poll it through the static getters. The static
 * currentPlaylist is the shared state: broadcastPlaylist replaces it on success, and expand and
 * save read it, so an expand needs a prior successful load or a call to setCurrentPlaylist. Cancel
 * intents are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after each step.
 */
package com.mivorio.dev396765.app378077;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193854_PlaylistManager extends IntentService {

	/**
	 * Each request replaces loader and expander, and the main thread reads them in onStartCommand
	 * and onDestroy to cancel them, so both are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This flag is set only by a cancel intent and is never reset. Once it is set, every later
	 * load on this instance reports CANCELLED_LOADING and every later expand is skipped.
	 */
	private volatile boolean cancelled;
	/**
	 * This field is static, so it outlives any single service instance between requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. Broadcasts put its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.";

	private static final String PREF_NAME = "com.mivorio.dev396765.app378077.Radio193854.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * This default applies only when a load intent has no max-age extra. createLoadIntent always
	 * sets one.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = AlarmManager.INTERVAL_DAY;

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent= new Intent(ACTION_LOAD, null, context, Radio193854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the staleness check, because loadPlaylist tests for age only when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Constructor required by the SDK
	 */
	public Radio193854_PlaylistManager() {
		super("Radio193854_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. Only a loader that is still loading is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or expander while the worker is busy. The cancel intent is still passed to super, and
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 * android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
			
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
			// A null or empty filename is reported as ERROR_LOADING, and the error broadcast
			// carries no filename extra.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist current = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after loadPlaylist returns, so a playlist that was
				// already read is not broadcast. An expander left cancelled by an earlier request
				// also sends this branch.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (current != null) {
						broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, current, filename);
					} else {
						// Unable to load playlist into a list of tracks.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static playlist so that the whole expansion works on one
			// object.
			final Playlist incomingPlaylist = currentPlaylist;
			if (incomingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String incomingPlaylistId = incomingPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. If the flag is true, savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = expandPlaylist(incomingPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
		
				// Only the expander's own flag is checked here. When the cancelled field made
				// expandPlaylist return null, expandPlaylist has already reported it, and the
				// !cancelled test below stops a second error broadcast.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, incomingPlaylistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		
						// broadcastPlaylist also makes the expanded playlist the new
						// currentPlaylist, so a later SAVE writes the expanded list.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incomingPlaylistId);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or filename is reported by savePlaylist as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	/**
	 * Returns the parsed playlist only when the load ends with no cancel or failure and the file
	 * is fresh. Otherwise it returns null with the status already set. For example, with
	 * maxAgeMillis equal to INTERVAL_DAY (86,400,000) and a timestamp 90,000,000 ms before now,
	 * diff is greater than the maximum, so the status is STALE and nothing is read. A timestamp in
	 * the future gives a negative diff and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
	    // The loader is stored in the field before load() so that onStartCommand can cancel it
	    // mid-load.
	    loader = new Playlist.PlaylistLoader();
		if (null != loader) {
		    try {
		    	final long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (!loader.isCancelled() && !loader.hasFailed()) {
			    	final long diff = now - loader.timestamp;
			    	if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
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
	/**
	 * Returns UNKNOWN when no status is stored. Enum.valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Replaces the loader field with one that wraps the playlist. Because the status is SAVING,
	 * onDestroy leaves it running, but a cancel intent still sets its state.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
		    setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
			    try {
					loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
		
				    // Notify listeners of the playlist.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Builds the full track list of the playlist from the given string-array resources.
	private Playlist expandPlaylist(Playlist incomingPlaylist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		// If cancelled is already set, this reports CANCELLED_EXPANDING itself and returns null.
		// Otherwise it builds a new playlist with the same id and title, copies folder, link and
		// category, and adds tracks from the four string arrays.
		Playlist expandedPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, incomingPlaylist.id);
		} else if (incomingPlaylist != null) {
			Resources resources = getResources();
			if (null != resources) {
				// The expander is stored in the field before the arrays are read, so
				// onStartCommand can cancel it during addTracks.
				expander = new Playlist.PlaylistBuilder(incomingPlaylist.id, incomingPlaylist.title);
				if (null != expander) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.folder = incomingPlaylist.folder;
					expander.link = incomingPlaylist.link;
					expander.category = incomingPlaylist.category;
					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return expandedPlaylist;
	}

	/**
	 * The status name is always sent. The filename and the playlist id are added only when they
	 * are non-null, so receivers must allow for either one to be missing.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
	    broadcaster.sendBroadcast(intent);
	}
	/**
	 * A null playlist sends nothing. The intent carries only the id and an optional filename. The
	 * playlist object itself is made the shared currentPlaylist, where getCurrentPlaylist returns
	 * it.
	 */
	private void broadcastPlaylist(String action, Playlist playlist, String filename) {
		if (playlist != null) {
		    Intent intent = new Intent();
		    intent.setAction(action);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    currentPlaylist = playlist;
		    if (null != filename) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcaster.sendBroadcast(intent);
		}
	}
	
}

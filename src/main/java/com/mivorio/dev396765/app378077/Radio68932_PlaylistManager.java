/*
 * Runs playlist work as an IntentService: load, expand and save requests are handled one after
 * another on a worker thread, while a cancel request is acted on at once in onStartCommand. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, and expand and save both work
 * on whatever it holds, so a load has to succeed first. Each step's status is written to
 * SharedPreferences, so other components can query it through readStatus and the is… helpers.
 * Outcomes go out as local broadcasts carrying the filename, playlist id or status name.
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

public class Radio68932_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onHandleIntent; CANCEL is also queued there but does nothing, because
	 * onStartCommand has already handled it.
	 */
	public static final String INTENT_ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_CANCEL_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file and key that hold the name of the last status passed to setStatus.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; it is used when a
	 * load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last setStatus value, and broadcastError and the not-loaded broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so other classes can read it through getPlaylist; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist sharedPlaylist;

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may go on
	 * to save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio68932_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio68932_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Radio68932_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.";
	}

	public Radio68932_PlaylistManager() {
		super("Radio68932_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context, Radio68932_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish, while an expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
				// Loading

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after load returns, from the flag or from
					// either worker's own state.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								sharedPlaylist = playlist;
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expanding

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding rebuilds the playlist held from an earlier load; with none, the error
				// broadcast has no id.
				Playlist source = sharedPlaylist;
				if (source != null) {
					String id = source.id;
					// All four resource IDs default to 0 when absent, so callers must supply each
					// array.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only if the flag is set and the filename is not empty; a null
					// filename passes this test but savePlaylist then reports ERROR_SAVING.
					boolean continueWithSave = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					playlist = null;
					if (cancelled) {
						playlist = null;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the source's id, title and metadata, but its
							// tracks come only from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResID);
								String[] titlesArray = resources.getStringArray(titlesResID);
								String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								String[] trackTypesArray = resources.getStringArray(trackTypesResID);
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.link = source.link;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation takes priority over a null result, so a cancelled expand
					// reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before sharedPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							sharedPlaylist = playlist;
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// savePlaylist moves the status from EXPANDED on to SAVING and then SAVED
						// or ERROR_SAVING.
						if (continueWithSave) {
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saving

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds; if it is null, ERROR_SAVING is broadcast.
				savePlaylist(sharedPlaylist, filename);

			} else if (INTENT_ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the file, then accepts it only if it is young enough. Example: maxAge 86,400,000 and
	 * data saved 2 hours ago give an age of 7,200,000, so the status is FRESH; an age above the
	 * limit, or a negative age from a future timestamp, gives STALE and null. A cancelled or
	 * failed loader returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// start minus the loader's stored timestamp is the age of the saved data in
					// ms.
					long loadMillisecs = start - loader.timestamp;
					if (maxAgeMilliSecs <= 0L || (loadMillisecs >= 0L && loadMillisecs <= maxAgeMilliSecs)) {
						// Create the playlist from the loaded data
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// sharedPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader to write it. Any path that does not set saved (null
	 * playlist, null or empty filename, IOException) ends in ERROR_SAVING and an error broadcast.
	 * Replacing loader means a later cancel or onDestroy acts on this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						Intent savedIntent = new Intent();
						savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(savedIntent);
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call from elsewhere right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}

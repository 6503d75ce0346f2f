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
 * <p>
 * An asynchronous service using an {@link IntentService} to load, expand and save
 * playlists.</p>
 * 
 */
public class Radio68931_PlaylistManager extends IntentService {

	/**
	 * Worker thread name.
	 */
	private static final String QUEUE_NAME = "Radio68931_PlaylistManager";

	/**
	 * Load playlist action.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.LOAD";
	
	/**
	 * Expand playlist action.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.EXPAND";
	
	/**
	 * Save playlist action.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.SAVE";

	/**
	 * Cancel action.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.CANCEL";
	
	/**
	 * Playlist file name.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";

	/**
	 * Save expanded playlist flag.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Action and broadcast prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.";
	
	/**
	 * Playlist loaded action.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Playlist failed to load action.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Playlist expanded action.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Playlist saved action.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Playlist manager error action.
	 */
	private static final String ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Playlist files array resource id.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Playlist titles array resource id.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Playlist descriptions array resource id.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Playlist track types array resource id.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Maximum age, in milliseconds, of a playlist file to be loaded.
	 * Older playlist files are reported as stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Status extra name.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences filename.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio68931.PlaylistManager";

	/**
	 * Preference name.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Current playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Playlist loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Playlist builder.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Last loaded playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Loading cancelled flag.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService.
	 * 
	 */
	public Radio68931_PlaylistManager() {
		super(QUEUE_NAME);
	}

	/**
	 * Create intent to start load playlist action.
	 * 
	 * @param context context from which to load playlist
	 * @param fileName playlist file name
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68931_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 means loadPlaylist accepts a file of any age. Without this extra,
		// onHandleIntent would fall back to its 24 hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Load playlist from specified file.
	 * 
	 * @param stringExtra playlist filename
	 * @param maxAge maximum age in milliseconds, or 0 for any age
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(String stringExtra, long maxAge) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so age is measured from the start of the load.
				// Example: timestamp 1000, now 5000, maxAge 3000 gives age 4000, which is stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, stringExtra);
				// A cancelled or failed loader yields null and leaves the status as it was,
				// usually LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					result = null;
				} else {
					long age = now - playlistLoader.timestamp;
					// A non-positive maxAge accepts any timestamp. Otherwise a negative age,
					// meaning a file timestamp later than now, counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, never about stale or failed
						// ones.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING. Both
				// return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Read the current playlist status
	 * @param context context to be used
	 * @return playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN. valueOf throws if the stored text is not a
		// PlaylistStatus name, but setStatus only ever stores name().
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * @return action prefix for playlist broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service instance and can be read through
		// getCurrentPlaylist.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Save specified playlist with given filename.
	 * @param playlist playlist
	 * @param fileName filename
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets cancellation reach the saving loader, though onDestroy
			// leaves it alone while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here skips the error path, which any IOException from save
					// reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set playlist status and save/commit it to preferences.
	 * @param status playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast error status.
	 * @param fileName filename
	 * @param playlistId playlist id
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before this call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the currently loaded audio playlist, or
	 * {@code null} if there is no loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param context context to be used
	 * @return {@code true} if the playlist manager is executing expanding operation, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * @param context context to be used
	 * @return {@code true} if the playlist manager is executing loading operation, {@code false} otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also in isSaving.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * @param context context to be used
	 * @return {@code true} if the playlist manager is executing saving operation, {@code false} otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Saving is never cancelled on destroy. Loading and expanding are.
		if (status != PlaylistStatus.SAVING  // don't interrupt saving
				&& playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L); // 24 hours
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				} else {
					// no filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked after the load. The service flag, the loader or the
				// expander can each turn the result into CANCELLED_LOADING.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					// playlist loading and expanding not cancelled
					if (playlist != null) {
						// send message to inform subscribers that playlist was loaded
						if (playlist != null) {
							// playlist HAS been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist get this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} 
					} else {
						// playlist NOT loaded
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
						// The status extra is what loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed or cancelled loader.
						return;
					}
				} else {
					// loading cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand specified playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the last loaded playlist. With none, it ends in
				// ERROR_EXPANDING with a null id.
				Playlist source = loadedPlaylist;
				Playlist target = null;
				String source_id = null;
				if (source != null) {
					source_id = source.id;
					// Absent resource ids default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						// build the expanded playlist from the resource arrays
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (playlistExpander != null) {
								String[] fileStrings = resources.getStringArray(filesResId);
								String[] titleStrings = resources.getStringArray(titlesResId);
								String[] descriptionStrings = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist carries over the source's attributes,
								// metadata, settings and options.
								playlistExpander.attributes = source.attributes;
								playlistExpander.settings = source.settings;
								playlistExpander.options = source.options;
								target = playlistExpander.addTracks(fileStrings,
										titleStrings, descriptionStrings, trackTypeStrings).build();
							}
						}
					}
					// Builder cancellation is checked after building. Returning here avoids
					// ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					
					if (target != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// advise service that playlist has been expanded
						AudioService.onPlaylistExpanded(target);
						
						// send message to inform subscribers that playlist was expanded
						if (target != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers see the expanded
							// playlist.
							loadedPlaylist = target;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, target.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// validate if saving requested 
						if (saveAfterExpanding) {
							// Saving runs after the expanded broadcast. A failed save moves the
							// status from EXPANDED to ERROR_SAVING.
							savePlaylist(target, fileName);
						}
						return;
					} 
				} 
				// expansion error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source_id);
			} else if (ACTION_SAVE.equals(action)) {	
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
		// runs queued on the worker thread, so a cancel handled there would wait behind the
		// running work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to super below and queued. onHandleIntent ignores
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

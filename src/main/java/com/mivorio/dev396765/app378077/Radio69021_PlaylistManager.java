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
 * Runs as an IntentService: onHandleIntent takes queued intents one at a time on a worker thread,
 * while onStartCommand runs on the main thread. Cancelling is therefore done in onStartCommand, so
 * it need not wait behind the job it cancels.
 */
public class Radio69021_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio69021.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.";

	/**
	 * Action to load a playlist from file
	 * Parameters:
	 * EXTRA_FILENAME the playlist filename to load
	 * EXTRA_MAX_AGE_MILLISECS optional maximum age of the saved playlist
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to cancel loading or expanding the playlist.
	 * No parameters.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action to expand the current playlist. The current playlist must be
	 * already loaded.<br/>
	 * Parameters:<br/>
	 * EXTRA_FILES_RES_ID resources list id<br/>
	 * EXTRA_TITLES_RES_ID titles list id<br/>
	 * EXTRA_DESCRIPTIONS_RES_ID descriptions list id<br/>
	 * EXTRA_TRACK_TYPES_RES_ID track types list id<br/>
	 * EXTRA_SAVE_AFTER_EXPANDING optional, false (default), or true<br/>
	 * EXTRA_FILENAME optional filename required if EXTRA_SAVE_AFTER_EXPANDING is true<br/>
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action to save the current playlist. The current playlist must already
	 * be loaded.<br/>
	 * Parameters: EXTRA_FILENAME the playlist filename
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Parameter components for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
	 */
	public static final String 
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",		// parameter filename
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",				// resources array id for loading audio resource
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",					// resource array id for titles
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",			// resource array id for track types
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",		// resource array id for descriptions
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",	// boolean
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Broadcast actions
	
	/**
	 * Action to broadcast receiver on successful load of current playlist
	 * EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action to broadcast receiver when no playlist was loaded, e.g. because the
	 * playlist data on file is too old.
	 * EXTRA_STATUS, EXTRA_FILENAME
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action to broadcast receiver on successful expansion of current playlist
	 * EXTRA_PLAYLIST_ID
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action to broadcast receiver on successful save of current playlist
	 * Parameter EXTRA_FILENAME
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * Activities reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Kept in step with shared preferences by setStatus, so other components can read it with
	 * readStatus after this service is gone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread and onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	private  LocalBroadcastManager broadcaster;

	public Radio69021_PlaylistManager() {
		super("Radio69021_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * Read the playlist status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String 	SHARED_PLAYLIST_STATUS = "STATUS";
		// readStatus and setStatus must use the same preference file (ACTION_PREFIX) and the same
		// key "STATUS".
		final SharedPreferences pref = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (pref  != null && pref.contains(SHARED_PLAYLIST_STATUS )) {
			// A stored name that is not a Status constant makes valueOf throw
			// IllegalArgumentException, so renaming constants affects values already saved.
			status = PlaylistStatus.valueOf(pref.getString(SHARED_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Is status EXPANDING?
	 * @return true if the status is EXPANDING, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is status LOADING or EXPANDING?
	 * @return true if the status is LOADING or EXPANDING, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and also in isSaving, so a check for either one sees an expand in
		// progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is status SAVING or EXPANDING?
	 * @return true if the status is SAVING or EXPANDING, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Get the current global Playlist
	 * @return The current Playlist or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current global Playlist
	 * @param playlist The Playlist to share between activities and services
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Create an Intent object that may be passed to Context.startService(Intent)
	 * to load a playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio69021_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which accepts any timestamp when
		// maxAge <= 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	@Override
	public void onDestroy() {
		// don't cancel the playlist file while saving it
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		final String 	SHARED_PLAYLIST_STATUS = "STATUS";
		
		final SharedPreferences pref = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(SHARED_PLAYLIST_STATUS, newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
		
	/**
	 * Load a saved playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
		
			try {
				// now is taken before the read, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this,filename);
				// If the read was cancelled or failed without an exception, null is returned and
				// the status stays LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// With maxAge > 0, a timestamp in the future (negative age) is rejected.
					// Example: maxAge 86400000 and a file written 90000000 ms ago gives STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastError(String filename,
			String id) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so setStatus must run before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a later cancel or onDestroy acts on this writer. onDestroy
			// leaves it alone while SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				success = true;

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// An IOException also ends here: status ERROR_SAVING and an error broadcast with no
		// playlist id.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms = 24 × 60 × 60 × 1000, i.e.
				// one day. createLoadIntent passes 0 to load regardless of age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after loading returns, so a cancel during the read is
				// reported as CANCELLED_LOADING even if a playlist was built.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					
					if (playlist != null) {
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before broadcasting, so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentLoaded);
					}
					return;
				}
				else {
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a silent failure.
					Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentNotLoaded);
					return;
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				boolean canStore, success = false;

				if (currentPlaylist != null) {
				
					// The id is captured first so every error broadcast below carries the playlist
					// id.
					String id = currentPlaylist.id;
					
					int  	filesResourceId,		
							titlesResourceId,		
							typesResourceId,	
							descriptionsResourceId;
					
					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// getStringExtra returns null when the extra is absent, and !"".equals(null)
					// is true. canStore can then be true, and savePlaylist reports ERROR_SAVING
					// for the null name.
					canStore = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							
							playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							
							if (playlistBuilder != null) {
								String[] trackFilenames = resources.getStringArray(filesResourceId);
								String[] trackTitles = resources.getStringArray(titlesResourceId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(typesResourceId);
					
								// transfer info
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.imageUrl = currentPlaylist.imageUrl;
								playlistBuilder.category = currentPlaylist.category;

								// The builder is created from id and name only; the fields copied
								// above keep the rest in the expanded playlist.
								playlist = playlistBuilder.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
						
					// A builder cancellation takes priority over a built playlist and returns
					// without saving.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						// The service gets the expanded playlist; currentPlaylist is replaced only
						// when the broadcast below is built.
						AudioService.onPlaylistExpanded(playlist);

						success = true;
						
						if (playlist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentExpanded);
						}
					}

					if (!success) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else if (canStore) {
						// Saving runs only after EXPANDED is broadcast, and it sends its own SAVED
						// or ERROR broadcast.
						savePlaylist(playlist, filename);
					}
				}
				else {
					// With no loaded playlist, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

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
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Flags the job that may be running on the worker thread. stopSelf then leads to
				// onDestroy, which cancels again.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}

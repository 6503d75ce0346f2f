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
 * Loads, expands and saves Playlist, and holds onto the current Playlist
 */
public class Radio68992_PlaylistManager extends IntentService
{
	// --Constants--
	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

	// Actions broadcast
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.ERROR";

	// Shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68992.PlaylistManager";
	private static final String STATUS_ = "STATUS";

	// --Commonly used fields--
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Fields marked volatile are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Create a load intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// here accepts a playlist record of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a Playlist and propagate errors (to the caller on the background thread)
	 * 
	 * @return Playlist on success, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null whenever no playlist is produced. A cancelled or failed load sets no status
		// here and leaves the one the caller stored.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Load the playlist, record age
				long timeNow = System.currentTimeMillis();
				// timeNow is taken before the load, so the age below is measured from the moment
				// loading started.
				playlistLoader.load(this, filename);

				// Bail if load was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					return playlist;
				}

				// Bail if playlist load record is too old
				long ageInMilliseconds = timeNow - playlistLoader.timestamp;
				// A max age of 0 or less disables this check. A negative age, from a record
				// stamped later than now, counts as stale. Example: a max age of 86,400,000 and a
				// record 90,000,000 ms old gives STALE and null.
				if (maxAgeMillisecs > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Get the loaded playlist
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Provide the newly loaded playlist to the AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// No playlist on disk, a valid possibility
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Return the status saved in the shared preferences for this IntentService
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read it
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String statusName = STATUS_;
			if (prefs.contains(statusName))
			{
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(statusName, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * @return The name prefix for this IntentService
	 */
	public static String getPrefix()
	{
		// Appends a '.' char, so the result is PREFS_NAME followed by a dot.
		return PREFS_NAME + '.';
	}

	/**
	 * Set the current playlist
	 * 
	 * @param playlist The current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// currentPlaylist is static, so it outlives each service instance and is shared with
		// static callers.
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist and propagate errors
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean writeSucceeded = false;
	
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Save playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				writeSucceeded = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Exit upon error
		if (!writeSucceeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here, and broadcastError then leaves the filename extra out.
			broadcastError(filename, null);
		}
		else
		{
			// Send playlist saved message
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}

		return;
	}

	/**
	 * Set the status and save it
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set the status
		this.status = status;

		// Save it
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				// The status is persisted, not only kept in the field, so the static readStatus
				// helpers can see it from any context.
				edit.putString(STATUS_, status.name());
				// commit() writes synchronously, which is acceptable because every caller runs on
				// the worker thread.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcast an error
	 * 
	 * @param filename The filename (for playlist load and save errors) or null
	 * @param playlistID The playlist ID (for playlist expand errors) or null
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must store the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @return True if the PlaylistManager is expanding a playlist, false otherwise
	 * @param contextWrapper A Context from which the PlaylistManager status can be read
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the PlaylistManager is loading or expanding, false otherwise
	 * @param contextWrapper A Context from which the PlaylistManager status can be read
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the PlaylistManager is saving or expanding, false otherwise
	 * @param contextWrapper A Context from which the PlaylistManager status can be read
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio68992_PlaylistManager()
	{
		// The name is used for the worker thread of this IntentService.
		super("Radio68992_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast below goes through
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to run. An expander is cancelled only while pending or running.
		if (status != PlaylistStatus.SAVING &&
			null != playlistLoader &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != playlistExpander && 
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86,400,000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load the playlist (this is synchronous, and we're on a background thread)
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
					// Bail if cancelled
					if (cancelled || 
						(playlistLoader       != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Checked after the synchronous load because onStartCommand can set these
						// flags from the main thread while the load runs.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
	
					if (playlist != null)
					{
						// Send the loaded playlist to interested listeners
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load produced a playlist;
							// otherwise the previous one stays.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells listeners why nothing was loaded, e.g. STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Fetch the current playlist
				Playlist playlist = null;
				// Expansion works on currentPlaylist. When it is null, the else branch reports
				// ERROR_EXPANDING with no playlist ID.
				Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedPlaylistId = null;
				if (unexpandedPlaylist != null)
				{
					unexpandedPlaylistId = unexpandedPlaylist.id;
					// These ids default to 0, which names no resource, so getStringArray below
					// throws Resources.NotFoundException unless all four extras are set.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename rules out saving. A null one leaves the extra in charge,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// Go expand the playlist (this is synchronous: it is on a background thread)
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					if (unexpandedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the playlist's settings over to the expanded playlist
								playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
								playlistExpander.currentIndex = unexpandedPlaylist.currentIndex;
								playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
								playlistExpander.currentPosition = unexpandedPlaylist.currentPosition;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build(); 
							}
						}
					}
	
					// Bail if cancelled
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}
	
					// Check status, save playlist if necessary and broadcast error upon failure
					if (playlist != null)
					{
						// EXPANDED is stored before the optional save, which may then change the
						// status to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	
						// Provide the expanded playlist to the AudioService
						AudioService.onPlaylistExpanded(playlist);
	
						// Notify listeners that the playlist has been expanded
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist switches to the expanded playlist only after
							// AudioService has been given it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						// Save the playlist if so instructed
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null, which savePlaylist reports as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, not in onHandleIntent, because onStartCommand runs on the main
		// thread at once while queued intents wait for the current one to finish.
		if (null != intent &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			// Prevent further processing and stop the service
			cancelled = true;
			if (null != playlistLoader)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != playlistExpander)
			{
				playlistExpander.cancel();
			}
			// stopSelf() leads to onDestroy, which cancels a loader or expander that is still
			// active.
			this.stopSelf();
		}

		// The CANCEL intent still goes to super, so it is queued and later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves a playlist
 * on a background thread.
 */
public class Radio68981_PlaylistManager extends IntentService
{
	// Action requests
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.ERROR";
	
	// Preferences
	public static final String PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";
	
	// Extras: 'in' parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras: 'out' parameters
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL request and never reset. Every later request handled by this instance
	 * is therefore treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance. It is replaced only by a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio68981_PlaylistManager() {
		super("Radio68981_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist.
	 *
	 * @param context The context.
	 * @param filename The filename.
	 *
	 * @return The Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68981_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. The 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}

	/**
	 * Loads a playlist and stores the resulting status.
	 * <p>
	 * If it succesfully loads the playlist, it's resources are not expanded.
	 *
	 * @param filename The playlist filename.
	 * @param maxAgeMillis The maximum age of the playlist in milliseconds. (May be 0).
	 * Set maxAgeMillis to 0 to not check the age of the playlist.
	 *
	 * @return The resulting playlist, or <code>null</code> if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		loader = new PlaylistLoader();
		
		if (loader != null)
		{
			PlaylistStatus status;
			
			try
			{
				// The time is taken before loading. Example: 5000 now minus a loader.timestamp of
				// 1000 gives an age of 4000, accepted when maxAgeMillis is at least 4000.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = timestamp - loader.timestamp;
					// A negative age, meaning a timestamp after now, is rejected unless the check
					// is off (maxAgeMillis <= 0).
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// A cancelled or failed load returns null here and leaves the status as the caller
				// set it.
				return result;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks.
			setStatus(status);
		}
		
		return result;
	}

	/**
	 * Gets the current playlist manager status from persistent storage.
	 *
	 * @param context The context.
	 *
	 * @return The status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
		{
			String s = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}

	public static String getKeyPrefix() {
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Saves a playlist. Sets the status to {@link PlaylistStatus#SAVING} before it tries to save
	 * the playlist.
	 * <p>
	 * If it succeeds to save the playlist, it broadcasts an Intent with action
	 * {@link Radio68981_PlaylistManager#BROADCAST_PLAYLIST_SAVED}.
	 * Otherwise an error will be broadcasted.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The filename where the playlist is to be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Set the current status and save it to persistent storage.
	 *
	 * @param newStatus The new status.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(PREFERENCE_STATUS, newStatus.name());
				// commit() writes synchronously, so getStatus called from another component sees
				// the new status at once.
				edit.commit();
			}
		}
	}
	/**
	 * Broadcasts an intent with action {@link #BROADCAST_ERROR} and extra values with the current
	 * status and, when given, the filename and the playlist id.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers must call setStatus first for the broadcast to carry
		// the matching status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}


	//region Static Queries
	// Static queries

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * @param context A context.
	 *
	 * @return True if the playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * @param context A context.
	 *
	 * @return True if the playlist is being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * @param context A context.
	 *
	 * @return True if the playlist is being saved or expanded, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	//endregion Static queries


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default is 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a playlist loaded just before the cancel is
					// dropped and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_FILENAME, filename);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(intentResult);
						}
					}
					else
					{
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader reported failure.
						intentResult.putExtra(EXTRA_STATUS, status.name());
						intentResult.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(intentResult);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist result = null;
				playlist = currentPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;

					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expanded playlist keeps the id, source name and metadata of the
							// current playlist.
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.trackType = playlist.trackType;

								result = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded result. currentPlaylist is switched
						// to it just below.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							intentResult.putExtra(EXTRA_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(intentResult);
						}

						if (saveAfterExpanding)
						{
							// Saving runs after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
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
				// savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are invalid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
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
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel flags are set here on the main thread, so a request already running in
				// onHandleIntent sees them without waiting in the queue.
				cancelled = true;

				if (loader != null)
				{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// onDestroy then cancels a running loader or expander once more. The CANCEL intent
				// is still queued by super and is ignored in onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

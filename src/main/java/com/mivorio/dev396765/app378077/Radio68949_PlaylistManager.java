/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action, calls loadPlaylist or savePlaylist, and sends a broadcast whose extras carry the
 * filename, playlist id or status. setStatus keeps progress in a volatile field and mirrors it to
 * SharedPreferences, so the static getStatus helpers can read it from any context. A successful
 * load or expand replaces the static currentPlaylist, which expand and save then read. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags that the worker
 * checks.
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

public class Radio68949_PlaylistManager extends IntentService
{
	// PlaylistManager actions and extras
	// PlaylistManager action prefix
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.";
	/**
	 * Exposed so receivers can match the broadcast actions, which all start with this prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	// Prefix of the intent and broadcast extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.";

	// Shared preferences holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68949.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key, and getStatus turns it back into the enum
	 * with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";

	// Actions to load, expand, save a playlist or cancel
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Local broadcast actions

	public static final String ACTION_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Resource ids of the string arrays read during expansion; each one defaults to 0 when the
	 * extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * An expand request saves only when this is true and the filename extra is not the empty
	 * string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Broadcast extras
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// End PlaylistManager actions and extras

	// Default age
	public static final long DEFAULT_MAX_AGE_MILLISECS =
		86400000L;

	// PlaylistStore
	private volatile Playlist.PlaylistLoader playlistStore;
	// PlaylistBuilder
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Static, so it is shared by every service instance and by other classes through the
	 * accessors; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need no reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context)
			== PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status =
			getStatus(context);
		
		return status
			== PlaylistStatus.LOADING
			|| status
			== PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status =
			getStatus(context);
		
		return status
			== PlaylistStatus.SAVING
			|| status
			== PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit intent for this service; the max age is fixed at 0, so loadPlaylist
	 * accepts the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Radio68949_PlaylistManager.class);

		intent.putExtra(
			EXTRA_FILENAME,
			filename);

		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			(long) 0);
		
		return intent;
	}


	/**
	 * Puts the current status name in the broadcast, so callers must set the failure status first
	 * for receivers to learn the reason; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(
			EXTRA_STATUS,
			status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId);
		}
		
		// Depends on broadcastManager being set in onCreate.
		broadcastManager.sendBroadcast(broadcastIntent);				
	}
	
	public Radio68949_PlaylistManager() {
		super("Radio68949_PlaylistManager");
	}

	/**
	 * Keeps the new loader in playlistStore so onStartCommand and onDestroy can cancel it
	 * mid-load; returns null when the load is cancelled, failed, stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist.PlaylistLoader playlistLoader =
			playlistStore = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if(playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the age.
				long currentTime =
					System.currentTimeMillis();
				
				playlistStore.load(
					this,
					filename);

				// Cancelled or failed loads return null without setting a status; onHandleIntent
				// then checks the cancel flags.
				if(playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					return playlist;
				}
				
				// For example, with the timestamp 90000000 ms before currentTime and a max age of
				// 86400000, storeAge exceeds the limit and the status becomes STALE.
				long storeAge =
					currentTime
					- playlistStore.timestamp;
				
				// A negative age, meaning the timestamp is later than now, is also treated as
				// stale; a max age of 0 or less skips both checks.
				if(maxAgeMilliseconds
					> 0
					&& (storeAge < 0
						|| storeAge
							> maxAgeMilliseconds))
				{
					setStatus(
						PlaylistStatus.STALE);
				}
				else
				{
					playlist =
						playlistStore.readPlaylist(
							this);
					
					setStatus(
						PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException fnf)
			{
				// A missing file gives NOT_FOUND rather than an error; onHandleIntent then sends
				// PLAYLIST_NOT_LOADED carrying this status.
				setStatus(
					PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(
					PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * On success sends ACTION_PLAYLIST_SAVED with the filename; a null playlist, a null or empty
	 * filename, or an IOException sets ERROR_SAVING and sends ACTION_ERROR instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		
		if(playlist == null
			|| filename == null
			|| ("").equals(filename))
		{
			error = true;
		}
		else
		{
			setStatus(
				PlaylistStatus.SAVING);

			// Stored in playlistStore while the status is SAVING, which makes onDestroy leave this
			// loader running.
			playlistStore =
				new Playlist.PlaylistLoader(
					playlist);

			if(playlistStore == null)
			{
				return;
			}

			try
			{
				playlistStore.save(
					this,
					filename);

				setStatus(
					PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);

				broadcastManager.sendBroadcast(broadcastIntent);				
			}
			catch(IOException ioe)
			{
				error = true;

				ioe.printStackTrace();
			}
		}
		
		if(error)
		{
			setStatus(
				PlaylistStatus.ERROR_SAVING);
			
			broadcastError(
				filename,
				null);
		}		
	}

	// Playlist status
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status =
			newStatus;

		SharedPreferences sharedPrefs =
			getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor =
				sharedPrefs.edit();

			if(editor != null)
			{
				editor.putString(
					KEY_STATUS,
					newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs =
			context.getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);

		if(sharedPrefs != null
			&& sharedPrefs.contains(KEY_STATUS))
		{
			status =
				PlaylistStatus.valueOf(
					sharedPrefs.getString(
						KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// Cancelled
	private volatile boolean cancelled;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast this service sends goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(Radio68949_PlaylistManager.this);
	}

	/**
	 * Cancels a loader that is still pending or running unless a save is in progress, and cancels
	 * an expander that is still pending or running.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistStore != null
				&& (playlistStore.isPending()
					|| playlistStore.isRunning()))
			{
				playlistStore.state =
					Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if(playlistExpander != null
			&& (playlistExpander.isPending()
				|| playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling queued intents one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action =
				intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(
					PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(
						EXTRA_FILENAME);

				final long maxAgeMilliseconds =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and leads to ERROR_LOADING.
				boolean error =
					filename == null
					|| ("").equals(filename);

				Playlist playlist = null;
				
				if(!error)
				{
					playlist =
						loadPlaylist(
							filename,
							maxAgeMilliseconds);
				}

				if(error)
				{
					setStatus(
						PlaylistStatus.ERROR_LOADING);

					broadcastError(
						filename,
						null);
				}
				else if(cancelled
					|| (playlistStore != null
					&& playlistStore.isCancelled())
					|| (playlistExpander != null
					&& playlistExpander.isCancelled()))
				{
					// Any of the three cancel sources counts: the service flag, the loader or the
					// expander.
					setStatus(
						PlaylistStatus.CANCELLED_LOADING);

					broadcastError(
						filename,
						null);
				}
				else
				{
					// A null playlist covers stale, missing, unreadable and failed loads; the
					// status extra tells receivers which of these happened.
					if(playlist == null)
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(
							EXTRA_STATUS,
							status.name());

						broadcastIntent.putExtra(
							EXTRA_FILENAME,
							filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if(playlist != null)
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(
							EXTRA_FILENAME,
							filename);

						broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(
					PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or expand left in currentPlaylist.
				Playlist playlistToExpand =
					currentPlaylist;

				if(playlistToExpand == null)
				{
					setStatus(
						PlaylistStatus.ERROR_EXPANDING);

					broadcastError(
						null,
						null);

					return;
				}

				// Read early so every later error broadcast can name the playlist.
				String playlistId =
					playlistToExpand.id;

				final int filesResId =
					intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);

				final int titlesResId =
					intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);

				final int descriptionsResId =
					intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);

				final int trackTypesResId =
					intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);

				final String filename =
					intent.getStringExtra(
						EXTRA_FILENAME);

				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals(filename)
					&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false);

				Playlist playlist = null;

				// Checked before any resource arrays are read, so a cancel that arrived earlier
				// skips expansion entirely.
				if(cancelled)
				{
					setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(
						null,
						playlistToExpand.id);

					return;
				}
				else
				{
					if(playlistToExpand != null)
					{
						Resources resources = Radio68949_PlaylistManager.this
							.getResources();

						if(resources != null)
						{
							// Kept in playlistExpander so onStartCommand and onDestroy can cancel
							// it while tracks are being added.
							playlistExpander =
								new Playlist.PlaylistBuilder(
									playlistToExpand.id,
									playlistToExpand.title);

							if(playlistExpander != null)
							{
								String[] files =
									resources.getStringArray(
										filesResId);

								String[] titles =
									resources.getStringArray(
										titlesResId);

								String[] descriptions =
									resources.getStringArray(
										descriptionsResId);

								String[] trackTypes = 
									resources.getStringArray(
										trackTypesResId);

								// Carry the playlist's own details over to the expanded playlist
								playlistExpander.title =
									playlistToExpand.title;

								playlistExpander.subtitle =
									playlistToExpand.subtitle;

								playlistExpander.description =
									playlistToExpand.description;

								playlistExpander.imageUrl =
									playlistToExpand.imageUrl;

								// addTracks takes the four arrays together, and build then
								// produces the expanded playlist.
								playlist =
									playlistExpander
									.addTracks(
										files,
										titles,
										descriptions,
										trackTypes)
									.build();
							}
						}
					}
				}

				// Cancellation is checked first, so a cancelled expander reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if(playlistExpander != null
					&&playlistExpander.isCancelled())
				{
					setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(
						null,
						playlistId);
				}
				else if(playlist == null)
				{
					setStatus(
						PlaylistStatus.ERROR_EXPANDING);

					broadcastError(
						null,
						playlistId);
				}
				else if(playlist != null)
				{
					setStatus(
						PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers get that broadcast
					// before the save result.
					if(saveAfterExpanding)
					{
						savePlaylist(
							playlist,
							filename);
					}
				}
			} 
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(
					PlaylistStatus.SAVING);
				
				// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(
						EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the super call still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action =
				intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// Volatile so the worker thread sees the change; nothing resets it, so later load
				// and expand requests on this instance report cancellation.
				cancelled =
					true;

				if(playlistStore != null)
				{
					playlistStore.state =
						Playlist
						.PlaylistLoader
						.LoadState
						.CANCELLED;
				}

				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

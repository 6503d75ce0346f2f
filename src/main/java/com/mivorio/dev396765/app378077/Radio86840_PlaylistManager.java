/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts named under ACTION_PREFIX. Every step writes a
 * PlaylistStatus to both mStatus and private shared preferences. Other components can therefore
 * poll progress through the static readStatus and the checks built on it, without reaching the
 * service. A successful load or expand replaces the static sCurrentPlaylist, which later expand
 * and save intents act on, so one of those or setCurrentPlaylist must come first. Cancel intents
 * are caught in onStartCommand on the main thread. They flag mCancelled, the loader and the
 * builder, which the worker checks once each step returns.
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

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles loading/saving/expanding playlist actions on a background thread.
 * It also stores the most recently loaded playlist as a static variable that can be fetched by other components.
 */
public class Radio86840_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match the broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.";

	// Actions and their extras.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Broadcast action and extras.
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error broadcasts carry the status name, plus the filename or playlist id when the failing
	 * path knows it.
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell a
	 * stale file from a missing or unreadable one.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

	// Preferences
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
			"com.mivorio.dev396765.app378077.Radio86840.PlaylistManager";
	/**
	 * Stores the PlaylistStatus enum name, which readStatus turns back into a constant with
	 * valueOf.
	 */
	private static final String PREFERENCE_PLAYLIST_STATUS = "STATUS";

	/**
	 * Shared by all instances and threads. A successful load or expand sets it, as does
	 * setCurrentPlaylist, and expand and save read whatever it holds when their intent is handled.
	 */
	private static Playlist sCurrentPlaylist;

	/**
	 * Set to true on the main thread by a cancel intent and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean mCancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in flight from another
	 * thread; savePlaylist also stores its saving loader here.
	 */
	private volatile PlaylistLoader mPlaylistLoader;
	private volatile PlaylistBuilder mPlaylistExpander;

	private LocalBroadcastManager mBroadcastManager;

	/**
	 * In-memory copy of the last status; setStatus also persists it for the static readers.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


	public Radio86840_PlaylistManager()
	{
		super("Radio86840_PlaylistManager");
	}


	/**
	 * Builds an explicit load intent with a max age of 0, so a saved playlist is accepted whatever
	 * its timestamp. An intent without this extra is instead given one day by onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86840_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the max age check
		return intent;
	}

	/**
	 * Loads the given playlist file.
	 *
	 * @param filename The playlist name to load
	 * @param maxAgeMillis The maximum age of a playlist expressed in milliseconds. Older playlists are
	 *                     treated as stale and not returned; values of 0 or less disable the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		if (null == (mPlaylistLoader = new PlaylistLoader()))
		{
			return playlist;
		}
		try
		{
			// The clock is read before loading, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();

			mPlaylistLoader.load(this, filename);

			// On cancel or failure this returns null without changing the status; onHandleIntent
			// then decides what to report.
			if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed())
			{
				return playlist;
			}
			// With a one-day max of 86400000 ms, a timestamp 90000000 ms old is stale. A timestamp
			// in the future gives a negative age and is stale too.
			long age = now - mPlaylistLoader.timestamp;
			if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// The playlist content is read only after both checks pass, and AudioService is told
			// directly, before onHandleIntent sends its broadcast.
			playlist = mPlaylistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfEx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored, so callers need no null check.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (null != pref && pref.contains(PREFERENCE_PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(pref.getString(PREFERENCE_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Installs the playlist that later save and expand intents will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		sCurrentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file.
	 *
	 * @param playlist The Playlist to save
	 * @param filename The name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path below, as
		// does an IOException from save.
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			if (null == (mPlaylistLoader = new PlaylistLoader(playlist)))
			{
				return;
			}
			try
			{
				mPlaylistLoader.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that reads the status sees
				// the final value.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();

				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);
				mBroadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps mStatus and the preference in step. commit writes synchronously on the worker thread,
	 * so readStatus elsewhere in the process sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		mStatus = status;
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != pref)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (null != editor)
			{
				editor.putString(PREFERENCE_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from mStatus, so callers set the status first; a null filename or id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != id)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the most recently loaded or expanded playlist.
	 *
	 * @return The most recently loaded Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return sCurrentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component without access to
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast path uses it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is flagged only when the status is not SAVING, because during a save
		// mPlaylistLoader holds the saving loader. Pending or running loads and expansions are
		// cancelled as the service goes away.
		if (mStatus != PlaylistStatus.SAVING && null != mPlaylistLoader && (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending()))
		{
			mPlaylistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != mPlaylistExpander && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()))
		{
			mPlaylistExpander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Executed when this service receives an intent. This method will perform different tasks
	 * depending on the intent action.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				Playlist playlist = null;
				if (null != filename && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel during the load wins: any
					// playlist already read is dropped and not stored.
					if (mCancelled || (null != mPlaylistLoader && mPlaylistLoader.isCancelled())
							|| (null != mPlaylistExpander && mPlaylistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Send broadcast if playlist was successfully loaded.
				if (null != playlist)
				{
					Intent loadedIntent = new Intent();

					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The loaded playlist becomes the shared current one used by later expand and
					// save intents.
					sCurrentPlaylist = playlist;

					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					mBroadcastManager.sendBroadcast(loadedIntent);
				}
				else
				{
					// Post not loaded intent.
					Intent notLoadedIntent = new Intent();

					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as STALE or NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					mBroadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; if there is none, it ends with
				// ERROR_EXPANDING.
				Playlist playlist = sCurrentPlaylist;
				String playlistId, filename;
				boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;
				if (null != playlist)
				{
					playlistId = playlist.id;
					// Each extra is a resource id of a string array, and the four arrays go
					// together to addTracks.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
					if (mCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist)
					{
						Resources res = getResources();
						if (null != res)
						{
							mPlaylistExpander = new PlaylistBuilder(playlist.id, playlist.title);
							if (null != mPlaylistExpander)
							{
								String[] trackFiles = res.getStringArray(files);
								String[] trackTitles = res.getStringArray(titles);
								String[] trackDescriptions = res.getStringArray(desc);
								String[] trackTypes = res.getStringArray(types);
								// The builder keeps the source id and title and copies folder,
								// type and description before the tracks are added.
								PlaylistBuilder expander = mPlaylistExpander;
								expander.folder = playlist.folder;
								expander.type = playlist.type;
								expander.description = playlist.description;
								expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during addTracks or build is seen here and discards
					// the result.
					if (null != mPlaylistExpander && mPlaylistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (null != expandedPlaylist)
					{
						Intent loadedIntent = new Intent();

						loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replacing the current playlist means a later save intent writes the
						// expanded version.
						sCurrentPlaylist = expandedPlaylist;

						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						mBroadcastManager.sendBroadcast(loadedIntent);
					}
					if (saveAfterExpanding)
					{
						// The save runs on this same worker thread, so its status and broadcast
						// follow the expanded broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = sCurrentPlaylist;

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect without waiting behind the work in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			mCancelled = true;
			if (null != mPlaylistLoader)
			{
				mPlaylistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != mPlaylistExpander)
			{
				mPlaylistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or builder still running or
			// pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

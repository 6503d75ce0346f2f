/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, keeps it only if it
 * is young enough, and publishes it as the static current playlist. An expand rebuilds that
 * current playlist from four string-array resources and may then save it, and a save writes the
 * current playlist to a named file. Each status change is stored both in a field and in private
 * SharedPreferences, so other components can query progress through the static helpers. A cancel
 * intent is acted on in onStartCommand on the main thread, because the worker would only reach it
 * after the running request.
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

public class Radio68999_PlaylistManager extends IntentService {
	/**
	 * All four actions and all five broadcast names begin with the string returned by
	 * getActionPrefix; the extra keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Returns the leading part shared by every action and broadcast name declared here, ending
	 * with the dot before "action" or "broadcast".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.";
	}
	
	private static final String SHARED_PREF_NAME = "com.mivorio.dev396765.app378077.Radio68999.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; it is also sent as EXTRA_STATUS in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand when a cancel intent arrives; onHandleIntent checks it after a
	 * load and before an expand, and nothing shown clears it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the latest load or save, since savePlaylist replaces it with a saver;
	 * that is why onDestroy leaves it alone while status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private LocalBroadcastManager broadcastManager;

	public Radio68999_PlaylistManager() {
		super("Radio68999_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any onHandleIntent call, because every result path sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save this field is the saver, so it is not cancelled; otherwise a pending or
		// running load is marked CANCELLED, and a pending or running expand is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given file,
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68999_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check, since it accepts a file of any age
		// when maxAgeMilliseconds is 0 or less.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Static so it outlives each service instance; written by successful loads and expands and by
	 * setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist; 

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING; broadcastError adds the
				// name only when it is non-null, so an empty name is still sent.
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, but
					// returns null without touching status when the loader reports cancelled or
					// failed, so a plain failure is broadcast as not-loaded with status still
					// LOADING.
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation takes precedence over any result: even a loaded playlist is
					// dropped and currentPlaylist stays unchanged.
					if ((cancelled) || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {			
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// don't overwrite playlist if it failed to load
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// A load replaces currentPlaylist only here, after loadPlaylist
								// has already passed the playlist to AudioService.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Covers stale, missing and unreadable files; receivers tell them
							// apart by EXTRA_STATUS.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from currentPlaylist; with none set it fails at once
				// with ERROR_EXPANDING and an error broadcast carrying only the status.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Absent resource ids default to 0; expandPlaylist passes each to
					// getStringArray, which throws Resources.NotFoundException for an id that
					// names no string array, and nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name leaves the extra in charge,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false 
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					// A cancel that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {			
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist
							// is replaced and before the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								// Saves the expanded playlist, so status moves on from EXPANDED to
								// SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before any check, so a missing current playlist or file name still
				// ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents wait in a queue and are handled one at a time, so cancelling here flags and
			// cancels the live loader and expander at once and then stops the service; the intent
			// still goes to super and is queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before reading so the age is measured from the request. Example: a
				// timestamp 1000 ms before loadTime with the one-day default gives age 1000, which
				// is FRESH; a timestamp after loadTime gives a negative age, which is STALE unless
				// the max age is 0 or less.
				long loadTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				long ageMilliseconds = loadTime - playlistFile.timestamp;
				if ((maxAgeMilliseconds <= 0L) || ((ageMilliseconds >= 0L) && (ageMilliseconds <= maxAgeMilliseconds))) {
					// The playlist is read only after the age check passes, so a stale file is
					// never parsed.
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
                } else {
					setStatus(PlaylistStatus.STALE);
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
	 * A single saved flag routes every failure into ERROR_SAVING and one error broadcast carrying
	 * the file name when it is non-null: a null playlist, a null or empty name, or an IOException
	 * from save.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saved = false;
		if ((playlist != null) && (playlistFileName != null) && !("".equals(playlistFileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(savedIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * Builds an expanded copy of the given playlist from the given string array resources.
	 * 
	 * @return the expanded playlist, or null if the resources are not available
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId,
			final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources res = getResources();
		if (res == null) {
			return expandedPlaylist;
		}
		// The tracks come only from the four arrays; id and title, then link, options and extras,
		// are carried over from the source playlist.
		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		if (playlistExpander != null) {
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descriptionsResId);
			final String[] trackTypes = res.getStringArray(trackTypesResId);
			playlistExpander.link = playlist.link;
			playlistExpander.options = playlist.options;
			playlistExpander.extras = playlist.extras;
			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		}
		return expandedPlaylist;
	}

	/**
	 * Reads the status last written by setStatus in any instance, or UNKNOWN when none is stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences currentPrefs = contextWrapper.getSharedPreferences(
				SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((currentPrefs != null) && (currentPrefs.contains(SHARED_PREF_KEY_STATUS))) {
			playlistStatus = PlaylistStatus.valueOf(currentPrefs.getString(SHARED_PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}	
		return playlistStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The field is updated first so broadcasts sent in the same step carry the new status; commit
	 * writes synchronously, so a getStoredStatus call made afterwards sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Status is always included, while file name and playlist id are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}

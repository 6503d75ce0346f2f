/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * action of each incoming intent, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus in a volatile field and also in private SharedPreferences, so the
 * static helpers can report progress to other components without a service instance. The last
 * loaded or expanded playlist lives in a static field shared across requests; expand and save both
 * read it, so a load or setCurrentPlaylist must come first. Cancel intents are handled in
 * onStartCommand on the main thread, which flags cancellation and stops the loader and builder
 * while onHandleIntent may still be running.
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

public class Radio68993_PlaylistManager extends IntentService {

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68993.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD_PLAYLIST = BROADCAST_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = BROADCAST_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = BROADCAST_ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * The broadcast prefix with its trailing dot removed; it names the SharedPreferences store
	 * holding the status, and getActionPrefix adds the dot back.
	 */
	private static final String STATE_FILE_PATH = BROADCAST_ACTION_PREFIX.substring(0, BROADCAST_ACTION_PREFIX.length() - 1);
	private static final String STATE_FILE_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; a successful load or expansion replaces
	 * it, and expand and save act on whatever it holds.
	 */
	private static Playlist sCurrentPlaylist = null;

	private LocalBroadcastManager m_BroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus m_Status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so the cancel path and onDestroy can reach the loader or
	 * builder that is currently working.
	 */
	private volatile Playlist.PlaylistLoader m_PlaylistFile;
	private volatile Playlist.PlaylistBuilder m_Expander;

	/**
	 * Set by a cancel intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean m_Cancelled = false;

	public Radio68993_PlaylistManager() {
		super("Radio68993_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio68993_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file stale, missing or unreadable;
	 * the status written by setStatus tells these cases apart.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		m_PlaylistFile = new Playlist.PlaylistLoader();
		if (null != m_PlaylistFile) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				m_PlaylistFile.load(this, fileName);
				if (!m_PlaylistFile.isCancelled() && !m_PlaylistFile.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future (negative age) is also stale.
					final long age = now - m_PlaylistFile.timestamp;
					// Check if cached playlist HAS expired
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = m_PlaylistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify Service;
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; the stored string is an enum name
	 * written by setStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences savedState = context.getSharedPreferences(STATE_FILE_PATH, Context.MODE_PRIVATE);
		if (null != savedState) {
			if (savedState.contains(STATE_FILE_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(savedState.getString(STATE_FILE_KEY_STATUS, PlaylistStatus.UNKNOWN
						.name()));
			}
		}
		return status;
	}

	/**
	 * Equals BROADCAST_ACTION_PREFIX, so receivers can match the broadcast actions by prefix.
	 */
	public static String getActionPrefix() {
		return STATE_FILE_PATH + '.';
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING
	 * plus an error broadcast, as does an IOException; success returns early so the error tail is
	 * not reached.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			m_PlaylistFile = new Playlist.PlaylistLoader(playlist);
			if (null == m_PlaylistFile) {
				return;
			}
			try {
				m_PlaylistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				m_BroadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		m_Status = status;
		final SharedPreferences savedState = getSharedPreferences(STATE_FILE_PATH, MODE_PRIVATE);
		if (null != savedState) {
				final SharedPreferences.Editor editor = savedState.edit();
				if (null != editor) {
				editor.putString(STATE_FILE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The intent carries the current status name, so receivers can tell which step failed; the
	 * file name and playlist id are added only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, m_Status.name());
		if (null != fileName) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_BroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers here, this reads the persisted status, so it reflects the last
	 * setStatus call in any instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_BroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left to finish; a pending or running load is marked cancelled through its
	 * state, and the builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		// If we're not saving, stop any current load or expansion
		if (m_Status != PlaylistStatus.SAVING && null != m_PlaylistFile
				&& (m_PlaylistFile.isPending() || m_PlaylistFile.isRunning())) {
			m_PlaylistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != m_Expander && (m_Expander.isPending() || m_Expander.isRunning())) {
			m_Expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted before the name is checked, so isLoadingOrExpanding is true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day in milliseconds (86400000).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null != fileName && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// The load counts as cancelled if the flag is set or the loader or builder
					// reports cancellation; that case yields CANCELLED_LOADING and an error
					// broadcast instead of a loaded or not-loaded broadcast.
					if (!m_Cancelled
							&& (null == m_PlaylistFile || !m_PlaylistFile.isCancelled())
							&& (null == m_Expander || !m_Expander.isCancelled())) {
						if (null != playlist) {
							if (null != playlist) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep a local copy
								sCurrentPlaylist = playlist;
								// Notify anyone that we've loaded;
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								m_BroadcastManager.sendBroadcast(loadedIntent);
							}
						} else{
							// The status in this broadcast is the one loadPlaylist set, such as
							// STALE or NOT_FOUND, so the receiver knows why no playlist came back.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, m_Status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							m_BroadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A missing or empty file name is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = sCurrentPlaylist;
				if (null != currentPlaylist) {
					final String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// The four resource ids name parallel string arrays for files, titles,
					// descriptions and track types; an absent extra gives 0.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name still passes here and is then
					// rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received earlier stops the expansion before any resources are read.
					if (m_Cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						final Resources resources = getResources();
						if (null != resources) {
							// The builder keeps the current playlist's id, title and metadata and
							// appends the tracks from the four arrays.
							m_Expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (null != m_Expander) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								m_Expander.description = currentPlaylist.description;
								m_Expander.category = currentPlaylist.category;
								m_Expander.author = currentPlaylist.author;
								m_Expander.copyright = currentPlaylist.copyright;
								expandedPlaylist = m_Expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during the build takes priority over any result it produced.
					if (null != m_Expander && m_Expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != expandedPlaylist) {
							// On success the order is: EXPANDED status, AudioService notified,
							// static playlist replaced, broadcast, then the optional save, which
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Notify Service
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep a local copy
								sCurrentPlaylist = expandedPlaylist;
								// Notify anyone that we've expanded;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								m_BroadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the static current playlist, i.e. the last one loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist currentPlaylist = sCurrentPlaylist;
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - handle cancel in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect even while onHandleIntent is busy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel the running load or expansion right away
				m_Cancelled = true;
				if (null != m_PlaylistFile) {
					m_PlaylistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != m_Expander) {
					m_Expander.cancel();
				}
				// The cancel intent is still passed on to the queue below, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

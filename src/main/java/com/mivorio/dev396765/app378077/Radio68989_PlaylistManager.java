/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. It can load
 * a playlist file through Playlist.PlaylistLoader, expand the in-memory playlist with string-array
 * resources through Playlist.PlaylistBuilder, or write a playlist back to a file. Progress is kept
 * as a PlaylistStatus, both in a field and in private SharedPreferences, so other components can
 * query it through the static readStatus, isLoading, isExpanding and isSaving helpers. The loaded
 * or expanded playlist lives in the static currentPlaylist, which a later expand or save reads, so
 * a load or setCurrentPlaylist has to come first. Results go out as local broadcasts, and a cancel
 * intent is acted on in onStartCommand on the calling thread rather than waiting its turn in the
 * queue.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Radio68989_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of all action strings; getActionPrefix exposes it so callers can build or
	 * match actions.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.";
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under
	 * PREF_STATUS.
	 */
	private static final String PREF_NAME = "com.mivorio.dev396765.app378077.Radio68989.PlaylistManager";
		// LOAD reads a playlist from local storage into memory and hands it to AudioService, but does not save it
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		// EXPAND expands the playlist in memory adding files etc from the app Resources
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		// cancel any pending load or expand operation
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		// SAVE writes a playlist from memory to local storage
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum playlist age in milliseconds. 0 turns the staleness check off, which is what
	 * createLoadIntent sends; an intent without this extra gets a one-day default in
	 * onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only read on EXPAND; the target file for the save comes from EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.";
	/**
	 * Carries the filename and the new playlist id; currentPlaylist is already set when it is
	 * sent.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Carries the status name, which tells the receiver why no playlist came back (for example
	 * STALE or NOT_FOUND).
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Every error broadcast carries the status at the time it is sent, plus the filename and
	 * playlist id when known.
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, read it to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to writeStatus; broadcastError and the not-loaded broadcast
	 * report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so the rest of this instance's
	 * loads and expands end as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio68989_PlaylistManager() {
		super("Radio68989_PlaylistManager");
	}

	/**
	 * With a max age of 0, loadPlaylist accepts a saved playlist no matter how old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68989_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled or failed load leaves the caller's LOADING status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The clock is read before the load, so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = ((now - loader.timestamp));
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
					// 90000000 > maxAge, so the result is STALE. A timestamp later than now gives
					// a negative age, which is also stale. A maxAge of 0 or less skips this check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// loaded playlist is too old
						writeStatus(PlaylistStatus.STALE);
                    } else {
                        // we have a playlist...
                        newPlaylist = loader.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // feed the playlist to AudioService
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reads the status persisted by writeStatus, so it works from any component without a service
	 * instance; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets a caller supply the playlist that a later SAVE or EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is rejected before anything is written; the
		// error broadcast may then carry no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader and storing it in the field lets a cancel intent
			// reach this save, while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

	/**
	 * commit writes synchronously, so once this returns a readStatus call from another component
	 * sees the new value.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent with the current status and, when given, the filename
	 * and the playlist id.
	 * @param filename the playlist file, may be null
	 * @param playlistId the playlist id, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Reads the status field, so callers call writeStatus before this to report the right
		// cause.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ostatus = readStatus(context);
		return ostatus == PlaylistStatus.LOADING || ostatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ostatus = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end in savePlaylist when
		// save-after-expanding is set.
		return ostatus == PlaylistStatus.SAVING || ostatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// A running save is not marked cancelled when the service is destroyed; a pending or
		// running load or expand is.
		if (!(status == PlaylistStatus.SAVING)) {
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				loader.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
		} else {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86400000 ms = 24 h) applies only when the extra is absent.
				final long maxloadage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist newPlaylist = null;
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxloadage);
					// A cancel seen after loading, through the flag, the loader or the expander,
					// replaces whatever status loadPlaylist wrote with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or still LOADING when the loader reported failure without
						// throwing.
						if (newPlaylist == null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						} else {
                            if (newPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // hold the playlist in memory
                                currentPlaylist = newPlaylist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so the expand works on one playlist even
				// if setCurrentPlaylist replaces it meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
				final String expandedPlaylistId = playlistToExpand.id;
				// All four ids must name string-array resources; the 0 default matches no
				// resource, and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ! ("".equals(saveAfterExpandingFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel that arrived before the build starts returns at once, without telling
				// AudioService or replacing currentPlaylist.
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources(); 
					if (resources != null) {
						// The builder starts from the source playlist's id and title, so the
						// expanded playlist keeps the same id.
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy values from the playlistToExpand into the expander so we can add the items
							expander.title = playlistToExpand.title;
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							final Playlist.PlaylistBuilder fastBuilder = expander.addTracks(files, titles, descriptions, trackTypes);
							expandedPlaylist = fastBuilder.build();
						}
					}
				}
				// Catches a cancel that arrived while tracks were being added or built.
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				} else {
					if (expandedPlaylist != null) {
						// Order: EXPANDED is written, AudioService is notified, currentPlaylist is
						// replaced, the broadcast is sent, and only then does the optional save
						// move the status on to SAVING and then SAVED or ERROR_SAVING.
						writeStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // hold the playlist in memory
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
				}
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again on success, or ERROR_SAVING when there is no
				// current playlist or no filename.
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can flag work the worker
		// thread is doing right now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf with no start id asks the service to stop regardless of other outstanding
			// starts, which leads to onDestroy.
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

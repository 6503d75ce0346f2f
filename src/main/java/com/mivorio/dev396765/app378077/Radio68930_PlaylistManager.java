/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist carries the result from one action to the next, so LOAD (or setCurrentPlaylist)
 * must come before EXPAND or SAVE. Each step records its status in private SharedPreferences,
 * which the static helpers read from other components, and reports its outcome through local
 * broadcasts. CANCEL is acted on in onStartCommand on the main thread, so it can reach a job that
 * is already running.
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
 * Background service that loads, expands and saves playlists.
 */

public class Radio68930_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names and also the SharedPreferences file name;
	 * getActionPrefix returns it with a trailing dot.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager";
	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	/**
	 * Extra keys use their own prefix, which differs from PACKAGE_NAME, so they cannot be built
	 * from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String STATUS_KEY = "STATUS";

	private static final String SHARED_PREFS_NAME = PACKAGE_NAME;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared by
	 * setCurrentPlaylist, getCurrentPlaylist and the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;

	public Radio68930_PlaylistManager() {
		super("Radio68930_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/* ====================================================================== */
	/* IntentService methods */
	/* ====================================================================== */

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onHandleIntent, savePlaylist and broadcastError all send through this, and IntentService
		// calls onCreate before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {

		// While saving, the loader holds the playlist being written, so it is left alone;
		// otherwise a pending or running load is marked cancelled. The builder is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}		
		}
		
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename != null && !"".equals(filename)) {
	
					// Load the playlist
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					
					// Cancellation is checked after the load returns. cancelled, once set by
					// onStartCommand, is not cleared for this service instance, and builder may
					// still be the one from an earlier EXPAND, since it is only assigned there.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);			
						broadcastError(filename, null);
						
					} else {
					
						// Broadcast result
						
						if (playlist != null) {
							if (playlist != null) {

								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(result);								
							}							
						} else {
						
							// Broadcast that the playlist was not loaded
						
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING,
							// or still LOADING when the loader failed without throwing.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);			
					broadcastError(filename, null);
				}
					
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;

				if (playlist != null) {

					String filename;
					String playlistId = playlist.id;
					
					boolean saveAfterExpanding = false;
					
					Playlist expandedPlaylist = null;
					
					// Each id defaults to 0, which is not a valid resource id, so callers must
					// pass all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
									
					// The flag is read whenever the filename is not the empty string, including
					// when it is null; savePlaylist then rejects a null or empty name with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
									
					if (cancelled) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
					} else {
						if (playlist != null) {

							Resources res = getResources();
							if (res != null) {

								builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (builder != null) {

									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									builder.description = playlist.description;
									builder.copyright = playlist.copyright;
									builder.author = playlist.author;
									builder.imageUrl = playlist.imageUrl;

									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}

							}
						}	
					}
						
					// A status of CANCELLED_EXPANDING means the early cancel branch has already
					// broadcast, so nothing is sent twice; a builder cancelled during the build is
					// reported in the next branch instead.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (builder != null && builder.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);	

						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						// Broadcast result

						if (expandedPlaylist != null) {

							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist makes a later SAVE write the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}						
						
						if (saveAfterExpanding) {
							// The save uses the filename from this EXPAND intent and sends its own
							// SAVED or ERROR broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
										
					} else {
					
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null playlist, when no LOAD or EXPAND has stored one, ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
			
				// Cancellation is handled in onStartCommand
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so the flag and cancel
				// calls reach a job already running on the worker thread; the CANCEL intent itself
				// is still queued and does nothing in onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader or builder
				// again if either is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* ====================================================================== */
	/* Private methods */
	/* ====================================================================== */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
	
		Playlist result = null;
		
		// Storing the loader in the field lets onStartCommand and onDestroy cancel it during the
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				long nowMillisec = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					long loadedAge = nowMillisec - loader.timestamp;
					// A timestamp in the future gives a negative age and also counts as stale. For
					// example, with the one-day limit a file saved 90,000,000 ms ago exceeds
					// 86,400,000, so STALE is set and null is returned.
					if (maxAgeMillisec > 0 && (loadedAge < 0 || loadedAge > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					// Only a load that was neither cancelled nor failed, and is within the age
					// limit, is read, marked FRESH and passed to AudioService.
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// The loader now wraps the playlist being written, which is why onDestroy does not
			// mark it cancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast result

				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result);
				// Returning here skips the error path below, which is reached on invalid arguments
				// or an IOException.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);					
	}

	/* ====================================================================== */
	/* Package methods */
	/* ====================================================================== */
	
	public static String getActionPrefix() {		
		return PACKAGE_NAME + '.';
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* ====================================================================== */
	/* Private utility methods */
	/* ====================================================================== */
	
	private void setStatus(PlaylistStatus statusValue) {
		
		status = statusValue;

		// commit writes before returning, so readStatus in another component sees the new value
		// once setStatus returns.
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {

			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, statusValue.name());
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
	
		// Broadcast error
		
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before calling.
		error.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(error);				
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {

			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; with no stored key, UNKNOWN is returned.
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}		

		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the stored status rather than the field, so they work from any component
	 * that holds a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		} 		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}
}

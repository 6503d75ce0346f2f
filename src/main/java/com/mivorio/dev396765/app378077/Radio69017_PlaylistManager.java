/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. The latest
 * result is kept in a static playlist that other code reads and replaces through
 * getCurrentPlaylist and setCurrentPlaylist. Load reads a file through a PlaylistLoader and
 * rejects it if it is too old. Expand builds a new playlist from the current one plus four
 * string-array resources, and can then save it. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, and reports results as local broadcasts. Cancel requests
 * are caught in onStartCommand on the main thread, because queued intents only reach
 * onHandleIntent once earlier work has finished.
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

public class Radio69017_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.";
	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREFERENCES = "com.mivorio.dev396765.app378077.Radio69017.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * This is static, so the playlist outlives each service instance and static callers can read
	 * it without a running service.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio69017_PlaylistManager() {
		super("Radio69017_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one
				// day); createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
					// All three cancel signals are checked, because a cancel may arrive through
					// onStartCommand while loadPlaylist is still running.
					if (!cancelled 
							&& (loader == null || !loader.isCancelled()) 
							&& (expander== null || !expander.isCancelled())) {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING, so the
						// broadcast carries whatever status loadPlaylist left.
						if (playlist == null) {
							Intent bIntent = new Intent();
			    			bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			bIntent.putExtra(EXTRA_STATUS, status.name());
			    			bIntent.putExtra(EXTRA_FILENAME, file);
			    			broadcastManager.sendBroadcast(bIntent);
						} else {
							Intent bIntent = new Intent();
			    			bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The shared playlist is replaced before the broadcast, so receivers
			    			// that call getCurrentPlaylist see the new one.
			    			currentPlaylist = playlist;
			    			bIntent.putExtra(EXTRA_FILENAME, file);
							if (playlist != null) {
								bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
			    			broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local, so a concurrent setCurrentPlaylist cannot
				// change the source while tracks are being added.
				Playlist currPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currPlaylist.id;
					// Each resource id defaults to 0 when missing, so callers must supply all four
					// ids for getStringArray to resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String file = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty name; a null name gets
					// past this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder goes in a field rather than a local, so onStartCommand
							// and onDestroy can cancel it during addTracks.
							expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								expander.description = currPlaylist.description;
								expander.album = currPlaylist.album;
								expander.author = currPlaylist.author;
								expander.imageUrl = currPlaylist.imageUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent bIntent = new Intent();
			    			bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = newPlaylist;
			    			bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    			broadcastManager.sendBroadcast(bIntent);
						}
				         
						// The save runs inline on the same worker thread, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, file);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current when the request is dequeued, which may
				// be the output of an earlier expand.
				Playlist playlist = currentPlaylist;
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, rather than waiting
			// behind queued work.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel both load and expand actions
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or builder that is still
				// pending or running.
				stopSelf();
			}
		}
		// The super call still enqueues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but the builder is cancelled whatever the status.
		if (status == PlaylistStatus.SAVING) {
			// Do not cancel saving
		} else {
			// Cancel the load action
			if (loader != null 
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Cancel the expand action
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is captured before loading, so the age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age exceeds the limit, so the status is STALE and null is returned. A timestamp
				// in the future gives a negative age, which also counts as stale.
				long playlistAge = (now - loader.timestamp);
				if (maxAgeMillisecs > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist == null 
				|| (file == null || "".equals(file))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced by a loader that wraps the playlist; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				boolean saved = false;
				try {
					loader.save(this, file);
					// This is reached only if save returns normally; an IOException leaves it
					// false, which leads to ERROR_SAVING and an error broadcast below.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bIntent = new Intent();
	    			bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			bIntent.putExtra(EXTRA_FILENAME, file);
	    			broadcastManager.sendBroadcast(bIntent);
				} catch (IOException e) {
					e.printStackTrace();					
				}
				if (!saved) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is always included; the file and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			bIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio69017_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

	/**
	 * This reads the persisted value rather than the field, so callers need only a context, not
	 * the service instance; it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

}

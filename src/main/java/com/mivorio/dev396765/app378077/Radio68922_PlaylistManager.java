/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, while a cancel intent is handled on the main thread so it can flag work already running.
 * Each step writes its status to SharedPreferences, so static helpers such as readStatus and
 * isExpanding can query it without binding to the service. Results go out as local broadcasts
 * named with the action prefix plus "broadcast." and an event name. The static currentPlaylist is
 * the shared hand-off: load and expand set it, and expand and save read it, so a successful load
 * or setCurrentPlaylist must come first or those actions take their error path.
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

public class Radio68922_PlaylistManager extends IntentService {

	// Extra tags for intents sent to the Radio68922_PlaylistManager service.
	public static final String EXTRA_BASE = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	// Parameters for playlist expansion
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Actions for Intents that this service will respond to.
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions are built as the prefix, then "broadcast.", then a name, for example the
	 * prefix followed by "broadcast.ERROR".
	 */
	private static final String BROADCAST_ACTION_BASE = "broadcast.";

	/**
	 * This is 86,400,000 ms, which fits in int arithmetic (below 2^31). It is the default max age
	 * when a load intent carries no age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so getCurrentPlaylist can return it without binding. The worker thread writes it
	 * after a successful load or expand, and setCurrentPlaylist writes it from outside.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy used for broadcast extras; the persisted copy that other components read is
	 * written only by updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the in-flight load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistBuilder expander;

	public Radio68922_PlaylistManager() {
		super("Radio68922_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any saved playlist is accepted
	 * regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio68922_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the age passes.
	 * In that case it sets FRESH and hands the playlist to AudioService before returning.
	 * Cancelled or failed loads return null and leave the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist pl = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The clock is read before the load, so the age is measured from when the request
				// started.
				long millisecsNow = System.currentTimeMillis();
				store.load(this, fileName);
	    		if (store.isCancelled() || store.hasFailed()) {
	    			; // Cancelled or timed out
	    		} else {
	    			long playlistAge = millisecsNow - store.timestamp;
	    			// Example: with a max age of 86,400,000 and a playlist saved 2 hours earlier,
	    			// the age is 7,200,000, so it is read and marked FRESH. At 2 days old it is
	    			// STALE. A negative age, meaning a timestamp after now, is rejected unless the
	    			// max age is 0 or less.
	    			if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						pl = store.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
	    			} else {
	    				updateStatus(PlaylistStatus.STALE);
	    			}
	    		}
			} catch (FileNotFoundException f) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the status last persisted by updateStatus and falls back to UNKNOWN when none has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match the ones in updateStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty name skips the loader and goes straight to ERROR_SAVING
	 * plus an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast
	 * with the file name. An IOException leaves ok false and takes the same error path.
	 */
	private void savePlaylist(Playlist pl, String playlistFileName) {
		String errorPlaylistFileName = playlistFileName;
		boolean ok = false;
		if (pl != null && errorPlaylistFileName != null && !"".equals(errorPlaylistFileName)) {
			updateStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
			if (store != null) {
				try {
					store.save(this, playlistFileName);
					ok = true;
					updateStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(getActionPrefix() + BROADCAST_ACTION_BASE + "PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, playlistFileName);
					this.broadcaster.sendBroadcast(i);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (!ok) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(errorPlaylistFileName, null);
		}
	}

	/**
	 * Uses commit rather than apply, so the write has finished before any broadcast that follows
	 * and receivers calling readStatus see the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. The file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String errorPlaylistFileName, String errorPlaylistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + BROADCAST_ACTION_BASE + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (errorPlaylistFileName != null) {
			i.putExtra(EXTRA_FILENAME, errorPlaylistFileName);
		}
		if (errorPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		this.broadcaster.sendBroadcast(i);
	}

	// Create a static accessor to get the current playlist, without needing to bind to the
	// service - NOTE: using static assumes only 1 instance of the manager exists.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they reflect the last updateStatus call even when
	 * asked from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent runs only after onCreate, so every broadcast in this class has a
		// broadcaster.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so an in-progress save is not interrupted. A
		// pending or running load is marked cancelled, and a pending or running expansion is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
				// true for the whole request.
				updateStatus(PlaylistStatus.LOADING);
				String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (newPlaylistFileName != null && !"".equals(newPlaylistFileName)) {
					Playlist pl = loadPlaylist(newPlaylistFileName, + maxAgeMillisecs);
					// if we weren't cancelled before, check cancellation status here...
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(newPlaylistFileName, null);
					} else  if (pl == null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, newPlaylistFileName);
						this.broadcaster.sendBroadcast(i);
					} else if (pl != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + BROADCAST_ACTION_BASE + "PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = pl;
						i.putExtra(EXTRA_FILENAME, newPlaylistFileName);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						this.broadcaster.sendBroadcast(i);
					}
				} else {
					// Reached when the file name is null or empty.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(newPlaylistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist pl = null;
				updateStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source mid-expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String srcPlaylistId = sourcePlaylist.id;
					// The four resource ids default to 0 when absent, so callers must supply all
					// of them for getStringArray to find arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty-string test here. savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(newPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point ends the request without creating a
					// builder.
					if (cancelled) { // expansion was cancelled
						pl = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescriptions = res.getStringArray(descriptionsResId);
								String[] resTrackTypes = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								pl = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					// Builder cancellation is checked after build, so a cancelled expansion is
					// reported even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else if (pl != null) {
						// Order: AudioService gets the playlist, then PLAYLIST_EXPANDED is
						// broadcast, then the optional save runs. A save overwrites EXPANDED with
						// SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(pl);
						// Broadcast the fact it was expanded first...
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							this.broadcaster.sendBroadcast(i);
						}
						// Then save it, if required...
						if (savePlaylistAfterExpanding) {
							savePlaylist(pl, newPlaylistFileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, newPlaylistFileName);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

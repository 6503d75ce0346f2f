/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The playlist last loaded or expanded is kept
 * in a static field that EXPAND and SAVE read, so an EXPAND needs a prior LOAD or a setPlaylist
 * call. Each step writes its status to both a volatile field and SharedPreferences, which lets
 * static helpers such as isLoading check progress from any context. A CANCEL intent arrives
 * through onStartCommand on the main thread and flags the current loader and builder, and the
 * worker checks those flags after each step.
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

public class Radio68939_PlaylistManager extends IntentService {
 
private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.action.CANCEL";

//extras for LOAD, EXPAND and SAVE
private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
//extra for LOAD
private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

//extras for EXPAND
private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

//extras for ERROR, NOT_LOADED
private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

private static final String BROADCAST_LOADED = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_SAVED = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.broadcast.ERROR";

private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager";

private static final String PREFERENCE_STATUS = "STATUS";

/**
 * Static, so every instance shares it and it outlives a single run of the service; LOAD, EXPAND
 * and setPlaylist overwrite it.
 */
private static Playlist loadedPlaylist;

private LocalBroadcastManager broadcastManager;

/**
 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
 * onHandleIntent uses them on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistBuilder expander;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Never reset in the shown code, so it stays true for the rest of this instance's life.
 */
private volatile boolean cancelled; //did we request cancellation of any playlist loading and/or expanding tasks

public Radio68939_PlaylistManager() {
super("Radio68939_PlaylistManager");
}

//Call this when you want to load a Playlist from a file.
static Intent createLoadIntent(Context context, String filename) {
	// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read;
	// the 24-hour default in onHandleIntent applies only when this extra is absent.
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio68939_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}
//Background Thread methods

//load a Playlist from a file and return it.
private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if(loader == null) {
		return playlist;
	}
	try {
		long now = System.currentTimeMillis();
		loader.load(this, filename);
		if(!loader.isCancelled() && !loader.hasFailed()) {
			long age = now - loader.timestamp;
			// Example: with max age 86400000 and a file saved 25 hours earlier, age is 90000000,
			// over the limit, so status becomes STALE and null is returned; a negative age also
			// counts as stale, and a max age of 0 or less skips the check.
			if((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist here, before onHandleIntent stores it and
				// broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
	} catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	}
	return playlist;
}

//Getters

//return the PlaylistStatus stored in the specified Context's SharedPreferences
static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus value = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
		value = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return value;
}

//Getters and Setters

public static String getActionPrefix() {
	return "com.mivorio.dev396765.app378077.Radio68939.PlaylistManager.";
}

/**
 * Lets callers set the playlist that EXPAND and SAVE act on without going through LOAD.
 */
static void setPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
}

//save a Playlist to a file.
private void savePlaylist(
		Playlist playlist,
		String filename
) {
	boolean saved = false;
	if((playlist != null) && (filename != null) && !"".equals(filename)) {
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	if(saved) {
		setStatus(PlaylistStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} else {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/**
 * Keeps the field and the stored preference in step; commit writes synchronously, so readStatus
 * sees the new value once this returns.
 */
private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if(preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if(editor != null) {
			editor.putString(PREFERENCE_STATUS, newStatus.name());
			editor.commit();
		}
	}
}

//Broadcasts

private void broadcastError(String filename, String id) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if(filename != null) {
		intent.putExtra(EXTRA_FILENAME, filename);
	}
	if(id != null) {
		intent.putExtra(EXTRA_PLAYLIST_ID, id);
	}
	broadcastManager.sendBroadcast(intent);
}

//return the last Playlist to be loaded or expanded by any instance.
static Playlist getPlaylist() {
	return loadedPlaylist;
}

//return true if any instance is occupied expanding a Playlist.
static boolean isExpanding(ContextWrapper context) {
	boolean expanding = false;
	PlaylistStatus status = readStatus(context);
	if(status == PlaylistStatus.EXPANDING) {
		expanding = true;
	}
	return expanding;
}

//return true if any instance is occupied loading or expanding a Playlist.
static boolean isLoading(ContextWrapper context) {
	boolean loading = false;
	PlaylistStatus status = readStatus(context);
	// EXPANDING counts as loading here and also as saving in isSaving.
	if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
		loading = true;
	}
	return loading;
}

//return true if any instance is occupied saving or expanding a Playlist.
static boolean isSaving(ContextWrapper context) {
	boolean saving = false;
	PlaylistStatus status = readStatus(context);
	if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
		saving = true;
	}
	return saving;
}

@Override
public void onCreate() {
	super.onCreate();
	// Must be set before any broadcast, as every send in this class goes through this manager.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

//cancel any playlist loading and expanding tasks
@Override
public void onDestroy() {
	// While status is SAVING the loader is left alone; the builder is cancelled in any status if
	// it is still pending or running.
	if(status != PlaylistStatus.SAVING) {
		//prefer to cancel while PlaylistLoader is loading rather than while it's saving.
		if(loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
	}
	if(expander != null) {
		if(expander.isPending() || expander.isRunning()) {
			expander.cancel();
		}
	}
	super.onDestroy();
}

//handle intents.
@Override
protected void onHandleIntent(Intent intent) {
	if(intent != null) {
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86400000 ms) is used only when the extra is missing.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after loading because a CANCEL handled on the main thread can mark the
			// loader or builder while loadPlaylist is running.
			if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null) {
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				// A null playlist here covers stale, missing, I/O error or failed loads;
				// EXTRA_STATUS tells them apart, except that a failed or cancelled loader leaves
				// the status at LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getPlaylist();
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlist.id;
			Playlist expanded = null;
			// Each id defaults to 0 when absent, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so save can be true with no filename;
			// savePlaylist then reports ERROR_SAVING.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
					// The builder takes the id and title of the source playlist plus the metadata
					// copied below, then appends tracks from the four parallel resource arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if(expander != null) {
						String[] arrayOfFiles = resources.getStringArray(filesResId);
						String[] arrayOfTitles = resources.getStringArray(titlesResId);
						String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
						String[] arrayOfTypes = resources.getStringArray(typesResId);
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expanded = expander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTypes).build();
					}
				}
			}
			// A cancel during building is only noticed here, after build returns; the error
			// carries the id read before expansion began.
			if((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if(expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the static playlist is replaced and EXPANDED is
				// broadcast.
				AudioService.onPlaylistExpanded(expanded);
				if(expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
				// to SAVING and then SAVED or ERROR_SAVING.
				if(save) {
					savePlaylist(expanded, filename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
		} else if(ACTION_SAVE.equals(action)) {
			// SAVING is set again inside savePlaylist; a null static playlist or a missing
			// filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				getPlaylist(),
				intent.getStringExtra(EXTRA_FILENAME)
			);
			return;
		} else if(ACTION_CANCEL.equals(action)) {
			//cancellation is handled in onStartCommand
			return;
		}
	}
}

//cancel loading and expanding Playlists on request.
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread before super queues the intent, so a cancel reaches the loader and
	// builder of the running task at once rather than waiting behind it; the queued CANCEL intent
	// then returns without doing anything in onHandleIntent.
	if(intent != null) {
		final String action = intent.getAction();
		if(ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for any
			// loader or builder still pending or running.
			stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and mirrors progress into a private
 * SharedPreferences "STATUS" entry, which other components poll through the static helpers. LOAD
 * reads a file through a PlaylistLoader, checks its age and publishes the result as the shared
 * currentPlaylist. EXPAND builds a new playlist from that current one plus four string-array
 * resources and can chain into a save, while SAVE writes the current playlist. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag running work that the worker checks after each
 * step.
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

public class Radio68928_PlaylistManager extends IntentService {

	/**
	 * Static, so a playlist published by LOAD or EXPAND in one service instance is still there for
	 * EXPAND or SAVE in a later instance while the process lives.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader = null;
    private volatile Playlist.PlaylistBuilder expander  = null;

    /**
     * In-memory copy of the last value passed to setStatus, used for the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so any LOAD still handled by this instance afterwards ends
     * as CANCELLED_LOADING and any EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean        cancelled = false;

    private LocalBroadcastManager broadcaster = null;

	/*----------------------------------------------------------*/

    public Radio68928_PlaylistManager() {
		super("Radio68928_PlaylistManager");
	}

	/*----------------------------------------------------------*/
    /* Static methods.
	/*----------------------------------------------------------*/

	static Intent createLoadIntent(Context context, String playlistFileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra would fall back to one day (86400000 ms).
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.LOAD",
				null, context, Radio68928_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev396765.app378077.Radio68928.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

    /**
     * Every action and broadcast name in this class starts with this prefix, so receivers can
     * append "action.LOAD", "broadcast.ERROR" and so on.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they show whatever
     * setStatus last wrote, even from another service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    /*----------------------------------------------------------*/
    /* Private methods.
	/*----------------------------------------------------------*/

    private void broadcastError(String fileName, String playlistId) {
        // The current status name tells receivers which failure happened; file name and playlist
        // id are attached only when non-null.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null for a stale file, a cancelled or failed loader, a missing file or an I/O error.
     * When the loader only reports cancelled or failed, status stays LOADING. The time is taken
     * before load() so load duration doesn't count toward age. Example: max age 86400000 with a
     * timestamp 25 hours old gives age 90000000, so the result is STALE and null. A future
     * timestamp gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    if ((maxAgeMillis > 0L) &&
                            ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    } else {
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent publishes it
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty file name skips writing and reports ERROR_SAVING; success
     * sets SAVED and sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader while status is SAVING means onDestroy leaves this save
            // running.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(intent);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

	/*----------------------------------------------------------*/
    /* Overridden methods - lifecycle.
	/*----------------------------------------------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcaster, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Marks an unfinished load as cancelled and cancels an unfinished expansion before the service
	 * goes away; a loader is untouched while status is SAVING.
	 */
	@Override
	public void onDestroy() {
        // Ignore a pending save.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null)) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

    /**
     * Runs on the main thread, so CANCEL takes effect at once rather than waiting behind the work
     * it should stop. The intent is still passed to super and queued, where onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/*----------------------------------------------------------*/
    /* Event handlers - override methods for IntentService.
	/*----------------------------------------------------------*/

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the file name is checked, so even an invalid request
                // shows as loading until the error status replaces it.
                setStatus(PlaylistStatus.LOADING);
				String fileName =  intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                          intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of three cancel signals overrides whatever status loadPlaylist set,
                    // turning it into CANCELLED_LOADING.
                    if (!cancelled &&
                            ((fileLoader == null) || !fileLoader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                                                        fileName);
                                playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID",
                                                        playlist.id);
                                broadcaster.sendBroadcast(playlistIntent);
                            }
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader stopped without an exception.
                            errorIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", fileName);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
			} else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier LOAD or EXPAND; without one
                // it ends at ERROR_EXPANDING.
                Playlist source = Radio68928_PlaylistManager.currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    Playlist result = null;
                    // All four array ids must be sent; a missing one defaults to 0, which is not a
                    // valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so a save may still be tried
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(fileName) &&
                                    intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // The flag is checked only here; a cancel that arrives during building is
                    // caught through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] filesArray =
                                        res.getStringArray(filesResId);
                                String[] titlesArray =
                                        res.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                        res.getStringArray(trackTypesResId);
                                // The expanded playlist carries over the source's attributes,
                                // settings, options and extras; only the tracks come from the
                                // resource arrays.
                                expander.attributes = source.attributes;
                                expander.settings = source.settings;
                                expander.options = source.options;
                                expander.extras = source.extras;
                                result = expander.addTracks(filesArray, titlesArray,
                                                descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during building wins over a built result, which is then neither
                    // published nor saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand, so the error carries neither file name nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist as it is now, possibly one an earlier EXPAND replaced;
                // savePlaylist sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel actions handled in onStartCommand ...
			}
		}
	}
}

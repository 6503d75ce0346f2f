/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. A load reads
 * a stored playlist through Playlist.PlaylistLoader and rejects it when it is older than a given
 * age. An expand rebuilds the current playlist with tracks from string-array resources through
 * Playlist.PlaylistBuilder and may then save it, and a save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in SharedPreferences, so static helpers can
 * query progress from other components, and outcomes go out as local broadcasts. The result is
 * kept in a static field, and cancel requests are caught earlier, in onStartCommand.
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

public class Radio68998_PlaylistManager extends IntentService {

    /** MESSAGE ACTION NAMES */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcasts are sent only through LocalBroadcastManager, so receivers must register with that
     * manager inside this process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS then carries the reason, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** MESSAGE EXTRA NAMES */
    public final static String EXTRA_FILENAME =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_STATUS =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    /**
     * Long extra; zero or less turns the age check off, and a load intent without this extra uses
     * one day.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** CLASS FIELDS */
    private Playlist.PlaylistLoader playlistStorage;
    /**
     * Set for each expand request and read by onStartCommand and onDestroy to cancel a build in
     * progress.
     */
    private Playlist.PlaylistBuilder playlistExpander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Also persisted by setStatus; broadcastError and the NOT_LOADED broadcast send this field's
     * current value, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The currently loaded playlist, if any. */
    private static Playlist currentPlaylist = null;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Radio68998_PlaylistManager() {
        super("Radio68998_PlaylistManager");
    }

    /**
     * Convenience method for creating a load intent.
     * */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio68998_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
        // accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness or a missing file. A
     * cancelled or failed load returns without touching the status, so the status keeps the
     * LOADING value set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Read before loading, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) return result;

                final long age = now - playlistStorage.timestamp;
                // A positive limit turns the check on. Example: with a limit of 86400000 and a
                // file stamped 90000000 ms before now, the age is 90000000, which is over the
                // limit, so the status becomes STALE. A stamp later than now gives a negative age
                // and is also treated as stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = playlistStorage.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /** Reads the last playlist status stored by this service. */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Uses the same preferences file and key that setStatus writes. A missing key gives
        // UNKNOWN, and because setStatus stores enum names, the stored value maps back through
        // valueOf.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev396765.app378077.Radio68998.PlaylistManager",
                Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.";
    }

    /** Replaces the current playlist. */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED, or records ERROR_SAVING
     * and broadcasts an error. A null playlist or a null or empty filename fails at once without
     * touching storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before storage starts, so onDestroy leaves the save running instead of
        // cancelling the loader.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a previous load, so a later cancel in onStartCommand
        // targets this save.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage != null) {
            try {
                playlistStorage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the stored copy. commit writes synchronously, so static readers such
     * as isExpanding see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev396765.app378077.Radio68998.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR; either identifier may be null, and a null one is left out of the
     * intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast in this class goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing processes - but _not_ the save operation if it's in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null &&
                    (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled even during a save, because the save itself runs only through
        // the loader.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action. Each branch records an in-progress
     * status first, then reports its outcome by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent loadIntent) {
        if (loadIntent != null) {
            String action = loadIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = loadIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent always puts 0, which turns the
                // check off.
                long maxAgeMillisecs = loadIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancel check comes after the load because onStartCommand can flag
                // cancellation while the load is running.
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Check whether loading was cancelled in the meantime.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // Broadcast that the playlist is loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as current before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist left, such as STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on the static current playlist, so a load or setCurrentPlaylist
                // must come first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each array ID defaults to 0 when its extra is missing, so callers must pass all
                // four.
                final int filesArrayId = loadIntent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = loadIntent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = loadIntent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayId = loadIntent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = loadIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename still yields true here when the flag is set, because only the
                // empty string is excluded; savePlaylist then records ERROR_SAVING.
                boolean save = (!"".equals(filename) && loadIntent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the playlist's id and title and copies its other
                        // metadata, while the tracks come only from the resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = res.getStringArray(descriptionsArrayId);
                            String[] types = res.getStringArray(typesArrayId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = playlistExpander.addTracks(files, titles,
                                    descriptions, types)
                                    .build();
                        }
                    }
                }
                // Checked after the build because onStartCommand or onDestroy can cancel the
                // builder while it runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the expanded playlist replaces the current
                    // one and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast that the playlist is expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the broadcast, so the final stored status is SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = loadIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker thread rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Int extras holding string-array resource IDs whose entries become the files, titles,
     * descriptions and types of the added tracks.
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when it is true and a filename is given, the expanded playlist is saved to
     * that file.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry filename, playlist id and status
 * extras. onHandleIntent dispatches on the intent action. Load and expand results go into the
 * static currentPlaylist, which a later save or expand reads, so those two need a playlist to have
 * been loaded or expanded first. Every status change is written both to a field and to shared
 * preferences, so the static helpers can query progress without a service instance. Cancel intents
 * are handled in onStartCommand, which flags the running loader and builder from the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68950_PlaylistManager extends IntentService {
    /**
     * Holds the latest status. broadcastError and the not-loaded broadcast read it, so setStatus
     * must run before them. It is volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builder of the current expand job, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Loader of the current load or save job. It is replaced on each load and save, and is marked
     * cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast here goes out
     * in-process only.
     */
    private LocalBroadcastManager broadcastManager;

    /// @brief cancelled flag to be used by all async threads
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service run. It is set after a successful load or expand,
     * read by expand and save, and exposed through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check, so
     * any readable file counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio68950_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Radio68950_PlaylistManager() {
        super("Radio68950_PlaylistManager");
    }

    /**
     * Reads the playlist file and returns it only when loading neither failed nor was cancelled
     * and the file's age is within maxAgeMillis; otherwise it returns null. It sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, but on a cancelled or failed loader it leaves the status the
     * caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than from when reading ended.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit, so the status becomes STALE and null is returned.
                    // With maxAgeMillis 0 the check is skipped.
                    long playlistAge = (now - loader.timestamp);

                    // A negative age (timestamp in the future) also counts as out of bounds
                    if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
                        // The age of the playlist is out of bounds
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told about the playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException one: FileNotFoundException is a
                // subclass, and a handler placed after IOException does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a service
     * instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // status is stored as a string in shared prefs
        SharedPreferences prefs = appContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // The stored text is an enum name written by setStatus, so valueOf maps it back to the
            // same constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * All outcome broadcasts share this prefix, and each carries whichever of the extras defined
     * below it needs.
     */
    static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
            + "ERROR";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    /**
     * Holds a PlaylistStatus name, copied from the status field when the broadcast is built.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Playlist expander specific extras
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the shared preferences file that holds the STATUS key, used by both setStatus and
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68950.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000. It is the default max age when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader running, so a save is not
            // cut off when the service stops.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any load loader in the field, so a cancellation now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Status is set before the broadcast, so receivers that call readStatus see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSaved);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and then persists the enum name under STATUS, so readers in the process
     * and readers of the preferences agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());

                // commit writes to storage synchronously on this worker thread before returning.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. Filename and playlist id are added only when they
     * are not null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the static playlist set by the last successful load or expand, or by
     * setLoadedPlaylist; it is null until one of those runs.
     */
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks if the Expander is currently expanding an existing playlist.
     *
     * @param appContext the app context or any ContextWrapper.
     * @return true if the Expander is currently expanding a local playlist, otherwise returns false.
     */
    static boolean isExpanding(ContextWrapper appContext) {
        // Goes through readStatus, so it reflects the last status written by any service run.
        return (readStatus(appContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the Expander is currently loading an existing playlist or expanding a local one.
     *
     * @param appContext the app context or any ContextWrapper.
     * @return true if the Expander is currently loading an existing playlist or expanding a local one,
     * otherwise returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus currentStatus = readStatus(appContext);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the Expander is currently saving a playlist to disk or expanding a local one.
     *
     * @param appContext the app context or any ContextWrapper.
     * @return true if the Expander is currently saving a playlist to disk or expanding a local one,
     * otherwise returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus currentStatus = readStatus(appContext);

        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a reference to the broadcast manager instance.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Runs on the main thread and only flags the loader and builder. The worker sees those flags
     * through their isCancelled checks.
     */
    @Override
    public void onDestroy() {
        // Cancel a running loader unless a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // Only a running or pending loader is flagged; a finished one keeps its state.
            if ((null != loader) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch except cancel sets a start
     * status, does the work, then sets a final status and sends one outcome broadcast. An expand
     * that also saves may add a second, save broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent always sends 0, which turns the
                // age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);

                Playlist playlist;

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Skip any work if loading was cancelled.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        // Checked after loading: a cancel flagged during the load wins over any
                        // returned playlist, which is then not stored in currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // we have loaded a playlist

                        // Broadcast that a playlist was loaded
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded
                                    .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // already get this playlist.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }

                    } else {
                        // Broadcast that a playlist was not loaded
                        Intent playlistNotLoaded = new Intent();
                        // Reached when loadPlaylist returned null without a cancel. The status
                        // extra tells receivers why, for example STALE or NOT_FOUND.
                        playlistNotLoaded
                                .setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Resources resources;
                // Copied to a local so the whole expand works on one playlist even if
                // setLoadedPlaylist replaces the static meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // Array resource ids for the track data; a missing extra yields 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int tracksDescResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);

                    // A save follows only when it was requested and the filename is not the empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // bail if the expander has been cancelled while we were reading the intents
                    if (cancelled) {
                        // Broadcast that the playlist expand operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any builder is made, so nothing else is broadcast for
                        // this intent.
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null != sourcePlaylist) {
                        resources = getResources();

                        if (null != resources) {
                            // Started from the source playlist's id and title. Assigning the field
                            // lets onStartCommand cancel it while tracks are added.
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (null != expander) {
                                // Load the data files from the array resources
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(tracksDescResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Author, image, description and link are carried over from the
                                // source playlist.
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                // Tracks come from the four resource arrays. If the result is
                                // null, ERROR_EXPANDING is reported below.
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // bail if the expander was cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        // Broadcast that the playlist expand operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel during addTracks or build takes precedence over any result, and
                        // the built playlist is discarded.
                        broadcastError(null, sourcePlaylistId);
                    } else {

                        if (playlist != null) {
                            // EXPANDED is stored before the audio service and receivers are told,
                            // and before any save changes the status again.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            // Broadcast that the playlist was expanded
                            if (playlist != null) {
                                Intent playlistExpanded = new Intent();
                                playlistExpanded
                                        .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpanded
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the loaded playlist with the expanded one before the
                                // broadcast, so a later ACTION_SAVE writes the expanded version.
                                currentPlaylist = playlist;
                                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(playlistExpanded);
                            }

                            // Saving runs after the expand broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so there is no source to expand.
                    // The error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is in the static playlist; a null playlist or a null filename
                // ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker. ACTION_CANCEL in onHandleIntent could not do that, since it waits
     * behind the running job. This method sets the cancelled flag, marks the loader and builder,
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel this intent as soon as possible to let the services know
            // we are cancelled
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still handed to super below; if it reaches onHandleIntent, that
            // branch does nothing.
            stopSelf(); // stops the intent service
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports each outcome as a local broadcast and stores a PlaylistStatus in private shared
 * preferences, so the static helpers can query progress from any context. Loading reads a file
 * through a PlaylistLoader, can reject it as stale, and publishes the result in the static
 * currentPlaylist. Expanding rebuilds currentPlaylist with tracks from four string-array resources
 * and can then save it, while saving writes currentPlaylist through a loader. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the cancelled field, the loader and
 * the expander while a job is running.
 */
package com.mivorio.dev396765.app378077;

import static com.mivorio.dev396765.app378077.PlaylistStatus.*;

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
 * Provides a mechanism to run long-running tasks for playlist management.
 */
public class Radio68940_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; the one field serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so that a cancel request can call cancel on the builder in the middle of an
     * expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /* Used to avoid the status being overwritten by subsequent events after cancelling (eg onHandleIntent being called) */
    private final static String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.CANCEL";
    /**
     * Set only by the cancel intent and never reset within an instance; onHandleIntent checks it
     * after each job step.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value written by setStatus; onDestroy and the broadcasts read
     * this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * The five broadcast actions all start with the prefix that getActionPrefix returns, so a
     * receiver can match them by that prefix.
     */
    public final static String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.SAVE";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives any single service instance. It is set by setCurrentPlaylist or by a
     * successful load or expand, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * readStatus and setStatus must use this same file and key pair, or status written by the
     * worker is not seen by the static helpers.
     */
    private final static String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio68940_PlaylistManager() {
        super("Radio68940_PlaylistManager");
    }

    /**
     * Builds a load request for startService. A max age of 0 turns off the staleness check in
     * loadPlaylist, whereas a load intent that lacks this extra gets 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68940_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file loads and passes the age check; every other
     * outcome returns null. In those cases status becomes STALE, NOT_FOUND or ERROR_LOADING, or
     * stays as it was when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a cancel request that arrives during the
        // load can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The start time is taken before load, so the age is measured from when loading began
            // rather than from when it finished.
            long loadingStarted = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Example: a start of 10000 and a timestamp of 4000 give an age of 6000, which is
            // STALE with a max of 5000 and accepted with a max of 0. A timestamp of 12000 gives
            // -2000, which is STALE whenever the max is above 0.
            long ageMillisecs = loadingStarted - loader.timestamp;
            /* A positive maximum age marks playlists older than it (or dated in the future) as stale */
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(STALE);
                return playlist;
            } else {
                // Only an accepted playlist is parsed; AudioService is told of it before
                // onHandleIntent sends the loaded broadcast.
                playlist = loader.readPlaylist(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, from any context, and gives UNKNOWN when nothing
     * is stored. The stored string must be a PlaylistStatus name, which setStatus ensures by
     * writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences playlistPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPreferences != null && playlistPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(playlistPreferences.getString(PREF_STATUS, UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.";
    }

    /**
     * Lets other classes seed the playlist that expand and save act on, without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio68940_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename through a new loader and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Something went wrong... Inform the listener.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While status is SAVING, onDestroy leaves the loader alone and does not mark it
            // cancelled.
            setStatus(SAVING);

            // Assigned to the shared loader field so that a cancel intent can also mark this save
            // as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Write the specified PlaylistStatus to shared preferences
    private void setStatus(PlaylistStatus status) {
        // The field copy serves broadcasts within this instance, and the preference copy serves
        // the static is-helpers. commit writes synchronously on the worker thread before the job
        // continues.
        this.status = status;

        SharedPreferences playlistPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            SharedPreferences.Editor playlistPreferencesEditor = playlistPreferences.edit();
            if (playlistPreferencesEditor != null) {
                playlistPreferencesEditor.putString(PREF_STATUS, status.name());
                playlistPreferencesEditor.commit();
            }
        }
    }

    /**
     * Copies the current status name into the broadcast, so callers set the failing status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both queries return true
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this class goes through it and
        // stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; any pending or running load is marked cancelled
        // directly through the loader state.
        if (status != SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole job,
                // including the empty-filename error path.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // Something went wrong... Inform the listener.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over any result: even a playlist that loaded
                    // is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or
                            // cancelled load keeps the previous playlist for expand and save.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static currentPlaylist; when there is none, the job ends
                // in ERROR_EXPANDING with no playlist id.
                setStatus(EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // resolved together and passed to addTracks in this order.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename other than the empty string. A
                    // null filename still passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // Convert the resource ids to our String arrays.
                                final String[] fileNames = resources.getStringArray(fileListResId);
                                final String[] trackNames = resources.getStringArray(titleListResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionListResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeListResId);
                                Playlist.PlaylistBuilder expanderReference = expander;
                                expanderReference.author = playlist.author;
                                expanderReference.link = playlist.link;
                                expanderReference.description = playlist.description;
                                expanderReference.imageUrl = playlist.imageUrl;
                                // The build runs on the worker thread; a cancel that arrives
                                // during addTracks or build is caught by the check below through
                                // expander.isCancelled.
                                expandedPlaylist = expanderReference.addTracks(fileNames, trackNames, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Skips a second error broadcast when the earlier cancelled check has
                        // already reported CANCELLED_EXPANDING.
                        if (status != CANCELLED_EXPANDING) {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService learns of the expanded playlist before currentPlaylist is
                        // swapped and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would only see it after the current job ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Start the cancellation process. Changes to the status after this have to check if we've been cancelled first.
                cancelled = true;
                if (loader != null) {
                    // Abort the running load or save
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again according to the status.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

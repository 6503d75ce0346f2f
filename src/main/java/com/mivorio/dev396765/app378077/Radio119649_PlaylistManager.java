/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file and keeps it
 * only if its timestamp is within the allowed age. An expand builds a new playlist from four
 * string-array resources, using the current playlist's id and title. A save writes the current
 * playlist, or the just-expanded one, to a file. The playlist produced is kept in a static field
 * that later requests and other classes share. Status changes go both to a volatile field and to
 * private shared preferences, so the static helpers can query progress from any component.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio119649_PlaylistManager extends IntentService {

    private static final String original_package = "com.mivorio.dev396765.app378077";
    /**
     * Name of the private preference file that holds the last status; the static helpers read this
     * same file.
     */
    private static final String prefs_key = original_package + ".Radio119649.PlaylistManager";
    private static final String prefs_status_key = "STATUS";
    private static final String action_prefix = original_package + ".Radio119649.PlaylistManager.";

    /**
     * Shared by every instance of the service. A successful load or expand writes it, and expand
     * and save read it, so they need a prior load or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and every save, so it always refers to the most recent one of
     * either.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /**
     * Only a cancel intent sets this, and nothing resets it within this service instance. A load
     * checks it after loading, and an expand checks it before building.
     */
    private volatile boolean cancelRequested;

    public static final String ACTION_LOAD = action_prefix + "action.LOAD";
    public static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    public static final String ACTION_SAVE = action_prefix + "action.SAVE";
    public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    public static final String PLAYLIST_LOADED_ACTION = action_prefix + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = action_prefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS, plus the filename and playlist id only when they are known.
     */
    public static final String ERROR_ACTION = action_prefix + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = original_package + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = original_package + ".PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = original_package + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = original_package + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of string-array resources; expand reads all four.
     */
    public static final String EXTRA_FILES_RES_ID = original_package + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = original_package + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = original_package + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = original_package + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = original_package + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio119649_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Radio119649_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast manager is set before the
        // first broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Force halt loading / expanding if running.
        // The loader is not halted while saving, so saving can complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly; there is no method call.
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, so a cancel takes effect even while the worker
        // is busy. The intent is still queued, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or null action changes no status and sends nothing.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        final long maxAgeMillis;
        String filename;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename both give ERROR_LOADING; with null, the error broadcast has
            // no filename extra.
            if (filename == null) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if ("".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation signal (the flag, the loader or the builder) turns the result
                // into CANCELLED_LOADING, even if a playlist was read.
                if (this.cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once into a local, so a concurrent setCurrentPlaylist
            // cannot change it partway through.
            Playlist playlist = currentPlaylist;
            String playlistId;
            Playlist expandedPlaylist = null;
            boolean saveAfterExpanding = false;

            if (playlist != null) {
                playlistId = playlist.id;

                // All four ids must be supplied: a missing extra gives 0, which names no resource,
                // and getStringArray would then throw.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag true passes this test, and savePlaylist
                // then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field so that a cancel or onDestroy can
                        // reach it while it builds.
                        expander = new PlaylistBuilder(
                                playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            PlaylistBuilder builder = expander;
                            expandedPlaylist = builder
                                    .addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancellation seen after the build takes precedence over any playlist produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING, and a saved broadcast follows the expanded one.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // There is no current playlist, so the error broadcast carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a missing filename ends in ERROR_SAVING.
            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Done through onStartCommand()
        }
    }

    public static String getActionPrefix() {
        return action_prefix;
    }

    /**
     * These accessors let other classes in the package read the playlist that expand and save use,
     * or seed it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the age check, so the stored playlist is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Radio119649_PlaylistManager.ACTION_LOAD, null,
                context, Radio119649_PlaylistManager.class);
        intent.putExtra(Radio119649_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio119649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the loader neither failed nor was cancelled and its timestamp
     * is fresh enough; otherwise it returns null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The request time is taken before loading, so time spent in load() does not add
                // to the age.
                long requestTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    long age = requestTime - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before the
                    // request, age exceeds the limit and the result is STALE. A timestamp after
                    // the request time gives a negative age, which is also stale unless maxAge is
                    // 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // While saving, the status is SAVING, so onDestroy leaves this loader running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                boolean saved = false;
                try {
                    loader.save(this, filename);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

                // The flag keeps the success path out of the catch block.
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null && prefs.contains(prefs_status_key)) {
            // Returns UNKNOWN when no status is stored. The stored text must match a
            // PlaylistStatus name, or valueOf throws.
            result = PlaylistStatus.valueOf(
                    prefs.getString(
                            prefs_status_key,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefs_status_key, status.name());
                // commit() writes synchronously, so the stored status is up to date before the
                // next step or broadcast.
                editor.commit();
            }
        }
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(this);
    }

    private static SharedPreferences getSharedPreferences(ContextWrapper context) {
        // Every ContextWrapper opens the same file, so any component sees what the service wrote.
        return context.getSharedPreferences(prefs_key, Context.MODE_PRIVATE);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio119649_PlaylistManager.getStatus(context);
        // Also true while the service is expanding.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio119649_PlaylistManager.getStatus(context);
        // Also true while the service is expanding.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the volatile field, so callers set it first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

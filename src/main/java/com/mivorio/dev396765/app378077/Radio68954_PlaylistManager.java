/*
 * Loads, expands and saves a playlist on the single worker thread of an IntentService, and reports
 * each outcome as a local broadcast. Progress is written both to a volatile field and to private
 * SharedPreferences, so the static status helpers work from any component without a service
 * instance. The current playlist is a static field shared with callers: a load or expand replaces
 * it, and save and expand read it. Cancel intents are acted on in onStartCommand on the main
 * thread, setting flags that the worker checks after its load or build returns.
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

public class Radio68954_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.LOAD";
    /**
     * Expanding rebuilds the current playlist from four string-array resources whose IDs come in
     * the intent.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age of a loaded file; a value of 0 or less turns the staleness check in loadPlaylist
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager";
    /**
     * Holds a PlaylistStatus constant's name(), which readStatus turns back with valueOf.
     */
    private static final String SHARED_PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Holds the last PlaylistLoader object that loaded
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder from the latest expand, kept so a cancel intent or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // The currently loaded Playlist object
    static private Playlist currentPlaylist;

    /**
     * Null until a load, an expand or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer does not depend on this service instance being
     * alive.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written; otherwise valueOf needs the stored string
     * to match a current constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(SHARED_PREFS_STATUS)) {
            returnValue = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    public Radio68954_PlaylistManager() {
        super("Radio68954_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcast manager instance, used to send notifications
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a loader or expander is still working, tell it to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is called on a background thread from the {@link android.app.IntentService}. Note that:
     * <ul>
     *     <li>IntentServices have one thread</li>
     *     <li>IntentServices terminate when finished</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each intent is handled to completion before the next queued one starts, so load, expand
        // and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day, is treated as stale.
                final long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // A null filename yields an error broadcast with no filename extra; an empty one
                // includes "" as the filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, milliseconds);
                    // Cancellation is checked only after loadPlaylist returns, and wins even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    } else {
                        final Intent error = new Intent();
                        error.setAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
                        error.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(error);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; savePlaylist turns a null playlist or filename into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore this
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static, so the whole expand works on one playlist even if the
                // static is set meanwhile.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    final String playlistId = unexpanded.id;
                    // All four IDs must be supplied; the default 0 is not a valid resource ID for
                    // getStringArray.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Keeps the original id and title, and below copies repeat, autoplay
                            // and shuffle settings so the expanded playlist behaves the same.
                            expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.repeatMode = unexpanded.repeatMode;
                                builder.autoPlay = unexpanded.autoPlay;
                                builder.shuffleMode = unexpanded.shuffleMode;
                                // The four arrays are passed side by side, one entry per track.
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build takes priority over any playlist the builder
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent expanded = new Intent();
                        expanded.setAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after AudioService has received the expanded playlist.
                        currentPlaylist = playlist;
                        expanded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                        // Saving runs after the EXPANDED broadcast, so a save failure is reported
                        // as a separate ERROR_SAVING broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker; the CANCEL intent itself is still queued and then
        // ignored in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes a max age of 0, so playlists loaded through this intent are never rejected as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio68954_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Matches the action and broadcast names only; extra keys use a prefix without Radio68954.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.";
    }

    /**
     * Loads the playlist.
     *
     * @param filename the filename to load
     * @return the loaded playlist if the load was successful; null otherwise
     */
    private Playlist loadPlaylist(final String filename, final long milliseconds) {
        Playlist result = null;
        // Stored in the field before loading so a cancel intent can mark it CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is startTime minus the file's timestamp: with a one-day limit, a file
                // written 90,000,000 ms earlier is STALE, and a timestamp in the future, giving a
                // negative age, is STALE too.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                } else if (milliseconds > 0 && ((startTime - loader.timestamp) > milliseconds || startTime - loader.timestamp < 0)) {
                    result = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused as the saver, which is why onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the shared error path below.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist or filename is missing or empty, or when the save threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with a synchronous commit, so readStatus in another
     * component sees it at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this;
     * null arguments are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            error.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(error);
    }

}

/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * rebuilds the current playlist from resource string arrays, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static getters without binding to the service. Results go out
 * as local broadcasts, and a successful load or expand also replaces the static current playlist.
 * CANCEL is handled in onStartCommand on the main thread, which is why the fields that request
 * handling checks are volatile.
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

public class Radio68996_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors. Successful LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status. broadcastError reads it, so the status must be set
     * before an error is broadcast.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;

    public Radio68996_PlaylistManager() {
        super("Radio68996_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age. An intent without this
     * extra falls back to the 86400000 ms default in onHandleIntent.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.LOAD", null, context, Radio68996_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or on I/O
     * errors, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. For example, with
     * maxAgeMillis 1000 and a timestamp 500 ms before timeNow, age is 500 and the playlist is
     * read; a timestamp after timeNow gives a negative age and counts as STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the age is measured against the moment the
                // request began, not after a slow read.
                final long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                // This path leaves the status at LOADING; onHandleIntent then reports the
                // cancellation or a not-loaded result.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                final long age = timeNow - this.loader.timestamp;
                // A non-positive max age accepts a saved playlist of any age.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent stores it as
                    // current and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * With no stored key, the result is UNKNOWN. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio68996_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING with
     * an error broadcast, the same as an IOException. Only a completed save sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so receivers tell the failure kind apart by
     * that extra. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Radio68996_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status rather than a live instance, so they work from any
     * context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so nothing may be sent before
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while SAVING is the save loader, so it is left alone. A pending or
        // running load is marked cancelled and a pending or running build is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL has already taken effect in onStartCommand, so its branch here does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so even an empty name passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation can come from the service flag, the loader, or a builder left over
                // from an earlier EXPAND in this instance. Any of them turns the result into
                // CANCELLED_LOADING, even if a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio68996_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Reached when a load returned null without being cancelled. The status extra
                    // tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader failed.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.EXPAND".equals(action)) {
            // The base playlist is whatever is current when this intent is handled, usually from
            // an earlier LOAD.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist basePlaylist = Radio68996_PlaylistManager.currentPlaylist;
            if (basePlaylist != null) {
                Playlist expandedPlaylist = null;
                final String basePlaylistId = basePlaylist.id;
                // Each resource id defaults to 0 when missing, which getStringArray cannot
                // resolve, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                // An empty file name disables saving. A null name passes this check, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL received before building starts skips the build entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (this.builder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder.description = basePlaylist.description;
                            builder.imageUrl = basePlaylist.imageUrl;
                            builder.author = basePlaylist.author;
                            builder.link = basePlaylist.link;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during the build wins over any playlist it returned and is
                // reported as CANCELLED_EXPANDING.
                if (this.builder != null && this.builder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylistId);
                }
                else if (expandedPlaylist != null) {
                    // The order is status, then AudioService, then the stored current playlist and
                    // broadcast, then the optional save, whose status replaces EXPANDED.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio68996_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpand) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, basePlaylistId);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever is current. With no current playlist, savePlaylist ends in
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = Radio68996_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
        }
        else if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so CANCEL takes effect without
     * waiting behind the running request. The intent is still queued by super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

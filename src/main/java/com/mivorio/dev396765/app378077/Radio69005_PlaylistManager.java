/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts named under one shared prefix. LOAD reads a file,
 * checks its age and stores the result in the static current playlist. EXPAND rebuilds that
 * current playlist from resource string arrays and can then save it, while SAVE writes the current
 * playlist to a file. Each status change goes to a field and to private SharedPreferences, so
 * other components can poll it through the static helpers. CANCEL is handled in onStartCommand on
 * the main thread, so it can reach work that is already running.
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

public class Radio69005_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and by callers of the static accessors;
     * onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL start command and not reset afterwards, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN in memory only; setStatus then keeps this field and the stored copy in
     * step.
     */
    private volatile PlaylistStatus status;

    public Radio69005_PlaylistManager() {
        super("Radio69005_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Accepts the loaded file only if its timestamp is within cacheTimeMillis of the start of this
     * call, and a limit of zero or less accepts any age. Example: with a limit of 86400000 and a
     * stamp 7200000 ms before now, age is 7200000, so the result is FRESH. A stamp later than now
     * gives a negative age, so the result is STALE. On cancel or loader failure it returns null
     * and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long cacheTimeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                final long age = now - this.loader.timestamp;
                if (cacheTimeMillis <= 0L || (age >= 0L && age <= cacheTimeMillis)) {
                    final Playlist playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist as
                    // current and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING.
     * Otherwise the status goes SAVING, then SAVED, and a PLAYLIST_SAVED broadcast carries the
     * filename. SAVE passes the static current playlist here, and EXPAND passes the newly expanded
     * one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the field so it stays visible to cancellation: onDestroy leaves it alone while
        // the status is SAVING, but a CANCEL command still marks it cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intentSaved = new Intent();
                intentSaved.setAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(intentSaved);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the enum name, which readStatus turns back into a constant with valueOf.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent as the failure reason, so callers set the status before
     * calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intentError = new Intent();
        intentError.setAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intentError.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentError.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intentError);
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the age check in
     * loadPlaylist, unlike the 86400000 ms default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.LOAD", null, context, Radio69005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Radio69005_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio69005_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These helpers read preferences rather than the instance field, so they work from any
     * component without a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Common prefix of every action and broadcast name used by this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any job runs, since every broadcast goes through this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Before teardown, an unfinished loader is marked cancelled unless a save is under way,
        // and a pending or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 86400000 ms, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over the result: even a playlist that loaded is
                // dropped and reported as CANCELLED_LOADING.
                if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentLoaded = new Intent();
                        intentLoaded.setAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        Radio69005_PlaylistManager.currentPlaylist = playlist;
                        intentLoaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                        intentLoaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.localBroadcastManager.sendBroadcast(intentLoaded);
                    }
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel; the status extra
                    // then holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
                    // reported failure.
                    final Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", this.status.name());
                    intentNotLoaded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(intentNotLoaded);
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion works only on the static current playlist, so a load must have
                // succeeded first; with none, the job ends with ERROR_EXPANDING and no ids.
                final Playlist unexpandedPlaylist = Radio69005_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // These four ids name parallel string arrays of files, titles, descriptions
                    // and track types for addTracks. They default to 0 when absent, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving can still be requested and then
                    // fails in savePlaylist with ERROR_SAVING; only an empty filename turns saving
                    // off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrives before building starts ends the job here and reports
                    // the playlist id.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so CANCEL and onDestroy can cancel it mid-build.
                            // The id, title and the four fields set below come from the unexpanded
                            // playlist.
                            this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (this.expander != null) {
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.link = unexpandedPlaylist.link;
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during building is checked before the result, so a playlist that
                    // was built is discarded in that case.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio69005_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(intentExpanded);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Radio69005_PlaylistManager.currentPlaylist, filename);
            }
            else {
                "com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is handed to the worker
     * queue. This lets CANCEL flag and stop the loader or expander while the worker thread is
     * still busy. The CANCEL intent is still passed to super afterwards, like any other.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id ends the service even if other requests are still
            // queued.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

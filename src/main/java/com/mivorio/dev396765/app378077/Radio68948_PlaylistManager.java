/*
 * Runs playlist work on an IntentService worker thread: load, expand and save requests arrive as
 * intents and are handled one at a time by onHandleIntent, while a cancel request is acted on at
 * once in onStartCommand by flagging the running loader or builder. Each step records its progress
 * through setStatus, which keeps the status both in a volatile field and in private
 * SharedPreferences, so the static readStatus and is... helpers can query it from any component.
 * Results go out as local broadcasts carrying the filename, playlist ID or status name. The last
 * loaded or expanded playlist is kept in a static field, and ACTION_EXPAND builds on it, so a load
 * or setCurrentPlaylist must come before an expand.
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

public class Radio68948_PlaylistManager extends IntentService {
    /**
     * Preference file that holds the status under STATUS_KEY; setStatus writes it and readStatus
     * reads it back.
     */
    public static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager";

    /**
     * A load request takes EXTRA_FILENAME and optionally EXTRA_MAX_AGE_MILLISECS, and ends in
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An expand request reads four string-array resource IDs, each defaulting to 0, and saves the
     * result to EXTRA_FILENAME only when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.CANCEL";
    /**
     * Errors from every action go out under this name, with EXTRA_STATUS set to the status name at
     * that moment.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

    static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance; it is the base for ACTION_EXPAND and is replaced
     * after each successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio68948_PlaylistManager() {
        super("Radio68948_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio68948_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // don't check age
        return i;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error, leaving the reason in status;
     * cancel and failure leave it at LOADING. Age runs from the start of this load back to the
     * loader's timestamp: with a max age of 5000, a file stamped 8000 ms before loadStart gives
     * age 8000 and STALE, and a timestamp later than loadStart gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can mark it
        // cancelled while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return p;
                long age = loadStart - loader.timestamp;
                if (maxAgeMilliSecs > 0 &&
                    (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the playlist here, before onHandleIntent stores it as
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * With no stored value this returns UNKNOWN; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Matches the action and broadcast names only; the EXTRA_ keys use a prefix without
     * Radio68948.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.";
    }

    /**
     * Lets a caller supply the base playlist for a later ACTION_EXPAND without loading a file.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Success sends BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and BROADCAST_ERROR, which leaves out the
     * filename extra when filename is null.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING, which is what stops onDestroy from
            // cancelling this save.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(STATUS_KEY, ps.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers set the failure status before calling.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, but let a save run to its end
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // A load is stopped by setting the loader's state directly, as onStartCommand does, while
        // the builder has its own cancel method.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each normal path of a load, expand or save ends in a broadcast; ACTION_CANCEL and
        // unknown actions send none.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The hexadecimal default applies only when the extra is absent; createLoadIntent
                // passes 0, which disables the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel from onStartCommand overrides what loadPlaylist returned, so even a
                    // playlist that was read is dropped here and reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Without a cancel, a null result carries the status loadPlaylist left,
                        // such as STALE, NOT_FOUND, ERROR_LOADING or LOADING after a loader
                        // failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the static currentPlaylist; with none it fails at once with
                // ERROR_EXPANDING and no filename or ID extras.
                Playlist base = currentPlaylist;
                if (base != null) {
                    String playlistID = base.id;
                    boolean saveAfterExpanding = false;
                    String filename = null;
                    Playlist newPlaylist = null;
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist later refuses it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the base's ID and title and copies its
                            // description, image URL, author and category, while the tracks come
                            // from the four string arrays.
                            expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            if (expander != null) {
                                // The resource ID extras default to 0, so the caller must supply
                                // all four.
                                String files[] = res.getStringArray(filesID);
                                String titles[] = res.getStringArray(titlesID);
                                String descriptions[] = res.getStringArray(descriptionsID);
                                String trackTypes[] = res.getStringArray(trackTypesID);
                                expander.description = base.description;
                                expander.imageUrl = base.imageUrl;
                                expander.author = base.author;
                                expander.category = base.category;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a cancel may arrive while addTracks or build
                    // runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (newPlaylist != null) {
                        // AudioService hears of the new playlist before it replaces
                        // currentPlaylist and before the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (newPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving comes last, so BROADCAST_PLAYLIST_EXPANDED is sent before the status
                    // moves to SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses whatever currentPlaylist holds when this intent runs, which an earlier
                // queued load or expand may have changed.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work in
        // progress instead of waiting behind it; the cancel intent is still queued and then
        // ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

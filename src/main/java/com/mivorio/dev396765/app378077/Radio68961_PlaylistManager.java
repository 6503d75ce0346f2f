/*
 * Runs playlist work as queued intents on a background worker: it loads a playlist file, expands
 * the loaded playlist with tracks from four string-array resources, and saves it. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static query methods can report progress without a service instance. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. The loaded or expanded playlist
 * is held in a static field that later expand and save intents read. A cancel intent is acted on
 * in onStartCommand, on the main thread, by flagging the loader and builder the worker may be
 * running.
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
 * IntentService hands intents one at a time to its worker thread, so load, expand and save never
 * overlap within one instance. Only onStartCommand and onDestroy touch the volatile fields from
 * the main thread.
 */
public class Radio68961_PlaylistManager extends IntentService {
    // Playlist actions
    private static final String ACTION_LOAD = Radio68961_PlaylistManager.getActionPrefix() + "action.LOAD";
    /**
     * Each action is the prefix plus a suffix, so the load action reads
     * "com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.action.LOAD". Only the load
     * action has a factory here, createLoadIntent.
     */
    private static final String ACTION_EXPAND = Radio68961_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Radio68961_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Radio68961_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // Parameters names
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The expand action reads these four resource-id extras as ints, defaulting to 0 when absent.
     * It passes them to Resources.getStringArray in the order files, titles, descriptions, track
     * types.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name() at the moment the broadcast is sent, e.g. "STALE" on a
     * not-loaded broadcast after an expired cache.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = Radio68961_PlaylistManager.getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
     * process see them, and each one is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio68961_PlaylistManager.getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio68961_PlaylistManager.getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio68961_PlaylistManager.getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = Radio68961_PlaylistManager.getActionPrefix() + "broadcast" + ".ERROR";

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio68961.PlaylistManager";
    /**
     * Key under which setStatus stores the status name; getStatus treats an absent key as UNKNOWN.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so a playlist loaded by one intent survives for later expand and save intents,
     * across instances of this service within the process. Other code can replace it through
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Mirrors the last status written to preferences. broadcastError and the not-loaded broadcast
     * read it for their status extra, and onDestroy reads it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and not reset afterwards. Once it is true, later load and expand
     * intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio68961_PlaylistManager() {
        super("Radio68961_PlaylistManager");
    }

    /**
     * Create an intent to load the given playlist file.
     * @return An Intent to load the playlist.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio68961_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 makes loadPlaylist skip the staleness test, so intents from this factory
        // accept a cached playlist of any age. An intent lacking this extra gets a one-day limit
        // instead.
        final long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Load the playlist synchronously
     * @param playlistFileName The name of the playlist file/asset.
     * @param maxAgeMillis The maximum age of the playlist before it should be considered stale
     *                     and needs to be reloaded. If 0, any cached playlist will be used.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return retval;
        try {
            // The time is taken before load() runs, so a slow load does not add its own duration
            // to the computed age.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            // A cancelled or failed load returns null without touching the status, which stays
            // LOADING. onHandleIntent then reports either a cancel or a not-loaded broadcast with
            // that status.
            if (loader.isCancelled() || loader.hasFailed()) return retval;
            final long diff = now - loader.timestamp;
            // Example: with maxAgeMillis 86400000 and a timestamp two days old, diff is 172800000,
            // which exceeds the limit and yields STALE. A timestamp in the future gives a negative
            // diff and is also stale.
            if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                // Playlist is stale
                setStatus(PlaylistStatus.STALE);
                return retval;
            }

            retval = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service learns of the new playlist before onHandleIntent stores it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(retval);
        } catch (final FileNotFoundException e) {
            // A missing file maps to NOT_FOUND. This catch must precede the IOException one
            // because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return retval;
    }

    /**
     * Reads the persisted status rather than an instance field, so any component with a context
     * can poll progress even while no service instance exists.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Shared by the action and broadcast names, and called from the static field initialisers
     * above it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077" + ".Radio68961" + ".PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        Radio68961_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Save the specified playlist synchronously
     * @param playlist The playlist to save.
     * @param playlistFileName The filename to save to.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
        // broadcast. With a null name, that broadcast carries no filename extra.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist, so a cancel arriving now marks
        // this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Updates the field first, then writes the name synchronously with commit(). That way,
     * getStatus callers and receivers of broadcasts sent right after already find the new value
     * stored.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Persist playlist status
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // If preferences or an editor cannot be had, only the in-memory status changes.
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
    }

    /**
     * Either id may be null and is then left out of the intent. The status extra uses the field,
     * so callers set the error status before calling this.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the two helpers below compare against the persisted status only, reflecting the
     * last status any instance recorded rather than whether work is running now.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Service onDestroy
     */
    @Override
    public void onDestroy() {
        // Cancel any loading (unless saving) or expanding still in progress
        if (status != PlaylistStatus.SAVING) {
            // While a save is in progress its loader is left alone; otherwise a pending or running
            // load is marked cancelled. The builder is cancelled whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handle incoming messages/events.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Called on the worker thread with one queued intent; a null intent does nothing.
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Example: an intent with an empty filename ends here as ERROR_LOADING, with an
                // error broadcast carrying the empty name.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // Load the playlist synchronously
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                // Checked after the load finishes, so a cancel that arrived during loading wins
                // over a successful result. The builder check also catches a cancel left from an
                // earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Null here means not found, stale, a failed load or an I/O error, and the status
                // extra tells these apart.
                if (playlist == null) {
                    // Broadcast failure to load playlist event
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    // Broadcast that the playlist was loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers calling getLoadedPlaylist
                    // get the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is held statically, loaded by an earlier
                // load intent or set through setLoadedPlaylist.
                final Playlist playlist = Radio68961_PlaylistManager.getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                final int numIntParams = 4;
                String[] params = new String[numIntParams];

                // Retrieve the playlist string parameters from the intent
                params[0] = EXTRA_FILES_RES_ID;    // int
                params[1] = EXTRA_TITLES_RES_ID;   // int
                params[2] = EXTRA_DESCRIPTIONS_RES_ID;     // int
                params[3] = EXTRA_TRACK_TYPES_RES_ID;      // int

                int[] values = new int[numIntParams];
                for (int i = 0; i < numIntParams; i++) {
                    // Each id is read as an int, and a missing extra yields 0.
                    values[i] = intent.getIntExtra(params[i], 0);
                }
                final String playlistFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving is skipped for an empty name. A null name still takes the flag, and
                // savePlaylist then reports ERROR_SAVING with no filename extra.
                final boolean saveAfterExpanding = "".equals(playlistFileName) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand (and map) playlist synchronously
                Playlist expandedPlaylist = null;
                // A cancel received before expansion starts stops here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            // The arrays reach expand() in extra order: files, titles,
                            // descriptions, track types.
                            final String[] files = res.getStringArray(values[0]);
                            final String[] titles =
                                    res.getStringArray(values[1]);
                            final String[] descriptions =
                                    res.getStringArray(values[2]);
                            final String[] trackTypes =
                                    res.getStringArray(values[3]);

                            // The builder is seeded with the source playlist's id and title, then
                            // receives the four arrays in one addTracks call before build().
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during the build wins over its result and is reported with
                // the source playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when resources were unavailable or the build returned null.
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Broadcast successful expansion
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before loadedPlaylist is
                    // replaced by it below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs only after the expanded broadcast and with the expanded playlist, so
                    // the file receives the tracks just added.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds now, which is the expanded playlist if an
                // expand ran earlier. A null playlist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Service onStartCommand.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued. A
        // cancel therefore reaches work in progress instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel if loading or expanding
                cancelled = true;
                // Marking the loader and builder lets their running work see the cancel, while the
                // flag covers the checks in onHandleIntent.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // The cancel intent still goes to super and is queued, where onHandleIntent
                // ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

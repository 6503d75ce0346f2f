/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, keeps the latest result in the static currentPlaylist, and reports each outcome through
 * local broadcasts. Every step records a PlaylistStatus both in the volatile status field and in
 * private SharedPreferences, so other components can query progress through getStatus and the is*
 * helpers without a live service instance. A load reads a file through PlaylistLoader and rejects
 * it as STALE when it is older than the allowed age. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and can chain into a save. A save writes
 * currentPlaylist back through a loader wrapped around it. Cancel intents are acted on in
 * onStartCommand as soon as they arrive, and onHandleIntent checks the resulting flags after each
 * piece of work.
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
 * <p>Provides background processing of the loading, expanding and saving of playlist files.</p>
 *
 */
public class Radio86902_PlaylistManager extends IntentService {

    /**
     * Root for the action and broadcast names; with its trailing dot removed it also names the
     * preferences file (see SHARED_PREFERENCES).
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio86902.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix without the Radio86902 segment, so senders and receivers
     * must build keys from these constants rather than from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses A_DAY.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * This id and the next three name string-array resources that are read during an expand; any
     * id that is not supplied defaults to 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError for every failure and cancellation of a load, expand or save;
     * receivers tell these apart by the EXTRA_STATUS value.
     */
    static final String BROADCAST_LOAD_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Strips the final '.', so "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String SHARED_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String STATUS = "STATUS";

    // One day in milliseconds, the default maximum playlist age
    private static final long A_DAY = 86400000L;

    /**
     * Replaced only after a successful load or expand (or through setCurrentPlaylist), and read as
     * the input to expand and save, so the order of queued intents decides which playlist is
     * expanded or saved.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio86902_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running; it returns
     * UNKNOWN when the key is absent, and Enum.valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Written on the worker thread but read on the main thread in onDestroy, hence volatile; its
     * name is what the broadcasts report as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an Intent with the LOAD action
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // A max age of 0L turns off the staleness check, so a load started by this intent accepts
        // the file whatever its timestamp.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio86902_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Cancels further processing
    private volatile boolean cancelled;

    // Broadcast manager for sending local broadcasts
    private LocalBroadcastManager broadcastManager;

    // Reads and parses playlist files
    private volatile Playlist.PlaylistLoader loader;

    // Expands temporary playlists
    private volatile Playlist.PlaylistBuilder expander;

    public Radio86902_PlaylistManager() {
        super("Radio86902_PlaylistManager");

        // Only the in-memory copy starts as UNKNOWN; the persisted value is left alone until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needed for sending local broadcast, see
        // onHandleIntent()
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel the loader if it has started running, unless
        // we are in the middle of saving
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel the expander if it has started running
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // If a cancel intent then cancel the loader and expander
        if (intent != null && Radio86902_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {

            // Set the cancel flag so further processing is aborted
            cancelled = true;

            // Either object is null if no load or expand has started in this instance, so each is
            // cancelled only when present.
            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // stopSelf() without a start id asks the service to stop whatever requests arrived
            // after this one.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the incoming intents for this service: loads, expands or saves
     * the playlist and broadcasts the result locally.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // IntentService can deliver a null intent; there is nothing to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day only when the extra is missing; createLoadIntent always
            // supplies 0L.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);

            // A null filename is broadcast without a filename extra, because broadcastError leaves
            // out null values.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {

                // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // or leaves it at LOADING when the loader was cancelled or failed.
                final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // A cancellation takes priority over any result, so a playlist that loaded after a
                // cancel request is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                } else {

                    if (result == null) {

                        // The status extra tells the receiver why nothing was returned, for
                        // example "STALE" when the file was older than the max age.
                        final Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(loadFailedIntent);

                    } else {

                        if (result != null) {

                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        return;
                    }
                }
            }
        }

        // The load branch returns on success and on cancel; its other paths fall through here but
        // match none of the later actions.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Local snapshot, so a later reassignment of the static field cannot change the
            // playlist partway through this expand.
            final Playlist temporaryPlaylist = currentPlaylist;
            if (temporaryPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = temporaryPlaylist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Example: filename "list.m3u" with the flag true gives true; an empty filename gives
            // false whatever the flag says.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, temporaryPlaylist.id);

                return;
            } else if (temporaryPlaylist != null) {

                final Resources resources = getResources();
                if (resources != null) {

                    // Stored in the field so that onDestroy and onStartCommand can cancel it from
                    // the main thread; the id and title are carried over, so the expanded playlist
                    // keeps the same id in its broadcasts.
                    this.expander = new Playlist.PlaylistBuilder(
                            temporaryPlaylist.id, temporaryPlaylist.title);

                    if (this.expander != null) {

                        // All four arrays go to addTracks together, so each resource id must name
                        // an existing string array.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the descriptive metadata, so the expanded playlist keeps the
                        // temporary playlist's description, image, author and link.
                        this.expander.description = temporaryPlaylist.description;
                        this.expander.imageUrl = temporaryPlaylist.imageUrl;
                        this.expander.author = temporaryPlaylist.author;
                        this.expander.link = temporaryPlaylist.link;

                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // As with loading, a cancellation beats a built playlist, which is then dropped and
            // not stored.
            if (this.expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else {

                if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Notified with the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers read the expanded playlist.
                        currentPlaylist = newPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {

                        // savePlaylist then overwrites the status with SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Whatever playlist is current when this intent is handled gets saved; if it is null,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlistToSave = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);

            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Returns the parsed playlist, or null on cancel, failure, staleness, a missing file or an I/O
     * error; each case except cancel and failure records its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {

        } else {

            PlaylistStatus status;

            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed loader yields null without a status change, leaving
                // LOADING in place.
                if (loader.isCancelled() || loader.hasFailed()) {

                } else {

                    // Example: now = 100,000,000 and timestamp = 10,000,000 give an age of
                    // 90,000,000 ms, which exceeds A_DAY (86,400,000), so the file is STALE; a
                    // timestamp in the future gives a negative age, which is also treated as
                    // stale.
                    final long ageMillis = (now - this.loader.timestamp);

                    if (maxAgeMillis > 0) {

                        if (ageMillis < 0L || ageMillis > maxAgeMillis) {

                            status = PlaylistStatus.STALE;
                            setStatus(status);

                            return null;
                        }
                    }

                    // The playlist is parsed only after the age check passes.
                    result = this.loader.readPlaylist(this);

                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    // AudioService is told before onHandleIntent stores the result in
                    // currentPlaylist and sends the broadcast.
                    AudioService.onPlaylistLoaded(result);

                    return result;
                }

            } catch (FileNotFoundException fnf) {

                // This catch must come before the IOException catch below, since
                // FileNotFoundException is a subclass of IOException.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);

            } catch (IOException ioe) {

                ioe.printStackTrace();

                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return result;
    }

    /**
     * Saves the specified Playlist.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {

        // Rejects a missing playlist or a null or empty filename before any file work is done.
        if (playlistToSave == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy sees this loader and, because the status is SAVING,
            // does not cancel it.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {

                return;

            } else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Returns so that the error handling after the try is skipped.
                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            // Reached only when save threw an IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus called from elsewhere sees the new value as soon
     * as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS, this.status.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts the specified error, with details
     */
    private void broadcastError(final String filename, final String temporaryPlaylistId) {

        // The status extra is read from the field, so every caller runs setStatus first to report
        // the right failure.
        final Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_LOAD_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // Optional extras are added only when they are non-null.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (temporaryPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, temporaryPlaylistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}

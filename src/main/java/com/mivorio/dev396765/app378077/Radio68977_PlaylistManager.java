/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * as a local broadcast and records a status name in a private SharedPreferences file, which the
 * static query helpers read back without needing a service instance. A load reads a file through a
 * PlaylistLoader, rejects the playlist if it is older than a maximum age, and publishes it as the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces currentPlaylist with it, and can then save it. A cancel is
 * acted on in onStartCommand on the main thread by flagging the volatile loader and expander, and
 * the worker checks those flags after each step.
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

public class Radio68977_PlaylistManager extends IntentService
{
    /**
     * Also passed to super in the constructor, where IntentService uses it as the name of its
     * worker thread.
     */
    private static final String TAG = "Radio68977_PlaylistManager";

    private static final String PACKAGE_NAME
            = Radio68977_PlaylistManager.class.getPackage().getName();
    /**
     * Derived from the package name and reused as the base of ACTION_PREFIX, so changing it also
     * changes every action and broadcast name.
     */
    private static final String PREFERENCES_FILE
            = PACKAGE_NAME + ".Radio68977.PlaylistManager";

    /**
     * Key under which setStatus stores the constant's name() and getStatus reads it back.
     */
    private static final String PREFERENCE_STATUS
            = "STATUS";

    private static final String ACTION_PREFIX
            = PREFERENCES_FILE + ".";

    private static final String EXTRA_PREFIX
            = PACKAGE_NAME + ".PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST
            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST
            = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST
            = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    /**
     * Public because receivers read the filename from the loaded, not-loaded, saved and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX
            = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast has a manager to send through.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of this service and by getCurrentPlaylist and
     * setCurrentPlaylist, and it outlives a stopped service as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * The next three fields are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy read and flag them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read this
     * field, not the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Radio68977_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. Only the last
     * three set a status, so a cancelled or failed loader leaves the status at LOADING. On success
     * it sets FRESH and passes the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // Stored in the field before load runs, so a cancel arriving on the main thread can mark
        // this loader CANCELLED while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }

        try
        {
            // Taken before loading, so the time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled()
                    || loader.hasFailed())
            {
                return playlist;
            }

            // Example: with a timestamp 1,800,000 ms before now, the age is 1,800,000, which is
            // fresh under the 86,400,000 default but stale under a 600,000 limit. A timestamp in
            // the future gives a negative age and also counts as stale. A max age of 0 or less
            // skips the check.
            long ageOfPlaylist = now - loader.timestamp;
            if (maxAgeMilliSecs > 0
                    && (ageOfPlaylist < 0
                    || ageOfPlaylist > maxAgeMilliSecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any context of this app can query it. setStatus stores a
     * constant's name(), and a stored string that matched no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper
                .getSharedPreferences(PREFERENCES_FILE,
                        Context.MODE_PRIVATE);
        if (preferences != null
                && preferences
                .contains(PREFERENCE_STATUS))
        {
            status = PlaylistStatus
                    .valueOf(
                            preferences
                                    .getString(
                                            PREFERENCE_STATUS,
                                            PlaylistStatus.UNKNOWN
                                                    .name()));
        }

        return status;
    }

    /**
     * Returns the prefix that every action name shares, and through BROADCAST_PREFIX every
     * broadcast name too.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio68977_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * The system creates the service through this no-argument constructor.
     */
    public Radio68977_PlaylistManager() {
        super(TAG);
    }

    /**
     * A null playlist, null filename or empty filename ends in ERROR_SAVING and an error
     * broadcast. Otherwise it moves through SAVING to SAVED and broadcasts the filename, or to
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null
                || filename == null
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a later cancel flags this save's loader, while onDestroy
        // leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value; the blocking happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the current field, so callers set the status before calling this and the broadcast
        // then carries the reason.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The three helpers below compare the persisted status and need only a context, not a running
     * service.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Guards against a null intent, which onStartCommand can receive when the system restarts
        // the service.
        if (intent != null)
        {
            String action = intent.getAction();

            // Handled here rather than in onHandleIntent, because the worker runs one intent at a
            // time and would reach a queued cancel only after the current load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action))
            {
                // Stays true for every later intent handled by this instance.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Still called after stopSelf, so the cancel intent is queued as usual and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a pending or running load but skips it while a save is in progress, so that
        // save's loader is not flagged; a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Persisted before the filename is checked, so status queries report loading at
                // once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename ends as ERROR_LOADING with an error broadcast
                // carrying no playlist id.
                if (filename == null
                        || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename,
                        maxAgeMilliSecs);
                // Catches a cancel from onStartCommand during the load, a loader marked cancelled,
                // or an expander left cancelled earlier in this instance. It overwrites the status
                // even if loadPlaylist had already set FRESH.
                if (cancelled
                        || (loader != null && loader
                        .isCancelled())
                        || (expander != null && expander
                        .isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast's status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader was cancelled or failed without an exception.
                if (playlist == null)
                {
                    Intent failIntent = new Intent();
                    failIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failIntent.putExtra(
                            EXTRA_STATUS,
                            this.status
                                    .name());
                    failIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);

                    broadcastManager.sendBroadcast(failIntent);
                    return;
                }

                if (playlist != null)
                {
                    Intent okIntent = new Intent();
                    okIntent
                            .setAction(BROADCAST_PLAYLIST_LOADED);
                    okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    okIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    okIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);

                    broadcastManager.sendBroadcast(okIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source while the expansion is being built.
                Playlist unexpanded = currentPlaylist;
                String currentPlaylistId = null;
                Playlist expanded = null;
                if (unexpanded != null)
                {
                    currentPlaylistId = unexpanded.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of the four ids must name a string-array resource, since getStringArray
                // throws Resources.NotFoundException for 0 or an unknown id.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still reads the flag, because "".equals(null) is false; in that
                // case savePlaylist later rejects it and ends in ERROR_SAVING after the expanded
                // broadcast.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                }

                // The instance-wide flag is checked once before building; a cancel during the
                // build is caught through the expander's own flag afterward.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                }
                else if (unexpanded != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before the build, so onStartCommand or onDestroy can
                        // cancel it while tracks are being added.
                        expander = new Playlist.PlaylistBuilder(
                                unexpanded.id,
                                unexpanded.title);
                        if (expander != null)
                        {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Metadata is copied from the unexpanded playlist; only the tracks
                            // come from the resources.
                            expander.description = unexpanded.description;
                            expander.imageUrl = unexpanded.imageUrl;
                            expander.author = unexpanded.author;
                            expander.category = unexpanded.category;
                            expanded = expander
                                    .addTracks(files, titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }

                if ((expander != null && expander
                        .isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // EXPANDED is persisted and AudioService is notified before the broadcast below is
                // sent.
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expanded != null)
                {
                    Intent okIntent = new Intent();
                    okIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist before broadcasting, so receivers that read
                    // getCurrentPlaylist get the expanded one.
                    currentPlaylist = expanded;
                    okIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            expanded.id);

                    broadcastManager.sendBroadcast(okIntent);
                }

                // Runs on the same worker thread after the expanded broadcast, so receivers see
                // EXPANDED first and the status then moves on to SAVING and SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, filename);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid; a null currentPlaylist
                // or missing filename instead leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do in onHandleIntent(), 
                // that's handled in onStartCommand()
            }
        }
    }

}

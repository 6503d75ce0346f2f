/*
 * Runs playlist work on the IntentService worker thread, where each queued intent is dispatched by
 * its action to load a saved playlist from a file, expand the current playlist with tracks listed
 * in string-array resources, or save the current playlist. Results go out as local broadcasts.
 * Each phase is recorded as a status held both in a volatile field and in a private
 * SharedPreferences file, so other components can poll it through the static is… helpers. The
 * loaded or expanded playlist sits in a static field shared across the process, and later expand
 * and save requests read it, so a load or expand must come first. A cancel intent is caught in
 * onStartCommand and flags the active loader or builder.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists.
 */
public class Radio69008_PlaylistManager extends IntentService {
    /**
     * Prefix for every action, broadcast and extra key below, and for the name of the status
     * preferences file.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev396765.app378077";

    // Action prefix getters
    public static String getActionPrefix() {
        // PACKAGE_NAME is a compile-time constant, so this method returns the full prefix even
        // when the static initializers below call it.
        return PACKAGE_NAME + ".Radio69008.PlaylistManager.";
    }

    /**
     * Extra keys use a shorter prefix than actions, without the Radio69008 segment.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    // Intent actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent result broadcasts
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Parameters of ACTION_LOAD
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * If the extra is absent, onHandleIntent defaults it to one day; zero or a negative value
     * turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Parameters of ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Parameter of ACTION_SAVE (just reuses EXTRA_FILENAME)

    // Result extras
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Carried on NOT_LOADED and ERROR broadcasts so receivers can tell which status caused the
     * outcome.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // "Sticky" status information. The PlaylistManager keeps the status in a field
    // and also writes it to a SharedPreferences file, so that other application components can see
    // what the service is doing without having to create a different component-service communication channel.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when the key has never been written; a stored value must be an exact
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in setStatus, or readers will always see
        // UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(PACKAGE_NAME + ".Radio69008.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the in-memory field and then commits synchronously, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + ".Radio69008.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Intent status methods intended for use by other application components,
    // to enquire about the current status of the Service.

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, not the field, so callers need only a context
        // and no reference to the running service.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio69008_PlaylistManager() {
        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Radio69008_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        // Set before any intent is handled, so every broadcast path in onHandleIntent and its
        // helpers can use it.
        super.onCreate();

        // Get a local broadcast manager to send our results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there is an active playlist loader or expander, we need to cancel it when the service stops.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Skipped while the status is SAVING, when playlistLoader holds the saver that
            // savePlaylist created rather than a loader.
            playlistLoader.state = LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // The currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Shared by every instance in the process: load and expand replace it on success, and expand
     * and save read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Set once a cancel request has been received.
    private volatile boolean cancelled;

    // Simple Playlist utilities

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; a max age of zero makes loadPlaylist accept the saved
        // file whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio69008_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Playlist loader
    private volatile PlaylistLoader playlistLoader;

    /**
     * Returns null when the load is cancelled or fails, when the file is stale or missing, or on
     * an I/O error. The stale, missing and I/O cases set their own status. The cancelled and
     * failed cases leave the status at LOADING for onHandleIntent to act on.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the
                // request; for example, now 10,000 and timestamp 9,000 give an age of 1,000, which
                // is stale when the limit is 500.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If we were cancelled, return null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return result;
                }
                long age = now - playlistLoader.timestamp;
                // A negative age, meaning a timestamp later than now, is also treated as stale
                // when a limit is set.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The playlist is read only after the cancel, failure and age checks pass, and
                // AudioService is told only about a fresh result.
                result = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException ex) {
                // If the file is not found, there isn't a saved copy of the playlist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // Playlist expander
    private volatile PlaylistBuilder playlistExpander;

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this for one intent at a time on its worker thread, so load, expand
        // and save never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected before any file access, and the error
                // broadcast carries the ERROR_LOADING status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived during the load takes precedence, even if a playlist was
                // read, so currentPlaylist is left unchanged.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load, so a failed load
                        // keeps the previous playlist available for expand and save.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported failure.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so the rest of this branch works on one object
                // even if another component calls setCurrentPlaylist.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that is not empty; a null
                // filename passes this test and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel received before the builder exists ends the request here and reports
                // the base playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (playlistExpander != null) {
                            // The four arrays come from the resource ids in the intent and are
                            // handed together to addTracks.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder takes its id and title from the constructor; these lines
                            // copy the remaining base metadata, so the expanded playlist keeps the
                            // base folder, track type, description and flags.
                            playlistExpander.folder = basePlaylist.folder;
                            playlistExpander.trackType = basePlaylist.trackType;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.flags = basePlaylist.flags;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that reached the builder while tracks were being added or the
                // playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // Order matters: the status becomes EXPANDED, AudioService is notified and the
                    // broadcast is sent before any save, after which the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the AudioService know which playlist was expanded.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Save the playlist after expanding it only if it was requested in the Intent's parameters.
                    // Otherwise, just keep the expanded playlist in memory.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand, as soon as the intent arrives.
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before IntentService queues it, so a
     * cancel reaches a load or build already running on the worker. The cancel intent is still
     * passed on to super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * playlistLoader with a saver for the playlist, which is why onDestroy checks for the SAVING
     * status before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}

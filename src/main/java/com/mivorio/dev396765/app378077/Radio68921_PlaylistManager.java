/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a status with setStatus, which
 * keeps it in a field and commits it to shared preferences, so getStatus and its wrappers can read
 * the last state from any context. Loading reads a file through a PlaylistLoader and keeps the
 * result in the static currentPlaylist. Expanding rebuilds that playlist from four string-array
 * resources and can save it afterwards. Cancel requests are caught in onStartCommand, outside the
 * worker queue, and set flags that the running request checks.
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

public class Radio68921_PlaylistManager extends IntentService {

    public static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
    /**
     * ACTION_PREFIX is a constant expression, so getActionPrefix() already returns it while the
     * action constants below are being initialised.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68921.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Drops the trailing dot, so the preferences file is named
     * "com.mivorio.dev396765.app378077.Radio68921.PlaylistManager".
     */
    public static final String SHARED_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String SP_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch, and there only when the file name extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * An {@link Intent} action.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * An {@link Intent} action.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * An {@link Intent} action.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * An {@link Intent} action.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * A local broadcast {@link Intent} action.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * A local broadcast {@link Intent} action.
     */
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * A local broadcast {@link Intent} action.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives one service instance. It is replaced after a successful load or
     * expand, and it is what expand and save operate on.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast in this class goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader serves both loading and saving. onStartCommand and onDestroy cancel it from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Only ever set to true in this class, so once a cancel arrives it stays set for this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Creates a playlist loading intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio68921_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist and overrides the one-day
        // default used in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only if loading succeeds and the age check passes. Otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or it leaves LOADING in place if the
     * loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long loadStartTstamp = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age is the load start time minus the file's timestamp. With a max age of
                    // 86400000 and a timestamp 90000000 ms before the start, the age exceeds the
                    // limit and the status becomes STALE.
                    final long loadedAgeMilliSecs = loadStartTstamp - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any file. Otherwise a negative age, meaning a
                    // timestamp later than the start, also counts as stale.
                    if (maxAgeMilliSecs <= 0 || (loadedAgeMilliSecs >= 0 && loadedAgeMilliSecs <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the last status of the playlist manager. Does not imply that the playlist is currently loading, saving or expanding.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS)) {
            // valueOf throws if the stored text is not a PlaylistStatus constant name. setStatus
            // only ever writes name().
            status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience wrapper.
     *
     * @return {@code true} if playlist is expanding, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience wrapper.
     *
     * @return {@code true} if playlist is loading or expanding, {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience wrapper.
     *
     * @return {@code true} if playlist is saving or expanding, {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio68921_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super(Radio68921_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader running, and only a load is cancelled. A pending or
        // running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // Cancellation is done by setting the loader's state field directly; the loader
                // then reports isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                final Playlist playlist;
                // A null or empty name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // A cancel from onStartCommand can arrive while loadPlaylist runs, so the
                    // service flag and both helpers are checked only after it returns.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // Null here means the file was stale, missing or unreadable, or the loader
                    // failed. The status name in the broadcast lets receivers tell these cases
                    // apart.
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the whole expansion works on the same playlist
                // even if setCurrentPlaylist is called meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // Resource ids default to 0 when absent, and each is resolved with
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // The service flag is checked once before building. The builder's own flag is
                    // checked after building at the next cancellation check.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (playlistBuilder != null) {
                                final String[] resolvedFileNames = res.getStringArray(filesResId);
                                final String[] resolvedTitles = res.getStringArray(titlesResId);
                                final String[] resolvedDescriptions = res.getStringArray(descriptionsResId);
                                final String[] resolvedTrackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                // Attributes, options and extras come from the source playlist,
                                // and only the tracks come from resources.
                                builder.attributes = playlistToExpand.attributes;
                                builder.options = playlistToExpand.options;
                                builder.extras = playlistToExpand.extras;
                                // The four arrays are passed in file, title, description,
                                // track-type order.
                                expandedPlaylist = builder.addTracks(
                                        resolvedFileNames, resolvedTitles, resolvedDescriptions, resolvedTrackTypes
                                ).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, for the same reason as in the load branch.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs on the same worker thread. A successful save sends
                        // PLAYLIST_SAVED after PLAYLIST_EXPANDED and moves the status from
                        // EXPANDED to SAVING to SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this request is handled.
                final Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Reports ERROR_SAVING without touching the file for a null playlist or a null or empty name.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader. This is the object onDestroy leaves running while the status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader != null) {
            try {
                // Only IOException is caught here.
                playlistLoader.save(this, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);

            // notify listeners that the playlist has been saved
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The field is updated first, then commit writes synchronously, so getStatus called from
     * another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                editor.commit(); // save immediately
            }
        }
    }

    /**
     * The status extra comes from the field, which is why each caller runs setStatus just before
     * this. File name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf() with no start id stops the service whatever is still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}

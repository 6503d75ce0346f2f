/*
 * An Android IntentService that loads, expands and saves playlists on its single worker thread and
 * reports each outcome through local broadcasts. LOAD reads a stored playlist, EXPAND rebuilds the
 * current playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. These steps share the static currentPlaylist, which LOAD and EXPAND set and SAVE reads.
 * Every status change is also written to private SharedPreferences, so other components can poll
 * it through the static isLoading-style helpers. CANCEL is handled in onStartCommand on the main
 * thread, which flags and cancels whatever loader or builder the worker is using.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio193856_PlaylistManager extends IntentService {
    //intent actions, broadcasts and extras:
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

    //preferences holding the last status:
    private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager";
    private static final String LAST_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcasts put its name in EXTRA_STATUS. It is volatile
     * because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, always to true, so after a CANCEL every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a single service instance and is reachable from callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The ACTION_ and BROADCAST_ constants all begin with this string; the EXTRA_ constants use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio193856.PlaylistManager.";
    }

    public Radio193856_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio193856_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is under way, so a
        // save in progress is left to finish while loads are stopped.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isPending()) || (playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    //creates load intent:
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio193856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //loads playlist:
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled()) {
                    return playlist;
                }

                if (playlistStore.hasFailed()) {
                    return playlist;
                }

                long age = currentTimeMillis - playlistStore.timestamp;
                // A maxAgeMillis of 0 or less skips the check. With the default one-day limit, a
                // file saved two hours earlier has age 7,200,000, which is within 86,400,000, so
                // the status is FRESH. A timestamp in the future gives a negative age, which is
                // STALE.
                if ((maxAgeMillis <= 0L) || ((age >= 0) && (age <= maxAgeMillis))) {
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before any broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit defaults to one day. createLoadIntent always
                // puts 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Also checks the expander left by an earlier EXPAND, so a cancellation that
                // reached the builder still stops this load.
                if (
                        (cancelled)
                        || (
                                (playlistStore != null)
                                && (playlistStore.isCancelled())
                        )
                        || (
                                (playlistExpander != null)
                                && (playlistExpander.isCancelled())
                        )
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The receiver sees the last status set, for example NOT_FOUND or STALE, which
                // tells it why nothing was loaded.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                //broadcast loaded playlist:
                if (playlist != null) {
                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only the id goes into the broadcast. The playlist itself is published
                    // through the static field before sending, so receivers can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                //prepare necessary variables:
                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                // A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change which playlist this expansion builds on.
                Playlist currentPlaylist = Radio193856_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                    return;
                }
                playlistId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a filename that is not empty.
                boolean saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Resources resources = null;

                //check and fill variables:
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The builder keeps the current playlist's id and title and adds tracks
                        // from four parallel string arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    //broadcast expanded playlist:
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static current playlist, so a later
                        // SAVE writes the expanded version.
                        Radio193856_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static currentPlaylist holds at this moment; savePlaylist
                // reports ERROR_SAVING if that is null.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //no operation
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a component that calls getStoredStatus right after sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor sped = sp.edit();
            if (sped != null) {
                sped.putString(LAST_STATUS, newStatus.name());
                sped.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf parses the name that setStatus wrote
     * with name().
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(LAST_STATUS)) {
                returnValue = PlaylistStatus.valueOf(sp.getString(LAST_STATUS,PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnValue;
    }


    /**
     * Filename and playlist id are optional extras, added only when not null; the status name is
     * always included.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (
                (playlist == null)
                || (filename == null)
                || ("".equals(filename))
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Making the saver the current playlistStore means a CANCEL reaches it, while onDestroy
        // skips it because the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            //broadcast saved playlist:
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here, so callers treat both steps as a single busy state.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

}

/*
 * Handles playlist work on the IntentService worker thread. onHandleIntent dispatches LOAD, EXPAND
 * and SAVE by action string. onStartCommand catches CANCEL on the main thread before the intent is
 * queued, so a cancel reaches work that is already running. Each stage is recorded by setStatus,
 * which the static helpers read back from shared preferences. EXPAND and SAVE act on the static
 * loadedPlaylist, which holds the result of the last successful LOAD or EXPAND, so LOAD must come
 * first.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 * <p/>
 * A playlist is loaded from a file with an ACTION_LOAD intent, expanded with tracks from
 * string array resources with an ACTION_EXPAND intent, and written to a file with an
 * ACTION_SAVE intent. An ACTION_CANCEL intent stops the running operation.
 * <p/>
 * Results are reported through local broadcasts, and the current status is kept in
 * shared preferences so it can be read with the static helper methods.
 */
public class Radio68947_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError copies its current name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The expander and loader are replaced for each operation, and onStartCommand and onDestroy
     * reach them from the main thread to cancel what the worker is doing.
     */
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance, and EXPAND
     * and SAVE operate on it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL intent and reset nowhere in this class, so LOAD or EXPAND intents
     * handled later by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Radio68947_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio68947_PlaylistManager");
    }

    /**
     * Get the prefix for all actions received by the service
     *
     * @return the prefix for all actions received by the service
     */
    public static String getActionPrefix() {
        // The trailing dot lets action names append directly, e.g.
        // "...PlaylistManager.action.LOAD", and the preferences file name is this string with that
        // dot removed.
        return "com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.";
    }

    /**
     * Create an Intent to execute the "Load Playlist" action
     *
     * @param context  The app context
     * @param filename The filename of the file to load
     * @return an Intent to execute the "Load Playlist" action
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means the intent starts only this service class.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio68947_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Read the current status of the Playlist Manager
     *
     * @param context The app's application or base context
     * @return the current status of the playlist manager
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // lastIndexOf finds the trailing dot, giving the file name
        // "com.mivorio.dev396765.app378077.Radio68947.PlaylistManager"; setStatus uses the same
        // expression, which is what lets the two share the STATUS entry.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name; a missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Static method to check if the Playlist Manager is loading a playlist
     *
     * @param context The application or base context
     * @return true if the playlist manager is currently loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts, so this stays true from the start of a LOAD through an EXPAND,
        // but not during SAVING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * If the Playlist Manager has already loaded a playlist, return it
     *
     * @return the Playlist previously loaded by the Playlist Manager
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the writer created by savePlaylist, so its state is
        // left alone rather than marked cancelled mid-write.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander is cancelled through its cancel method.
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        // Called last, so the cancel flags are set before the IntentService base shuts down its
        // worker.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread when the intent arrives rather than when the worker reaches
            // it, so a LOAD or EXPAND still inside onHandleIntent sees the cancel.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even with intents still queued,
                // and onDestroy then cancels anything pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the base class and queued, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Intent broadcastIntent;
                // The caller wants to load the playlist (threaded operation)
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86400000 ms (24 hours); createLoadIntent always sets 0,
                // which skips the age check.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // The status is set before broadcastError so the broadcast carries ERROR_LOADING,
                // and a null filename is simply left out of it.
                if (filename == null || "".equals(filename)) {
                    // Error loading playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is seen from three sources: the CANCEL flag, a cancelled loader, or
                // an expander cancelled during an earlier EXPAND in this instance.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // Not cancelled; report whether the playlist was loaded
                    if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported failure or
                        // cancellation without throwing.
                        broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver calling getLoadedPlaylist
                            // sees the new playlist; FRESH was already set inside loadPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // The caller wants to expand the previously loaded playlist (threaded operation)
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so the rest of this branch works on one reference
                // even if setLoadedPlaylist runs meanwhile.
                playlist = loadedPlaylist;

                if (playlist != null) {
                    Intent broadcastIntent;
                    final String playlistId = playlist == null ? null : playlist.id;
                    // Each id defaults to 0 and must name a string array resource; getStringArray
                    // throws Resources.NotFoundException otherwise, and this branch does not catch
                    // it.
                    int stringsFilesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                    int stringsTitlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int stringsDescriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int stringsTrackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when filename is not "", so "" gives false; a
                    // null filename still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // This flag is checked once before building, and a cancel that arrives later
                    // is seen through playlistExpander.isCancelled() below.
                    if (cancelled) {
                        // Cancel was requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the loaded playlist's id and title, and its
                            // description, image, author and category are copied before the tracks
                            // are added.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(stringsFilesResId);
                                String[] titles = resources.getStringArray(stringsTitlesResId);
                                String[] descriptions = resources.getStringArray(stringsDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(stringsTrackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and the built playlist replaces the
                                // local reference.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A builder cancelled from the main thread reports CANCELLED_EXPANDING even if
                    // build returned a playlist, and that result is not stored.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Expanding playlist succeeded
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before any save.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread right after expanding,
                            // moving the status from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Expanding playlist failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // This error broadcast carries only the status, with no filename or playlist
                    // id.
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the loaded playlist to a file
                Playlist playlist = loadedPlaylist;

                String destFilename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                // A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, destFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing -- stopping service is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // This replaces any earlier loader, so a cancel from onStartCommand or onDestroy targets
        // the current load.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            // Load the playlist file
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long nowtime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = nowtime - playlistLoader.timestamp;

                    // A max age of 0 skips the check. With 86400000, a timestamp 1000 ms in the
                    // future gives age -1000 and STALE, and an age of 90000000 is also STALE; the
                    // null return makes onHandleIntent send PLAYLIST_NOT_LOADED.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // The playlist object is too new or too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is read only after the age check passes.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String destFilename) {
        // It starts true so that invalid arguments skip the save and fall through to the
        // ERROR_SAVING branch below.
        boolean error = true;

        if (playlist != null && destFilename != null && !"".equals(destFilename)) {
            // Save our playlist data (threaded operation)
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces playlistLoader, and onDestroy sees status SAVING and leaves it
            // alone.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, destFilename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            if (!error) {
                // SAVED is recorded before the PLAYLIST_SAVED broadcast, so a receiver reading the
                // status sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", destFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFilename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // This is the same file name that readStatus opens.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in any
                // component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current status field, so each caller sets the status first.
        broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

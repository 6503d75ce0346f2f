/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports their outcomes as local broadcasts. Progress is kept as a PlaylistStatus in a field
 * and also committed to a private SharedPreferences file, so the static readStatus helpers can
 * query it from anywhere. A successful load or expand replaces the static loadedPlaylist, which is
 * the input for later EXPAND and SAVE requests. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after its load or expand step.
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
 * An {@link IntentService} subclass for handling load, expand, and save requests asynchronously
 * in a background thread, as well as cancel requests to halt them. Results are sent back as local
 * broadcasts.
 */
public class Radio68953_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand and is read by getLoadedPlaylist, EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread;
     * broadcastError copies it into the STATUS extra, so setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread and never cleared here, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so the main thread sees the loader or expander the worker is currently using when
     * it has to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio68953_PlaylistManager() {
        super("Radio68953_PlaylistManager");
    }

    /**
     * Ends with a dot, so "action.X" and "broadcast.X" can be appended directly; the preferences
     * file name is this prefix with the final dot removed.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077" + ".Radio68953.PlaylistManager.";
    }
    /**
     * Sends a max age of 0, which turns off the freshness check in loadPlaylist; without this
     * extra the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio68953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }
    /**
     * These helpers read the committed status, not the field, so they work without a service
     * instance; the stored value stays after the service stops, so a finished expand reads
     * EXPANDED, not EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @SuppressWarnings({"ResourceType"})
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when setStatus has never written the key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before the first onHandleIntent call, which broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because a request waiting in the
            // IntentService queue would only run after the current work had finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop whatever else is queued,
                // and onDestroy then cancels the loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so that a file write can finish while the
        // service shuts down; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @SuppressWarnings({"ResourceType"})
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                // The default is 24*60*60*1000 = 86,400,000 ms, one day, but createLoadIntent
                // always sends 0.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // 0 is a special value meaning ignore the age
                // A missing or empty filename ends the request with ERROR_LOADING and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel that arrived while loading discards the result even if the load
                    // itself succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                //when not cancelled or blocked by loader.isCancelled()
                                //broadcast back that the loading process is complete

                                Intent localIntent = new Intent();
                                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so receivers that call
                                // getLoadedPlaylist get the new playlist; the status stays FRESH
                                // from loadPlaylist.
                                loadedPlaylist = playlist;
                                localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                                localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // The STATUS extra tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                            // a failure.
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Copied to a local once, so if the static field changes during expansion this run
                // keeps using the same base.
                Playlist base = loadedPlaylist;
                if (base != null) {
                    String basePlaylistId = base.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                    // A null filename with the flag set still gives save = true, because
                    // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives before expansion starts is reported without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        if (base != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the base id and title and copies the
                                // repeat mode, shuffle mode, current index and position, so
                                // playback state carries over to the expanded playlist.
                                expander = new Playlist.PlaylistBuilder(base.id, base.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.repeatMode = base.repeatMode;
                                    expander.currentIndex = base.currentIndex;
                                    expander.shuffleMode = base.shuffleMode;
                                    expander.currentPosition = base.currentPosition;
                                    playlist = expander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel during building discards a playlist
                    // even if build() returned one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before loadedPlaylist is replaced and before the
                        // broadcast; an optional save follows afterwards and moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        Playlist expandedPlaylist = playlist;
                        //broadcast back that the expanding process is complete unless cancelled or blocked by expander.isCancelled()
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        playlist = expandedPlaylist;
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example because getResources()
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this request is dequeued; null leads to
                // ERROR_SAVING.
                playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        } else {
            try {
                Context context = this;
                // The start time is taken before the load. For example, start 1,000,000 and
                // timestamp 900,000 give an age of 100,000 ms, which is within one day, so the
                // playlist counts as FRESH.
                long startTimeMillisecs = System.currentTimeMillis();
                loader.load(context, filename);
                // Returns null with the status still LOADING; onHandleIntent tells a cancel apart
                // from a failure by asking the loader again.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long saveAgeMillisecs = startTimeMillisecs - loader.timestamp;
                // A max age of 0 or less accepts any age, while a negative age (a saved timestamp
                // later than the start) counts as STALE.
                if (maxAgeMillisecs <= 0 || (saveAgeMillisecs >= 0 &&
                        saveAgeMillisecs <= maxAgeMillisecs)) {
                    Playlist basePlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks whether a cancel
                    // arrived.
                    AudioService.onPlaylistLoaded(basePlaylist);
                    return basePlaylist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
    }

    @SuppressWarnings({"ResourceType"})
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader field is replaced, so that onDestroy leaves this
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                Context context = this;
                loader.save(context, filename);
                setStatus(PlaylistStatus.SAVED);
                //broadcast back that the saving process is complete
                Intent localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus on another thread sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that was current when the error was reported; filename and playlist
        // id are added only when they are not null.
        localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}

/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a file,
 * EXPAND builds a playlist from a stored template plus resource arrays, and SAVE writes a playlist
 * out. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through the static readStatus helpers. A successful LOAD or EXPAND
 * stores its result in the static loadedPlaylist, which later EXPAND and SAVE intents read, so
 * those need a prior LOAD or a setLoadedPlaylist call. Outcomes go out as local broadcasts, and
 * CANCEL is handled on the main thread by flagging the current loader and builder, which the
 * worker then checks.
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

public class Radio193866_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus has to run before either one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * below.
     */
    private static Playlist loadedPlaylist;

    public Radio193866_PlaylistManager() {
        super("Radio193866_PlaylistManager");
    }

    /**
     * Every action and broadcast name here is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf would throw on a string that is
     * not a constant name, but setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev396765.app378077.Radio193866.PlaylistManager", MODE_PRIVATE);
        final String KEY_STATUS = "STATUS";
        if (sp != null && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * falls back to the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getActionPrefix()
                + "action.LOAD", null, context,
                Radio193866_PlaylistManager.class);
        result.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        long maxAge = 0;
        result.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here on the main thread, because onHandleIntent processes queued intents one
            // at a time and would only reach a CANCEL after the running load or expand had
            // finished.
            if ((getActionPrefix() + "action.CANCEL")
                    .equals(intent.getAction())) {
                    cancelled = true;
                    if (this.loader != null) {
                        // Marks the loader cancelled so its isCancelled() reports true when the
                        // worker checks it after load returns.
                        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                    if (this.builder != null) {
                        this.builder.cancel();
                    }
                    stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD")
                    .equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent
                        .getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24 * 60 * 60 * 1000);
                // A null or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a successful read: even a non-null result is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                                (this.loader != null && this.loader.isCancelled()) ||
                            (this.builder != null && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent notify = new Intent();
                                notify.setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_LOADED");
                                notify.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLoadedPlaylist already gets the new playlist.
                                loadedPlaylist = loaded;
                                notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                                        filename);
                                notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID",
                                        loaded.id);
                                broadcastManager.sendBroadcast(notify);
                            }

                        } else {
                            // Notify that the playlist could not be loaded.
                            Intent notify = new Intent();
                            notify.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported a failure
                            // without throwing.
                            notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS",
                                    status.name());
                            notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager.sendBroadcast(notify);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix()
                    + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once from the static field, so a LOAD finishing elsewhere does not change
                // the template during this expansion.
                Playlist template = loadedPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (template != null) {
                    playlistId = template.id;
                    // Expand
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                            .getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename also passes this test, so saving may still be requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (cancelled) {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, template.id);
                         return;
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the PlaylistBuilder.
                            this.builder = new Playlist.PlaylistBuilder(template.id,
                                    template.title);
                            if (this.builder != null) {
                                // Load up the resource value arrays.
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The id and title come in through the constructor; these lines
                                // copy the remaining template metadata unchanged.
                                builder.author = template.author;
                                builder.description = template.description;
                                builder.imageUrl = template.imageUrl;
                                builder.link = template.link;

                                // Add the tracks.
                                newPlaylist = builder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during addTracks or build discards the result, even if
                    // build returned a playlist.
                    if (this.builder != null) {
                        if (this.builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before loadedPlaylist is replaced and
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent notify = new Intent();
                            notify.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the template means a later SAVE or EXPAND works on the
                            // expanded playlist.
                            loadedPlaylist = newPlaylist;
                            notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(notify);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves on through SAVING
                        // to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Template not loaded.
                    // With no template there is no id to report, so the error broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE")
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent
                        .getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                // Ignore - processed in onStartCommand().
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a pending or running load
        // is marked cancelled. The builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Load a playlist from a specified file if possible.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load the new playlist file.
        Playlist result = null;
        // A fresh loader for each load, kept in the field so CANCEL and onDestroy target the
        // current one.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return result;
        }
        try {
            // Taken before the load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load leaves the status unchanged.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = now - this.loader.timestamp;
                // Example: with a limit of 86,400,000 ms and a timestamp 2 hours old, age =
                // 7,200,000 and the file is FRESH; a timestamp in the future makes age negative
                // and the file STALE, unless maxAgeMillis <= 0, which accepts any age.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Inform AudioService of the new playlist.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // A stale file is not read, so the method returns null and onHandleIntent
                    // reports PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Caught before IOException because FileNotFoundException is a subclass; in the other
            // order this branch could not be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // Covers both a missing playlist and a missing or empty filename with a single
        // ERROR_SAVING result.
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so from here on CANCEL and onDestroy act on this saving
            // loader.
            this.loader = new Playlist.PlaylistLoader(toSave);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // Reached only if save returned without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent notify = new Intent();
                notify.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_SAVED");
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notify);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences sp = this.getSharedPreferences(
                "com.mivorio.dev396765.app378077.Radio193866.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                String KEY_STATUS = "STATUS";
                editor.putString(KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Report the error that status indicates.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra comes from the field, which is why every caller calls setStatus first;
        // the filename and id are added only when they are non-null.
        Intent notify = new Intent();
        notify.setAction(getActionPrefix()
                + "broadcast.ERROR");
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notify.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(notify);
    }

}

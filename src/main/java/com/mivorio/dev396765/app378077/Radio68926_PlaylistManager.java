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
 * Each request runs in turn on one worker thread, while onStartCommand and onDestroy run on the
 * main thread. That is why the fields shared between them are volatile.
 */
public class Radio68926_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts
    private static final String PREFIX = "com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.";

    // Use this to load the given playlist
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    // Use this to cancel whatever's happening with the playlist (loading or expanding)
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Use this to expand the base track list and create the playlist (from resource IDs passed via extras)
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    // Use this to save a playlist
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    // Broadcast indicating that a playlist has been loaded
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    // Broadcast indicating that a playlist couldn't be loaded
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast indicating that a playlist has been expanded
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast indicating that a playlist was saved
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    // Broadcast to indicate that there was an error interacting with the playlist
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    
    // Extras to use for various values
    // Name of the file to load or save
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    // Maximum age (in milliseconds) of a loaded playlist
    // Only checked if greater than 0
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Volatile, in order to be able to cancel whatever's happening with the playlist.
    private volatile Playlist.PlaylistLoader loader;   // Used if loading or saving a playlist
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy, so a cancel can reach
     * the running loader or builder.
     */
    private volatile Playlist.PlaylistBuilder expander;// Used if expanding a playlist

    // Volatile: set when a cancel request comes in
    private volatile boolean cancelled;
    
    // Status of the manager (loading, expanding, etc.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Manager for broadcasts (local only, within application)
    private LocalBroadcastManager broadcastManager;
    
    // See if we're currently expanding the playlist
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    // See if we're currently loading the playlist
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus s = getStatus(cw);
        // EXPANDING counts as loading too, so callers treat an expand like a load still in
        // progress.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    // See if we're currently saving the playlist
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus s = getStatus(cw);
        // EXPANDING also counts as saving, since an expand request may end by saving the result.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    // Get the current status of the manager
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is always written by setStatus from status.name(), so valueOf gets
            // back the same constant. The preferences file name must match the one in setStatus.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // The last playlist loaded or expanded.
    private static Playlist loadedPlaylist;
    /**
     * Static, so the playlist outlives this service instance and a later expand or save request
     * can use it.
     */
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }
    // Set the current playlist (so we can easily get it for, e.g., saving it later)
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Returns an intent that - when started - will load the given file.
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,null,context,Radio68926_PlaylistManager.class);
        // Put the filename in the Intent
        intent.putExtra(EXTRA_FILENAME, filename);
        // Maximum age of a playlist, in milliseconds; 0 means no maximum.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    
    public Radio68926_PlaylistManager() {
        super("Radio68926_PlaylistManager");
    }
    // Loads the given file, if modified within the passed period.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Initialize a loader (to be able to interrupt it if necessary)
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time loading started, to compare with the playlist's timestamp
                final long timeSysLoad = System.currentTimeMillis();
                // Throws an IOException or FileNotFoundException if it can't be loaded
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, the status stays LOADING
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check that the loaded file isn't too old (only if a maximum age is given)
                    long playlistAge = (timeSysLoad - loader.timestamp);
                    // A negative age means the timestamp is later than the load time; with a
                    // maximum set, that also counts as stale.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // Loaded fine, but too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Still valid: get the loaded playlist
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent caches it
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Might return null if failed to load (not found or outdated)
        return result;
    }
    
    // Saves the given playlist, if possible.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel request can also reach a save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                boolean saved = false;
                try {
                    // Will throw an IOException if it couldn't write
                    this.loader.save(this, filename);
                    // Reached only if save() returned without throwing.
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    // Saved fine
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast success
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    // Couldn't save
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        } else {
            // Error saving otherwise
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }
    
    /**
     * The field feeds the STATUS extra of broadcasts. commit() writes synchronously, so getStatus
     * in other components sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    // When the service is stopped, cancel the loader and the expander.
    @Override
    public void onDestroy() {
        // If the playlist was being loaded, cancel, except while the playlist is being saved
        if (status != PlaylistStatus.SAVING && this.loader != null && (loader.isPending() || loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // If the playlist was being expanded, cancel
        if (this.expander != null && (expander.isPending() || expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Stop here if cancelled in the meantime
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (playlist != null) {
                            // Cache the playlist and broadcast that it was loaded
                            final Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cached before broadcasting, so receivers calling getPlaylist() get
                            // this playlist.
                            loadedPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            // Couldn't load the specified playlist (or it's outdated)
                            final Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here was set by loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING after a failure without an
                            // exception.
                            result.putExtra(EXTRA_STATUS, this.status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    // Error if an empty filename is passed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the last loaded playlist into a new playlist
                final Playlist baseList = Radio68926_PlaylistManager.loadedPlaylist;
                Playlist resultList = null;
                String expandedId = null;
                boolean save = false;
                if (baseList != null) {
                    // Cache this value for later success/error checking
                    expandedId = baseList.id;
                    
                    // All four resource IDs must be passed; getStringArray throws
                    // Resources.NotFoundException for the default ID of 0.
                    final int filesId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descsId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int typesId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

                    // A null filename still lets save become true; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Only save after expanding if save requested AND filename not empty
                    save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    
                    // A cancel already received stops the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,baseList.id);
                        return;
                    } else {
                        // The base playlist itself is valid: create extended one
                        // * Get the resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Expand the base resource list
                            expander = new Playlist.PlaylistBuilder(baseList.id, baseList.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descsId);
                                String[] itemTypes = resources.getStringArray(typesId);
                                // Copy the base list's settings
                                expander.title = baseList.title;
                                resultList = expander.addTracks(files, titles, descriptions, itemTypes).build();
                            }
                        }
                    }
                } else {
                    // No playlist loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    // Returns here so the checks below do not send a second error broadcast.
                    return;
                }
                // Cancellation is checked before success, so a cancelled expand reports
                // CANCELLED_EXPANDING even if build() returned a list.
                if (this.expander != null && this.expander.isCancelled()) {
                    // Cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,expandedId);
                } else if (resultList != null) {
                    // Successful expanding
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded list, which also goes to
                    // loadedPlaylist and the broadcast.
                    AudioService.onPlaylistExpanded(resultList);
                    if (resultList != null) {
                        final Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the cached playlist, so a later ACTION_SAVE writes the expanded
                        // list.
                        loadedPlaylist = resultList;
                        result.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", resultList.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // If saving after expanding, continue attempting to do so here
                    if (save) {
                        // Same extra as read above, so this saves to the filename that set the
                        // save flag.
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(resultList,filename);
                    }
                } else {
                    // Error expanding otherwise
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,expandedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its inputs pass the checks.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist synchronously, passing the given filename
                final Playlist playlist = Radio68926_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    // Called for each request; a cancel request takes effect right away
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the request arrives, so a cancel acts on work
        // already running. The intent still goes to super, and onHandleIntent does nothing with
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is always included; the filename and playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            result.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        this.broadcastManager.sendBroadcast(result);
    }
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    /**
     * The EXTRA_ keys use a different prefix without "Radio68926", so they do not start with this
     * one.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
}

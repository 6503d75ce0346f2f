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
 * This service is responsible for loading and saving a playlist, and for building
 * it from track definitions held in string-array resources.
 */
public class Radio68966_PlaylistManager extends IntentService {

    //// Inter-process communication

    /** Action-prefix for Intents sent to/from this Service */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.";

    /** Action-prefix for Intents sent by this Service */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /** Prefix of the keys of Intent extras */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.";

    /** Name of the SharedPreferences file holding the cached status */
    private static final String PREFS_NAME =
            "com.mivorio.dev396765.app378077.Radio68966.PlaylistManager";

    /** Preferences key name for cached status, one value of PlaylistStatus */
    private static final String STATUS_KEY = "STATUS";

    /**
     * intent-filter action-names, in response to which the service will: load a playlist
     * file from disk, expand a playlist definition from a resource array, save a playlist
     * to disk, or cancel the running operation. Apps should send these actions via
     * startService(Intent).
     */
    private static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";


    /**
     * broadcast actions sent in response to Intents from startService(): a playlist
     * has been loaded, built, or saved. Apps should register BroadcastReceivers,
     * using a LocalBroadcastManager instance, to receive the outcomes of their requests.
     */
    private static final String BROADCAST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR     = BROADCAST_PREFIX + "ERROR";


    /**
     * Keys for values passed as Intent extras when starting this Service... They are:
     *  FILENAME - filename of the playlist to load and (optionally) the filename under which
     *             to save it to disk on internal storage
     *  FILES_RES_ID et al - id's of String-Array resources used to expand a playlist definition
     *  SAVE_AFTER_EXPANDING - true = save the file to disk after it is expanded
     *  PLAYLIST_ID - id of the playlist being processed
     *  STATUS - name of the status of this Service
     *  MAX_AGE_MILLISECS - maximum age of a loaded playlist
     */
    private static final String EXTRA_PLAYLIST_ID  =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /** See above */
    private static final String EXTRA_FILENAME  =
            EXTRA_PREFIX + "FILENAME";

    /** See above */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /** See above */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** See above */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    /** See above */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    /** See above */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** See above */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** Whether to serialise a playlist to disk, after expanding it
     *  {@link Playlist} from tracks defined in string-array resources */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Maximum age of a loaded playlist when the Intent does not give one (one day) */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /** Lifecycle status of this Service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /** Responsible for expanding playlist definitions */
    private volatile Playlist.PlaylistBuilder expander;

    /** Responsible for loading and saving playlists */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**  Set to true when a cancel action is received */
    private volatile boolean cancelled;

    // Objects passed among the activities that use this Service

    /** The last successfully loaded or expanded playlist  */
    private static Playlist loadedPlaylist;

    // Static methods used to configure the Service, so get and set the status

    /**
     * Creates an Intent for loading a playlist from disk in this Service
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A maximum age of zero means the playlist is never considered stale
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio68966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // An explicit 0 here overrides DEFAULT_MAX_AGE_MILLISECS, which only applies when the
        // extra is absent.
        intent.putExtra(Radio68966_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Loads a playlist from the given internal-storage filename
     *
     * @param fileName The filename under which the playlist is saved within internal storage
     * @param maxAgeMillis The number of milliseconds from now before the playlist is considered
     *                     too old to use, set this to zero or a negative value to set no limit
     * @return A playlist or null if the file does not exist or on error
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Runs on the worker thread, and replaces fileLoader so that onStartCommand and onDestroy
        // can cancel this load.
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            PlaylistStatus errorStatus;
            try {

                // Time of the load, used to compute the age of the saved playlist
                final long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);

                // Stop if the loader was cancelled or failed
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Returns without calling setStatus, so the status stays whatever the caller
                    // last set.
                    return null;
                }

                // Staleness applies only when maxAgeMillis > 0. With one day (86400000) and a save
                // 90000000 ms ago, the age exceeds the limit and the playlist is STALE. A negative
                // age, meaning a save time later than now, also counts as stale.
                final long savedAt = fileLoader.timestamp;
                final long ageMillis = now - savedAt;
                final boolean playlistIsStale = (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis));
                if (playlistIsStale) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Load the playlist
                playlist = fileLoader.readPlaylist(this);

                // FRESH is stored before handing off, so AudioService and later getStatus callers
                // see the new state.
                setStatus(PlaylistStatus.FRESH);

                // Hand the playlist to AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // This catch must stay before IOException: FileNotFoundException is a subclass and
                // would otherwise be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        // This is null after any exception, a cancel, a failure or a stale file.
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so other components can query it without binding to the
     * service. Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This is static and shared by every instance, so it outlives the service. EXPAND and SAVE act
     * on whatever is held here.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Use this to load or expand the playlist by calling startService(Intent) with an
     * Intent whose action is the load or expand action. Outcomes are sent as local
     * broadcasts whose actions start with {@link #BROADCAST_PREFIX}.
     */
    public Radio68966_PlaylistManager() { super("Radio68966_PlaylistManager"); }

    /**
     * broadcaster must be set here, before any intent is handled, because every reply path uses
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread as each intent arrives. onHandleIntent handles intents one at a
     * time on a worker thread, so a cancel handled only there would wait until the running job
     * finished.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist from disk

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        Radio68966_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and sends no
                // NOT_LOADED reply.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a cancelled request reports an
                    // error even if a playlist was read.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {

                        if (playlist != null) {

                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static holder is set before the broadcast, so receivers can call
                            // getLoadedPlaylist from the reply.
                            loadedPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(reply);
                        }
                    } else {
                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart. After a loader failure or cancel it is still LOADING.
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on loadedPlaylist, so a playlist must be loaded or set with
                // setLoadedPlaylist beforehand.
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean doSave = false;

                // Expand the playlist from its string-array resources
                Playlist playlist = null;
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. Every one must be
                    // supplied, because getStringArray(0) throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            filesResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            titlesResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            descriptionsResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            trackTypesResId);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    doSave = (
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    // A cancel received before building skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if ( unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and name from the loaded playlist and copies
                            // its description, author, image and category, so only the tracks come
                            // from resources.
                            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);

                            if (expander != null) {

                                final String[] fileNames =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.category = unexpandedPlaylist.category;
                                playlist = expander.
                                        addTracks(fileNames, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Check for cancellations
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Process success and errors
                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the playlist to AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {

                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later EXPAND or SAVE
                        // acts on this result.
                        loadedPlaylist = playlist;
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(reply);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
                    // before SAVED or an error.
                    if (doSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static loadedPlaylist; the intent only supplies the filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * A null playlist, a null filename or an empty filename is reported as ERROR_SAVING without
     * touching disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning a new loader to fileLoader lets onDestroy see the save, and its SAVING
            // check keeps the save from being cancelled.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_SAVED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(reply);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The volatile field feeds the broadcasts. commit() writes synchronously, so getStatus in
     * other components sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {

        // Cancel a pending or running load, but never a save
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null && (
                fileLoader.isPending() ||
                        fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A build that is pending or running is cancelled when the service is destroyed, including
        // by stopSelf after a cancel.
        if (expander != null && (
                expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}

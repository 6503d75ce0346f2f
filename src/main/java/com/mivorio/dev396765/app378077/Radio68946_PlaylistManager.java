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
 * Runs load, expand and save requests one at a time on a worker thread. Cancellation arrives on
 * the main thread, so the state shared between the two threads is kept in volatile fields.
 */
public class Radio68946_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX =
        "com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.";
     
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev396765.app378077.PlaylistManager.extra.";

    /**
     * Name of the shared preferences used to store the playlist status.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev396765.app378077.Radio68946.PlaylistManager";
    
    /**
     * Intent action used to load a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Intent action used to cancel the current operation.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent action used to expand the current playlist. 
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Intent action used to save the current playlist. 
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * These results are sent only through LocalBroadcastManager, so receivers must register with
     * it in the same process.
     */
    static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String ACTION_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        
    static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    static final String ACTION_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    static final String ACTION_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extra name used to pass the name of the playlist file.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra name used to pass the playlist status when broadcasting errors.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Extra name used to pass the playlist ID when broadcasting the result of
     * a playlist operation.
     */
    static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Optional extra name that can be used to specify that we should save a
     * playlist after it's been expanded.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Extra name used to pass the resource ID of the string array containing
     * the files for the tracks in a playlist.
     */
    static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";
    
    /**
     * Extra name used to pass the resource ID of the string array containing
     * the titles for the tracks in a playlist.
     */
    static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";
    
    /**
     * Extra name used to pass the resource ID of the string array containing
     * the descriptions for the tracks in a playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * Extra name used to pass the resource ID of the string array containing
     * the track types for the tracks in a playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Max time that a cached playlist can be used before it is considered
     * stale.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS =
        1000L * 60 * 60 * 24;
    
    /**
     * Extra name used to pass the maximum age of a cached playlist that can be
     * loaded before it is considered stale.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Set in onCreate, so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the main thread in onStartCommand and read on the worker thread. Nothing here
     * clears it once it is set.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Replaced by each load or save, so a cancel request reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the status. setStatus also persists it so that the static queries can read
     * it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared by every caller in the process and outlives this service instance.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Creates a new Intent that can be used to start the playlist manager
     * and ask it to load a playlist.
     * 
     * @param context Context to use to create the Intent.
     * @param filename Playlist filename.
     * @return Created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Radio68946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a cached file is used whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the currently selected playlist.
     * 
     * @param filename Playlist file name.
     * @param maxAge Maximum time a cached playlist can be used before it is
     *     considered stale.
     * @return Loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the file is stale, missing or unreadable, or when the loader is
        // already cancelled or finished.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before start(), so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) counts as stale. With the one-day
                    // default of 86,400,000 ms, a 25-hour-old file is stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only if read() returns; if it throws IOException the status
                        // becomes ERROR_LOADING instead.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must be caught before IOException because it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Gets the current playlist status.
     * 
     * @param context Context wrapper used to access settings used by playlist
     *     manager.
     * @return Playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Gets the prefix used for playlist manager intent actions.
     * 
     * @return Prefix used for actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast,
     * as does an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = (playlist == null) ||
            (filename == null) ||
            "".equals(filename);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Storing this loader in the field lets a cancel request or onDestroy see the save in
            // progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is set before the broadcast so that receivers querying getStatus
                    // see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcast = new Intent();
                    bcast.setAction(ACTION_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is updated first, then the preferences. commit() writes synchronously on the
     * worker thread, so isExpanding and the other static queries see the change at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status as it is at send time, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(Radio68946_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Determines if the playlist manager is busy expanding a playlist.
     * 
     * @param context Context wrapper used to access playlist manager settings.
     * @return TRUE if in the process of expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines if the playlist manager is busy loading or expanding.
     * 
     * @param context Context wrapper used to access playlist manager settings.
     * @return TRUE if the playlist manager is busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status is read once so that both comparisons use the same value.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Determines if the playlist manager is busy saving or expanding.
     * 
     * @param context Context wrapper used to access playlist manager settings.
     * @return TRUE if the playlist manager is busy.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }
    
    public Radio68946_PlaylistManager() {
        // Name of the worker thread.
        super("Radio68946_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because onHandleIntent, which broadcasts, only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while a save is in progress. The expander is
        // cancelled whenever it is busy.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the main thread. Queued intents are handled one at a time, so a cancel must act here
     * to reach the running job. The cancel intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if the cancel action was requested
        boolean cancelNow =
            (intent != null) && ACTION_CANCEL.equals(intent.getAction());

        // Set the "cancelled" flag to let the threads know we want to cancel.
        if (cancelNow) {
            cancelled = true;
            
            // Cancel the loader if it's running
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            // Cancel the playlist expander if it's running
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        // Let the base class handle the command.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so even an invalid request passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day (1000 * 60 * 60 * 24 =
                // 86,400,000 ms).
                long maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        // User canceled the load operation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(ACTION_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist get the
                            // new playlist.
                            setCurrentPlaylist(playlist);
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    } else {
                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding is true for the whole operation.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    // The source ID is captured here so that error broadcasts carry it whatever
                    // happens to the expander.
                    String sourceId = current.id;
                    // Missing extras default to 0, which is never a valid resource ID;
                    // getStringArray(0) throws Resources.NotFoundException, and nothing here
                    // catches it.
                    int resFiles =
                        intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int resTitles =
                        intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int resDescriptions =
                        intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypes =
                        intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. The save then ends as ERROR_SAVING after
                    // EXPANDED has been broadcast.
                    boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the ID and title. Description, link, image and
                            // category are copied from the source playlist below.
                            expander =
                                new Playlist.PlaylistBuilder(
                                    current.id, current.title);
                            if (expander != null) {
                                String[] playlistUrls =
                                    res.getStringArray(resFiles);
                                String[] titles =
                                    res.getStringArray(resTitles);
                                String[] descriptions =
                                    res.getStringArray(resDescriptions);
                                String[] trackTypes =
                                    res.getStringArray(resTrackTypes);
                                expander.description = current.description;
                                expander.link = current.link;
                                expander.imageUrl = current.imageUrl;
                                expander.category = current.category;
                                playlist =
                                    expander.addTracks(
                                        playlistUrls, titles,
                                        descriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel is checked first, so it wins even when build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(ACTION_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set inside savePlaylist. A null current playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}

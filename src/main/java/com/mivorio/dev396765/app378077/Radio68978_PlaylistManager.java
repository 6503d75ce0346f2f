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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The status is kept
 * both in a field and in shared preferences, so the static getters can read it without an
 * instance.
 */
public class Radio68978_PlaylistManager extends IntentService {

    /**
     * Static fields are set in the order they are written, so this must come before the ACTION_
     * and BROADCAST_ constants that use it. Extras use a different prefix, and senders and
     * receivers must agree on both.
     */
    private static final String packagePrefix = Radio68978_PlaylistManager.getPackagePrefix();
    private static final String extraPrefix = "com.mivorio.dev396765.app378077.PlaylistManager.";
    static final String ACTION_LOAD = packagePrefix + "action.LOAD";
    public static final String ACTION_SAVE = packagePrefix + "action.SAVE";
    public static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";
    public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    public static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";
    public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    public static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68978.PlaylistManager";
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
    private LocalBroadcastManager localBroadcastManager;

    /** The status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The load task. */
    private volatile Playlist.PlaylistLoader loadTask = null;

    /** The expand task. */
    private volatile Playlist.PlaylistBuilder expandTask = null;

    /** The current playlist. */
    private static Playlist currentPlaylist = null;

    /** Whether the task has been cancelled. */
    private volatile boolean cancelled = false;

    /**
     * Instantiates Radio68978_PlaylistManager.
     */
    public Radio68978_PlaylistManager() {
        super("Radio68978_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from disk.
     *
     * @param context the application context
     * @param fileName the path of the file to load
     * @return an intent to initiate the load using a manager
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68978_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist. If this extra is missing,
        // onHandleIntent uses a one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Gets the status of the manager.
     *
     * @param context the application context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read the latest status from the shared preferences file (if it exists)
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text does not match an
                // enum constant name, so renaming a PlaylistStatus constant breaks reading a
                // status that was saved earlier.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Gets the package prefix
     *
     * @return the package prefix
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev396765.app378077.Radio68978.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to disk.
     *
     * @param playlist the playlist to be saved
     * @param fileName the path of the file
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // error out if we can't save
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // create the saver task
        setStatus(PlaylistStatus.SAVING);
        // The saver is kept in loadTask. onDestroy relies on the SAVING status to avoid marking
        // this object cancelled.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }

        // save the playlist
        try {

            // wait... wait... save!
            loadTask.save(Radio68978_PlaylistManager.this, fileName);

            // send the saved broadcast
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {

        // store the status
        this.status = status;

        // store the latest status to the shared preferences file
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                // commit() writes synchronously, so getStatus called from other components sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     * @param fileName the path of the file (optional)
     * @param playlistId the ID of the playlist (optional)
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read here, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the manager is currently expanding.
     * 
     * @param context the application context
     *
     * @return true if expanding, false if not
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the manager is currently loading.
     * 
     * @param context the application context
     *
     * @return true if loading or expanding, false if not
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the manager is currently saving or expanding.
     * 
     * @param context the application context
     *
     * @return true if saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // attempt to cancel loading
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isPending() || loadTask.isRunning()) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // attempt to cancel expanding
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Only one intent is handled at a time. A CANCEL that arrives while a job is running
            // acts through onStartCommand, not here.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancel from the service or from either task throws away the loaded result
                    // and reports CANCELLED_LOADING.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers that call getCurrentPlaylist
                                // get this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist leaves STALE, NOT_FOUND or ERROR_LOADING here. If the
                            // loader reports failure, it leaves LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so this expansion uses one consistent playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // 0 is not a valid resource id, so callers must supply all four array ids for
                    // getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving. A null one passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandTask.author = playlist.author;
                                expandTask.link = playlist.link;
                                expandTask.description = playlist.description;
                                expandTask.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion never
                    // replaces currentPlaylist or gets saved.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and the later save both see it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING when there is no current playlist or the file
                // name is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file on disk.
     * 
     * @param fileName the path of the file to load
     * @param maxAgeMilliSecs maximum file age in milliseconds. if file is older
     *            than that, do not load. if 0, then ignore the maximum file
     *            age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {

                // load the file and capture the time
                final long now = System.currentTimeMillis();
                // now is taken before loading, so the age is measured from when the load started.
                loadTask.load(Radio68978_PlaylistManager.this, fileName);

                // check if loading failed
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    return result;
                }

                // even though the file loaded successfully,
                // it may be too old.

                // get the age of the file
                final long lastFilesystemTimestamp = now - loadTask.timestamp;
                // A max age of 0 or below skips the age check.
                if (maxAgeMilliSecs > 0) {
                    // if file is older than max age, do nothing.
                    if (lastFilesystemTimestamp < 0
                            || lastFilesystemTimestamp > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }

                // build the playlist after loading
                result = loadTask.readPlaylist(Radio68978_PlaylistManager.this);
                // FRESH is stored before AudioService is notified.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so CANCEL takes effect at once, even while onHandleIntent
        // is busy with a long load or expansion.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // cancel self
                cancelled = true;

                // attempt to cancel load task
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // attempt to cancel expand task
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The base class still queues the intent, so CANCEL also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

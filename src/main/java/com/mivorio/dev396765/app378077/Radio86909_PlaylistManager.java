/*
 * Loads, expands and saves playlists in response to action intents, and reports each outcome
 * through local broadcasts. Requests run one at a time on the IntentService worker thread through
 * onHandleIntent. CANCEL is caught earlier, in onStartCommand on the main thread, so it can flag
 * the loader or builder while they are working. Each step sets a PlaylistStatus that is also
 * written to private SharedPreferences, where the static isLoading, isExpanding and isSaving
 * helpers read it. The static lastPlaylist links the actions: a successful load or expand stores
 * it, and EXPAND and SAVE read it.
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

public class Radio86909_PlaylistManager extends IntentService {
    public Radio86909_PlaylistManager() {
        super("Radio86909_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it while main-thread callbacks read it; setStatus
     * keeps this field and the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing rather than reading, so it is left alone; a
        // pending or running load is flagged CANCELLED directly through its state field, and the
        // builder is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shared across service instances: broadcastPlaylist or setLastPlaylist sets it, and EXPAND
     * and SAVE use it as their input. It is null until one of those runs.
     */
    private static Playlist lastPlaylist;
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any stored copy is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
            Radio86909_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Reads the persisted status, so it reflects the service's last setStatus even from another
     * component; EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        String name = "com.mivorio.dev396765.app378077.Radio86909.PlaylistManager";
        return name + ".";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatusHolder = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((savedStatusHolder != null) && savedStatusHolder.contains(PREF_STATUS)) {
            String statusName = savedStatusHolder.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            savedStatus =  PlaylistStatus.valueOf(statusName);
        }
        return savedStatus;
    }

    private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app378077.Radio86909.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so it can be read from other components
        SharedPreferences savedStatusHolder = getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedStatusHolder != null) {
            SharedPreferences.Editor editor = savedStatusHolder.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes to storage before returning, unlike apply.
                editor.commit();
            }
        }
    }

    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for whatever
                // is still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because the worker thread assigns it and the main thread reads it in onStartCommand
     * and onDestroy to cancel work.
     */
    volatile private Playlist.PlaylistLoader loader;

    volatile private Playlist.PlaylistBuilder expander;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86,400,000 ms (one day); a value of 0
                // or below disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty name fails at once with ERROR_LOADING; a null name is left out
                // of the error broadcast.
                if (filename == null || EMPTY_STRING.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if it returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // A null playlist without cancellation means status holds whatever
                            // loadPlaylist set, for example STALE or NOT_FOUND, and that name is
                            // sent along so receivers can tell the cases apart.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            broadcastPlaylist(playlist, filename, ACTION_PLAYLIST_LOADED);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the last loaded or expanded playlist; when none is stored it
                // fails with ERROR_EXPANDING and a broadcast with neither filename nor id.
                Playlist basePlaylist = getLastPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;
                // All four ids must be supplied: the default 0 names no resource, and
                // getStringArray below throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    !EMPTY_STRING.equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the base playlist's id and title and is stored in
                        // expander, so a CANCEL can reach it while tracks are added.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                            basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.imageUrl = basePlaylist.imageUrl;
                            builder.link = basePlaylist.link;
                            builder.category = basePlaylist.category;
                            expandedPlaylist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // As in the load path, a cancel during building wins over a built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastPlaylist makes the expanded
                        // playlist the new lastPlaylist, and only after that does the optional
                        // save write the same object to filename.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylist(expandedPlaylist, null, ACTION_PLAYLIST_EXPANDED);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if nothing has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getLastPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, so receivers learn which failure or
     * cancellation happened; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (basePlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Records the playlist as lastPlaylist but broadcasts only its id and filename, so receivers
     * fetch the object through getLastPlaylist. A null playlist sends nothing and leaves
     * lastPlaylist unchanged.
     */
    private void broadcastPlaylist(final Playlist playlist, String filename,
        String actionStr) {
        if (playlist == null) {
            return;
        }
        Intent responseIntent = new Intent();
        responseIntent.setAction(actionStr);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Returns the stored playlist only when the load finished and the copy is fresh enough.
     * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * unchanged if the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long storeMillis = loader.timestamp;
                    // Example: a max age of 86,400,000 and a timestamp 90,000,000 ms old give
                    // STALE. A timestamp in the future gives a negative age, which is also STALE.
                    // A max age of 0 skips the test.
                    long ageMillis = nowMillis - storeMillis; 
                    if ((maxAgeMillis > 0)  &&
                        ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts ACTION_PLAYLIST_SAVED; a
     * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets CANCEL flag the save, while onDestroy leaves it alone because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String EMPTY_STRING = "";

    // Actions
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    /**
     * Each action name is the prefix plus a suffix, so callers and receivers must build the
     * strings the same way.
     */
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    // Broadcast messages
    private static final String ACTION_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev396765.app378077.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which is not the same string as the action prefix.
     */
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
}

/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * four string-array resources with a PlaylistBuilder, and SAVE writes the static current playlist
 * back through a loader. CANCEL is handled at once in onStartCommand on the main thread, which
 * reaches running work through the volatile loader and expander fields. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers.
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

// Loads, expands and saves the current playlist in the background.
// Its status is kept in SharedPreferences; results are sent as local broadcasts.
public class Radio68962_PlaylistManager extends IntentService {

    /**
     * The returned string begins every ACTION_ and BROADCAST_ name below, so those names can be
     * matched by this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager.";
    }
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String PREFS = "com.mivorio.dev396765.app378077.Radio68962.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extras use a prefix without the Radio68962 segment, so they do not share the action prefix;
     * refer to them only through these constants.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Starts as UNKNOWN for each new instance even when the preferences still hold an older value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared here, so any later LOAD or EXPAND handled by this same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any file that reads without
     * failure is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio68962_PlaylistManager.ACTION_LOAD, null, context, Radio68962_PlaylistManager.class);
        intent.putExtra(Radio68962_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio68962_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio68962_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio68962_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent would only see it after every earlier
        // queued intent had finished. The intent is still passed to super, so it is queued and
        // later reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the one created by savePlaylist, so destroying the
        // service mid-save leaves that write alone; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so an empty filename moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent always
                // sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from the flag, the loader or the expander discards the result and
                    // reports CANCELLED_LOADING, even when loadPlaylist already returned a
                    // playlist and passed it to AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // EXTRA_STATUS carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the loader reported failure without throwing.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist call during expansion cannot change
                // the source.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;

                    // Each ID must name a string-array resource; a missing extra gives 0, which
                    // Resources.getStringArray rejects with NotFoundException.
                    final int filesResId = intent.getIntExtra(Radio68962_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio68962_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio68962_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio68962_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filepath = intent.getStringExtra(Radio68962_PlaylistManager.EXTRA_FILENAME);
                    // A null filepath passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding =
                            (!"".equals(filepath) && intent.getBooleanExtra(Radio68962_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    // Checked before any builder exists, so a CANCEL that arrived earlier ends the
                    // expansion without touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before any work, so onStartCommand and onDestroy
                            // can cancel it while tracks are added. Only id, title and the four
                            // fields below come from the original; the track list passed in comes
                            // only from the resource arrays.
                            this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = this.expander;
                                builder.author = originalPlaylist.author;
                                builder.imageUrl = originalPlaylist.imageUrl;
                                builder.album = originalPlaylist.album;
                                builder.description = originalPlaylist.description;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a playlist built while a cancel
                    // arrived is discarded and currentPlaylist keeps the original.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, before currentPlaylist
                            // changes.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens after the EXPANDED broadcast, so status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filepath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist means nothing to expand; the error broadcast then has
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, whether set by LOAD, EXPAND
                // or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio68962_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(Radio68962_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already taken care of in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it was read and is fresh enough; otherwise null, with the
     * reason left in status. A new loader replaces the field on each call so cancellation reaches
     * the current one.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so age is measured from the start of this call. Example: max
                // age 86400000 and a timestamp 90000000 ms earlier gives age 90000000, which is
                // over the limit, so STALE and null.
                final long currentTimeMillisecs = System.currentTimeMillis();
                this.loader.load(this, filepath);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long ageInMillisecs = (currentTimeMillisecs - this.loader.timestamp);
                    // A negative age, from a timestamp later than now, counts as stale unless
                    // maxAgeMillisecs is 0 or less.
                    if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component whether or not the service is
     * running, and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = service.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // setStatus stores PlaylistStatus.name(), which valueOf turns back into the
                // constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper service) {
        return (readStatus(service) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD or EXPAND is in progress by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        final PlaylistStatus status = readStatus(service);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        final PlaylistStatus status = readStatus(service);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The next EXPAND or SAVE works on whatever playlist is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filepath) {
        // Null playlist, null filepath or empty filepath are all reported the same way, as
        // ERROR_SAVING with the filepath if any.
        if (playlist == null || filepath == null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's SAVING check protects this loader, though
            // a CANCEL in onStartCommand still sets its state.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, filepath);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filepath, null);
                }
            }
        }
    }

    /**
     * The field is set first, then the preferences; commit() writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status before calling
     * this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filepath, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

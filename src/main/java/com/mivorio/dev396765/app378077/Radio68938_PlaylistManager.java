/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a playlist
 * file and, if it is young enough, keeps it in the static currentPlaylist. An expand rebuilds that
 * current playlist with tracks taken from four string-array resources, and a save writes the
 * current playlist to a file. Each step records progress through setStatus, which updates the
 * field and commits it to private shared preferences, where readStatus and the isLoading,
 * isExpanding and isSaving helpers read it. Outcomes go out as local broadcasts carrying the
 * filename, the playlist id, or both. A cancel is acted on in onStartCommand on the main thread,
 * by flagging the running loader or builder.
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

public class Radio68938_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy read and
     * change it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the current expand, shared between threads in the same way as playlistFile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and not reset in this class, so after it is set every later load
     * or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set on this instance; error and not-loaded broadcasts send its name, while other
     * components read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across service instances and with callers through the static accessors; expand and
     * save read it as their input, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_SAVE = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences file holding the last status under the key WRITE_LOAD_STATUS_PREF.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager";
    private static final String WRITE_LOAD_STATUS_PREF = "STATUS";

    public Radio68938_PlaylistManager() {
        // The name passed to super is used for the worker thread.
        super("Radio68938_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as accepting a file of any age; without this
     * extra the handler would default to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio68938_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been stored; otherwise the stored enum name is turned
     * back into a PlaylistStatus with valueOf, so it must match a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(WRITE_LOAD_STATUS_PREF)) {
            final String statusStr = prefs.getString(WRITE_LOAD_STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names above, dot included; the extra names use
     * a shorter prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio68938_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here, as it does in isSaving, since one expand can both rebuild the
     * playlist and save it.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome path in onHandleIntent sends through this broadcaster, so it must exist
        // before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after earlier queued jobs, so
        // the cancel reaches the job in progress. The intent still goes to super, so it is also
        // queued and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work, so readers see LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files up to one day old are accepted; createLoadIntent passes
                // 0, which accepts any age.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Checked before the result, because a cancel that arrives after the read has
                    // finished leaves a playlist in hand; that playlist is dropped and
                    // CANCELLED_LOADING is reported.
                    if (cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Status holds whatever loadPlaylist last set, for example NOT_FOUND or
                        // STALE, or still LOADING when the loader failed without throwing; its
                        // name is sent so receivers can tell why.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached for a missing or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Input is the playlist from an earlier load or from setCurrentPlaylist; without
                // one, the expand fails with neither a filename nor an id.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    Playlist outputPlaylist = null;
                    final String playlistId = inputPlaylist.id;
                    // Missing resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new playlist keeps the input's id, title, author, image, album
                            // and category; its tracks are added from the four resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResId);
                                playlistBuilder.author = inputPlaylist.author;
                                playlistBuilder.imageUrl = inputPlaylist.imageUrl;
                                playlistBuilder.album = inputPlaylist.album;
                                playlistBuilder.category = inputPlaylist.category;
                                outputPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled by onStartCommand or onDestroy outweighs a built result,
                    // so a late cancel still reports CANCELLED_EXPANDING.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcaster.sendBroadcast(playlistLoaded);
                        }
                        // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                        // then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) {
                            savePlaylist(outputPlaylist, filename);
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, or with a missing or empty
                // filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without being cancelled or failing and is young
     * enough; every other path returns null and leaves the reason in status. Example: with
     * maxAgeMS 86400000 and a file stamped 90000000 ms before curTime, the age exceeds the limit
     * and the status becomes STALE. A future timestamp gives a negative age and is also STALE,
     * unless maxAgeMS is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        this.playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            Playlist playlist = null;
            try {
                final long curTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long playlistAge = curTime - playlistFile.timestamp;
                    // a max age of 0 or less accepts a playlist of any age
                    if ((maxAgeMS <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMS))) {
                        // FRESH is set only after readPlaylist returns, and AudioService is then
                        // given the result.
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED, sends a saved
     * broadcast and returns early; any other path, including an IOException from save, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile, where onDestroy can see it; onDestroy leaves it alone while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks until the write completes, so readStatus sees the new value right away; every
     * caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(WRITE_LOAD_STATUS_PREF, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status, so each caller runs setStatus first. packName is sent under
     * EXTRA_PLAYLIST_ID.
     */
    private void broadcastError(final String filename, final String packName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (packName != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, packName);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a pending or
        // running load is marked CANCELLED; a pending or running builder is cancelled whatever the
        // status.
        if ((status != PlaylistStatus.SAVING)) {
            if ((playlistFile != null)
                    && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistBuilder != null)
                && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}

/*
 * Runs playlist jobs one at a time on an IntentService worker thread: load a playlist file, expand
 * the loaded playlist with tracks from string-array resources, save it, or cancel. Callers build
 * intents from the ACTION_ and EXTRA_ keys. A cancel intent is acted on in onStartCommand on the
 * main thread, which flags the running loader or builder through volatile fields. Each status
 * change goes through setStatus, which also writes it to SharedPreferences so the static queries
 * can read it from any context. Results go out as local broadcasts, and the latest playlist is
 * kept in the static loadedPlaylist for later expand and save jobs.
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

public class Radio68959_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.mivorio.dev396765.app378077.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    /**
     * Used only as a name prefix for the broadcast actions; the broadcasts themselves are sent
     * with Intent.CATEGORY_DEFAULT.
     */
    static final String CATEGORY_BROADCAST = ACTION_PREFIX+"broadcast";
    static final String BROADCAST_PLAYLIST_LOADED = CATEGORY_BROADCAST + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = CATEGORY_BROADCAST + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = CATEGORY_BROADCAST + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = CATEGORY_BROADCAST + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = CATEGORY_BROADCAST + ".ERROR";

    /**
     * Preferences file shared by setStatus, which writes it, and getStatus, which reads it.
     */
    static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev396765.app378077.Radio68959.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a service instance that stops once its queue is empty;
     * expand and save jobs read it from here.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only in onStartCommand and never cleared, so once set, later load or expand jobs in this
     * instance end as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio68959_PlaylistManager() {
        super("Radio68959_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra gets
     * the 24-hour default (86,400,000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException; only a
     * successful read sets FRESH and passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Returns without touching the status, so it keeps the LOADING value set by the
                // caller, which then checks for cancellation.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
                // Age is measured from the time taken before the load. Example: with max age
                // 86,400,000 and a timestamp 90,000,000 ms old, the playlist is STALE. A timestamp
                // in the future gives a negative age and also counts as stale.
                long pl_age = now - playlistLoader.timestamp;
                if(maxAgeMillis > 0 && (pl_age < 0 || pl_age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Parsed only after the age check, so a stale file is never read into a Playlist.
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf turns the stored enum
     * name back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PLAYLIST_STATUS_PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to the
     * ERROR_SAVING path, as does an IOException. Only success returns early with a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a static query made right after this call sees the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_STATUS_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while saving. Otherwise a pending or running loader is marked
     * CANCELLED and a pending or running builder is cancelled before teardown.
     */
    @Override public void onDestroy() {
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so observers see a load in progress even
                // when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that loaded while a
                // cancel arrived is reported as CANCELLED_LOADING and not stored.
                if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                                   || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers can fetch it right away
                        // through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or expand; without one, it
                // fails at once with ERROR_EXPANDING.
                Playlist raw_playlist = loadedPlaylist;
                if(raw_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String raw_id = raw_playlist.id;

                // A missing id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four resource extras must be supplied.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if(cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, raw_playlist.id);
                    return;
                }
                else if(raw_playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The new builder keeps the raw playlist's id and title and copies its
                        // description, author, image URL and extras. Tracks come from the four
                        // parallel resource arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(raw_playlist.id, raw_playlist.title);
                        if(playlistBuilder != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descs = res.getStringArray(desc_res_id);
                            String[] types = res.getStringArray(type_res_id);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.description = raw_playlist.description;
                            builder.author = raw_playlist.author;
                            builder.imageUrl = raw_playlist.imageUrl;
                            builder.extras = raw_playlist.extras;
                            playlist = builder.addTracks(files, titles, descs, types)
                                              .build();
                        }
                    }
                }
                // Builder cancellation wins over a built result, so a cancelled build is never
                // published.
                if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, raw_id);
                }
                else if(playlist != null) {
                    // The status moves on to SAVING and then SAVED or ERROR_SAVING when save_after
                    // is set, after the EXPANDED broadcast has gone out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(save_after)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, raw_id);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static loadedPlaylist; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel can reach a job already
     * running on the worker. The super call still queues the cancel intent, where onHandleIntent
     * ignores it.
     */
    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

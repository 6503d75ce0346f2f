/*
 * Runs playlist loading, expansion and saving as jobs that IntentService queues onto one worker
 * thread, while a cancel request is acted on at once from onStartCommand on the main thread. Each
 * job records its progress through setStatus, which keeps the status in a field and also persists
 * it to private shared preferences, so the static readStatus, isLoading, isExpanding and isBusy
 * helpers can report it to other components. Results go out as local broadcasts that carry the
 * filename or playlist id where known. A successful load or expansion also replaces the static
 * shared playlist. Expansion builds on whatever playlist is already shared, and saving writes that
 * shared playlist to a file.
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

public class Radio69011_PlaylistManager extends IntentService {

    /**
     * The CANCEL action is acted on in onStartCommand, so it does not have to wait behind a
     * running job on the worker thread.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a base without the Radio69011 segment, so getActionPrefix matches the
     * actions and broadcasts but not these keys.
     */
    private static final String EXTRA_BASE =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";

    private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";

    /**
     * Only EXPAND reads this, and it is ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    private static final String ACTION_BROADCAST_BASE =
            "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_BASE + ".ERROR";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance within the process. A successful load or
     * expansion replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcaster = null;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so a cancel affects every later job this
     * instance handles.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status set; broadcastError and onDestroy read it, while other
     * components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the most recent builder and loader so that onStartCommand and onDestroy, running on the
     * main thread, can cancel work on the worker thread; savePlaylist reuses loader for writing.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context c, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, c, Radio69011_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Use this playlist even if it's old

        return i;
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and busy, while LOADING counts only as loading.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last name
     * setStatus committed, which persists after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {

            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix shared by every action and broadcast constant above, but not by the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.";
    }

    public Radio69011_PlaylistManager() {
        super("Radio69011_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast below goes through this manager, so it reaches only receivers inside
        // this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService hands intents one at a time to a single worker thread, so handling CANCEL here
     * lets it stop a load or an expansion midway instead of waiting for it to finish.
     */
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

                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first so that broadcasts built right afterwards carry the new value.
     * commit() writes synchronously, so readStatus sees the value before any broadcast goes out.
     */
    private void setStatus(PlaylistStatus stat) {

        status = stat;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {

                e.putString(PREF_STATUS, stat.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets its specific failure status first; a
     * null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {

            Intent i = new Intent();

            i.setAction(ACTION_BROADCAST_ERROR);
            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            i.putExtra(EXTRA_STATUS, status.name());

            if (filename != null) {
                i.putExtra(EXTRA_FILENAME, filename);
            }

            if (playlistId != null) {
                i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

            broadcaster.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so an empty name is briefly reported as
                // LOADING before it turns into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to 86400000 ms, which is 24 hours, when the intent gives no max age;
                // createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename != null && !"".equals(filename)) {

                    Playlist p = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals overrides the result, even when p was read
                    // successfully, and the shared playlist is then left unchanged.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // NOT_LOADED carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        if (p == null) {

                            Intent i = new Intent();

                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(i);

                        } else {

                            if (p != null) {

                                Intent i = new Intent();

                                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so receivers can fetch the new
                                // playlist with getSharedPlaylist.
                                setSharedPlaylist(p);

                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcaster.sendBroadcast(i);
                            }
                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A LOAD or setSharedPlaylist must come first; with no shared playlist, the job
                // ends in ERROR_EXPANDING and a broadcast with neither filename nor id.
                Playlist p = getSharedPlaylist();

                if (p != null) {

                    boolean savePostExpansion = false;

                    // Kept so that error broadcasts report the id of the playlist that was being
                    // expanded.
                    String oldPlaylistID = p.id;

                    // Resource ids of four string arrays passed to getStringArray below; each
                    // extra defaults to 0.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test; savePlaylist later turns a null or
                    // empty name into ERROR_SAVING.
                    if (!("".equals(filename))) {

                        savePostExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;

                    // Only the flag is checked here; a cancel that arrives during the build is
                    // caught by the expander check further down.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        return;

                    } else if (p != null) {

                        Resources r = getResources();

                        if (r != null) {

                            // Each job gets a new builder that keeps the original id and title;
                            // author, image URL and description are copied over next, and the
                            // tracks come from the four arrays.
                            this.expander = new Playlist.PlaylistBuilder(p.id, p.title);

                            if (this.expander != null) {

                                String[] files = r.getStringArray(filesRes);
                                String[] titles = r.getStringArray(titlesRes);
                                String[] descriptions = r.getStringArray(descsRes);
                                String[] types = r.getStringArray(typesRes);

                                expander.author = p.author;
                                expander.imageUrl = p.imageUrl;
                                expander.description = p.description;

                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after build(), so a cancel that arrived during the build discards
                    // the result and leaves the shared playlist unchanged.
                    if (this.expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);

                    } else {

                        if (expanded != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // This receives the expanded playlist; the shared playlist is replaced
                            // only afterwards.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {

                                Intent i = new Intent();

                                i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                                setSharedPlaylist(expanded);
                                i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcaster.sendBroadcast(i);

                            }

                            // Uses the same filename extra; savePlaylist then moves the status
                            // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                            if (savePostExpansion) {

                                savePlaylist(expanded, filename);
                            }
                        } else {

                            // Reached when no playlist was built without any cancel, for example
                            // when getResources() returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistID);
                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Set here and set again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                Playlist p = getSharedPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null shared playlist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(p, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeds and the age check passes; otherwise it returns
     * null. A cancel, or a failure without an exception, leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String playlistResource, long maxAge) {

        Playlist p = null;

        // Kept in the field so that a CANCEL or onDestroy on the main thread can reach it while
        // the load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the load, so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();

                loader.load(this, playlistResource);

                if (loader.isCancelled() || loader.hasFailed()) {

                    // Loading was cancelled or failed

                } else {

                    long age = now - loader.timestamp;

                    // A max age of 0 or less turns the check off. With maxAge 86400000 and a
                    // timestamp 90000000 ms before now, the age exceeds the limit and the playlist
                    // is stale; a timestamp in the future gives a negative age and is stale as
                    // well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        // Playlist is too old

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // readPlaylist is called only after both the cancel or failure check and
                        // the age check have passed.
                        p = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for a
                        // cancel and before setSharedPlaylist is called.
                        AudioService.onPlaylistLoaded(p);
                    }
                }

            } catch (FileNotFoundException fe) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Needs a playlist and a non-empty filename; any other input, or an IOException from save,
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist; onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();

                    i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);

                    // Skips the error path below.
                    return;

                } catch (IOException ioe) {

                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Cancels leftover work when the service stops: the loader is spared during a save, but the
     * expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {

            // Don't interrupt a save in progress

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
}

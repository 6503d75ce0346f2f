/*
 * Runs playlist work on an IntentService worker thread: load intents read a saved playlist file
 * and accept it only if its timestamp is recent enough, expand intents rebuild the shared playlist
 * with tracks from string-array resources, and save intents write the shared playlist to a file.
 * Results go out as local broadcasts. A static shared playlist holds the current result, and each
 * status change is committed to private SharedPreferences so other components can query it through
 * readStatus. Cancel intents act in onStartCommand, on the main thread, by setting volatile flags
 * that the worker checks after loading and before and after expanding.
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

public class Radio119647_PlaylistManager extends IntentService {
    /**
     * Assigned by the expand path on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Replaced by each load and each save, so a cancel reaches whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent; the worker reads it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
     * onDestroy leaves the loader alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String packagePrefix = "com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.";
    public static String getPackagePrefix() {
        return packagePrefix;
    }

    public static final String actionLoad = packagePrefix + "action.LOAD";
    public static final String actionExpand = packagePrefix + "action.EXPAND";
    public static final String actionSave = packagePrefix + "action.SAVE";
    public static final String actionCancel = packagePrefix + "action.CANCEL";
    public static final String extraFilename = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    public static final String extraFilesResId = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    public static final String extraTitlesResId = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extraDescriptionsResId = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extraTrackTypesResId = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extraMaxAgeMilliSecs = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extraSaveAfterExpanding = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extraPlaylistId = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extraStatus = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

    public static final String broadcastPlaylistNotLoaded = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcastPlaylistLoaded = packagePrefix + "broadcast.PLAYLIST_LOADED";
    public static final String broadcastPlaylistExpanded = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String broadcastPlaylistSaved = packagePrefix + "broadcast.PLAYLIST_SAVED";
    public static final String broadcastError = packagePrefix + "broadcast.ERROR";

    public Radio119647_PlaylistManager() {
        super("Radio119647_PlaylistManager");
    }

    /**
     * Holds the playlist most recently loaded or expanded; save and expand intents work on it, and
     * it is replaced before the matching broadcast goes out so receivers can read it through
     * getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio119647_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the committed preference value rather than the instance field, so it works without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;

        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING)
            retVal = true;
        else if (status == PlaylistStatus.EXPANDING)
            retVal = true;

        return retVal;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;

        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING)
            retVal = true;

        return retVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;

        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING)
            retVal = true;
        else if (status == PlaylistStatus.EXPANDING)
            retVal = true;

        return retVal;
    }

    /**
     * Returns UNKNOWN when the preference file has no STATUS key, such as before the first
     * setStatus call.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            retVal = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    /**
     * Updates the field and commits synchronously, so a readStatus call made right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here, so only loads are interrupted; a
        // running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, 1000 * 60 * 60 * 24);
                // Null and empty names both end in ERROR_LOADING and an error broadcast without
                // touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any of the three cancel signals wins over a playlist that loaded anyway, so
                    // receivers get CANCELLED_LOADING rather than a result.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(broadcastPlaylistLoaded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so receivers reading the shared
                            // playlist see this one.
                            Radio119647_PlaylistManager.this.sharedPlaylist = playlist;
                            i.putExtra(extraFilename, filename);
                            i.putExtra(extraPlaylistId, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(broadcastPlaylistNotLoaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, for example STALE or NOT_FOUND, or
                        // still LOADING when the loader reported failure without throwing.
                        i.putExtra(extraStatus, this.status.name());
                        i.putExtra(extraFilename, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraFilename);
                // Saves the shared playlist; savePlaylist itself reports ERROR_SAVING when that
                // playlist is null or the filename is missing.
                savePlaylist(Radio119647_PlaylistManager.this.sharedPlaylist, filename);
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                Playlist toExpand = Radio119647_PlaylistManager.this.sharedPlaylist;
                String toExpandId = null;
                if (toExpand != null) {
                    toExpandId = toExpand.id;

                    // Missing resource-id extras default to 0.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titleResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this test; savePlaylist later rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the original id and title, and the lines below
                            // copy description, author, image URL and link, so only the track list
                            // comes from the resources.
                            playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titleResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = toExpand.description;
                                playlistExpander.author = toExpand.author;
                                playlistExpander.imageUrl = toExpand.imageUrl;
                                playlistExpander.link = toExpand.link;
                                // The four arrays are handed to addTracks together as parallel
                                // lists of file, title, description and track type.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's own cancelled state is checked even when build returned a
                    // playlist, so a cancel during addTracks discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpandId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the optional save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(broadcastPlaylistExpanded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio119647_PlaylistManager.this.sharedPlaylist = playlist;
                            i.putExtra(extraPlaylistId, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, toExpandId);
                    }
                } else {
                    // Reached when nothing has been loaded or expanded yet, so there is no
                    // playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionCancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one at a time, so a cancel waiting behind a running
        // load or expansion would come too late; it is acted on here, on the main thread, as soon
        // as it is delivered.
        if (intent != null) {
            String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels again only work that is still pending
                // or running.
                stopSelf();
            }
        }

        // The cancel intent still goes into the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionLoad, null, context, Radio119647_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // Max age 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(extraMaxAgeMilliSecs, (long)0);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retVal = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(Radio119647_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMillis = now - playlistLoader.timestamp;

                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds the limit, the status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age, also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        retVal = playlistLoader.readPlaylist(Radio119647_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retVal);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist, or a null or empty filename, goes straight to the failure branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a later cancel or onDestroy sees this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio119647_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent i = new Intent();
                    i.setAction(broadcastPlaylistSaved);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers both rejected input and an IOException from save, each giving ERROR_SAVING and an
        // error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, so callers set the error status first; filename and playlist
     * id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(broadcastError);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extraStatus, this.status.name());
        if (filename != null)
            i.putExtra(extraFilename, filename);
        if (playlistId != null)
            i.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}

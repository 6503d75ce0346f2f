/*
 * Keeps an audio cache index, a map from source URI to cached item for one named cache file at a
 * time, and runs its downloads, deletions, saves and loads by starting helper services and
 * listening for their local broadcasts. Public methods and onStartCommand actions change the
 * active AudioCacheMap and send requests to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Four inner receivers, registered in onCreate, take the results back, update
 * item states and re-broadcast them under the AudioCache broadcast actions. A static
 * filename-to-map registry lets the saver find a map by name and lets a loaded map replace the
 * active one. activeDownloads counts downloads that hold the foreground notification; when it
 * falls to zero the map is saved if changed and the notification is removed.
 */
package com.mivorio.dev396765.app378077;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoTask {

    /**
     * Static, so it outlives any one service instance and is shared by all code in the process. It
     * is null until the first registerCacheMap call, and getCacheMap returns null while it is.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Assigned in onCreate; every broadcast and every receiver registration goes through it, so
     * none of the broadcast helpers may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the active map belongs to. The empty string means no file has been
     * chosen yet, which setCurrentFile treats as its own case and merges the map built so far into
     * the file's map.
     */
    private String currentFile = "";
    /**
     * Name of the file with a loader request in flight. loadFile refuses a second request for the
     * same name, and the loader receiver clears it to "" once that file's outcome arrives;
     * onCreate also resets it when it registers the receiver.
     */
    private String loadingFile;
    /**
     * Name of the file with a saver request in flight. startSaver refuses another save of the same
     * name, and the saver receiver ignores SAVED, CANCELLED and ERROR broadcasts for any other
     * name.
     */
    private String savingFile;
    /**
     * File the saver receiver loads once the running save ends in any of its three outcomes;
     * loadFile and the LOADED handler clear it when they deal with that name, so it is not loaded
     * twice.
     */
    private String nextFile = "";

    /**
     * Each receiver is created and registered only once in onCreate (only while its field is null)
     * and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily and reused, so content text and progress set for one notification carry over to
     * the next build until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Stamped by statusListener on each item status change and by the loader receiver after a load
     * or merge; compared with lastSavedTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set to saveStartTime, not to the time the save finished, so a change made while a save runs
     * still counts as unsaved. Example: save starts at 1000, a status change at 1500, SAVED
     * arrives at 2000; lastSavedTime becomes 1000, which is below 1500, so hasChangedSinceSave
     * stays true.
     */
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * Incremented once per download call that gets past the pending check and decremented by
     * finishDownload; finishDownload clamps it at 0.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader, or reported DOWNLOADING, whose outcome has not arrived. It is
     * null rather than empty when nothing is pending, so read it through isPendingDownload.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map the service adopts. A delete result becomes a DELETED broadcast on
     * success, or an ERROR broadcast carrying a localized message that names the path on failure.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, message);
            }
        }
    };

    /**
     * Active map. The initializer gives the service a map before onCreate; switchToFile and
     * mergeAndDelete replace it, and onDestroy sets it to null, which is why the public methods
     * check for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Optional second listener; when set it is told of each status change after the local
     * broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Stamping lastChangeTime here is what makes any item status change mark the map as needing a
     * save. The STATUS_CHANGE broadcast carries the state's enum name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
         @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
             lastChangeTime = System.currentTimeMillis();
             final Intent intent = new Intent();
             intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.STATUS_CHANGE");
             intent.addCategory(Intent.CATEGORY_DEFAULT);
             intent.putExtra("com.mivorio.dev396765.app378077.extra.STATUS", status.name());
             intent.putExtra("com.mivorio.dev396765.app378077.extra.FILE", uri);
             broadcastManager.sendBroadcast(intent);
             if (externalListener != null) {
                 externalListener.onStatusChanged(uri, status);
             }
        }
    };

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the active
     * one. It does nothing unless all three strings are non-empty; the updater's reply is handled
     * by AudioCacheUpdaterReceiver.
     */
    private void sendSetDownloaded(String file, String uri, String cached, Intent sourceIntent) {
        if (file == null || file.isEmpty() || uri == null || uri.isEmpty() ||
                cached == null || cached.isEmpty()) {
            return;
        }
        final Intent intent = new
                Intent("com.mivorio.dev396765.app378077.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        // The download broadcast's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
        // first so the updater's SAVED broadcast can carry them back. The three puts below come
        // after, so their values replace any copied keys of the same names.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUDIO_CACHE_FILENAME", file);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.KEY", uri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.PATH", cached);
        // Started as a foreground service through ContextCompat, which picks
        // startForegroundService or startService according to the platform version.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null map removes the entry and a non-null map stores or replaces it; a null or empty
     * filename is ignored. The registry is created on first use as a ConcurrentHashMap, so
     * registering and looking up from different threads do not corrupt it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap == null) {
                    cacheMaps.remove(filename);
                } else {
                    cacheMaps.put(filename, cacheMap);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name with no entry;
     * switchToFile reads null as "read the file from disk".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Saves the current file with the active map only when a change is newer than the last save's
     * start; startSaver still drops the request when currentFile is empty or already being saved.
     */
    private void startSaveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences a flag that requestLoad reads to skip
     * this file. Example: "b.cache" stores true under "notfound_b.cache". apply writes the change
     * to disk asynchronously; a null or empty name is ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name before
     * the saver starts; the saver can then look it up through getCacheMap. saveStartTime is kept
     * for the SAVED handler, which copies it into lastSavedTime.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && (filename.length() > 0) && cacheMap != null && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saver.putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * With no map registered for the file, the service starts from a fresh empty map, registers it
     * and asks the loader to read the file; the LOADED broadcast then calls back here with
     * setCurrent true and picks up whatever map is registered under the name by then. With a
     * registered map, listeners are reattached, and with setCurrent the previous active map's
     * items are merged into it before it is adopted. currentFile is set in both branches.
     */
    private void switchToFile(String filename, boolean setCurrent) {
        AudioCacheMap preCacheMap = getCacheMap(filename);
        if (preCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            preCacheMap.listener = mapListener;
            preCacheMap.statusListener = statusListener;
            if (setCurrent && (cacheMap != null) && (preCacheMap != cacheMap)) {
                preCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = preCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Both times start at 0, so a new instance reports no change until the first status change or
     * load.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Handles the LOADED result of a requestLoad. Example: active "a", loaded "b": b's map gets
     * a's items merged in and becomes the active map registered as "a", the "b" file is deleted
     * from the app's files directory, "notfound_b" is set and b's registry entry is dropped. It
     * returns true only when a map was registered under filename, and it refuses empty names and
     * the current file.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && (filename.length() > 0) && !filename.equals(currentFile)) {
            AudioCacheMap preCacheMap = getCacheMap(filename);
            if (preCacheMap != null) {
                if (preCacheMap != null) {

                    preCacheMap.listener = mapListener;
                    preCacheMap.statusListener = statusListener;
                    if ((preCacheMap != cacheMap) && (cacheMap != null)) {
                        preCacheMap.mergeFrom(cacheMap);
                    }
                    cacheMap = preCacheMap;
                    // The merged map is registered under the current file's name so a later save
                    // of currentFile writes the combined entries.
                    registerCacheMap(currentFile, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs as a background task whose callback does nothing, so no
                // broadcast reports its outcome.
                java.io.File cache = getFileStreamPath(filename);
                final String cachePath = cache.getAbsolutePath();
                if (cache.exists()) {
                    FileDeleteTask fileDelete = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                }
                            });
                    fileDelete.execute(new String[]{cachePath});
                }
                // The file is marked not found whether or not it existed on disk, so requestLoad
                // never asks the loader for it again.
                markFileNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0)
                        && (cacheMaps != null)) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so the repeated notify calls from progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache");
                notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped when its last URI is removed, which keeps the invariant that a non-null
     * set is never empty.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Pairs with the increment in download. Only when the last counted download ends is the map
     * saved (if changed) and the foreground notification removed. Example: two downloads bring the
     * count to 2; the first completion leaves 1 and the service stays in foreground; the second
     * brings it to 0. The clamp keeps extra calls from driving the count below zero.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            startSaveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last separator, trying '\\' only when there is no '/'. Examples:
     * "/data/cache/song.mp3" gives "song.mp3", "C:\\a\\b.ogg" gives "b.ogg", a name with no
     * separator comes back unchanged and null gives "".
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        } else {
            int idx = path.lastIndexOf('/');
            if (idx < 0) {
                idx = path.lastIndexOf('\\');
            }
            if (idx >= 0) {
                path = path.substring(idx + 1);
            }
            return path;
        }
    }

    /**
     * Always saves the active map, whatever name is passed, so calling it for a file other than
     * currentFile writes the active entries under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created on first use; adding a URI that is already present leaves it unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, sent when no better detail is
     * available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses plain startService, unlike the saver. A request for the name already loading is
     * dropped. Clearing nextFile when it names this file keeps the saver receiver from loading the
     * same file again after a save.
     */
    final void loadFile(String filename) {
        if (filename != null && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Sent both for completions of the active file and for completions recorded through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError but with a message and the URI or file it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the FILENAME extra is the only thing that tells
     * them apart.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending, without touching the set.
     */
    final boolean isPendingDownload(String uri) {
        boolean result = !(pendingDownloads == null || uri == null);
        if (result) {
            result = pendingDownloads.contains(uri);
        }
        return result;
    }

    /**
     * Like the other delegating methods below, this does nothing once onDestroy has set cacheMap
     * to null.
     */
    public final void setProgress(final String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(final String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
       }
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request, and nothing is changed here; the
     * item's state and the download count change only when FileDownloaderReceiver receives
     * CANCELLED. The filename and timestamp extras go to FileDownloader with the request.
     */
    public final void cancelDownload(final String uri) {
        if (cacheMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.CacheState status = cacheMap.getState(uri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent stopInt = new Intent(
                            "com.mivorio.dev396765.app378077.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    stopInt.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
                    stopInt.putExtra("com.mivorio.dev396765.app378077.extra.TIMESTAMP", System.currentTimeMillis());
                    stopInt.putExtra("com.mivorio.dev396765.app378077.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(stopInt);
                }
            }
        }
    }

    /**
     * Returns true when the delete was accepted, not when the file is gone. It needs a network
     * connection and a cached item, otherwise false. An empty stored path counts as done with no
     * changes; a missing file resets the item to not cached and READY at once with no broadcast;
     * an existing file is deleted in the background and the callback resets the item and
     * broadcasts the outcome.
     */
    public final boolean deleteCached(final String uri) {

        boolean result = false;
        if (cacheMap != null) {
            if ((uri != null) && (uri.length() > 0) && NetworkState.isConnected() &&
                    cacheMap.isCached(uri)) {
                final String cachedPath = cacheMap.getCachedPath(uri);
                if (cachedPath == null || cachedPath.length() == 0){
                    result = true;
                } else {
                    File cached = new File(cachedPath);
                    if (cached.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // The callback reads the cacheMap field when it runs, so
                                        // it updates whichever map is active at that moment.
                                        if (success) {
                                            cacheMap.setCached(uri, false);
                                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, cachedPath);
                                        } else {
                                            String message = getString(R.string.unable_to_delete_file,
                                                    cachedPath);
                                            broadcastErrorMessage(uri, message);
                                        }
                                    }
                                });
                        task.execute(new String[]{cachedPath});
                    } else {
                        cacheMap.setCached(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true at once for a URI already pending, without counting it again. Otherwise the
     * count is raised before any check, so each path below ends in finishDownload or leaves the
     * count for a receiver to release: a cached file that still exists gives READY and
     * ALREADY_IN_CACHE, a network connection queues the item with FileDownloader, and anything
     * else returns false. overwrite only skips the cache check; the downloader always receives
     * OVERWRITE false.
     */
    public final boolean download(String uri,
                               boolean overwrite,
                               boolean isPlayback,
                               PendingIntent autoPlaybackIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        // Entering foreground before the work starts uses the same notification id that PROGRESS
        // broadcasts later update.
        startForeground(R.id.audio_download_notification,
                getNotificationBuilder().
                        setContentText("").
                        build());
        activeDownloads++;
        if ((cacheMap != null) && uri != null && (uri.length() > 0)) {
            if ( (overwrite == false) && cacheMap.isCached(uri)) {
                String toPath = cacheMap.getCachedPath(uri);
                File cached = new File(toPath);
                // A cached entry whose file has disappeared falls through and is downloaded again
                // when connected.
                if (cached.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH", toPath );
                    broadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkState.isConnected()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory tree if it is absent, before any path inside it is
                // handed to the downloader.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String toPath = cacheMap.getTempPath(uri);
                // The item's path is set to the temp path before TO_PATH is read back, so the
                // downloader receives whatever getCachedPath returns after that update.
                cacheMap.setPath(uri, toPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH",
                        cacheMap.getCachedPath(uri));
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", isPlayback);
                // The cache filename goes with the request, so receivers can tell whether the
                // result still belongs to the active file after a switch.
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoPlaybackIntent != null) {
                    downloader.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
                            autoPlaybackIntent);
                }
                downloader.putExtra("com.mivorio.dev396765.app378077.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> invalidMimes = new ArrayList<>();
                invalidMimes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev396765.app378077.extra.UNACCEPTABLE_MIME_TYPES",
                        invalidMimes);
                startService(downloader);
                // Marked pending only after the request is sent; a second download call for this
                // URI now returns true without raising the count.
                addPendingDownload(uri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Plain background download: not overwriting, no autoplay and no playback intent.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    public final void setItemCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    /**
     * With no active map the result is CacheItem.empty(), never null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * "" with no active map; otherwise whatever the map returns for the URI.
     */
    public final String getCachedPath(String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCachedPath(uri);
        }
        return result;
    }

    /**
     * The file must be non-null; an empty name is ignored. Same file: nothing happens. No current
     * file yet: switchToFile with merging, so entries gathered so far join the file's registered
     * map. Otherwise the old file's map is registered and saved before switching without a merge,
     * so the new file starts from its own registered map or a fresh one filled from disk. With no
     * active map, the save is skipped.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                } else if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchToFile(file, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchToFile(file, false);
        }
    }

    /**
     * Loads another cache file so its entries get merged into the active map: the MERGE_AND_DELETE
     * flag sends the loader's LOADED to mergeAndDelete and its FILE_NOT_FOUND to markFileNotFound.
     * Files already marked not found and the current file are skipped; an empty name does nothing
     * and a null name throws.
     */
    public final void requestLoad(String file) {
        if (file.length() > 0) {
            boolean fileNotPresent = false;
            if (file.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    String key = "notfound_" + file;
                    fileNotPresent = preferences.getBoolean(key, false);
                }
            }
            if (!fileNotPresent && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", file);
                intent.putExtra("com.mivorio.dev396765.app378077.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Clients get a ServiceBinder around this instance and call the public methods on it directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * broadcastManager is assigned first because every receiver registration below goes through
     * it. The static AudioCacheMap.directory is pointed at "audio_cache" under the app's files
     * directory before any download asks for paths.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance, badge-less, silent
        // channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map only when it is null or the shared EMPTY instance, so a map already in
        // the field is kept.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here so every item change stamps lastChangeTime and sends a STATUS_CHANGE
        // broadcast.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting savingFile here lets the first save of any file go through.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Both the intent and its action must be non-null, since the action is compared directly.
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFile when FILENAME is missing or empty; with ONLY_IF_CHANGED a save is skipped when
     * nothing changed since the last save started. START_NOT_STICKY keeps Android from recreating
     * the service after it is killed unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev396765.app378077.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev396765.app378077.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean saveIfChanged =
                    intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev396765.app378077.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev396765.app378077.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.OVERWRITE", false);
            PendingIntent autoPlayback =
                    intent.getParcelableExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoPlayback);
        } else if (action.equals("com.mivorio.dev396765.app378077.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
            this.deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first so no helper result reaches a destroyed service; a save started
     * afterwards by startSaveIfChanged therefore has its SAVED broadcast go unhandled here.
     * Listeners are detached because the map stays in the static registry and must not call back
     * into this instance, and cacheMap is nulled so the public methods stop.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        startSaveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * isCurrent means the broadcast names the active cache file. For every other file,
     * DOWNLOADING, PROGRESS, CANCELLED and ERROR are acted on only when the active map has the
     * item; DOWNLOADED has its own rules below. Each action ignores a missing or empty URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFile =
                    intent.getStringExtra("com.mivorio.dev396765.app378077.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFile != null && audioCacheFile.equals(currentFile);

            if ("com.mivorio.dev396765.app378077.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
                if (uri == null || (uri.length() == 0)) {
                    return;
                }
                if (!isCurrent && !cacheMap.hasItem(uri)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.TO_PATH");
                cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                // Marking the URI pending means its later DOWNLOADED, CANCELLED or ERROR also
                // calls finishDownload, and a repeated download call returns early.
                addPendingDownload(uri);
                final Intent downloading = new Intent();
                downloading.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
                downloading.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloading);
            }

            if ("com.mivorio.dev396765.app378077.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
                if (uri == null || (uri.length() == 0)) {
                    return;
                }
                String cached = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.TO_PATH");
                boolean isPlayback = false;
                // A completion handed to AudioCacheUpdater below is played, broadcast and counted
                // off by AudioCacheUpdaterReceiver, so that is not done here as well.
                boolean handOff = !isCurrent && (audioCacheFile != null) && (audioCacheFile.length() > 0)
                        && (cached != null) && (cached.length() > 0);
                if (isCurrent || cacheMap.hasItem(uri)) {
                    cacheMap.setCached(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    isPlayback = !handOff &&
                            intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                    if (isPlayback) {
                        PendingIntent autoPlayback = intent.getParcelableExtra(
                                "com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT");
                        if (autoPlayback != null) {
                            try {
                                autoPlayback.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (!handOff) {
                        // Read before removePendingDownload, which would otherwise make
                        // isPendingDownload false and leave the count undecremented.
                        boolean free = isCurrent || isPendingDownload(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, cached);
                        if (free) {
                            finishDownload();
                        }
                    }
                }
                // Non-current completions are passed on for their own cache file; when the file
                // name or path is empty, sendSetDownloaded returns without doing anything.
                if (!isCurrent) {
                    sendSetDownloaded(
                            audioCacheFile,
                            uri,
                            intent.getStringExtra("com.mivorio.dev396765.app378077.extra.TO_PATH"),
                            intent);
                }
            }

            if ("com.mivorio.dev396765.app378077.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
                if (uri == null || (uri.length() == 0)) {
                    return;
                }
                if (!isCurrent && !cacheMap.hasItem(uri)) {
                    return;
                }
                // Byte counts default to 0 and are narrowed to int for the notification, so values
                // above Integer.MAX_VALUE wrap.
                long progress = intent.getLongExtra("com.mivorio.dev396765.app378077.extra.PROGRESS_BYTES", 0);
                long size = intent.getLongExtra("com.mivorio.dev396765.app378077.extra.TOTAL_BYTES", 0);
                String cached = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.TO_PATH");
                String fileName = "";
                if (cached != null) {
                    fileName = AudioCacheService.fileName(cached);
                }
                Notification notification = getNotificationBuilder().
                        setContentText(fileName).
                        setProgress((int) size, (int) progress, false).
                        build();
                // The same notification id as startForeground, so the foreground notification
                // itself is updated.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.mivorio.dev396765.app378077.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
                if (uri == null || (uri.length() == 0)) {
                    return;
                }
                if (!isCurrent && !cacheMap.hasItem(uri)) {
                    return;
                }
                cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                // The count is released only for the active file or a pending URI, so a cancel for
                // an untracked download does not lower the count of one this service is still
                // waiting for.
                if (isCurrent || isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }

            if ("com.mivorio.dev396765.app378077.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
                if (uri == null || (uri.length() == 0)) {
                    return;
                }
                if (!isCurrent && !cacheMap.hasItem(uri)) {
                    return;
                }
                cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                // Sends the downloader's message when it has one, otherwise the generic error with
                // an empty FILE.
                String message = intent.
                        getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    final Intent errIntent = new Intent();
                    errIntent.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.ERROR");
                    errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errIntent.putExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE", message);
                    errIntent.putExtra("com.mivorio.dev396765.app378077.extra.FILE", uri);
                    broadcastManager.sendBroadcast(errIntent);
                } else {
                    broadcastError();
                }
                if (isCurrent || isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for savingFile, so results for other files are ignored. SAVED
     * advances lastSavedTime to the save's start time; all three outcomes clear savingFile and
     * then load nextFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    lastSavedTime = saveStartTime;
                    final Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev396765.app378077.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }

            if ("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }

            if ("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }

    }

    /**
     * LOADED carrying the merge flag comes from requestLoad and goes to mergeAndDelete, which
     * stamps a change so the merged map is saved later. Without the flag, a load for the current
     * file adopts the loaded map with merging; a load for a file that is no longer current only
     * clears loadingFile. Merge-flag results never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if ((filename != null) && (filename.length() > 0) && (filename.equals(currentFile))) {
                    switchToFile(filename, true);
                    if (filename.equals(nextFile)) {
                        nextFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if ((filename != null) && (filename.equals(loadingFile))) {
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // For a merge request a missing file is recorded so requestLoad skips it from now on;
            // for the tracked load it is reported as an error.
            if ("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.MERGE_AND_DELETE", false);
                // Loader errors for merge requests are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Replies from AudioCacheUpdater to sendSetDownloaded. The AUTOPLAY extras it reads are the
     * ones copied from the original download broadcast. SAVED always broadcasts DOWNLOADED; every
     * outcome releases the count only for a URI still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.KEY");
                if ((uri == null) || uri.length() == 0) {
                    return;
                }
                String cached = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.PATH");
                boolean isPlayback =
                        intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                if (isPlayback) {
                    PendingIntent autoPlayback = intent.getParcelableExtra(
                            "com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT");
                    if (autoPlayback != null) {
                        try {
                            autoPlayback.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    broadcastDownloaded(uri, cached);
                    finishDownload();
                } else {
                    broadcastDownloaded(uri, cached);
                }
            }

            if ("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.KEY");
                if ((uri == null) || uri.length() == 0) {
                    return;
                }
                if (isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }

            if ("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.KEY");
                if ((uri == null) || uri.length() == 0) {
                    return;
                }
                if (isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }

    }

}

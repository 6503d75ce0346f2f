/*
 * Marks one entry of a saved audio cache map as downloaded. For a SET_DOWNLOADED request the
 * worker thread checks that the cache filename, key and path extras are non-empty, loads the map
 * from that file, records the path, cached flag and DOWNLOADED state for the key, and saves the
 * map back. Every SET_DOWNLOADED request ends in one local broadcast, SAVED, CANCELLED or ERROR,
 * carrying the request's extras. Load and save each run under their own CancelToken published in
 * cacheTask, which onStartCommand cancels on the main thread when a CANCEL request arrives.
 * Foreground handling matches AudioCacheSaver: raised on each start on Android O and later,
 * dropped when a request finishes.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the load token and then the save token in turn; it is volatile because the main thread
     * reads it to cancel whichever phase is running.
     */
    private volatile CancelToken cacheTask;
    private boolean foreground;
    /**
     * Same id and channel as AudioCacheSaver, so both services share a single notification and
     * channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Create notification channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast; control goes straight to the foreground cleanup at the
        // end.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.AUDIO_CACHE_FILENAME");
                // The extras are checked in order: filename, key, path. The first one missing or
                // empty sends ERROR and skips the rest, then falls through to the final cleanup.
                if (cacheFilename == null || cacheFilename.length() == 0) {
                    broadcastError(intent);
                }
                else {
                    String key = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.KEY");
                    if (key == null || key.length() == 0) {
                        broadcastError(intent);
                    }
                    else {
                        String path = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.PATH");
                        if (path == null || path.length() == 0) {
                            broadcastError(intent);
                        }
                        else {
                            // A new map is filled from the file, so the change applies to what was
                            // last saved there, not to a map fetched from AudioCacheService as
                            // AudioCacheSaver does.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            CancelToken loadTask = new CancelToken();
                            // The token is published before loading so that a CANCEL arriving
                            // during the load can stop it.
                            cacheTask = loadTask;
                            // A missing file is not an error: its FileNotFoundException is
                            // swallowed and the key is written into the still-empty new map, which
                            // is then saved. That catch must precede the IOException one because
                            // FileNotFoundException is a subclass.
                            try {
                                audioCacheMap.load(this, cacheFilename, loadTask);
                                if (!loadTask.isCancelled())
                                    cacheTask = null;
                                else {
                                    // A cancelled load ends the request with CANCELLED before any
                                    // change is applied or saved.
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    if (foreground) {
                                        stopForeground(true);
                                        foreground = false;
                                    }
                                    return;
                                }
                            } catch (FileNotFoundException ignored) { }
                            catch (IOException e) {
                                // Any other read failure sends ERROR and leaves the file
                                // untouched.
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                if (foreground) {
                                    stopForeground(true);
                                    foreground = false;
                                }
                                return;
                            }

                            // All three updates are made in memory first, so the single save below
                            // writes them together.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setCached(key, true);
                            audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (cacheFilename == null || cacheFilename.length() == 0) {
                                broadcastError(intent);
                            }
                            else {
                                // The save gets its own token, replacing the load token in
                                // cacheTask, so a cancel now targets the write.
                                CancelToken saveTask = new CancelToken();
                                cacheTask = saveTask;
                                try {
                                    audioCacheMap.save(this, cacheFilename, saveTask);
                                    // The save token decides the outcome after save returns, so a
                                    // cancelled save broadcasts CANCELLED and never SAVED.
                                    if (saveTask.isCancelled()) {
                                        // Cancelled
                                        broadcastCancelled(intent);
                                    } else {
                                        cacheTask = null;
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.SAVED");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            broadcast.putExtras(intent.getExtras());
                                        }
                                        localBroadcastManager.sendBroadcast(broadcast);
                                    }
                                    // Both save outcomes drop the foreground state and return
                                    // here; a save IOException sends ERROR and falls through to
                                    // the shared cleanup below.
                                    if (foreground) {
                                        stopForeground(true);
                                        foreground = false;
                                    }
                                    return;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Shared cleanup for validation errors, save failures, CANCEL requests passing through the
        // queue, and null intents.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // As in AudioCacheSaver, each start on Android O and later re-raises the same
            // notification id before the intent is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // Runs on the main thread while the worker may be loading or saving, so whichever
            // token is current is cancelled; the CANCEL intent is still queued afterwards and does
            // nothing in onHandleIntent.
            if (action != null && action.equals("com.mivorio.dev396765.app378077.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies every extra of the request onto the ERROR broadcast, so receivers can tell which
     * request failed.
     */
    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same construction as broadcastError, but with the CANCELLED action.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}

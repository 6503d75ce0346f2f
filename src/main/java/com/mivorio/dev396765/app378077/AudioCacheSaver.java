/*
 * Runs save requests one at a time on the IntentService worker thread. Each request names a cache
 * file, and the matching in-memory map is fetched from AudioCacheService and written out under a
 * fresh CancelToken. onStartCommand runs on the main thread before a request is queued. On Android
 * O and later it raises a foreground notification, and for a CANCEL action it cancels the token
 * held in cacheTask and stops the service. The worker drops the foreground state when each request
 * finishes, and onDestroy cancels any save still in progress.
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

import java.io.IOException;

/**
 * Saves one audio cache map per request on the IntentService worker thread. Each save request ends
 * in one local broadcast, ERROR, CANCELLED or SAVED, carrying the request's extras so receivers can
 * match it to their request.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread stores each new token here while onStartCommand and
     * onDestroy read and cancel it on the main thread.
     */
    private volatile CancelToken cacheTask;
    /**
     * Records whether startForeground is in effect, so stopForeground runs only after a
     * notification was raised; it is set on the main thread and cleared on either thread.
     */
    private boolean foreground;
    /**
     * AudioCacheUpdater uses the same id and channel, so both services post to, and replace, one
     * notification.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId="audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Create notification channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the low-importance, silent, secret-on-lockscreen
        // channel keeps the saving notice unobtrusive.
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
        // Cancelling here lets a save still running on the worker see the cancellation when the
        // service is torn down.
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
        // Cancel requests are handled in onStartCommand and only pass through the queue here.
        if ("com.mivorio.dev396765.app378077.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        Intent broadcast;
        String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);

        // Without a registered map or a usable filename there is nothing to write, so the request
        // ends at once with ERROR and no save is attempted.
        if (audioCacheMap == null || filename == null || filename.length() == 0) {
            broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(broadcast);
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }

        // A new token per request is published before saving, so a CANCEL handled on the main
        // thread reaches the save that is running now and not an earlier one.
        CancelToken token = new CancelToken();
        cacheTask = token;
        try {
            audioCacheMap.save(this, filename, token);
            // The outcome is read from the token only after save returns, so a cancelled save is
            // reported as CANCELLED rather than SAVED.
            if (token.isCancelled()) {
                // Cancelled
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.CANCELLED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                localBroadcastManager.sendBroadcast(broadcast);
            } else {
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev396765.app378077.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(broadcast);
        }
        // Reached after SAVED, CANCELLED or an IOException; the error path above drops the
        // foreground state itself before returning early.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every start on Android O and later raises the same notification id, so repeated
            // requests reuse one notification instead of adding more.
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
            // The token is cancelled immediately on the main thread while the worker may be
            // mid-save; stopSelf then ends the service, which runs onDestroy.
            if (action != null && action.equals("com.mivorio.dev396765.app378077.AudioCacheSaver.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, which is why
        // the worker must skip CANCEL requests.
        return super.onStartCommand(intent, flags, startId);
    }
}

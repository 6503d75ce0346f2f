/*
 * Each start intent is handled in turn on one worker thread. For each one, a fresh map is filled
 * from the named app-private file, and only a map that loaded fully is handed to
 * AudioCacheService. onDestroy can end an unfinished load through the shared token.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache file per request on the IntentService worker thread and registers the
 * map under the file name before broadcasting LOADED. Each request ends in one local broadcast,
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * volatile because onDestroy runs on the main thread while the load runs on the worker; it is
     * non-null only while a load is in progress, so onDestroy has nothing to cancel between
     * requests.
     */
    private volatile CancelToken cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FILENAME");
        String result;
        // A request without a file name never touches the disk and is answered with ERROR.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            AudioCacheMap map = new AudioCacheMap();
            cacheTask = new CancelToken();
            try {
                map.load(this, filename, cacheTask);
                // load returns normally when cancelled, leaving the map partly filled, so the
                // token is checked here and a cancelled map is never registered.
                if (cacheTask.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            cacheTask = null;
        }
        Intent broadcast = new Intent("com.mivorio.dev396765.app378077.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's own extras go back with the result, so receivers can tell which file it
        // was and whether MERGE_AND_DELETE was asked.
        broadcast.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcast);
    }
}

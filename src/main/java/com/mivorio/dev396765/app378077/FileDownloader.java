/*
 * Downloads one URI per queued intent into a file or directory and reports each stage as a local
 * broadcast (downloading, progress, downloaded, error, cancelled) that carries the requesting
 * intent's extras. onHandleIntent runs on the worker thread: it records the current URI and
 * timestamp, then calls downloadFile, which holds a Wi-Fi lock while HttpUtils streams into the
 * file and calls back a ProgressListener. Cancel intents take effect in onStartCommand on the main
 * thread, where a matching request sets the volatile cancelled flags that the listener returns
 * from each progress callback; onDestroy sets them too. onCreate must run before any broadcast
 * because it creates localBroadcastManager.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the latest download; onStartCommand and onDestroy set its flag directly from the
     * main thread.
     */
    ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns HttpUtils progress callbacks into PROGRESS broadcasts and hands cancellation back
     * through the return value of onProgress.
     */
    private final class ProgressListener implements HttpUtils.DownloadCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloaded) {
            // Once cancelled, no more progress broadcasts go out, and the true return tells
            // HttpUtils that a cancel was requested.
            if (!cancelled) {
                broadcastProgress(fromUri, downloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }

        // Bytes between progress updates: 5% of the total, at least 2 MB.
        @Override
        public final int getProgressStep() {
            int minSize = 2 * 1024 * 1024;
            // For a 100 MB total, 5% is 5 MB, so updates come every 5 MB; for 10 MB, 5% is 0.5 MB
            // and the 2 MB floor wins; an unknown total of 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), minSize);
        }
    }

    /**
     * Returns the output file on success or when an existing file is kept. It returns null on null
     * arguments or after an IOException, which is first sent as an ERROR broadcast. An unguessable
     * filename throws IllegalArgumentException out to the caller.
     */
    private File downloadFile(String fromUri, String toStringPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toStringPath == null) {
            return null;
        }
        File toPath = new File(toStringPath);
        File outputFile;

        // A directory target gets a filename guessed from the URI; any other path, existing or
        // not, is used as the file itself.
        if (toPath.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(toPath, filename);
        } else {
            outputFile = toPath;
        }

        // With overwrite off, an existing file is returned without any network call, so the caller
        // still reports it as downloaded.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathString = outputFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathString, originalIntent);

            // Stored in the field so a cancel handled on the main thread can reach it; the
            // listener gets its own copy of the intent.
            this.progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            ProgressListener listener = this.progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer but still returns the output file.
            if (connection != null) {
                // Checked before the body is read; FileNotFoundException is an IOException, so the
                // rejection ends in the ERROR broadcast below.
                if (unacceptableMimeTypes != null && HttpUtils.isContentTypeIn(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, outputFile, listener);
            }

            return outputFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // The isHeld check skips release when acquire failed or the lock is null.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Each broadcast helper follows this pattern: copy the caller's extras, then set FROM_URI and
     * the event's own extras over them, so receivers can match events to their request.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.TOTAL_BYTES", totalBytes);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app378077.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is delivered, so the broadcast helpers
        // always find this set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev396765.app378077.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev396765.app378077.extra.TIMESTAMP", 0);
                // A zero on either side skips the check; otherwise a cancel older than the current
                // download (timestamp 100 against 200) is ignored, so a stale cancel cannot stop a
                // newer request.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A cancel without FROM_URI stops whatever is running; one with a URI must be
                // non-empty and equal the current URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The intent is still passed on for queuing, which is why onHandleIntent returns early on
        // CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Covers a shutdown that did not come through a cancel intent, so a running download sees
        // cancellation at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and only pass through the queue here.
        if ("com.mivorio.dev396765.app378077.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev396765.app378077.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev396765.app378077.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing extra means an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev396765.app378077.extra.OVERWRITE", true);

        // Missing URI or path fails here with an ERROR broadcast rather than reaching
        // downloadFile's silent null return.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins: even a file that finished downloading yields CANCELLED rather than
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        // With both arguments present, null means the IOException path, which has already
        // broadcast an ERROR.
        if (outputFile != null) {
            broadcastDownloaded(this.fromUri, outputFile.getAbsolutePath(), intent);
        }
    }
}

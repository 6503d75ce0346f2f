/*
 * Robolectric tests driving AudioCacheService through downloads, a failed download, deletion,
 * cancelling a queued download and reloading a cache file, with tracks served from localhost port
 * 8000. Each test calls the service's public methods, then runStartedServices drains the shadow
 * application's started-service queue. It runs every IntentService it finds and collects the
 * intents that have no component, such as the autoplay request. Assertions then check the
 * service's CacheItem state, the files on disk, and a fresh AudioCacheMap loaded from the file
 * name that setUp selects.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through AudioCacheService and FileDownloader from the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The autoplay intent has only a package and no component, so runStartedServices returns it
     * instead of running it.
     */
    private static final String PLAY = "com.mivorio.dev396765.app378077.audio.action.PLAY";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetworkState.init(app);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_cache.dat");
        // Clears whatever creating the service and choosing the file started, so each test sees
        // only its own intents.
        runStartedServices();
    }

    @Test
    public void fileTrackIsDownloadedCachedPlayedAndDeleted() throws Exception {
        String track = "http://localhost:8000/68950/track.mp3";
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(PLAY).setPackage(app.getPackageName()), 0);
        assertTrue(cache.download(track, false, true, play));
        // Runs the download service and any services it starts in turn; the returned list holds
        // the component-less intents, here the autoplay request.
        List<Intent> started = runStartedServices();

        CacheItem item = cache.getCacheItem(track);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getCachedPath(track));
        // An MP3 with an ID3v2 tag begins with the bytes "ID3", so this shows real track data
        // reached the cached file.
        byte[] head = new byte[3];
        FileInputStream in = new FileInputStream(file);
        in.read(head);
        in.close();
        assertEquals("ID3", new String(head, "US-ASCII"));
        // The autoplay request goes out once the file is in the cache.
        assertEquals(PLAY, started.get(0).getAction());
        // The saver wrote the map that the loader reads back.
        AudioCacheMap saved = new AudioCacheMap();
        // A separate map reloaded from the same file name checks what was written to disk, not the
        // service's in-memory state.
        saved.load(app, "audio_cache.dat", new CancelToken());
        assertEquals(file.getPath(), saved.getCachedPath(track));

        assertTrue(cache.deleteCached(track));
        // Deletion finishes asynchronously, so the loop polls up to 500 times, sleeping 10 ms and
        // draining the main looper each time, about 5 s at most, until the item is no longer
        // cached.
        for (int i = 0; i < 500 && cache.getCacheItem(track).cached; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(track).cached);
        // Once its file is gone the entry goes back to READY, so the map no longer treats it as
        // downloaded.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(track).state);
    }

    @Test
    public void failedDownloadLeavesNothingCached() throws Exception {
        String missing = "http://localhost:8000/68950/missing.mp3";
        PendingIntent play = PendingIntent.getService(app, 2,
                new Intent(PLAY).setPackage(app.getPackageName()), 0);
        assertTrue(cache.download(missing, false, true, play));
        List<Intent> started = runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
        assertFalse(cache.getCacheItem(missing).cached);
        // getCachedPath still yields a path for an uncached track; no file may exist there, so a
        // failed download leaves no partial file.
        assertFalse(new File(cache.getCachedPath(missing)).exists());
        // An empty list means the autoplay request was never sent for the failed download.
        assertTrue(started.isEmpty());
    }

    @Test
    public void askingAgainForACachedTrackKeepsLaterDownloadsSaved() throws Exception {
        String track = "http://localhost:8000/68952/track.mp3";
        String other = "http://localhost:8000/68953/track.mp3";
        // queueDownload returns true both for a new request and, below, for a track that is
        // already cached.
        assertTrue(cache.queueDownload(track));
        runStartedServices();
        // Asking again for a track already in the cache starts no download.
        assertTrue(cache.queueDownload(track));
        runStartedServices();
        assertTrue(cache.queueDownload(other));
        runStartedServices();

        // When the last download ends the map is saved and the download notification goes away.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "audio_cache.dat", new CancelToken());
        assertTrue(saved.isCached(other));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * The downloader cancels only the download it is running; a cancel for one still queued
     * behind it must not report that one failed once it has been downloaded.
     */
    @Test
    public void cancelForAQueuedDownloadReportsNoError() throws Exception {
        String track = "http://localhost:8000/68954/track.mp3";
        String queued = "http://localhost:8000/68955/track.mp3";
        assertTrue(cache.queueDownload(track));
        assertTrue(cache.queueDownload(queued));
        // Both downloads are queued before any service runs, so the cancel reaches the second one
        // while it is still waiting; the single run below then downloads both.
        cache.cancelDownload(queued);
        runStartedServices();

        assertTrue(cache.getCacheItem(queued).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);
    }

    @Test
    public void aCacheFileBesideTheCurrentOneLoadsAgain() throws Exception {
        // Writes an empty map under a second file name, so LOAD_CACHE has a real file to read.
        new AudioCacheMap().save(app, "other_cache.dat", new CancelToken());
        Intent load = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.LOAD_CACHE")
                .putExtra("com.mivorio.dev396765.app378077.extra.FILENAME", "other_cache.dat");
        cache.onStartCommand(load, 0, 1);
        runStartedServices();

        // After the first load has run, the same LOAD_CACHE sent again must start the loading
        // service once more rather than be ignored.
        cache.onStartCommand(load, 0, 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Runs the cache's IntentServices the way the system would, delivering their local
     * broadcasts, until none is left; returns the other intents started meanwhile.
     */
    private List<Intent> runStartedServices() throws Exception {
        List<Intent> others = new ArrayList<>();
        // Idling first delivers broadcasts and posts from earlier calls before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component cannot be mapped to a service class, so it is handed
            // back to the caller instead.
            if (intent.getComponent() == null) {
                others.add(intent);
            } else {
                Class<? extends IntentService> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                // handleIntent runs onHandleIntent synchronously on the test thread. The looper is
                // idled after each run so local broadcasts reach the cache service, and any
                // services it starts are picked up by the loop.
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }
}

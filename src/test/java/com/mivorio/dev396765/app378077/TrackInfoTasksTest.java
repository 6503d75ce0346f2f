/*
 * Tests the background tasks that load stream status and track tags, under Robolectric. Each test
 * builds a task with one of two shared callbacks, which append what they receive to the results
 * list, then runs it through run() and checks the list by index. The stream tests use a server
 * that must already be listening on localhost port 8000, plus a local HttpServer and a closed port
 * for the failure cases. The tag tests register fake metadata or exceptions with
 * ShadowMediaMetadataRetriever before each task reads them.
 */
package com.mivorio.dev396765.app378077;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * The expected status values in the first test (100 max listeners, 32 kbit/s, the tone title)
     * come from the server at this address, not from anything set up here.
     */
    private static final String STREAM = "http://localhost:8000/68921/";

    /**
     * Each callback appends in delivery order, so the order of run() calls fixes each entry's
     * index. JUnit makes a new instance per test, so the list starts empty.
     */
    private final List<Object> results = new ArrayList<Object>();

    /**
     * Errors are stored as one string, url, a space, then the code, for example a url ending "/1/"
     * with code -1 becomes ".../1/ -1".
     */
    private final StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
        @Override
        public void onLoaded(TrackMetadata2 info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private final MetadataCallback metadataCallback = new MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }
    };

    /** Runs the task as the activity does and delivers its result on the main looper. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // The wait is capped at 20 seconds; past that get throws TimeoutException and the test
        // fails. Idling the main looper afterwards runs the posted result callback, so results is
        // filled before any assertion reads it.
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusIsReadFromIts7Html() throws Exception {
        // Two listeners on the stream from this one address: at least 2 current, 1 unique.
        HttpURLConnection[] listeners = new HttpURLConnection[2];
        // Reading one byte makes each connection actually open, so the server counts both
        // listeners before the task asks for the status.
        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = (HttpURLConnection) new URL(STREAM).openConnection();
            listeners[i].getInputStream().read();
        }
        try {
            run(new StreamInfoTask(streamListener), STREAM);
        } finally {
            // Both listeners are closed even if the task fails.
            listeners[0].disconnect();
            listeners[1].disconnect();
        }

        assertEquals(1, results.size());
        TrackMetadata2 info = (TrackMetadata2) results.get(0);
        assertTrue(info.currentListeners >= 2);
        assertEquals(1, info.status);
        assertTrue(info.peakListeners >= info.currentListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(32, info.bitrate);
        assertEquals("Tone 440 Hz", info.getSongTitle());
    }

    @Test
    public void unreadable7HtmlReportsErrorThenEmptyInfo() throws Exception {
        // Port 0 lets the system choose a free port. The handler returns 200 with an HTML body
        // that carries no status data.
        HttpServer bad = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        bad.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<html><body>Server is down</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        bad.start();
        // The port is bound and then released, so nothing should be listening when the task
        // connects to it.
        ServerSocket free = new ServerSocket(0);
        String closed = "http://localhost:" + free.getLocalPort() + "/1/";
        free.close();
        String badHtml = "http://localhost:" + bad.getAddress().getPort() + "/1/";
        String missing = STREAM + "missing/";
        // Each failing run is expected to add two entries, the error string and then the empty
        // info, giving six entries in this order.
        try {
            run(new StreamInfoTask(streamListener), badHtml);
            run(new StreamInfoTask(streamListener), missing);
            run(new StreamInfoTask(streamListener), closed);
        } finally {
            bad.stop(0);
        }

        TrackMetadata2 empty = TrackMetadata2.getEmptyStreamInfo();
        // Expected codes: -1 for the unparsable page, -3 for the missing path on the live server,
        // -2 for the refused connection.
        assertEquals(badHtml + " -1", results.get(0));
        // assertSame checks that the task delivers the one shared empty instance, not an equal
        // copy.
        assertSame(empty, results.get(1));
        assertEquals(missing + " -3", results.get(2));
        assertSame(empty, results.get(3));
        assertEquals(closed + " -2", results.get(4));
        assertSame(empty, results.get(5));
        assertEquals(6, results.size());
    }

    @Test
    public void assetTagsAreReadThroughMetadataLoadTask() throws Exception {
        // The temp file is empty, because the shadow retriever answers from registered entries
        // rather than from the file's bytes.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The key is built from the asset's own descriptor, offset and length, so it matches that
        // asset's data source.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        run(new MetadataLoadTask(metadataCallback), asset);

        TrackMetadata tags = (TrackMetadata) results.get(0);
        assertEquals("Tone", tags.title);
        assertEquals("Band", tags.artist);  // no artist tag: the album artist
        assertEquals("Album", tags.album);
        assertEquals("2020", tags.year);
    }

    @Test
    public void remoteFileTagsOrEmptyWhenUnreadable() throws Exception {
        String url = "http://localhost:8000/68921/track.mp3";
        // The empty header map is part of the key and has to match the source for the URL.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        String broken = "http://localhost:8000/68921/broken.mp3";
        // The shadow throws this exception when the broken URL is set as the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));

        run(new RemoteInfoTask(metadataCallback), url);
        run(new RemoteInfoTask(metadataCallback), broken);

        assertEquals("Artist", ((TrackMetadata) results.get(0)).artist);
        // An unreadable file is expected to yield the shared empty TrackMetadata instance.
        assertSame(TrackMetadata.empty(), results.get(1));
    }
}

/*
 * Wraps plain HttpURLConnection use. openConnection sets timeouts and request headers without
 * connecting, isContentTypeIn checks the response's media type, and downloadToFile streams the
 * body to a file while reporting progress. A caller opens the connection, may check the type, and
 * then downloads. downloadToFile disconnects in its finally block, so the connection can't be used
 * after it returns or throws.
 */
package com.mivorio.dev396765.app378077;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public final class HttpUtils {

    /**
     * Told the size, then the bytes received every getProgressStep() bytes; onProgress returns
     * true to cancel the download.
     */
    public interface DownloadCallback {
        void setTotalBytes(long total);

        boolean onProgress(long downloaded);

        int getProgressStep();
    }

    private HttpUtils() {
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Compares the media type of the response, without parameters such as the charset.
     */
    public static boolean isContentTypeIn(HttpURLConnection c, Collection<String> mimeTypes) {
        String contentType = c.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "audio/MPEG; charset=utf-8" becomes "audio/mpeg", so the collection must hold
        // lowercase types without parameters.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to out. An error response throws (FileNotFoundException for 404),
     * and a failed or cancelled download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection c, File out, DownloadCallback cb) throws IOException {
        try {
            InputStream in = c.getInputStream();
            // An unknown length counts as 0.
            cb.setTotalBytes(Math.max(c.getContentLength(), 0));
            OutputStream os = new FileOutputStream(out);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // The first report comes once at least one step has arrived, and each later
                // threshold is one step past the last reported count, not a fixed multiple. With a
                // step of 1000 and 8192-byte reads, reports fall at 8192 (next threshold 9192) and
                // then at 16384.
                long nextReport = cb.getProgressStep();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    downloaded += n;
                    if (downloaded >= nextReport) {
                        nextReport = downloaded + cb.getProgressStep();
                        if (cb.onProgress(downloaded)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                // A final report with the full count is always sent, and cancelling at that point
                // still deletes the finished file.
                complete = !cb.onProgress(downloaded);
            } finally {
                os.close();
                in.close();
                if (!complete) {
                    out.delete();
                }
            }
        } finally {
            c.disconnect();
        }
    }
}

package com.mivorio.dev396765.app378077;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast v1 status page "7.html" of a live stream on a background thread. The page is
 * "7.html" resolved against the stream url: http://host:8000/1/ gives http://host:8000/1/7.html.
 * On the main thread the listener gets onLoaded with the status, or, when the page cannot be read,
 * onError(streamUrl, code) and then onLoaded with TrackMetadata2.getEmptyStreamInfo().
 */
final class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata2> implements TrackInfoTask2 {
    /** The page was read but holds no Shoutcast v1 status line. */
    static final int ERROR_BAD_HTML = -1;
    /** The server could not be reached or the connection broke. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP status other than 200: it has no 7.html. */
    static final int ERROR_HTTP = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface LoadListener {
        void onLoaded(TrackMetadata2 info);

        void onError(String url, int code);
    }

    private LoadListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // Shoutcast v1 servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return TrackMetadata2.getEmptyStreamInfo();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder html = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line).append('\n');
            }
            reader.close();
            TrackMetadata2 info = parse(html.toString());
            if (info == null) {
                errorCode = ERROR_BAD_HTML;
                return TrackMetadata2.getEmptyStreamInfo();
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return TrackMetadata2.getEmptyStreamInfo();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "&lt;body&gt;3,1,5,100,2,128,Artist - Song, live&lt;/body&gt;": six numbers, then the song title,
     * which may hold commas itself. Null when the body is not such a line.
     */
    private static TrackMetadata2 parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 info) {
        if (listener != null) {
            if (errorCode != 0) {
                listener.onError(url, errorCode);
            }
            listener.onLoaded(info);
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the listener so the cancelled task keeps no reference to the activity.
        listener = null;
    }
}

package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with the current track and the shuffle and repeat modes.
 * Instances come from {@link PlaylistBuilder#build()} and {@link PlaylistLoader#readPlaylist}.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: MANUAL for the user's "next", AUTOMATIC when a track has ended.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    private static final Random random = new Random();

    /** The owning activity's class name. */
    public String id;
    /** The playlist's path, "RadioN/radio_playlist_...". */
    public String title;
    /** The asset folder of ASSET tracks, the part of the path before its last '/'. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Playlist-level metadata, carried from the template to the expanded playlist
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String album;
    public String extras;
    public String options;
    public String type;
    public String subtitle;
    public String settings;
    public String attributes;
    public String copyright;
    public String trackType;
    public int flags;
    public boolean autoPlay;
    public long currentPosition;
    public int currentIndex = -1;

    private final List<AudioItem> items = new ArrayList<AudioItem>();

    private Playlist() {
    }

    /**
     * True when any of the track types is PLAYLIST, so the playlist must be expanded by the
     * station's playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String trackType : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.valueOf(trackType.trim()) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a new playlist is handed to the service; there is nothing to prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track; before the first track it wraps to the last with ALL_TRACKS.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the next track. A track that ended is replayed with ONE_TRACK; SHUFFLE picks
     * another track at random. At the end of the list the index wraps to the first track, except
     * for a track that ended with repeat OFF: then the index becomes -1 (nothing more to play).
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (isValidIndex(currentIndex)) {
                int next = random.nextInt(size - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            } else {
                currentIndex = random.nextInt(size);
            }
            return;
        }
        int next = currentIndex + 1;
        if (next >= size) {
            next = (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF) ? 0 : -1;
        }
        currentIndex = next;
    }

    /**
     * True when other is this playlist or a playlist with the same id and the same tracks.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when other is the same logical playlist (same id), e.g. a reloaded or expanded copy.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Builds a playlist: in an activity from the station's resource arrays (fromResources), in a
     * playlist manager from the same arrays with their PLAYLIST entries expanded (addTracks).
     */
    public static class PlaylistBuilder {
        /** The owning activity's class name. */
        public String id;
        /** "RadioN/radio_playlist_..."; gives the playlist's folder and title. */
        public String path;
        public String title;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String album;
        public String extras;
        public String options;
        public String type;
        public String subtitle;
        public String settings;
        public String attributes;
        public String copyright;
        public String trackType;
        public int flags;
        public boolean autoPlay;
        public long currentPosition;
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;

        /**
         * For activities, which set id and path themselves.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * For playlist managers: the id and title of the template playlist; the title is the
         * template's path.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            this.path = title;
        }

        /**
         * Adds the tracks of the four parallel resource arrays as they are, without expanding any.
         * Runs on the UI thread.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i].trim())));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, replacing each PLAYLIST entry by the entries
         * of the M3U file it names (fetched over HTTP). Runs on a worker thread and stops early once
         * cancelled. If a fetch fails, build() returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i].trim());
                    if (trackType == AudioItem.TrackType.PLAYLIST) {
                        addM3uEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                state = PlaylistLoader.LoadState.FINISHED;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        /**
         * Each entry takes the title of its #EXTINF line (else the playlist entry's title) and the
         * playlist entry's description. An #EXTINF length of -1 (unknown) or no #EXTINF line marks a
         * live stream, a known length a downloadable file. Relative entries resolve against the
         * M3U's URL.
         */
        private void addM3uEntries(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                AudioItem.TrackType entryType = AudioItem.TrackType.STREAM;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
                        entryType = length.startsWith("-") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(),
                                TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, entryType));
                        entryTitle = null;
                        entryType = AudioItem.TrackType.STREAM;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when expanding failed. Folder and title default to the two parts
         * of path ("RadioN" and the whole path).
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title != null ? title : path;
            playlist.folder = folder;
            if (folder == null && path != null && path.lastIndexOf('/') >= 0) {
                playlist.folder = path.substring(0, path.lastIndexOf('/'));
            }
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.album = album;
            playlist.extras = extras;
            playlist.options = options;
            playlist.type = type;
            playlist.subtitle = subtitle;
            playlist.settings = settings;
            playlist.attributes = attributes;
            playlist.copyright = copyright;
            playlist.trackType = trackType;
            playlist.flags = flags;
            playlist.autoPlay = autoPlay;
            playlist.currentPosition = currentPosition;
            playlist.currentIndex = currentIndex;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a file in the app's internal storage: a header line
     * {"timestamp": ms since epoch at save} followed by the playlist as JSON. load() reads only
     * the header, so a stale file is rejected before its body is read by readPlaylist().
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED by other threads while a job runs. */
        public volatile LoadState state = LoadState.PENDING;
        /** The header's save time, valid after load(). */
        public long timestamp;

        private Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's header. Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            this.fileName = fileName;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    String header = reader.readLine();
                    timestamp = new JSONObject(header != null ? header : "").getLong("timestamp");
                } finally {
                    reader.close();
                }
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Bad playlist header in " + fileName, e);
            } catch (IOException ioe) {
                finish(LoadState.FAILED);
                throw ioe;
            }
        }

        /**
         * The playlist of the file that load() read the header of.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                reader.readLine();
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
                return fromJson(new JSONObject(body.toString()));
            } catch (JSONException e) {
                throw new IOException("Bad playlist in " + fileName, e);
            } finally {
                reader.close();
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject header = new JSONObject();
                header.put("timestamp", System.currentTimeMillis());
                String body = toJson(playlist).toString();
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(header.toString());
                    writer.write('\n');
                    writer.write(body);
                } finally {
                    writer.close();
                }
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Cannot write playlist to " + fileName, e);
            } catch (IOException ioe) {
                finish(LoadState.FAILED);
                throw ioe;
            }
        }

        /** A cancellation set meanwhile is kept. */
        private void finish(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("album", playlist.album);
            json.put("extras", playlist.extras);
            json.put("options", playlist.options);
            json.put("type", playlist.type);
            json.put("subtitle", playlist.subtitle);
            json.put("settings", playlist.settings);
            json.put("attributes", playlist.attributes);
            json.put("copyright", playlist.copyright);
            json.put("trackType", playlist.trackType);
            json.put("flags", playlist.flags);
            json.put("autoPlay", playlist.autoPlay);
            json.put("currentPosition", playlist.currentPosition);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            if (json.has("source")) {
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
            }
            if (json.has("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (json.has("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.album = json.optString("album", null);
            playlist.extras = json.optString("extras", null);
            playlist.options = json.optString("options", null);
            playlist.type = json.optString("type", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.settings = json.optString("settings", null);
            playlist.attributes = json.optString("attributes", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.trackType = json.optString("trackType", null);
            playlist.flags = json.getInt("flags");
            playlist.autoPlay = json.getBoolean("autoPlay");
            playlist.currentPosition = json.getLong("currentPosition");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}

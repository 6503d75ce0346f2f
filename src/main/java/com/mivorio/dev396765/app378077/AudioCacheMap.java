package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache entries keyed by track uri, stored as JSON in an app-private file. Every change is passed
 * to statusListener. The methods are synchronized because the activities' sync tasks and the
 * saver reach the map from worker threads.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Folder the downloads go to; AudioCacheService sets it when it is created.
     */
    static String directory = "";

    CacheMapListener listener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    /**
     * Entries of other replace entries of this map with the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public void setCached(String uri, boolean cached) {
        CacheItem item;
        synchronized (this) {
            item = obtain(uri);
            item.cached = cached;
        }
        changed(uri, item);
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item;
        synchronized (this) {
            item = obtain(uri);
            item.state = state;
        }
        changed(uri, item);
    }

    public void setProgress(String uri, int progress) {
        CacheItem item;
        synchronized (this) {
            item = obtain(uri);
            item.progress = progress;
        }
        changed(uri, item);
    }

    public void setPath(String uri, String path) {
        CacheItem item;
        synchronized (this) {
            item = obtain(uri);
            item.fileName = path != null ? path : "";
        }
        changed(uri, item);
    }

    /**
     * The key is either a uri of this map, giving that entry's file, or a file path as stored in
     * an entry; a relative path is taken inside getDirectory().
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        File file = new File(key);
        return file.isAbsolute() ? key : new File(getDirectory(), key).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file a download of uri is written to: one name per uri inside getDirectory().
     */
    public String getTempPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds the entries stored in filename. Throws FileNotFoundException when there is no such
     * file; stops early when the token is cancelled.
     */
    public void load(Context c, String filename, CancelToken token) throws IOException {
        InputStream in = c.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1 && !token.isCancelled()) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        if (token.isCancelled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> uris = json.keys();
            while (uris.hasNext() && !token.isCancelled()) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes all entries to filename, or nothing when the token is cancelled first.
     */
    public void save(Context c, String filename, CancelToken token) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    if (token.isCancelled()) {
                        return;
                    }
                    CacheItem item = e.getValue();
                    JSONObject entry = new JSONObject();
                    entry.put("cached", item.cached);
                    entry.put("fileName", item.fileName);
                    entry.put("state", item.state.name());
                    entry.put("progress", item.progress);
                    json.put(e.getKey(), entry);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(uri, item.state);
        }
    }
}

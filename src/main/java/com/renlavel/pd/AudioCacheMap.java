/*
 * Keeps the items in an access-ordered LinkedHashMap, so any get or put moves that URL to the end
 * and the first entry is always the least recently used. Setters create missing items through
 * item(), and every put may evict the eldest entry, deleting its file and telling deleteCallback.
 * writeTo and readFrom keep that order in the JSON array, so eviction order survives a save and
 * reload. The listener and callback are volatile fields copied into a local before use, so another
 * thread can replace or clear them at any time.
 */
package com.renlavel.pd;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each URL to its CacheItem, least recently used first. Beyond maxItems the least recently
 * used item is dropped and its file deleted. The saver, loader and updater services read and write
 * the map's file through writeTo and readFrom. Methods are synchronized because those services
 * work on their own threads.
 */
public class AudioCacheMap {

    /**
     * With maxItems 0, every new entry is evicted as soon as it is put, so EMPTY never keeps an
     * item. A new item still has an empty path when it is put, so no file is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Read once into a local in statusChanged, so clearing it concurrently cannot cause a
     * NullPointerException between the check and the call.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    /**
     * Access order means even get() changes the map's structure, which is why the read-only
     * methods are synchronized too.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. For example, with maxItems 2, putting a third URL makes
                // the size 3, so the least recently used URL is dropped.
                if (size() <= maxItems) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                // An item that has no path yet, or whose file is already gone, is evicted without
                // a callback.
                if (path.length() > 0 && file.exists()) {
                    // The callback learns whether the delete worked, but the entry is removed
                    // either way.
                    boolean success = file.delete();
                    if (callback != null) {
                        callback.onResult(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** The item for the URL, created READY when the map has none. */
    private CacheItem item(String url) {
        // Even this lookup marks the URL as most recently used.
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            // This put can evict another URL's item, and its file, when the map is full.
            this.items.put(url, item);
        }
        return item;
    }

    /**
     * Called from synchronized setters, so the listener runs while the map's lock is held.
     */
    private void statusChanged(String url, CacheItem.State state) {
        AudioCacheManager.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        // A URL with no item counts as not cached.
        return item != null && item.flag;
    }

    public synchronized boolean hasItem(String url) {
        return this.items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        // A fresh item for an unknown URL, so callers never get null, and changing it has no
        // effect on the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The file name of the item's path, or "" when it has none. */
    public synchronized String getItemName(String url) {
        return new File(getItem(url).path).getName();
    }

    /** The folder for downloaded files. On Android, java.io.tmpdir is the app's cache folder. */
    public String getDirectory() {
        // Not synchronized because it reads only a system property and touches no items.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * A path in getDirectory() named after the URL's last segment that neither a file nor another
     * item holds yet. For example, a second "song.mp3" becomes "1_song.mp3".
     */
    public synchronized String createPath(String url) {
        // Null for a URL with no path segment, which is then named "audio".
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on, skipping files on disk and paths that items
        // already hold. The file itself is not created here.
        for (int i = 1; file.exists() || holdsPath(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean holdsPath(String path) {
        // The caller holds the lock. Going through values() does not change the access order.
        for (CacheItem item : this.items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized void setFlag(String url, boolean flag) {
        item(url).flag = flag;
    }

    public synchronized void setState(String url, CacheItem.State state) {
        item(url).state = state;
        statusChanged(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressAndState(String url, int progress, CacheItem.State state) {
        item(url).progress = progress;
        // Progress is stored before setState runs the listener, so the listener sees the new
        // progress.
        setState(url, state);
    }

    /** Takes every item of the other map. Where both hold a URL, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies the other map under its own lock, then takes this lock, never holding both, so
        // two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The merged items become the most recently used, so when the total is over maxItems,
            // this map's own unmerged items are evicted first, with their files.
            this.items.putAll(copy);
        }
    }

    /** Writes the items, least recently used first, as one JSON array. */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock; the slower file write below runs without it.
            synchronized (this) {
                // Going through the entries keeps access order unchanged, so the array lists URLs
                // least recently used first.
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("path", item.path)
                            .put("cached", item.flag)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Replaces any existing content of the file.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map written by writeTo. A missing file throws FileNotFoundException. */
    public static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The new map has the default size cap and no delete callback. If the file holds more
        // items than the cap, the oldest are evicted while loading, and their files are deleted
        // without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.flag = object.getBoolean("cached");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                // Puts straight into items, bypassing item() and statusChanged, so no listener is
                // told about loaded items.
                map.items.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key, a wrong type or a bad state all become IOException, so callers cannot
            // tell them from a read failure.
            throw new IOException(e);
        }
        return map;
    }
}

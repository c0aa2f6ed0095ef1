package com.velterex.songspop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by uri, at most capacity of them: past it the least recently used item is dropped
 * and its file deleted. The methods are synchronized, since service worker threads read and
 * update maps that the main thread changes.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile AudioCacheManager.StatusListener statusListener;
    private final String directory;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this(capacity, deleteListener,
            new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath());
    }

    private AudioCacheMap(final int capacity, DeleteListener deleteListener, String directory) {
        this.deleteListener = deleteListener;
        this.directory = directory;
        // access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onEvicted(String fromUri, CacheItem item) {
        if (item.filePath == null || item.filePath.length() <= 0) return;
        File file = new File(item.filePath);
        if (!file.exists()) return;
        boolean deleted = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onFileDeleted(fromUri, item.filePath, deleted);
    }

    private void onStatusChanged(String fromUri, CacheItem.State state) {
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, state);
    }

    /**
     * The item of the uri, created empty if the map has none.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the directory that neither exists nor belongs to an item, named after the uri's
     * last path segment and keeping its extension.
     */
    public synchronized String newFilePath(String fromUri) {
        String name = fromUri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String stamp = Long.toString(System.currentTimeMillis(), 36);
        for (int n = 0; ; n++) {
            File file = new File(directory, base + "_" + stamp + ((n > 0) ? "_" + n : "") + extension);
            if (!file.exists() && getItemKey(file.getPath()).length() <= 0) return file.getPath();
        }
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * A copy of the item, or an empty item if the uri is not in the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The uri whose item has the path, or "" if none has.
     */
    public synchronized String getItemKey(String filePath) {
        if (filePath == null || filePath.isEmpty()) return "";
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String itemPath = entry.getValue().filePath;
            if (itemPath != null && itemPath.equals(filePath)) return entry.getKey();
        }
        return "";
    }

    /**
     * True if the uri has an item that is persisted. Whether its file still exists is not checked.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null && item.persisted);
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.filePath : "";
    }

    /**
     * READY for a uri that is not in the map.
     */
    public synchronized CacheItem.State getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.state : CacheItem.State.READY;
    }

    // The setters create the item when the uri is not in the map. Every state set is reported.
    public synchronized void setFilePath(String fromUri, String filePath) {
        obtainItem(fromUri).filePath = filePath;
    }

    public synchronized void setSize(String fromUri, int size) {
        obtainItem(fromUri).size = size;
    }

    public synchronized void setPersisted(String fromUri, boolean persisted) {
        obtainItem(fromUri).persisted = persisted;
    }

    public synchronized void setState(String fromUri, CacheItem.State state) {
        obtainItem(fromUri).state = state;
        onStatusChanged(fromUri, state);
    }

    public synchronized void setDetails(String fromUri, int size, CacheItem.State state) {
        CacheItem item = obtainItem(fromUri);
        item.size = size;
        item.state = state;
        onStatusChanged(fromUri, state);
    }

    /**
     * Copies the other map's items into this one, replacing items of the same uri.
     */
    public void putAll(AudioCacheMap other) {
        // Copied under the other map's lock first, so the two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    // JSON: {"directory": "...", "items": [{"uri", "path", "size", "state", "persisted"}, ...]},
    // items from least to most recently used.

    /**
     * Reads the map saved under fileName in the app's files folder. A missing file throws
     * FileNotFoundException. The map keeps the directory it was saved with and has no listeners.
     */
    public static AudioCacheMap read(Context context, String fileName, int capacity)
    throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) text.append(buffer, 0, count);
        } finally {
            reader.close();
        }
        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(capacity, null, json.getString("directory"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            CacheItem.State state;
            try {
                state = CacheItem.State.valueOf(item.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown state " + item.getString("state"));
            }
            map.items.put(item.getString("uri"), new CacheItem(item.getString("path"),
                item.getInt("size"), state, item.getBoolean("persisted")));
        }
        return map;
    }

    /**
     * Writes the map to fileName in the app's files folder, replacing the file.
     */
    public void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("path", item.filePath);
                object.put("size", item.size);
                object.put("state", item.state.name());
                object.put("persisted", item.persisted);
                array.put(object);
            }
            json.put("directory", directory);
            json.put("items", array);
        }
        OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            output.write(json.toString().getBytes("UTF-8"));
        } finally {
            output.close();
        }
    }
}

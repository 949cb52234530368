package com.garvevik.cockatiel;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, one CacheItem per key (the item's URL), least recently used
 * first. It holds at most capacity of them: the least recently used one beyond that is dropped,
 * its file deleted and deleteListener told. The downloaded files live in getDirectory(); save and
 * load keep the records as JSON in the app's private files. The methods are synchronized because
 * the saver and updater threads read a map the service goes on changing.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String src, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Under external storage, where the app's own files go there.
     */
    private static final String DIRECTORY = "Android/data/com.garvevik.cockatiel/files/audio_cache";

    public DeleteListener deleteListener;
    public CacheContract.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order: reading or writing an entry makes it the most recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                boolean success = true;
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    success = !file.exists() || file.delete();
                }
                if (deleteListener != null) {
                    deleteListener.onDelete(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /**
     * The record for key, made when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setStatusAt(String key, int tryCount, CacheItem.Status status) {
        item(key).tryCount = tryCount;
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Also records the path's file name as the item's.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        item.fileName = AudioCacheService.fileNameOf(path);
    }

    /**
     * The path recorded for key, else the directory plus its file name; key may also be a bare
     * file name.
     */
    public synchronized String getItemPath(String key) {
        String path = getItem(key).path;
        return ((path != null) && (path.length() > 0)) ? path : getTempPath(key);
    }

    /**
     * The file name recorded for key, else the last part of key.
     */
    public synchronized String getItemName(String key) {
        String fileName = getItem(key).fileName;
        return ((fileName != null) && (fileName.length() > 0))
                ? fileName : AudioCacheService.fileNameOf(key);
    }

    /**
     * Where a download of key is written: the directory plus its file name.
     */
    public synchronized String getTempPath(String key) {
        return new File(getDirectory(), getItemName(key)).getPath();
    }

    /**
     * A kept download is a pinned one.
     */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * Takes in every entry of other; where both hold a key, other's record wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the records, least recently used first, to fileName in the app's private files.
     */
    public synchronized void save(Context context, String fileName)
            throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("pinned", item.pinned)
                    .put("fileName", item.fileName)
                    .put("path", item.path)
                    .put("progress", item.progress)
                    .put("tryCount", item.tryCount)
                    .put("status", item.status.name()));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the records save wrote to fileName; a missing file throws FileNotFoundException.
     */
    public synchronized void load(Context context, String fileName)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.pinned = object.getBoolean("pinned");
            item.fileName = object.optString("fileName", null);
            item.path = object.optString("path", null);
            item.progress = object.getInt("progress");
            item.tryCount = object.getInt("tryCount");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            items.put(object.getString("key"), item);
        }
    }
}

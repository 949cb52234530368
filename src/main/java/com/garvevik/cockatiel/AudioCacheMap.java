package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the download-cache issue.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String src, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheContract.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    public void setStatus(String key, CacheItem.Status status) { }
    public void setStatusAt(String key, int tryCount, CacheItem.Status status) { }
    public void setPinned(String key, boolean pinned) { }
    public void setProgress(String key, int progress) { }
    public void setPath(String key, String path) { }
    public String getItemPath(String key) { return ""; }
    public String getItemName(String key) { return ""; }
    public String getTempPath(String key) { return ""; }
    public boolean isDownloaded(String key) { return false; }
    public String getDirectory() { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}

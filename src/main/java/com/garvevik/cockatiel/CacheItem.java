package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the download-cache issue.
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String fileName;
    public String path;
    public int progress;
    public int tryCount;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}

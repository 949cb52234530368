package com.garvevik.cockatiel;

/**
 * One record of the download cache: whether its download is kept (pinned), the file name and
 * path it is stored under, its status, download progress and try count.
 */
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

    /**
     * The record given for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.garvevik.cockatiel;

/**
 * What the download cache service offers its clients.
 */
public interface CacheContract {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

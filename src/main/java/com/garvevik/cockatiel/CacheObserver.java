package com.garvevik.cockatiel;

/**
 * Watches the download cache for the screen; nothing starts one yet.
 */
class CacheObserver {
}

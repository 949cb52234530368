package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Handles SET_DOWNLOADED for a download that finished for a cache that is not the current one:
 * marks KEY downloaded at PATH in the cache saved as AUDIO_CACHE_FILENAME (the registered map,
 * else the file), saves it and sends SAVED, or ERROR, with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT. Started with startForegroundService, it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(
                "com.garvevik.cockatiel.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.cockatiel.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                cache.load(this, fileName);
            }
            cache.setPath(key, intent.getStringExtra("com.garvevik.cockatiel.extra.PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.garvevik.cockatiel.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

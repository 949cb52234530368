/*
 * Runs on the IntentService worker thread: it loads the named cache file into a new map sized by
 * AudioCacheService and hands that map to the service. Then it broadcasts the outcome locally with
 * the request's extras.
 */
package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache saved in FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and sends LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garvevik.cockatiel.extra.FILENAME");
        String result = "LOADED";
        // The map has no delete listener, so if loading goes beyond capacity, evicted entries have
        // their files deleted without anyone being told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            cache.load(this, fileName);
            // Reached only after load returns without an exception, so a failed load never
            // registers a map.
            AudioCacheService.putCache(fileName, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome becomes the action's suffix, for example ...broadcast.FILE_NOT_FOUND; the
        // request's extras are copied so receivers can tell which file it was.
        Intent i = new Intent("com.garvevik.cockatiel.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

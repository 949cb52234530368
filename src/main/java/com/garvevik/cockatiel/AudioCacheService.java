/*
 * Keeps one in-memory audio cache map as the current cache and drives separate download, save,
 * load and update services by intent, reacting to their local broadcasts through four inner
 * receivers. A download raises the service to the foreground, marks the item QUEUED, records the
 * URL in pendingUrls and starts FileDownloader. Each later result updates the item, removes the
 * URL and lowers activeDownloads; when that count reaches zero the cache is saved if it changed
 * and the foreground notification is dropped. Maps are handed to the worker services through a
 * static registry keyed by cache file name. savingFileName, loadingFileName and nextFileName order
 * saves before queued loads, and lastChangeTime against lastSaveTime decides whether a save is
 * needed.
 */
package com.garvevik.cockatiel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheContract {

    /**
     * Millisecond time of the last successful save. Only the saver receiver sets it, copying
     * savingStartTime, and isModified compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusListener on every item status change and after a load or merge is adopted.
     * Example: a save starts at 1000 and a status changes at 1500; when the save succeeds
     * lastSaveTime becomes 1000, and 1500 > 1000 keeps isModified true.
     */
    private long lastChangeTime;
    /**
     * When the running save started; a successful save moves lastSaveTime to it, so changes made
     * while it ran still count as unsaved.
     */
    private long savingStartTime;

    /**
     * Number of downloads that raised the service to the foreground. startForegroundNotification
     * adds one and the receivers subtract one per finished pending item, clamping at zero. At zero
     * they save if needed and leave the foreground.
     */
    private int activeDownloads;
    /**
     * URLs waiting for a downloader result. It is either null or non-empty: each removal site sets
     * it back to null once it empties, and addPending creates it again on demand, so isPending
     * must check for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Set in onCreate; the progress branch posts updates through it under the foreground
     * notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes and
     * rebuilds the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One receiver per worker service. onCreate creates and registers each only while it is null,
     * and onDestroy unregisters each and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every AudioCacheMap this service constructs and attached again to any map it
     * adopts. A delete result becomes a DELETED broadcast, or an ERROR broadcast carrying a
     * localized message that names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener =
        new AudioCacheMap.DeleteListener() {
        /**
         * Callback when entries are removed from the cache.
         */
        @Override
        public void onDelete(String src, String path, boolean success) {
            if (success) {
                broadcastDeleted(src, path);
            } else {
                broadcastErrorMessage(src,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional extra observer. When non-null it receives each status change after the local
     * broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * Installed on the current map and on any map adopted by switchCache or mergeAndDelete, so
     * every status change marks the cache dirty and is broadcast with the item key in the FILE
     * extra.
     */
    private StatusListener statusListener = new StatusListener() {
        /**
         * Listener for changes to an item's status.
         */
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Because this stamp is later than any save already running, a save that began before
            // the change will not clear isModified.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Size argument passed to every AudioCacheMap built here. It is static so the field
     * initializer of cache can call it before onCreate.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Process-wide registry from cache file name to map. The saver finds the map to write through
     * getCache using the FILENAME extra, and loaded maps are taken from here by name. It is
     * created lazily by putCache. As a ConcurrentHashMap it allows lookups while other threads
     * change it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each call adds one to activeDownloads, to be matched by exactly one decrement when a pending
     * result arrives. The fixed notification id means repeat calls replace the same notification
     * rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null cache removes the key, so putCache(name, null)
     * unregisters that name.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, or before any putCache has created the registry.
     */
    public static AudioCacheMap getCache(String key) {
        return ((key != null) && (key.length() > 0) && (caches != null))
                ? caches.get(key) : null;
    }

    /**
     * Not-found flags are booleans stored in private preferences under "notfound_" followed by the
     * cache name, so they last across service restarts.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String KEY_PREFIX_NOTFOUND = "notfound_";
    /**
     * True only when the name was marked. An empty key returns false without opening preferences.
     * The key must not be null, because length() is called on it.
     */
    static boolean isNotFound(Context ctx, String key) {
        boolean outVal = false;
        if (key.length() > 0) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                outVal = prefs.getBoolean(KEY_PREFIX_NOTFOUND + key, false);
            }
        }
        return  outVal;
    }

    /**
     * Null or empty keys are skipped. apply() updates the in-memory preferences at once and writes
     * to disk in the background, so a following isNotFound already sees true.
     */
    private static void markNotFound(Context ctx, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences(PREFS_NAME,
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_PREFIX_NOTFOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the save now running, or "" when idle. startSaver refuses to start a second save
     * under this same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name now being loaded, or "" when idle. startLoader refuses to start that same name again,
     * and the CANCELLED and ERROR results must match it.
     */
    private String loadingFileName;
    /**
     * Name of the cache in use; "" means none, which turns saveIfChanged into a no-op because
     * startSaver rejects empty names.
     */
    String currentFileName = "";
    /**
     * A one-slot queue of a name to load. After any save outcome the saver receiver starts it, and
     * startLoader clears it when it starts that name.
     */
    private String nextFileName = "";

    /**
     * Saves under the current name only when a change is newer than the last successful save
     * start.
     */
    private void saveIfChanged() {
        if (isModified()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Needs a non-empty name, a non-null map and no save already running for that name. A save
     * under a different name may still start while one is running; savingFileName then moves to
     * the new name, and results for the earlier name no longer match and are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)
                && (cache != null) &&
                (!fileName.equals(savingFileName))) {
            // start saving this file
            Intent saveIntent =
                    new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // store our cache in our static map, otherwise we won't have
            // access to it in the saver
            putCache(fileName, cache);

            // The saver receives only the name and must find the map in the registry, which is why
            // putCache runs first.
            saveIntent.putExtra(
                    "com.garvevik.cockatiel.extra.FILENAME",
                    fileName);
            // Both are recorded before the saver starts. savingStartTime is the time a successful
            // save later copies into lastSaveTime.
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on platforms that support that, and
            // with a plain startService on older ones.
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Merges the cache saved under the given file name into the current one,
     * then deletes that file and forgets it.
     */
    private boolean mergeAndDelete(String fileName) {
        // Works only for a non-empty name other than the current one that has a registered map;
        // otherwise returns false and changes nothing. The current map's entries are merged into
        // the registered one, which then becomes the current map.
        if ((fileName != null) && (fileName.length() > 0)
                && !fileName.equals(currentFileName)) {
            AudioCacheMap otherCache = getCache(fileName);
            if (otherCache != null) {
                // Listeners are moved onto the adopted map so its deletes and status changes reach
                // this service.
                otherCache.deleteListener = cacheListener;
                otherCache.statusListener = statusListener;
                // Skipped when both are the same object, so a map is never merged into itself, and
                // when there is no current map.
                if ((otherCache != cache) && (cache != null)) {
                    otherCache.mergeFrom(cache);
                }
                cache = otherCache;
                // The current name now points at the adopted map, so the next save under that name
                // writes the merged contents.
                putCache(currentFileName, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The delete runs in the background and its outcome is not reported.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(cachePath);
                }
                // After this, isNotFound(fileName) returns true, and the name is dropped from the
                // registry so getCache no longer finds it.
                markNotFound(this, fileName);
                if (caches != null) {
                    caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles results from AudioCacheUpdater, which marks an item downloaded in a saved cache
     * other than the current one. For a pending key, each outcome removes the key and lowers
     * activeDownloads, saving and leaving the foreground at zero. Only SAVED also fires autoplay
     * and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.cockatiel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.KEY");
                if ((urlVal != null) && (urlVal.length() > 0)) {
                    String pathVal =
                            intent.getStringExtra("com.garvevik.cockatiel.extra.PATH");

                    // The autoplay PendingIntent arrives with the extras copied from the
                    // downloader's DOWNLOADED broadcast.
                    boolean autoplay =
                        intent.getBooleanExtra(
                            "com.garvevik.cockatiel.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra(
                                "com.garvevik.cockatiel.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored so the bookkeeping below
                                // still runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // make sure we're expecting this item
                    if (isPending(urlVal)) {
                        // Setting the set back to null once it empties keeps the rule that
                        // pendingUrls is null or non-empty.
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlVal);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(urlVal, pathVal);
                        // This is the decrement matching the foreground start in download.
                        // Clamping at zero keeps extra results from driving the count negative. At
                        // zero the cache is saved first, then stopForeground(true) also removes
                        // the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key this service was not waiting for is still reported to clients, but
                        // the download count is left unchanged.
                        broadcastDownloaded(urlVal, pathVal);
                    }
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only does the pending and foreground bookkeeping; nothing is
                // broadcast to clients.
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.KEY");
                if ((urlVal != null) && (urlVal.length() > 0)) {
                    // make sure we're expecting this item
                    if (isPending(urlVal)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlVal);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, with no client broadcast.
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.KEY");
                if ((urlVal != null) && (urlVal.length() > 0)) {
                    // make sure we're expecting this item
                    if (isPending(urlVal)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlVal);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. It acts only when the name matches savingFileName, so
     * results for an earlier, replaced save are dropped. Each of the three outcomes clears
     * savingFileName and then starts any load queued in nextFileName, so a queued load always
     * waits for the running save to end.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only SAVED advances lastSaveTime; CANCELLED and ERROR leave the cache marked
            // modified.
            if ("com.garvevik.cockatiel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime, to the time it started. After
                    // CANCELLED or ERROR the cache still counts as modified.
                    lastSaveTime = savingStartTime;

                    // Clients receive the SAVED broadcast with the file name.
                    broadcastSuccess(filename);

                    // reset savingFileName
                    savingFileName = "";

                    // check queue
                    if ((nextFileName != null) &&
                            (nextFileName.length() > 0)) {
                        // startLoader clears nextFileName itself when it starts that name. It
                        // declines a name already in loadingFileName, and the next line clears the
                        // queue in that case too.
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // save was cancelled; broadcast this status
                    broadcastCancelled(filename);

                    // reset savingFileName
                    savingFileName = "";

                    // check queue
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");
                // The error broadcast carries an empty FILE extra, so clients are not told which
                // file failed.
                if ((filename != null) && filename.equals(savingFileName)) {
                    // error occurred during save; broadcast this status
                    broadcastError();

                    // reset savingFileName
                    savingFileName = "";

                    // check queue
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Ignores empty names and the name already loading. It starts AudioCacheLoader with a plain
     * startService and records loadingFileName first. It does not change currentFileName; the
     * loader receiver applies a LOADED result only for the current name, or when the merge flag is
     * set.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
                (!fileName.equals(loadingFileName))) {
            // start loading this file
            Intent loadIntent =
                    new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra(
                    "com.garvevik.cockatiel.extra.FILENAME",
                    fileName);
            loadingFileName = fileName;
            startService(loadIntent);

            // A queued load for this same name is used up by this start.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED with MERGE_AND_DELETE folds the loaded cache into
     * the current one, and LOADED for the current name switches to it. The other outcomes are
     * reported only when they match loadingFileName and are not merge loads.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.cockatiel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");

                // A LOADED for a name that is neither a merge nor current is dropped, and
                // loadingFileName is left as it was.
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.garvevik.cockatiel.extra.MERGE_AND_DELETE", false);
                    // The merge path leaves loadingFileName and nextFileName as they are.
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one
                        if (mergeAndDelete(filename)) {
                            // The stamp marks the merged cache modified, so the next saveIfChanged
                            // writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {
                        // switch to the loaded cache
                        switchCache(filename, true);

                        // reset nextFileName if it was found
                        if (filename.equals(nextFileName)) {
                            // Also cleared here in case the name was queued again after its load
                            // started.
                            nextFileName = "";
                        }

                        // switchCache merges the previous map into the loaded one, so the stamp is
                        // needed to get the combined contents saved when downloads drain or the
                        // service is destroyed.
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast the new cache
                        broadcastLoaded(filename);

                        // reset loadingFileName
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");
                // Only the load still in progress is reported as cancelled.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    // loading was cancelled; broadcast this status
                    broadcastCancelled(filename);

                    // reset loadingFileName
                    loadingFileName = "";
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.cockatiel.extra.MERGE_AND_DELETE",
                        false);
                // A merge load that finds no file only records the name as absent. It sends no
                // broadcast and leaves loadingFileName unchanged.
                if (mergeAndDelete) {
                    // mark not-found
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // Only the load still in progress reports a missing file, and it does so as a
                    // generic error.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        // the file wasn't there; broadcast this status
                        broadcastError();

                        // reset loadingFileName
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.garvevik.cockatiel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.cockatiel.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge loads are ignored; others are reported only for the load still
                // in progress.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        // an error occurred; broadcast this status
                        broadcastError();

                        // reset loadingFileName
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader events. AUDIO_CACHE_FILENAME names the cache that was current when
     * download started the job. Each branch acts when that name is still current or the current
     * map holds the URL. These branches call methods on cache, which onDestroy sets to null only
     * after unregistering this receiver.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.garvevik.cockatiel.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name counts as not current.
            boolean currentCache = ((filename != null) &&
                    filename.equals(currentFileName));

            // Marks the item DOWNLOADING, which stamps lastChangeTime, and records the URL as
            // pending. Because pendingUrls is a set, repeated events for one URL add only one
            // entry.
            if ("com.garvevik.cockatiel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FROM_URI");
                if ((urlVal != null) && (urlVal.length() > 0)) {

                    // make sure we're in the current cache
                    if (currentCache || cache.hasItem(urlVal)) {

                        // update status to downloading
                        cache.setStatus(
                                urlVal,
                                CacheItem.Status.DOWNLOADING);

                        // add this item to pending items
                        addPending(urlVal);

                        // broadcast this new status
                        String pathVal =
                                intent.getStringExtra("com.garvevik.cockatiel.extra.TO_PATH");
                        // Clients are told both the source URL and the target path.
                        broadcastDownloading(urlVal, pathVal);
                    }
                }
            }
            else if ("com.garvevik.cockatiel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FROM_URI");
                if ((urlVal != null) && (urlVal.length() > 0)) {

                    // make sure we're in the current cache
                    if (currentCache || cache.hasItem(urlVal)) {
                        String pathVal =
                                intent.getStringExtra("com.garvevik.cockatiel.extra.TO_PATH");

                        // The item is pinned and then set to DOWNLOADED. That status change stamps
                        // lastChangeTime, so the item is written by the save that follows once the
                        // count reaches zero.
                        cache.setPinned(urlVal, true);
                        cache.setStatus(
                                urlVal,
                                CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                "com.garvevik.cockatiel.extra.AUTOPLAY", false);
                        // When AUTOPLAY is set, the PendingIntent given to download is fired, and
                        // a cancelled intent is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(
                                            "com.garvevik.cockatiel.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // this isPending test must go before removal
                        // or return false
                        boolean wasPending = currentCache || isPending(urlVal);

                        // Removing the URL keeps pendingUrls null or non-empty, matching the other
                        // removal sites.
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlVal);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(urlVal, pathVal);

                        // wasPending is always true for the current cache, so every DOWNLOADED for
                        // it lowers the count whether or not the URL was recorded; the clamp keeps
                        // the count at zero or above.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started for a different cache is handed to AudioCacheUpdater so
                    // the saved file of that cache records it. This also happens when the current
                    // map holds the URL too. The updater's SAVED result is then handled by
                    // AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        // update the saved caches

                        String pathVal =
                                intent.getStringExtra("com.garvevik.cockatiel.extra.TO_PATH");
                        // The hand-off needs all three of cache name, URL and path to be
                        // non-empty; otherwise the saved cache is left untouched.
                        if ((filename != null) && (filename.length() > 0) &&
                                (urlVal != null) && (urlVal.length() > 0) &&
                                (pathVal != null) && (pathVal.length() > 0)) {

                            // ask the updater to mark this item downloaded
                            // in the saved cache it belongs to
                            Intent i =
                                    new Intent("com.garvevik.cockatiel.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, which the updater receiver reads back from
                                // the updater's result.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(
                                    "com.garvevik.cockatiel.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            i.putExtra(
                                    "com.garvevik.cockatiel.extra.KEY",
                                    urlVal);
                            i.putExtra(
                                    "com.garvevik.cockatiel.extra.PATH",
                                    pathVal);
                            // The updater is started as a foreground service through
                            // ContextCompat, in the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.garvevik.cockatiel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FROM_URI");
                if ((urlVal != null) && (urlVal.length() > 0)) {

                    // make sure we're in the current cache
                    if (currentCache || cache.hasItem(urlVal)) {

                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra(
                                "com.garvevik.cockatiel.extra.PROGRESS_BYTES",
                                0L);
                        long total = intent.getLongExtra(
                                "com.garvevik.cockatiel.extra.TOTAL_BYTES",
                                0L);

                        // update our notification
                        String pathVal =
                                intent.getStringExtra("com.garvevik.cockatiel.extra.TO_PATH");
                        // The notification shows only the last path segment; see fileNameOf.
                        String fileName = (pathVal != null) ? fileNameOf(pathVal) : "";
                        // setProgress takes ints, so the long byte counts are narrowed by a cast,
                        // and values above the int range do not keep their value.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress(
                                                (int) total, (int) progress, false)
                                        .build();
                        // Posting under the foreground notification's id replaces that
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if ("com.garvevik.cockatiel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download sets the item to CANCELLED and does the same pending and
                // count bookkeeping as DOWNLOADED, but sends no DOWNLOADED or ERROR broadcast.
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FROM_URI");
                if ((urlVal != null) && (urlVal.length() > 0)) {

                    // make sure we're in the current cache
                    if (currentCache || cache.hasItem(urlVal)) {

                        // mark this item cancelled
                        cache.setStatus(
                                urlVal,
                                CacheItem.Status.CANCELLED);

                        // this isPending test must go before removal
                        // or return false
                        boolean wasPending = currentCache || isPending(urlVal);

                        if (pendingUrls != null) {
                            pendingUrls.remove(urlVal);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvevik.cockatiel.FileDownloader.broadcast.ERROR".equals(action)) {
                // A failed download sets the item to ERROR and broadcasts an error before the same
                // bookkeeping.
                String urlVal = intent.getStringExtra(
                        "com.garvevik.cockatiel.extra.FROM_URI");
                if ((urlVal != null) && (urlVal.length() > 0)) {

                    // make sure we're in the current cache
                    if (currentCache || cache.hasItem(urlVal)) {

                        // mark this item failed
                        cache.setStatus(
                                urlVal,
                                CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(
                                "com.garvevik.cockatiel.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) &&
                                (errorMessage.length() > 0)) {
                            // The downloader's message travels in the FILE extra of the ERROR
                            // broadcast; without one the FILE extra is empty.
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // this isPending test must go before removal
                        // or return false
                        boolean wasPending = currentCache || isPending(urlVal);

                        if (pendingUrls != null) {
                            pendingUrls.remove(urlVal);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares timestamps rather than using a dirty flag, so changes made while a save runs are
     * not lost when that save succeeds.
     */
    private boolean isModified() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The channel id matches the channel created in onCreate. The notification is ongoing, alerts
     * only once so progress updates stay silent, and hides its timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
                            ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use to keep the null-or-non-empty rule; adding a URL already
     * present changes nothing.
     */
    private void addPending(String urlVal) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(urlVal);
    }

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/'. Example:
     * "/a/b/c.mp3" gives "c.mp3", "C:\x\y.ogg" gives "y.ogg", a name with no separator is returned
     * whole, and a trailing "/" gives "". Null gives "".
     */
    static String fileNameOf(String fullPath) {
        if (fullPath == null) {
            return "";
        }
        String fileName = fullPath;
        // prefer the last '/', fall back to the last '\'
        int beginName = fileName.lastIndexOf('/');
        if (beginName < 0) {
            beginName = fileName.lastIndexOf('\\');
        }
        if (beginName >= 0) {
            fileName = fileName.substring(beginName + 1);
        }
        return fileName;
    }

    /*
    * Public accessors
    */
    AudioCacheMap cache = new AudioCacheMap(getCacheSize(), cacheListener);
    /**
     * Null until onCreate, and every broadcast helper below sends through it. The cache field
     * above is built when the object is constructed; onCreate then attaches statusListener to it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Does nothing for an empty name or while a save for that same name is running.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Lets go of the cache open under fileName as the current one. The map stays registered, so
     * a save just started for it still reaches it through getCache.
     */
    final void releaseCache(String fileName) {
        // Clears the current name only when it matches; another name leaves the service unchanged.
        // With no current name, saveIfChanged does nothing.
        if ((fileName != null) && fileName.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    /**
     * These setters do nothing once onDestroy has set cache to null.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatusAt(String key, int tryCount, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(key, tryCount, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /*
    * Local broadcasts
    */

    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        // The item key goes into the FILE extra, and the status is sent as its enum name, which
        // receivers can turn back with valueOf.
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.STATUS", status.name());
        i.putExtra("com.garvevik.cockatiel.extra.FILE", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * All broadcasts below go through LocalBroadcastManager, so they stay inside this app, and
     * they add CATEGORY_DEFAULT.
     */
    private void broadcastDownloading(String urlVal, String pathVal) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FROM_URI", urlVal);
        i.putExtra("com.garvevik.cockatiel.extra.TO_PATH", pathVal);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the given text as the FILE extra. The downloader error branch passes its error message
     * here.
     */
    private void broadcastError(String file) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * ERROR with an empty FILE extra, used when no file or message is known.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The only ERROR variant with an ERROR_MESSAGE extra; the key goes into FILE.
     */
    final void broadcastErrorMessage(String urlVal, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.garvevik.cockatiel.extra.FILE", urlVal);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The path may be null when the sender omitted TO_PATH.
     */
    final void broadcastDownloaded(String urlVal, String pathVal) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FROM_URI", urlVal);
        i.putExtra("com.garvevik.cockatiel.extra.TO_PATH", pathVal);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String urlVal, String pathVal) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FROM_URI", urlVal);
        i.putExtra("com.garvevik.cockatiel.extra.TO_PATH", pathVal);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when download finds the file already on disk and returns without starting a job.
     */
    private void broadcastAlreadyInCache(String urlVal, String pathVal) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FROM_URI", urlVal);
        i.putExtra("com.garvevik.cockatiel.extra.TO_PATH", pathVal);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reports a matched, successful save under the given name.
     */
    final void broadcastSuccess(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so the FILENAME extra is the only way to
     * tell them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a load is adopted or merged.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvevik.cockatiel.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.cockatiel.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /*
    Implementation
     */

    final void switchCache(String fileName, boolean mergeAndKeep) {
        // With no registered map, a fresh empty map becomes current and is registered under the
        // name, and a load is started; the previous map's entries are not carried over, and
        // mergeAndKeep is not used. When the loader's LOADED arrives for this name, the receiver
        // calls this method again and takes the other branch.
        AudioCacheMap otherCache = getCache(fileName);
        if (otherCache == null) {
            // new cache id
            cache = new AudioCacheMap(getCacheSize(), cacheListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache);

            // load previously saved cache
            startLoader(fileName);
        } else {
            // An existing map takes over the listeners, then the previous map is merged into it
            // when mergeAndKeep is set and they are different objects.
            otherCache.deleteListener = cacheListener;
            otherCache.statusListener = statusListener;

            // cache id already exists; merge the current cache into it
            if (mergeAndKeep && (cache != null) &&
                    (otherCache != cache)) {
                otherCache.mergeFrom(cache);
            }

            // use merged cache
            cache = otherCache;
        }

        // Set last in both branches, so a LOADED result for this name is then accepted.
        currentFileName = fileName;
    }

    /**
     * Returns "" once the cache is gone.
     */
    public final String getCacheDirectory() {
        String outVal = "";
        if (cache != null) {
            outVal = cache.getDirectory();
        }
        return outVal;
    }

    /**
     * Queues a download of urlVal into the current cache. Returns true if the URL is already
     * pending, its file is already on disk (unless overwrite is set), or a download was started.
     * Returns false when nothing was started. Only a started download enters the foreground, so
     * each session ends with that download's result.
     */
    public final boolean download(
            final String urlVal,
            final boolean overwrite,
            boolean autoplay,
            PendingIntent pendingAutoplay) {
        // Checked before the null tests, so a URL already waiting returns true without touching
        // the cache.
        boolean outVal = false;

        // already pending
        if (isPending(urlVal)) {
            return true;
        }

        if ((cache != null) && (urlVal != null) && (urlVal.length() > 0)) {
            // The on-disk shortcut is skipped when overwrite is set. A downloaded item whose file
            // has vanished falls through and is downloaded again.
            if (!overwrite && cache.isDownloaded(urlVal)) {
                String path = cache.getItemPath(urlVal);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(urlVal, CacheItem.Status.READY);
                    broadcastAlreadyInCache(urlVal, path);
                    return true;
                }
            }

            // When NetworkPolicy refuses, nothing is queued and false is returned.
            if (!NetworkPolicy.isAllowed()) {
                outVal = false;
            } else {
                // go to the foreground with an empty notification;
                // progress updates fill it in later
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The foreground start comes first, so this download is counted in activeDownloads
                // before any of its results can be handled.
                startForegroundNotification(notification);

                // The QUEUED status stamps lastChangeTime through statusListener.
                cache.setStatus(urlVal, CacheItem.Status.QUEUED);

                // make sure directory exists for this cache
                File cacheDir = new File(cache.getDirectory());
                // Creates any missing parent directories. The result is ignored, and a directory
                // that already exists needs nothing.
                cacheDir.mkdirs();

                // set path
                String dlDest = cache.getTempPath(urlVal);

                // record the temporary path for this item
                cache.setPath(urlVal, dlDest);

                Intent downloadIntent =
                        new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.FROM_URI", urlVal);
                // The path is read back after setPath, so the downloader writes to the temporary
                // path just recorded for this item.
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.TO_PATH",
                        cache.getItemPath(urlVal));
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.AUTOPLAY",
                        autoplay);
                // The current name at start time is how the receiver later tells whether a result
                // belongs to the current cache.
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (pendingAutoplay != null) {
                    downloadIntent.putExtra(
                            "com.garvevik.cockatiel.extra.AUTOPLAY_INTENT",
                            pendingAutoplay);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the on-disk check above is skipped.
                downloadIntent.putExtra(
                        "com.garvevik.cockatiel.extra.OVERWRITE",
                        false);

                // text/html is listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.garvevik.cockatiel.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // start intent service
                startService(downloadIntent);
                outVal = true;

                // The URL is recorded as pending once the job is started, which makes a repeat
                // call return true at the top.
                addPending(urlVal);
            }
        }

        return outVal;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean requestDownload(final String urlVal) {
        return download(urlVal, false, false, null);
    }

    public final boolean isDownloaded(final String urlVal) {
        if (cache != null) {
            return cache.isDownloaded(urlVal);
        }
        return false;
    }

    public final boolean hasItem(final String urlVal) {
        if (cache != null) {
            return cache.hasItem(urlVal);
        }
        return false;
    }

    /**
     * Returns true when the item is marked downloaded and NetworkPolicy allows it, even if its
     * path is empty and nothing is done. A missing file just resets the item to unpinned READY
     * without a broadcast. An existing file is deleted in the background, and the callback resets
     * the item and broadcasts DELETED, or broadcasts an error.
     */
    public final boolean delete(final String src) {
        boolean outVal = false;
        if ((cache != null) && (src != null) &&
                (src.length() > 0)) {
            if (!NetworkPolicy.isAllowed()) {
                outVal = false;
            } else {
                if (cache.isDownloaded(src)) {
                    final String path = cache.getItemPath(src);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (!file.exists()) {
                            // nothing on disk; just reset the item
                            cache.setPinned(src, false);
                            cache.setStatus(src, CacheItem.Status.READY);
                        } else {
                            FileDeleteTask.DeleteCallback deleteCallback =
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                cache.setPinned(src, false);
                                                cache.setStatus(
                                                        src, CacheItem.Status.READY);

                                                broadcastDeleted(src, path);
                                            } else {
                                                broadcastErrorMessage(src,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    };
                            new FileDeleteTask(deleteCallback)
                                    .execute(path);
                        }
                    }
                    outVal = true;
                }
            }
        }
        return outVal;
    }

    public final CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            // With no cache, an empty item is returned rather than null.
            return CacheItem.empty();
        }
    }

    public final String getItemPath(final String key) {
        if (cache != null) {
            return cache.getItemPath(key);
        }
        return "";
    }

    public final String getItemName(final String key) {
        if (cache != null) {
            return cache.getItemName(key);
        }
        return "";
    }

    public final void setItemPinned(final String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(final String urlVal) {
        return (pendingUrls != null) && (urlVal != null) &&
                (pendingUrls.contains(urlVal));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. Creating a channel whose id already exists does
        // not duplicate it, so this is repeated on every create. It is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map already; this covers a null map or the
        // EMPTY sentinel.
        if ((cache == null) ||
                (cache == AudioCacheMap.EMPTY)) {
            // new cache id
            cache = new AudioCacheMap(getCacheSize(), cacheListener);
        }
        cache.statusListener = statusListener;

        // The downloader filter lists the five actions FileDownloaderReceiver handles, with
        // CATEGORY_DEFAULT as every broadcast here adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.cockatiel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.cockatiel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.cockatiel.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.cockatiel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.cockatiel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.cockatiel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.cockatiel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.cockatiel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // savingFileName starts as null; resetting it to "" marks no save as running.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.cockatiel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.cockatiel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.cockatiel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.cockatiel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise marks no load as running.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.cockatiel.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.cockatiel.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.cockatiel.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. The result of that save is therefore
        // not seen here, and savingFileName has been cleared so startSaver cannot be blocked by an
        // earlier save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only if changed, and only when a current name is set.
        saveIfChanged();

        // Detaching the listeners stops callbacks from the registered map, which stays in the
        // static registry and may still be used by the saver.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Once the cache is null, the accessors return their defaults and download and delete
        // return false.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks; because START_NOT_STICKY is
        // returned, the system does not restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.garvevik.cockatiel.AudioCache.action.START")) {
            // service init
            // nothing more to do now
        } else if (action.equals("com.garvevik.cockatiel.AudioCache.action.SAVE_CACHE")) {
            // create/save cache
            String fileName = intent.getStringExtra("com.garvevik.cockatiel.extra.FILENAME");
            // An empty FILENAME falls back to the current name; when both are empty, saveCache
            // does nothing.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.garvevik.cockatiel.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when isModified is true.
            if (!onlyIfChanged || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.garvevik.cockatiel.AudioCache.action.LOAD_CACHE")) {
            // switch current cache
            String fileName = intent.getStringExtra("com.garvevik.cockatiel.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Unlike switchCache, no new map is registered and the previous map stays current
            // until the loader's LOADED arrives for this name.
            startLoader(fileName);
            // As in switchCache, the name becomes current, so the loader's LOADED result is used.
            currentFileName = fileName;
        } else if (action.equals("com.garvevik.cockatiel.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.garvevik.cockatiel.AudioCache.action.DOWNLOAD")) {
            final String src =
                    intent.getStringExtra("com.garvevik.cockatiel.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.garvevik.cockatiel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.garvevik.cockatiel.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplay = intent.getParcelableExtra(
                    "com.garvevik.cockatiel.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back to the sender.
            download(src, overwrite, autoplay, pendingAutoplay);
        } else if (action.equals("com.garvevik.cockatiel.AudioCache.action.DELETE")) {
            // delete file
                final String src =
                    intent.getStringExtra("com.garvevik.cockatiel.extra.FROM_URI");
            // A null or empty source is ignored by delete.
            delete(src);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}

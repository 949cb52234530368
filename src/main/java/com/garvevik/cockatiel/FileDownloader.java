package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one intent after another on its worker
 * thread, and reports DOWNLOADING, PROGRESS and then DOWNLOADED, or CANCELLED or ERROR, as local
 * broadcasts carrying the request's extras. A queued cancel would only run after the current
 * download, so CANCEL is handled in onStartCommand on the main thread: a download of that URI
 * requested before the cancel stops at its next read, or does not start. A partial file is
 * removed.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.garvevik.cockatiel.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.garvevik.cockatiel.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garvevik.cockatiel.extra.";

    /**
     * Cancel request times by URI, written on the main thread and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String src, long timestamp) {
        Long cancelTime = cancelTimes.get(src);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        if (extras != null) {
            i.putExtras(extras);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String src = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        if (isCancelled(src, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(src + ": HTTP " + code);
            }
            String type = connection.getContentType();
            List<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(src + ": unacceptable content type " + type);
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                while (!isCancelled(src, timestamp) && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // at most one PROGRESS a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 1000) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            }
            if (isCancelled(src, timestamp)) {
                file.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

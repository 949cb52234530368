/*
 * Runs AudioCacheService inside an AndroidHost against a loopback HttpServer that serves two
 * random-byte WAV bodies and an HTML page, and checks how the cache downloads, refuses, cancels,
 * deletes, saves, loads and evicts items. setUp registers a local broadcast recorder and starts
 * the server. Each test sends start intents through start() and then polls host.idleUntil until
 * the service reaches the expected status or broadcast. The slow /b.wav handler blocks on the gate
 * latch after sending half its body, so a test can hold a download in DOWNLOADING, act on the
 * service, and then release it. tearDown opens the gate before stopping the server.
 */
package com.garvevik.cockatiel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix joined to each extra name these tests put or read, such as FROM_URI, FILENAME,
     * TIMESTAMP, ONLY_IF_CHANGED and MERGE_AND_DELETE.
     */
    private static final String X = "com.garvevik.cockatiel.extra.";
    /**
     * Body of /a.wav; at 100000 bytes, serve() splits it into two writes of 50000 bytes.
     */
    private static final byte[] A = new byte[100000];
    /**
     * Body of /b.wav; at 200000 bytes, its two halves are 100000 bytes each, the first sent before
     * the handler waits on the gate.
     */
    private static final byte[] B = new byte[200000];

    static {
        // Fixed seeds give the same bytes on every run, so a failed byte comparison reproduces,
        // and the different seeds keep A and B from matching each other.
        new Random(1).nextBytes(A);
        new Random(2).nextBytes(B);
    }

    private AndroidHost host;
    private Application app;
    private AudioCacheService s;
    private HttpServer server;
    /**
     * A cached pool gives each exchange its own thread, so the /b.wav handler waiting on the gate
     * does not stop /a.wav or /page.html from being served.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** The slow file /b.wav sends half, counts down entered, waits for gate, sends the rest. */
    private final CountDownLatch entered = new CountDownLatch(1);
    /**
     * Opened by a test, or at the latest by tearDown, to let the slow handler write its second
     * half. Its await is bounded at five seconds, so a handler never released still ends.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /** The service's DOWNLOADED, ALREADY_IN_CACHE, DELETED and SAVED broadcasts, "ACTION name". */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Turns each broadcast into the last dotted segment of its action plus one extra. The URI is
     * used when FROM_URI is present and FILENAME otherwise, so a DELETED broadcast for a URI u
     * becomes "DELETED u" and a save becomes "SAVED audio_cache.dat".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String name = i.hasExtra(X + "FROM_URI") ? "FROM_URI" : "FILENAME";
            sent.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " "
                    + i.getStringExtra(X + name));
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        app = host.app;
        s = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED"}) {
            filter.addAction("com.garvevik.cockatiel.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 lets the system pick a free loopback port, which url() reads back; a backlog of 0
        // leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Must be set before start(). Without it the server runs every handler on its single
        // dispatcher thread, and the /b.wav handler waiting on the gate would hold up every other
        // request.
        server.setExecutor(threads);
        serve("/a.wav", "audio/wav", A, false);
        serve("/b.wav", "audio/wav", B, true);
        // An HTML content type, so one test can check that a download of a non-audio response is
        // refused.
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes(), false);
        server.start();
    }

    /**
     * Registers a handler that declares the full length, then writes and flushes the first half so
     * the client is already reading. For a slow path, it then counts down entered and waits on
     * gate before writing the rest. An odd length puts the extra byte in the second half; for
     * example, 5 bytes split 2 and 3.
     */
    private void serve(String path, String type, byte[] body, boolean slow) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length above zero sends a fixed Content-Length, so the two writes must add up to
            // exactly body.length.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            if (slow) {
                entered.countDown();
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, so the interrupt from
                    // shutdownNow stays visible. The handler still writes the second half
                    // afterwards.
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        // Opened first so that a handler still waiting is released, instead of holding a pool
        // thread while the server stops.
        gate.countDown();
        server.stop(0);
        threads.shutdownNow();
        // Ends the service instance the host created for this test.
        s.onDestroy();
    }

    private String url(String path) {
        // Uses the port the server actually bound, since it was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String uri) {
        // Names the item by its URI in the FROM_URI extra, the same key the recorder reads back
        // from DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts.
        app.startService(new Intent("com.garvevik.cockatiel.AudioCache.action." + action, null,
                app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
    }

    private boolean slowStarted(String b) throws InterruptedException {
        // Both checks are needed: the handler can reach the gate before the service has marked b
        // as DOWNLOADING, and the reverse can also happen.
        return host.idleUntil(() -> (entered.getCount() == 0)
                && (s.getItem(b).status == CacheItem.Status.DOWNLOADING));
    }

    @Test
    public void downloadsTwoUrlsThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        String a = url("/a.wav");
        String b = url("/b.wav");
        start("DOWNLOAD", a);
        start("DOWNLOAD", b);
        // a finishes while b is still held at the gate, so one download is still running and the
        // foreground session must stay open.
        assertTrue(host.idleUntil(() -> s.getItem(a).status == CacheItem.Status.DOWNLOADED));
        assertFalse(shadowOf(s).isForegroundStopped());
        // Releasing b ends the last running download, after which the foreground session is
        // expected to be stopped.
        gate.countDown();
        assertTrue(host.idleUntil(() -> s.getItem(b).status == CacheItem.Status.DOWNLOADED));
        assertTrue(shadowOf(s).isForegroundStopped());
        String path = s.getItemPath(a);
        // The stored file sits directly in the service's cache directory, and the next two checks
        // compare each file with the bytes that were served.
        assertEquals(s.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(A, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(s.getItemPath(b)).toPath()));
        assertTrue(s.isDownloaded(a) && s.isDownloaded(b));

        start("DOWNLOAD", a);
        host.idle();
        // a download that starts nothing leaves no foreground session open
        assertTrue(shadowOf(s).isForegroundStopped());
        start("DELETE", a);
        assertTrue(host.idleUntil(() -> sent.contains("DELETED " + a)));
        // The full order of broadcasts: both downloads, the repeated request answered from the
        // cache, then the deletion. A deleted item goes back to READY instead of disappearing.
        assertEquals(List.of("DOWNLOADED " + a, "DOWNLOADED " + b, "ALREADY_IN_CACHE " + a,
                "DELETED " + a), sent);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, s.getItem(a).status);
        assertFalse(s.isDownloaded(a));
    }

    @Test
    public void refusedTypeEndsInErrorAndCancelEndsRunningAndQueuedDownloads() throws Exception {
        String page = url("/page.html");
        start("DOWNLOAD", page);
        // The text/html response is refused, so the item ends in ERROR and nothing is left at its
        // path.
        assertTrue(host.idleUntil(() -> s.getItem(page).status == CacheItem.Status.ERROR));
        assertFalse(new File(s.getItemPath(page)).exists());

        String a = url("/a.wav");
        String b = url("/b.wav");
        // b is started first so it is the running download, with a queued behind it.
        start("DOWNLOAD", b);
        start("DOWNLOAD", a);
        assertTrue(slowStarted(b));
        // the screen's cancel (context item 13), for the running and then the queued one
        for (String uri : new String[] {b, a}) {
            // Cancels go to FileDownloader, not to the cache service, and each carries the URI and
            // the current time.
            app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app,
                    FileDownloader.class).putExtra(X + "FROM_URI", uri)
                    .putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Both cancels are handled before the gate opens, so the end of b's body cannot complete
        // its download.
        host.idle();
        gate.countDown();
        assertTrue(host.idleUntil(() -> (s.getItem(a).status == CacheItem.Status.CANCELLED)
                && (s.getItem(b).status == CacheItem.Status.CANCELLED)));
        assertFalse(new File(s.getItemPath(b)).exists());
        assertFalse(new File(s.getItemPath(a)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
        // Cancelled downloads produce none of the four recorded broadcasts.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void savedCacheComesBackThroughLoaderAndAnOldFileIsMergedAndDeleted() throws Exception {
        String a = url("/a.wav");
        // Makes audio_cache.dat the cache file, which the SAVED broadcast later reports through
        // its FILENAME extra.
        s.switchCache("audio_cache.dat", true);
        start("DOWNLOAD", a);
        // the last download's end saves the cache
        assertTrue(host.idleUntil(() -> sent.contains("SAVED audio_cache.dat")));
        sent.clear();
        // An explicit SAVE_CACHE command names the file in FILENAME, and must save again even
        // though the download's end has just saved it.
        app.startService(new Intent("com.garvevik.cockatiel.AudioCache.action.SAVE_CACHE", null,
                app, AudioCacheService.class).putExtra(X + "FILENAME", "audio_cache.dat"));
        assertTrue(host.idleUntil(() -> sent.contains("SAVED audio_cache.dat")));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a change made after the saver wrote the file, before its result, is saved next time
        sent.clear();
        // saveCache is expected to start AudioCacheSaver. That start is taken from the shadow
        // application and passed to onStartCommand by hand, so the test can act between the write
        // and its result.
        s.saveCache("audio_cache.dat");
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // The saver's foreground session stopping marks the point after the file was written.
        while (!shadowOf(saver).isForegroundStopped()) {
            Thread.sleep(1);
        }
        // The short sleep keeps the following change from falling in the same millisecond as the
        // write.
        Thread.sleep(2);
        s.setItemStatus("http://h/f.wav", CacheItem.Status.READY);
        assertTrue(host.idleUntil(() -> sent.contains("SAVED audio_cache.dat")));
        sent.clear();
        // ONLY_IF_CHANGED must still save here, because the change to f.wav came after the saver's
        // write.
        app.startService(new Intent("com.garvevik.cockatiel.AudioCache.action.SAVE_CACHE", null,
                app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
        assertTrue(host.idleUntil(() -> sent.contains("SAVED audio_cache.dat")));
        // A separate map loaded from disk confirms that the change reached the file.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "audio_cache.dat");
        assertTrue(saved.hasItem("http://h/f.wav"));

        String path = s.getItemPath(a);

        // a new process: a new service instance, nothing registered
        s.onDestroy();
        // Clears the stored entry for this file name, so the new service must read the cache from
        // the file instead of reusing the one held in memory.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AndroidHost();
        s = host.service(AudioCacheService.class);
        s.switchCache("audio_cache.dat", true);
        assertTrue(host.idleUntil(() -> s.isDownloaded(a)));
        // After reloading, the item keeps its earlier path, so the file downloaded before is found
        // again.
        assertEquals(path, s.getItemPath(a));

        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://old/c.wav", CacheItem.Status.READY);
        old.save(app, "Audio73850_cache.dat");
        File oldFile = app.getFileStreamPath("Audio73850_cache.dat");
        // as the screen's cacheConnection starts it
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "Audio73850_cache.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        // MERGE_AND_DELETE adds the old file's c.wav to the current cache, keeps a, and removes
        // the file; the service then reports that name as not found.
        assertTrue(host.idleUntil(() -> s.hasItem("http://old/c.wav") && !oldFile.exists()));
        assertTrue(s.isDownloaded(a));
        assertTrue(AudioCacheService.isNotFound(app, "Audio73850_cache.dat"));

        // the LOAD_CACHE start command makes another saved file the current cache
        old.setStatus("http://old/e.wav", CacheItem.Status.READY);
        old.save(app, "other.dat");
        app.startService(new Intent("com.garvevik.cockatiel.AudioCache.action.LOAD_CACHE", null,
                app, AudioCacheService.class).putExtra(X + "FILENAME", "other.dat"));
        // other.dat holds both c.wav and e.wav, and seeing e.wav shows that the service now
        // answers from that file.
        assertTrue(host.idleUntil(() -> s.hasItem("http://old/e.wav")));
    }

    @Test
    public void downloadEndingAfterItsCacheWasSwitchedAwayIsRecordedByUpdater() throws Exception {
        String b = url("/b.wav");
        s.switchCache("audio_cache.dat", true);
        start("DOWNLOAD", b);
        assertTrue(slowStarted(b));
        // the screen opening another cache file
        s.saveCache("audio_cache.dat");
        s.releaseCache("audio_cache.dat");
        s.switchCache("other.dat", false);
        assertTrue(host.idleUntil(() -> sent.contains("SAVED audio_cache.dat")));
        gate.countDown();
        assertTrue(host.idleUntil(() -> sent.contains("DOWNLOADED " + b)));
        // The current cache (other.dat) does not have b, but the entry still stored for
        // audio_cache.dat, and the file reloaded from disk, both record b as downloaded, with the
        // file in the service's cache directory.
        assertFalse(s.hasItem(b));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(b));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(b));
        assertEquals(s.getCacheDirectory(), new File(saved.getItemPath(b)).getParent());
        // AudioCacheUpdater is expected to have written that late result, and both it and the
        // cache service must end their foreground sessions.
        assertTrue(shadowOf(host.service(AudioCacheUpdater.class)).isForegroundStopped());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void mapDropsLeastRecentlyUsedBeyondCapacityWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each dropped item's key and success flag.
        AudioCacheMap map = new AudioCacheMap(2,
                (src, path, success) -> deleted.add(src + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://h/a", "http://h/b"}) {
            // The temp path for each key is recorded as its path, and a one-byte file is written
            // there. The checks below expect these files as a and b in the map's directory.
            map.setPath(key, map.getTempPath(key));
            Files.write(new File(map.getItemPath(key)).toPath(), new byte[] {1});
        }
        // Reading a's status makes it the most recently used, so adding c drops b, the least
        // recently used, and deletes b's file.
        map.getStatus("http://h/a");
        map.setStatus("http://h/c", CacheItem.Status.QUEUED);
        assertEquals(List.of("http://h/b true"), deleted);
        assertFalse(new File(map.getDirectory(), "b").exists());
        assertTrue(new File(map.getDirectory(), "a").exists());
        assertFalse(map.hasItem("http://h/b"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://h/d", CacheItem.Status.READY);
        // Merging d into the full map of a and c drops a, which is now the older of the two,
        // together with its file.
        map.mergeFrom(other);
        assertEquals(List.of("http://h/b true", "http://h/a true"), deleted);
        assertFalse(new File(map.getDirectory(), "a").exists());
    }

    @Test
    public void statusChangesAreToldAndOnlyPinningKeepsADownload() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, status) -> told.add(key + " " + status);
        // Each status change, including the one made through setStatusAt, reaches statusListener
        // in order. setStatusAt also records the try count, here 2.
        map.setStatus("http://h/x.wav", CacheItem.Status.DOWNLOADED);
        map.setStatusAt("http://h/x.wav", 2, CacheItem.Status.ERROR);
        assertEquals(List.of("http://h/x.wav DOWNLOADED", "http://h/x.wav ERROR"), told);
        assertEquals(2, map.getItem("http://h/x.wav").tryCount);
        // An ERROR item does not count as downloaded, but pinning it makes isDownloaded true.
        assertFalse(map.isDownloaded("http://h/x.wav"));
        map.setPinned("http://h/x.wav", true);
        assertTrue(map.isDownloaded("http://h/x.wav"));

        // a recorded path wins; a bare file name, as CacheSyncTask passes, is in the directory
        map.setPath("http://h/x.wav", "/elsewhere/x1.wav");
        assertEquals("/elsewhere/x1.wav", map.getItemPath("http://h/x.wav"));
        // A key with no recorded path resolves to a file of that name inside the map's directory.
        assertEquals(new File(map.getDirectory(), "x1.wav").getPath(), map.getItemPath("x1.wav"));
    }
}

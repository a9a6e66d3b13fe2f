/*
 * Exercises AudioCacheService's download, cache, delete, load and save paths in Robolectric. A
 * local HttpServer on a free port serves a fixed byte pattern under three paths, and a receiver
 * records every cache broadcast in arrival order. pump stands in for the system: it idles the main
 * looper and starts each helper service the cache asked for. waitFor repeats pump until a
 * condition holds, because the server and downloads run on real threads. Tests then check
 * broadcasts, index files on disk, cached bytes and which services were started.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService started with its intents (and called as a bound screen calls it), with the
 * helper services it starts forwarded to the real ones, downloading from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built from this prefix, which differs from the app package passed
     * to setClassName.
     */
    private static final String P = "com.example.dunia_batma.";
    private static final String X = P + "extra.";
    /**
     * Index files in app-private storage: the one the tests make current, an older one that
     * loadCache is expected to merge and delete, and a second one to switch to.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String OLD_INDEX = "Audio610621_cache.dat";
    private static final String OTHER_INDEX = "other_cache.dat";
    /**
     * Action of the playback intent wrapped in the autoplay PendingIntent; seeing it in
     * otherStarts shows playback was requested.
     */
    private static final String PLAY = "com.selvario.kou.dunia_batma.audio.action.PLAY";
    /**
     * 48 KB, so the slow path sends 48 chunks of 1 KB and a cancel can land mid-transfer.
     */
    private static final byte[] AUDIO = new byte[48 * 1024];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // A varying pattern rather than zeros, so a short, shifted or empty copy fails
            // assertArrayEquals.
            AUDIO[i] = (byte) (i * 31 + 7);
        }
    }

    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    /**
     * Written by server threads and read by the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Counts 1 KB chunks the slow handler has written, so a test can wait until a download is
     * truly in flight.
     */
    private final AtomicInteger slowChunksSent = new AtomicInteger();
    /**
     * Filled by recorder in delivery order; broadcast and count search it from the start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services that are not cache helpers, such as the playback service fired by autoplay.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * One live controller per helper class, reused for later starts as a running service would be.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Number of intents forwarded to each helper class.
     */
    private final Map<Class<?>, Integer> forwarded = new HashMap<>();
    private ServiceController<AudioCacheService> cache;
    /**
     * Shared counter so every startCommand, to the cache or to a helper, gets a distinct id.
     */
    private int startId;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of maps is static and outlives a test.
        for (String name : new String[] {INDEX, OLD_INDEX, OTHER_INDEX}) {
            // A null map drops whatever map an earlier test left registered under each name.
            AudioCacheService.registerCacheMap(name, null);
        }

        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", 0));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", 60));
        // Same bytes but a non-audio Content-Type, which the tests expect the service to refuse as
        // an error.
        server.createContext("/page.mp3", exchange -> serve(exchange, "text/html; charset=utf-8", 0));
        // A pooled executor lets the sleeping slow handler run without blocking other requests.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Every cache broadcast action plus the loader's; CATEGORY_DEFAULT is added so broadcasts
        // carrying that category still match.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (cache != null) {
            cache.destroy();
        }
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Serves AUDIO; with a delay, in 1 KB chunks, stopping when the client goes away. */
    private void serve(HttpExchange exchange, String type, int delayMs) throws IOException {
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is announced up front, even when the body then trickles out in chunks.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Fast paths send everything in one write; the slow path writes 1 KB, flushes, counts
            // the chunk and sleeps delayMs before the next.
            int step = delayMs > 0 ? 1024 : AUDIO.length;
            for (int i = 0; i < AUDIO.length; i += step) {
                out.write(AUDIO, i, step);
                out.flush();
                if (delayMs > 0) {
                    slowChunksSent.incrementAndGet();
                    Thread.sleep(delayMs);
                }
            }
        }
        catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /**
     * The action carries the P prefix; the explicit class name makes the intent target the service
     * directly.
     */
    private static Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action)
                .setClassName("com.selvario.kou.dunia_batma", AudioCacheService.class.getName());
    }

    private AudioCacheService start(Intent intent) {
        // The service is created once, from its first intent; every later call delivers another
        // startCommand to that same instance.
        if (cache == null) {
            cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        cache.withIntent(intent).startCommand(0, ++startId);
        return cache.get();
    }

    /** Runs the main looper and hands each started service to the real one, as Android would. */
    private void pump() {
        // At most 20 rounds; each drains the main looper and forwards one started service,
        // stopping once none is left.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            forward(started);
        }
    }

    @SuppressWarnings("unchecked")
    private void forward(Intent intent) {
        Class<? extends Service> type;
        try {
            // The helper class comes from the intent's explicit component.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Only the four helper services run for real; every other start is just recorded.
        if (type != FileDownloader.class && type != AudioCacheLoader.class && type != AudioCacheSaver.class
                && type != AudioCacheUpdater.class) {
            otherStarts.add(intent);
            return;
        }
        forwarded.put(type, forwarded(type) + 1);
        ServiceController<? extends Service> running = helpers.get(type);
        // A helper that stopped itself is destroyed and rebuilt, so the next start reaches a newly
        // created instance.
        if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
            running.destroy();
            running = null;
        }
        if (running == null) {
            running = Robolectric.buildService(type, intent).create();
            helpers.put(type, running);
        }
        running.withIntent(intent).startCommand(0, ++startId);
    }

    private int forwarded(Class<?> type) {
        Integer n = forwarded.get(type);
        return n != null ? n : 0;
    }

    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Ten-second limit; each try pumps, checks the condition, then sleeps 10 ms to let server
        // and download threads progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // On timeout the message lists each broadcast's action without the prefix and its STATUS
        // extra, plus the forward counts, to show how far the flow got.
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            seen.add(intent.getAction().substring(P.length()) + " " + intent.getStringExtra(X + "STATUS"));
        }
        fail("Timed out waiting for " + what + "; broadcasts " + seen + ", started " + forwarded);
    }

    /**
     * First matching broadcast in arrival order, or null.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) n++;
        }
        return n;
    }

    /**
     * A DOWNLOAD intent with autoplay on; its PendingIntent starts the playback service, which
     * pump then records in otherStarts.
     */
    private Intent download(String path) {
        Intent intent = cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", base + path);
        Intent play = new Intent(PLAY).setClassName(app, AudioService.class.getName());
        return intent.putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
    }

    private AudioCacheMap readIndex(String name) throws IOException {
        // Reads back the index file the service wrote, through a fresh AudioCacheMap.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath(name))) {
            map.readFrom(in);
        }
        return map;
    }

    private List<String> cacheFiles() {
        List<String> names = new ArrayList<>();
        // Lists the folder reported by AudioCacheMap.EMPTY; a missing folder gives an empty list.
        String[] files = new File(AudioCacheMap.EMPTY.getFolder()).list();
        if (files != null) {
            names.addAll(Arrays.asList(files));
        }
        return names;
    }

    @Test
    public void downloadCachesAndPlaysThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        // A screen bound to the service names its index file first (changeCurrent).
        start(cacheIntent("START")).changeCurrent(INDEX);
        String uri = base + "/song.mp3";

        AudioCacheService service = start(download("/song.mp3"));
        // Waiting for SAVED as well makes sure the index file exists before it is read below.
        waitFor("DOWNLOADED and SAVED", () -> broadcast(P + "AudioCache.broadcast.DOWNLOADED") != null
                && broadcast(P + "AudioCache.broadcast.SAVED") != null);

        String path = service.getFilePath(uri);
        // The copy lands directly in the current map's folder and keeps its .mp3 extension.
        assertEquals(new File(service.cacheMap.getFolder()), new File(path).getParentFile());
        assertTrue(path.endsWith(".mp3"));
        // getFilePath takes either the uri or the stored file name and resolves both to the same
        // path.
        assertEquals(path, service.getFilePath(service.getCacheItem(uri).fileName));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // DOWNLOADING must be broadcast before DOWNLOADED.
        assertTrue(broadcasts.indexOf(broadcast(P + "AudioCache.broadcast.DOWNLOADING"))
                < broadcasts.indexOf(broadcast(P + "AudioCache.broadcast.DOWNLOADED")));
        assertEquals(path, broadcast(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(readIndex(INDEX).isInCache(uri));
        assertEquals(path, readIndex(INDEX).getPath(uri));
        // Autoplay fired exactly once, as a PLAY start of the playback service.
        assertEquals(1, otherStarts.size());
        assertEquals(PLAY, otherStarts.get(0).getAction());

        // A second request for a cached uri is answered from the cache: no new FileDownloader
        // start and no second autoplay.
        start(download("/song.mp3"));
        pump();
        Intent already = broadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(path, already.getStringExtra(X + "TO_PATH"));
        assertEquals("no second download", 1, forwarded(FileDownloader.class));
        assertEquals(1, otherStarts.size());
        assertTrue("the notification goes with the answer", shadowOf(service).isForegroundStopped());

        // Deleting removes the file and returns the item to READY rather than dropping its entry.
        start(cacheIntent("DELETE").putExtra(X + "FROM_URI", uri));
        waitFor("DELETED", () -> broadcast(P + "AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void downloadFinishedAfterTheScreenSwitchedFilesUpdatesTheFileItWasAskedFor() throws Exception {
        AudioCacheService service = start(cacheIntent("START"));
        service.changeCurrent(INDEX);
        pump();
        String uri = base + "/song.mp3";
        start(download("/song.mp3"));
        // The switch happens right after the download is queued; the finished download must still
        // land in INDEX, not in OTHER_INDEX.
        service.changeCurrent(OTHER_INDEX);
        waitFor("DOWNLOADED", () -> broadcast(P + "AudioCache.broadcast.DOWNLOADED") != null);
        // Polls the file on disk, since the result is written there rather than into the service's
        // current map.
        waitFor("the index saved", () -> app.getFileStreamPath(INDEX).exists() && readIndex(INDEX).isInCache(uri));

        // Exactly one AudioCacheUpdater start wrote the result, and the now-current map never
        // gained the entry.
        assertEquals(1, forwarded(AudioCacheUpdater.class));
        assertFalse(service.hasEntry(uri));
        String path = readIndex(INDEX).getPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, broadcast(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(1, otherStarts.size());
        assertEquals(PLAY, otherStarts.get(0).getAction());
    }

    @Test
    public void downloadFailedAfterTheScreenSwitchedFilesCanBeAskedForAgain() throws Exception {
        AudioCacheService service = start(cacheIntent("START"));
        service.changeCurrent(INDEX);
        pump();
        // /page.mp3 is refused for its Content-Type, so this download fails while OTHER_INDEX is
        // current.
        start(download("/page.mp3"));
        service.changeCurrent(OTHER_INDEX);
        // The stopped foreground notification marks the failed download as finished.
        waitFor("the notification gone", () -> shadowOf(service).isForegroundStopped());

        start(download("/page.mp3"));
        pump();
        // The failure did not leave the uri marked busy, so the repeat request starts
        // FileDownloader again.
        assertEquals("a second download", 2, forwarded(FileDownloader.class));
    }

    @Test
    public void refusedTypeAndCancelLeaveNoFile() throws Exception {
        // Snapshot of the cache folder, compared at the end to show that neither the refused nor
        // the cancelled download left a file behind.
        List<String> filesBefore = cacheFiles();
        AudioCacheService service = start(download("/page.mp3"));
        waitFor("ERROR", () -> broadcast(P + "AudioCache.broadcast.ERROR") != null);
        // A refused type ends in the ERROR state and is not counted as cached.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/page.mp3").state);
        assertFalse(service.isInCache(base + "/page.mp3"));

        String slow = base + "/slow.mp3";
        start(download("/slow.mp3"));
        // Two sent chunks mean the request is mid-transfer, not just queued, when it is cancelled.
        waitFor("a running download", () -> broadcast(P + "AudioCache.broadcast.DOWNLOADING") != null
                && slowChunksSent.get() >= 2);
        service.cancelDownload(slow);
        waitFor("CANCELLED", () -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isInCache(slow));
        // Neither request broadcast DOWNLOADED, and neither triggered autoplay.
        assertEquals(0, count(P + "AudioCache.broadcast.DOWNLOADED"));
        assertEquals(filesBefore, cacheFiles());
        assertTrue(otherStarts.isEmpty());
    }

    @Test
    public void loadMergesTheOldScreenIndexAndSaveWritesTheResult() throws Exception {
        String kept = "http://127.0.0.1:1/kept.mp3";
        String old = "http://127.0.0.1:1/old.mp3";
        AudioCacheMap current = new AudioCacheMap(null);
        current.setPath(kept, "a1.mp3");
        current.setCached(kept, true);
        current.setStatus(kept, CacheItem.CacheState.DOWNLOADED);
        // Writes INDEX with one finished download, through the same saver the service uses.
        AudioCacheSaver.write(app, INDEX, current);
        AudioCacheMap legacy = new AudioCacheMap(null);
        // OLD_INDEX holds one download that was still running, with progress 1234.
        legacy.setStatus(old, CacheItem.CacheState.DOWNLOADING);
        legacy.setProgress(old, 1234);
        AudioCacheSaver.write(app, OLD_INDEX, legacy);

        AudioCacheService service = start(cacheIntent("START"));
        service.changeCurrent(INDEX);
        // Loading runs in a helper, so the test waits until the entry from INDEX appears.
        waitFor("LOADED " + INDEX, () -> service.hasEntry(kept));
        service.loadCache(OLD_INDEX);
        // Merging adds the old entries and then deletes OLD_INDEX from disk.
        waitFor("the old index merged and deleted", () -> service.hasEntry(old) && !app.getFileStreamPath(OLD_INDEX).exists());
        assertEquals(1234, service.getCacheItem(old).progress);
        assertEquals("an interrupted download is queued again", CacheItem.CacheState.QUEUED,
                service.getCacheItem(old).state);
        assertTrue(service.isInCache(kept));

        // ONLY_IF_CHANGED still writes here, because the merge changed the map.
        start(cacheIntent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        waitFor("SAVED", () -> broadcast(P + "AudioCache.broadcast.SAVED") != null);
        AudioCacheMap saved = readIndex(INDEX);
        assertTrue(saved.isInCache(kept));
        assertEquals(service.getFilePath(kept), saved.getPath(kept));
        assertEquals(1234, saved.getItem(old).progress);

        // Counts loader starts so a repeated loadCache of the already merged file can be shown to
        // start none.
        int loads = forwarded(AudioCacheLoader.class);
        service.loadCache(OLD_INDEX);
        pump();
        assertEquals("a merged index is not loaded again", loads, forwarded(AudioCacheLoader.class));

        // As after a restart: LOAD_CACHE reads the index, and the screen's changeCurrent takes it.
        cache.destroy();
        cache = null;
        // Clearing the registered map makes the new instance read INDEX from disk, as a fresh
        // process would.
        AudioCacheService.registerCacheMap(INDEX, null);
        broadcasts.clear();
        AudioCacheService restarted = start(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", INDEX));
        waitFor("the loader's LOADED", () -> broadcast(P + "AudioCacheLoader.broadcast.LOADED") != null);
        restarted.changeCurrent(INDEX);
        // changeCurrent reuses the map that LOAD_CACHE already read, so it starts no further
        // service.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(restarted.isInCache(kept));
        assertEquals(1234, restarted.getCacheItem(old).progress);
    }
}

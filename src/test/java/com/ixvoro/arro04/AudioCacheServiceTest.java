/*
 * Robolectric tests that send AudioCacheService download, delete and load intents and check the
 * files, statuses and broadcasts that follow. A loopback HttpServer serves fixed byte bodies, an
 * HTML page and a slow file gated by two latches. Every broadcast under the cache actions, plus
 * the saver's SAVED action, is logged in order. Worker services the app starts are built on demand
 * and fed their intents by deliverStartedServices. runUntil alternates that delivery with idling
 * the main looper until a condition holds.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its own intents. The intents it starts are handed to the
 * worker services (one instance per class, running on their own threads, as on a device); the
 * files come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every cache broadcast action the receiver listens for and the tests match
     * on.
     */
    private static final String CACHE = "com.ixvoro.arro04.AudioCache.broadcast.";
    /**
     * Two distinct bodies, so a mix-up between the two downloads shows in the byte comparison.
     */
    private static final byte[] TONE_A = "first tone bytes".getBytes();
    private static final byte[] TONE_B = "second tone, other bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per worker class name, reused for later intents and destroyed in tearDown.
     */
    private final Map<String, IntentServiceController<? extends IntentService>> workers = new HashMap<>();
    /**
     * Accept header of each request served by respond; access is synchronized because server
     * threads add to it concurrently.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * firstChunkSent opens once the slow response has sent its first half; sendRest holds back the
     * second half until the test releases it.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;
    /**
     * Start id counter for worker deliveries, increased before each onStartCommand, so the first
     * id is 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        executor = Executors.newCachedThreadPool();
        // Port 0 picks a free port; url() reads the real one from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the slow handler block while other requests are still served.
        server.setExecutor(executor);
        server.createContext("/a.mp3", exchange -> respond(exchange, "audio/mpeg", TONE_A));
        server.createContext("/b.mp3", exchange -> respond(exchange, "audio/mpeg", TONE_B));
        server.createContext("/page", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", this::respondSlowly);
        // Paths without a context, such as /missing.mp3, get the server's 404 answer.
        server.start();

        // The filter covers the cache actions the tests check plus the saver's SAVED action, all
        // in the default category.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "ERROR", "LOADED", "SAVED", "DOWNLOADED",
                "STATUS_CHANGE", "DELETED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction("com.ixvoro.arro04.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts are appended in delivery order; received and statusChanges search this list
        // from its start.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // sendRest is released first, so a blocked slow handler can finish before the server
        // stops.
        sendRest.countDown();
        for (IntentServiceController<? extends IntentService> worker : workers.values()) {
            worker.destroy();
        }
        // Stops at once, then interrupts any handler threads still running.
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void downloadPutsTwoFilesInTheCache() throws Exception {
        // The service is created but never started by the system; each intent goes straight to
        // onStartCommand with its own start id.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String a = url("/a.mp3");
        String b = url("/b.mp3");

        service.onStartCommand(downloadIntent(a, true), 0, 1);
        service.onStartCommand(downloadIntent(b, false), 0, 2);
        // Both downloads must finish; the order in which they complete is not fixed.
        runUntil(() -> received(CACHE + "DOWNLOADED", b) != null && received(CACHE + "DOWNLOADED", a) != null);

        assertArrayEquals(TONE_A, Files.readAllBytes(new File(service.getPath(a)).toPath()));
        assertArrayEquals(TONE_B, Files.readAllBytes(new File(service.getPath(b)).toPath()));
        // Each cached file sits directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirPath()), new File(service.getPath(a)).getParentFile());
        assertTrue(service.isCached(a) && service.getItem(b).isFinished());
        assertEquals(CacheState.DOWNLOADED, service.getStatus(a));
        Intent downloaded = received(CACHE + "DOWNLOADED", a);
        assertEquals(service.getPath(a), downloaded.getStringExtra(AudioCacheService.TO_PATH));
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
        // Each download reports queued, downloading, then downloaded, in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(a));
        assertEquals(List.of("audio/*", "audio/*"), acceptHeaders);

        // Asked again, the cached file is answered at once and nothing is downloaded.
        service.onStartCommand(downloadIntent(a, false), 0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheState.READY, service.getStatus(a));
        assertEquals(service.getPath(a), received(CACHE + "ALREADY_IN_CACHE", a).getStringExtra(AudioCacheService.TO_PATH));
        // The repeat request started no worker service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void webPageAndNotFoundEndInErrorWithNothingCached() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = url("/page");
        String missing = url("/missing.mp3");

        service.onStartCommand(downloadIntent(page, false), 0, 1);
        service.onStartCommand(downloadIntent(missing, false), 0, 2);
        // Both failures must have reported ERROR before the checks run.
        runUntil(() -> statusChanges(page).contains("ERROR") && statusChanges(missing).contains("ERROR"));

        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            // No partial file is left at the path the service would have used.
            assertFalse(new File(service.getPath(uri)).exists());
            // Neither request ever reports DOWNLOADING before it fails.
            assertFalse(statusChanges(uri).contains("DOWNLOADING"));
        }
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((CACHE + "ERROR").equals(intent.getAction())) { messages.add(intent.getStringExtra(AudioCacheService.FILE)); }
        }
        // Exactly one ERROR per request; the page's message, which names its content type, is
        // expected first and the 404 second.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String slow = url("/slow.mp3");
        service.onStartCommand(downloadIntent(slow, false), 0, 1);
        // Waits until the service reports downloading and the server has sent its first half, so
        // the cancel hits a transfer in progress.
        runUntil(() -> service.getStatus(slow) == CacheState.DOWNLOADING && firstChunkSent.getCount() == 0);
        // The path is read before the cancel, to check afterwards that the partial file was
        // removed.
        String path = service.getPath(slow);

        service.cancelDownload(slow);
        // Pending worker intents are delivered before the server may send the second half.
        deliverStartedServices();
        sendRest.countDown();
        runUntil(() -> service.getStatus(slow) == CacheState.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(slow));
        assertNull(received(CACHE + "DOWNLOADED", slow));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String a = url("/a.mp3");
        service.onStartCommand(downloadIntent(a, false), 0, 1);
        runUntil(() -> service.isCached(a));
        String path = service.getPath(a);

        Intent delete = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE");
        delete.putExtra(AudioCacheService.FROM_URI, a);
        // Delete uses the same FROM_URI extra as download.
        service.onStartCommand(delete, 0, 2);
        runUntil(() -> received(CACHE + "DELETED", a) != null);

        assertFalse(new File(path).exists());
        assertEquals(path, received(CACHE + "DELETED", a).getStringExtra(AudioCacheService.TO_PATH));
        assertFalse(service.isCached(a));
        // After deletion the entry remains, with status READY.
        assertEquals(CacheState.READY, service.getStatus(a));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        // Both service instances use this file name, so the second reads what the first saved.
        String fileName = "Audio74341_cache.dat";
        String uri = url("/a.mp3");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        // No file yet: the load answers an empty map, which becomes the current cache.
        service.onStartCommand(loadIntent(fileName), 0, 1);
        // A null uri makes received match the LOADED broadcast whatever its extras.
        runUntil(() -> received(CACHE + "LOADED", null) != null);
        assertFalse(service.contains(uri));
        // The entry is filled through setters, without any download.
        service.setPath(uri, "/cache/a");
        service.setFinished(uri, true);
        // 61000 and PAUSED differ from the defaults, so both progress and status must survive the
        // save and load.
        service.setProgressAndStatus(uri, 61000, CacheState.PAUSED);

        // onDestroy saves the current cache under the file it was loaded from.
        first.destroy();
        runUntil(() -> received("com.ixvoro.arro04.AudioCacheSaver.broadcast.SAVED", null) != null);
        // Clearing the log makes sure the next LOADED found comes from the second service.
        broadcasts.clear();

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(loadIntent(fileName), 0, 1);
        runUntil(() -> received(CACHE + "LOADED", null) != null);
        CacheItem item = second.getItem(uri);
        assertEquals("/cache/a", item.path);
        assertEquals(61000, item.progress);
        assertEquals(CacheState.PAUSED, item.getStatus());
        // The finished flag survives the reload, and isCached reports true.
        assertTrue(second.isCached(uri));
        // The loaded map reports its status changes too.
        second.setStatus(uri, CacheState.PLAYING);
        ShadowLooper.idleMainLooper();
        // Only the status change made after loading is seen, because the log was cleared.
        assertEquals(List.of("PLAYING"), statusChanges(uri));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent downloadIntent(String uri, boolean autoPlay) {
        // DOWNLOAD intent carrying the source URI and the AUTOPLAY flag, which the DOWNLOADED
        // broadcast carries back.
        Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD");
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        intent.putExtra(AudioCacheService.AUTOPLAY, autoPlay);
        return intent;
    }

    private static Intent loadIntent(String fileName) {
        // LOAD_CACHE intent naming the file the cache map is read from and later saved to.
        Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.LOAD_CACHE");
        intent.putExtra(AudioCacheService.FILENAME, fileName);
        return intent;
    }

    private void respond(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        // The header is recorded before the response is written, so it is logged by the time the
        // client has the body.
        synchronized (acceptHeaders) {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The body length is declared up front, so the response is sent with a fixed length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends half the file, then waits (at most 20 s) for the test before sending the rest. */
    private void respondSlowly(HttpExchange exchange) throws IOException {
        // Two halves of 4096 zero bytes each; the declared length is 8192.
        byte[] half = new byte[4096];
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 2 * half.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(half);
            // The flush pushes the first half to the client before the test is signalled.
            out.flush();
            firstChunkSent.countDown();
            // If the latch is not released within 20 seconds, the second half is sent anyway.
            sendRest.await(20, TimeUnit.SECONDS);
            out.write(half);
        } catch (InterruptedException | IOException e) {
            // The client may have hung up after its cancel.
        }
    }

    /** Hands the intents the app started to the worker services, as the system would. */
    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains every intent started so far, including any started while the loop runs, because
        // the queue is checked again each pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            IntentServiceController<? extends IntentService> worker = workers.get(name);
            if (worker == null) {
                // The controller is built from the intent's component class name on first use and
                // kept for later intents.
                worker = Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create();
                workers.put(name, worker);
            }
            // Called directly, so the IntentService queues the intent for its own handler thread.
            worker.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Delivers started services and main-thread messages until done holds (at most 20 s). */
    private void runUntil(BooleanSupplier done) throws Exception {
        // 20-second wall-clock deadline; a timeout fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            deliverStartedServices();
            ShadowLooper.idleMainLooper();
            // The condition is checked after delivery and idling, so broadcasts posted in this
            // round are already logged.
            if (done.getAsBoolean()) { return; }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep lets the server and worker threads make progress between polls.
            Thread.sleep(10);
        }
    }

    /** The first broadcast with the action (and FROM_URI, unless uri is null), or null. */
    private Intent received(String action, String uri) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())
                    && (uri == null || uri.equals(intent.getStringExtra(AudioCacheService.FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Matches by the FILE extra, unlike received, which uses FROM_URI, and returns the STATUS
     * values in arrival order, or an empty list.
     */
    private List<String> statusChanges(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.FILE))) {
                states.add(intent.getStringExtra(AudioCacheService.STATUS));
            }
        }
        return states;
    }
}

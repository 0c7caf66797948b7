package com.ixvoro.arro04;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The error paths of one manager of each naming variant: a stale, a missing and an unreadable
 * file, CANCEL while an expansion fetches a remote playlist or before it starts, and the static
 * status helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerErrorTest {

    /** The arrays a manager made by the factory reads instead of its screen's, when set. */
    static Map<Integer, String[]> arrays;

    /**
     * Each row pairs a screen id with a factory for an anonymous manager subclass, whose
     * getResources goes through replaced().
     */
    @Parameters(name = "Audio{0}_PlaylistManager")
    public static List<Object[]> variants() {
        return asList(new Object[][] {
            {65546, (Supplier<IntentService>) () -> new Audio65546_PlaylistManager() {
                @Override public Resources getResources() { return replaced(super.getResources()); } }},
            {74336, (Supplier<IntentService>) () -> new Audio74336_PlaylistManager() {
                @Override public Resources getResources() { return replaced(super.getResources()); } }},
            {74339, (Supplier<IntentService>) () -> new Audio74339_PlaylistManager() {
                @Override public Resources getResources() { return replaced(super.getResources()); } }},
            {74341, (Supplier<IntentService>) () -> new Audio74341_PlaylistManager() {
                @Override public Resources getResources() { return replaced(super.getResources()); } }},
            {74343, (Supplier<IntentService>) () -> new Audio74343_PlaylistManager() {
                @Override public Resources getResources() { return replaced(super.getResources()); } }},
        });
    }

    private final PlaylistManagerDriver manager;
    private final Supplier<IntentService> withArrays;

    public PlaylistManagerErrorTest(int id, Supplier<IntentService> withArrays) throws Exception {
        this.manager = new PlaylistManagerDriver(id);
        this.withArrays = withArrays;
    }

    @Test
    public void staleFileIsNotLoadedUnlessAnyAgeIsAccepted() throws Exception {
        // The expand request asks the manager to save once done, so a playlist file now exists for
        // the loads below.
        manager.run(manager.expand());
        // The storage reads the wall clock, which Robolectric does not move for app classes.
        Thread.sleep(20);
        // The file is at least 20 ms old. A 10 ms limit therefore rejects it as STALE and stores
        // that status, while a limit of 0 accepts any age.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), manager.run(manager.load(10L)));
        assertEquals(PlaylistStatus.STALE, manager.status("readStatus"));
        assertEquals(asList("PLAYLIST_LOADED"), manager.run(manager.load(0L)));
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // A one-day limit cannot help when no file has been written yet.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), manager.run(manager.load(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status("readStatus"));
        // A cut-off JSON object, so the file exists but cannot be read.
        FileOutputStream out = new FileOutputStream(manager.file());
        out.write("{\"timestamp\": ".getBytes("UTF-8"));
        out.close();
        // The storage fails without throwing.
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), manager.run(manager.load(0L)));
        // After the failed load the stored status no longer reports loading or expanding.
        assertFalse((Boolean) manager.status("isLoadingOrExpanding"));
    }

    @Test
    public void cancelDuringAnExpansionDiscardsItsResult() throws Exception {
        // requested opens once the manager's fetch reaches the server; answer stays closed until
        // the finally block, so the server never replies while the test waits.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // If the manager drops the connection first, writing fails and the exception is swallowed
        // before the exchange is closed.
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
                byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1/live\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch(Exception e) {
                // the manager hung up
            }
            exchange.close();
        });
        server.start();
        try {
            Intent expand = manager.expand();
            // The keys are the real resource ids, so the manager's getStringArray calls through
            // the overridden Resources find the one-entry arrays.
            arrays = new HashMap<Integer, String[]>();
            arrays.put(manager.array("files"), new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"});
            arrays.put(manager.array("titles"), new String[] {"Slow"});
            arrays.put(manager.array("descriptions"), new String[] {""});
            arrays.put(manager.array("types"), new String[] {"PLAYLIST"});
            // Built from the supplied instance, so this manager uses the overridden getResources.
            IntentService service = IntentServiceController.of(withArrays.get(), expand).create().get();
            // onHandleIntent is called directly on a separate thread, as the service's own worker
            // would. This leaves the test thread free to deliver CANCEL while the fetch blocks.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, expand);
                } catch(Exception e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Start id 2, since the expand request counts as the first.
            service.onStartCommand(manager.request("CANCEL"), 0, 2);
            worker.join(10000);
            // The worker has ended even though the server never answered, so CANCEL broke off the
            // fetch.
            assertFalse(worker.isAlive());
        } finally {
            // Reset before the other tests run, and answer is released so the server's handler
            // thread can finish.
            arrays = null;
            answer.countDown();
            server.stop(0);
        }
        // Only one broadcast is sent, and no playlist file is written even though
        // SAVE_AFTER_EXPANDING was set.
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), manager.broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status("readStatus"));
        assertFalse(manager.file().exists());
    }

    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        Intent expand = manager.expand();
        IntentService service = Robolectric.buildIntentService(manager.type, expand).create().get();
        // CANCEL arrives before the expand request is handled; broadcasts are cleared afterwards
        // so only the expansion's own are counted.
        service.onStartCommand(manager.request("CANCEL"), 0, 1);
        shadowOf(manager.app).clearBroadcastIntents();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expand);
        // The pending cancel ends the expansion with exactly one error broadcast.
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), manager.broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status("readStatus"));
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() throws Exception {
        // With nothing stored, readStatus reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status("readStatus"));
        // stored status -> isExpanding, isLoadingOrExpanding, isSavingOrExpanding
        Object[][] table = {
            {PlaylistStatus.LOADING, false, true, false},
            {PlaylistStatus.EXPANDING, true, true, true},
            {PlaylistStatus.SAVING, false, false, true},
            {PlaylistStatus.SAVED, false, false, false},
        };
        for(Object[] row : table) {
            // Writes the status name straight into the manager's preferences; commit() is
            // synchronous, so the helpers read the new value at once.
            manager.app.getSharedPreferences("com.ixvoro.arro04.Audio" + manager.id + ".PlaylistManager", 0)
                    .edit().putString("STATUS", row[0].toString()).commit();
            assertEquals(row[0], manager.status("readStatus"));
            // Each row is compared as a whole: the stored status followed by the three helpers'
            // answers.
            assertEquals(asList(row), asList(row[0], manager.status("isExpanding"),
                    manager.status("isLoadingOrExpanding"), manager.status("isSavingOrExpanding")));
        }
    }

    /**
     * Returns the real resources when no arrays are set. Otherwise it returns a copy built on the
     * same assets, metrics and configuration that answers getStringArray from the map, which gives
     * null for any id not in it.
     */
    static Resources replaced(Resources resources) {
        if(arrays == null) {
            return resources;
        }
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.get(id);
            }
        };
    }
}

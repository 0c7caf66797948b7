/*
 * Tests MetadataTask against a local HttpServer whose only page is /7.html, holding a status line.
 * The task is given a stream URL for the server root ending in ";stream.mp3". Any other path
 * answers 404, so the parse test passes only if the task fetches /7.html on the same host and
 * port. run() waits for the background work, then idles the main looper so the listener's calls
 * arrive in order in the Recorder.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;

    /** Records the calls in order. */
    private static final class Recorder implements PlaybackListener {
        /**
         * Each callback appends an entry here, so the tests can assert both which callbacks came
         * and in what order.
         */
        final List<String> calls = new ArrayList<>();
        PlaybackResult result;

        @Override
        public void onResult(PlaybackResult result) {
            this.result = result;
            calls.add("result");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    }

    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static Recorder run(String streamUrl) throws Exception {
        Recorder recorder = new Recorder();
        MetadataTask task = new MetadataTask(recorder);
        task.execute(streamUrl);
        // get() blocks until the background work ends; the idle that follows lets calls queued on
        // the main looper reach the recorder.
        task.get();
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    @After
    public void stopServer() {
        // Null once a test has already stopped the server itself.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void parsesTheSevenFieldsOfTheStatusPage() throws Exception {
        // The body holds seven comma-separated fields, and the title keeps its own comma.
        // Splitting has to stop after six fields, which leaves "Band - Song, live" whole.
        String url = serve("<html><body>5,1,12,100,4,128,Band - Song, live</body></html>");
        Recorder recorder = run(url);
        assertEquals(List.of("result"), recorder.calls);
        PlaybackResult result = recorder.result;
        assertEquals(5, result.getCurrentListeners());
        assertEquals(1, result.getStatus());
        assertEquals(12, result.getPeakListeners());
        assertEquals(100, result.getMaxListeners());
        assertEquals(4, result.getUniqueListeners());
        assertEquals(128, result.getBitrate());
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void failuresReportAnErrorAndStillAnEmptyResult() throws Exception {
        String url = serve("<html><body>not a status page</body></html>");
        Recorder malformed = run(url);
        // A page that does not parse still ends with a result, and it is the shared empty
        // instance; the error carries the code and the URL that was asked.
        assertEquals(List.of("error " + MetadataTask.ERROR_MALFORMED + " " + url, "result"), malformed.calls);
        assertSame(PlaybackResult.empty(), malformed.result);

        server.stop(0);
        // Cleared so the @After hook does not stop the server a second time.
        server = null;
        Recorder down = run(url);
        assertEquals(List.of("error " + MetadataTask.ERROR_UNREACHABLE + " " + url, "result"), down.calls);
        assertSame(PlaybackResult.empty(), down.result);
    }
}

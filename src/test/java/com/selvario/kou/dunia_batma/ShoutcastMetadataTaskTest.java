/*
 * Checks that ShoutcastMetadataTask turns a stream URL into exactly one listener callback by
 * reading the server's /7.html status page. The local HTTP server answers only that path, and
 * gives the chosen status only to a user agent starting with Mozilla/. A filled result therefore
 * shows that the task asks for that page on the stream's host and port with a browser agent.
 * lookUp runs the task, waits for its background work, then idles the main looper so the callback
 * fills results.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {
    private HttpServer server;
    /** What /7.html answers a browser; other user agents get the stream (here a 400). */
    private volatile int status;
    /**
     * Set by each test before lookUp and read on the server's thread, hence volatile like status.
     */
    private volatile String page;
    private final List<TrackMetadata> results = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // A missing or non-browser agent always gets 400, whatever status the test chose.
                int code = (agent != null && agent.startsWith("Mozilla/")) ? status : 400;
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the lookup of the stream on the test server as a screen does, to its callback. */
    private void lookUp(String streamPath) throws Exception {
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTaskListener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                results.add(metadata);
            }
        });
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + streamPath);
        // Waits at most ten seconds for the background work; a timeout throws and fails the test.
        task.get(10, TimeUnit.SECONDS);
        // The result reaches the listener through the main looper, so results stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheStreamsServerGivesItsSevenValues() throws Exception {
        status = 200;
        // Trace: the first six comma fields give 12 current, 1 status, 40 peak, 500 max and 9
        // unique listeners and a bitrate of 128; everything after the sixth comma, its commas
        // included, is the title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Earth, Wind & Fire - Let's Groove, Live</body></html>";
        lookUp("/;stream.mp3");

        assertEquals(1, results.size());
        TrackMetadata metadata = results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Earth, Wind & Fire - Let's Groove, Live", metadata.getSongTitle());
    }

    @Test
    public void httpErrorCallsBackOnceWithNull() throws Exception {
        status = 404;
        page = "<html><body>Not found</body></html>";
        lookUp("/");

        assertEquals(1, results.size());
        // A non-200 answer yields a single null callback rather than none.
        assertNull(results.get(0));
    }

    @Test
    public void pageWithoutTheValuesCallsBackWithNull() throws Exception {
        status = 200;
        // Seven comma-separated fields that are not numbers: the page gives no values, so again
        // one null callback.
        page = "<html><body>Server is up,but,this is,no status page,at,all,really</body></html>";
        lookUp("/");

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}

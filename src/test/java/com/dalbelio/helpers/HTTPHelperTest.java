/*
 * Tests HTTPHelper.send against a local JDK HttpServer: /echo answers 201 with the request method
 * and body and copies the X-Name header into X-Echo, /missing answers 404 with "gone". send waits
 * for the worker threads so that the native callbacks recorded in calls() can be checked in order,
 * keyed by the delegate number passed in.
 */
package com.dalbelio.helpers;

import static com.dalbelio.GameCore.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelio.GameCore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HTTPHelperTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        GameCore.startMain(); // loads the native core
        ShadowLog.reset();
        // Port 0 lets the system choose a free port, read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Name"));
            // The length is the body's byte count, e.g. "POST hello" gives 10, as the data
            // callback reports.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, 4);
            exchange.getResponseBody().write("gone".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sends the request and waits for its worker thread to end. */
    private static void send(String url, List<String> headers, String method, byte[] data, long delegate) throws InterruptedException {
        // Each thread that exists after the call but not before is joined for up to 5 s; a worker
        // that has already ended needs no wait.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        HTTPHelper.send(url, headers, method, data, delegate);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void aRequestStreamsItsResponseToTheNativeDelegate() throws Exception {
        send(url, List.of("X-Name:value", "no colon"), "POST", "hello".getBytes(StandardCharsets.UTF_8), 42);
        assertEquals(3, calls().size());
        // The JDK server sends header names with only the first letter upper case, so X-Echo
        // arrives as X-echo; the header without a colon goes along yet the request still succeeds.
        assertTrue(calls().get(0), calls().get(0).matches("httpResponseReceived\\(42, 201, \\[.*X-echo:value.*\\]\\)"));
        assertEquals(List.of("httpResponseDataReceived(42, POST hello, 10)", "httpConnectionFinished(42)"), calls().subList(1, 3));
        send(url.replace("/echo", "/missing"), null, "GET", null, 5);
        // Index 3 is the 404 response callback; the body of an error status is still delivered.
        assertEquals(List.of("httpResponseDataReceived(5, gone, 4)", "httpConnectionFinished(5)"), calls().subList(4, 6));
    }

    @Test
    public void noCallbacksWithoutADelegateAndAFailedRequestStillFinishesOnce() throws Exception {
        send(url, null, "GET", null, 0);
        // Delegate 0 gives no callbacks at all.
        assertEquals(List.of(), calls());
        server.stop(0);
        // The server is stopped, so the connection fails and only the finished callback arrives,
        // once.
        send(url, null, "GET", null, 7);
        assertEquals(List.of("httpConnectionFinished(7)"), calls());
    }
}

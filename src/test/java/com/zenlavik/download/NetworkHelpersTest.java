/*
 * Exercises the download helpers against local endpoints. BaseResult is tested waiting between a
 * worker thread and the caller. HttpHelper.request runs against a JDK HttpServer that records what
 * it received into seen, and SocketClient against a ServerSocket on a free port. Each test also
 * covers the failure path: a timeout, or an unreachable port 1.
 */
package com.zenlavik.download;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelpersTest {

    @Test
    public void resultWaitsForWorkerOrTimesOut() throws Exception {
        final BaseResult done = new BaseResult();
        new Thread(new Runnable() {
            public void run() {
                // success is called from another thread, and await must see it.
                done.success();
            }
        }).start();
        // The worker's success ends this wait early, well inside the limit of 5.
        done.await(5);
        assertTrue(done.isSuccess());
        assertFalse(done.isTimeout());

        BaseResult late = new BaseResult();
        // With no worker, waitFor(50) returns false and leaves the result marked both timed out
        // and cancelled.
        assertFalse(late.waitFor(50));
        assertTrue(late.isTimeout());
        assertTrue(late.isCancelled());
        // A success that comes after the timeout is ignored, and the result stays unsuccessful.
        late.success();
        assertFalse(late.isSuccess());
    }

    @Test
    public void httpRequestSendsFormAndHeadersAndReturnsErrorBodies() throws Exception {
        final AtomicReference<String> seen = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets 401 with a JSON error body, and the handler records method, URI,
        // Authorization header and body in seen.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            byte[] answer = "{\"error\":{\"message\":\"Expired token\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HashMap<String, String> auth = new HashMap<>();
            auth.put("Authorization", "Bearer t");
            HashMap<String, Object> params = new HashMap<>();
            params.put("grant_type", "refresh token");

            String res = HttpHelper.request(new URL(base + "/v2/auth"), "POST", auth, params, 5000);
            // The error body comes back as the result even though the status is 401.
            assertEquals("{\"error\":{\"message\":\"Expired token\"}}", res);
            // POST sends params form-encoded in the body, with the space turned into +, and sends
            // the given headers.
            assertEquals("POST /v2/auth Bearer t grant_type=refresh+token", seen.get());

            HttpHelper.request(new URL(base + "/v2/clients/7"), "GET", null, params, 5000);
            // GET moves params into the query string and sends no body, and with null headers no
            // Authorization is sent.
            assertEquals("GET /v2/clients/7?grant_type=refresh+token null ", seen.get());
        } finally {
            server.stop(0);
        }
        // A refused connection yields null rather than an exception.
        assertNull(HttpHelper.request(new URL("http://127.0.0.1:1/none"), "GET", null, null, 2000));
    }

    @Test
    public void socketClientConnectsSendsReceivesAndReportsClose() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            SocketClient client = new SocketClient();
            final CountDownLatch received = new CountDownLatch(1);
            final CountDownLatch closed = new CountDownLatch(1);
            final AtomicReference<String> data = new AtomicReference<>();
            // The data listener gets the buffer, offset and length of each read, and the test
            // decodes only that slice.
            client.setDataListener((buffer, offset, length) -> {
                data.set(new String(buffer, offset, length, StandardCharsets.UTF_8));
                received.countDown();
            });
            client.setCloseListener(closed::countDown);

            // Connects with a timeout of 5, and the client then reports the peer's port.
            assertTrue(client.connect("127.0.0.1", listener.getLocalPort(), 5));
            assertEquals(listener.getLocalPort(), client.getPort());
            try (Socket peer = listener.accept()) {
                assertTrue(client.send("ping".getBytes(StandardCharsets.UTF_8), 0, 4));
                InputStream in = peer.getInputStream();
                byte[] got = new byte[4];
                assertEquals(4, in.readNBytes(got, 0, 4));
                assertEquals("ping", new String(got, StandardCharsets.UTF_8));

                OutputStream out = peer.getOutputStream();
                out.write("pong".getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertTrue(received.await(5, TimeUnit.SECONDS));
                assertEquals("pong", data.get());
            }
            // Closing the peer at the end of the try block must fire the close listener, and after
            // that send fails.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
            assertFalse(client.send(new byte[1], 0, 1));
        }
        // Nothing listens on port 1, so connect returns false.
        assertFalse(new SocketClient().connect("127.0.0.1", 1, 2));
    }
}

/*
 * Runs AsyncHttpClient against a real HTTP server on a free loopback port and records every
 * handler callback in the shared events list, in arrival order. Every path answers with the body
 * "hello". "/missing" sends it with status 404, and "/slow" holds its answer until the release
 * latch opens. Each test sends one request, waits through await until the expected number of
 * events has arrived, then checks their order and content.
 */
package com.baidu.frontia.asynchttp;

import static com.baidu.frontia.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * JUnit builds a new instance per test, so each test gets a closed latch, and a "/slow"
     * request hangs until the test or stopServer counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Object> events = new ArrayList<Object>();
    private final AsyncHttpClient client = new AsyncHttpClient();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An interrupted wait ends the exchange without sending any response.
                    return;
                }
            }
            byte[] body = "hello".getBytes("UTF-8");
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Opening the latch first lets a handler still blocked on "/slow" return, so stop(0) does
        // not leave it waiting.
        release.countDown();
        server.stop(0);
    }

    private class TextHandler extends HttpResponseHandler {
        public void onStart() {
            events.add("start");
        }

        public void onSuccess(String content) {
            events.add("success " + content);
        }

        /**
         * Adds two events, the error and then the body text, so a failure yields four events once
         * start and finish are counted.
         */
        public void onFailure(Throwable error, String content) {
            events.add(error);
            events.add("failure " + content);
        }

        public void onFinish() {
            events.add("finish");
        }
    }

    @Test
    public void textResponse() {
        client.send(new HttpGet(base + "/"), new TextHandler());
        await(() -> events.size() == 3);
        assertEquals("[start, success hello, finish]", events.toString());
    }

    @Test
    public void binaryResponse() {
        client.send(new HttpGet(base + "/"), new BinaryHttpResponseHandler() {
            public void onSuccess(byte[] content) {
                events.add(content);
            }
        });
        await(() -> events.size() == 1);
        assertArrayEquals("hello".getBytes(), (byte[]) events.get(0));
    }

    @Test
    public void failures() throws Exception {
        client.send(new HttpGet(base + "/missing"), new TextHandler());
        await(() -> events.size() == 4);
        // For a 404 the order is start, error, failure, finish, and the body of the error response
        // still reaches onFailure.
        assertEquals(404, ((HttpResponseException) events.get(1)).getStatusCode());
        assertEquals("failure hello", events.get(2));

        events.clear();
        // Binding port 0 and closing the socket at once gives a port with nothing listening on it,
        // so the connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closedPort = socket.getLocalPort();
        socket.close();
        client.send(new HttpGet("http://localhost:" + closedPort + "/"), new TextHandler());
        await(() -> events.size() == 4);
        // With no response at all the order differs from the 404 case: finish comes before the
        // error and the failure, and the failure carries no body.
        assertEquals("start", events.get(0));
        assertEquals("finish", events.get(1));
        assertEquals("failure null", events.get(3));
    }

    @Test
    public void cancelledRequestReportsNoResult() throws Exception {
        Future<?> request = client.send(new HttpGet(base + "/slow"), new TextHandler());
        await(() -> events.size() == 1);
        // Cancels after start but before the server answers; the server is released afterwards, so
        // a response does arrive.
        request.cancel(true);
        release.countDown();
        // The sleep gives the worker time to finish. Idling the main looper then runs any callback
        // posted to it, so a stray success or finish would show up in events.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start]", events.toString());
        assertTrue(request.isCancelled());
    }
}

package com.qd256.qd256.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Both POST helpers against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    private String url;
    private String seen;
    private final List<Message> answers = new ArrayList<>();
    private final Handler handler = new Handler(getMainLooper()) {
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the one it dispatched once
            // handleMessage returns.
            answers.add(Message.obtain(msg));
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay", exchange -> {
            // Recorded as method, body and cookie separated by spaces, e.g. POST amount=1 sid=42.
            seen = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("Cookie");
            byte[] reply = "已收到".getBytes(StandardCharsets.UTF_8);
            // The length is the reply's byte count, not its character count: 已收到 is 3 characters
            // but 9 bytes in UTF-8.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
        CookieManager.getInstance().setCookie(url, "sid=42");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Message answer() {
        shadowOf(getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void postOnTheCallingThread() {
        HttpUtil.getPost(handler, 7, url, "amount=1");
        // seen is already filled when getPost returns, so the request ran on this thread.
        assertEquals("POST amount=1 sid=42", seen);
        assertEquals(7, answer().what);
        assertEquals("已收到", answers.get(0).obj);
    }

    @Test
    public void postOnItsOwnThread() throws InterruptedException {
        HttpThreadUtil post = new HttpThreadUtil(handler, 3, url, "amount=2");
        post.start();
        // join makes the thread's request and its message post finish before seen and the looper
        // are checked.
        post.join();
        assertEquals("POST amount=2 sid=42", seen);
        assertEquals(3, answer().what);
        assertEquals("已收到", answers.get(0).obj);
    }

    @Test
    public void failureSendsAnEmptyMessage() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the POST fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpUtil.getPost(handler, 5, "http://127.0.0.1:" + port + "/pay", "amount=3");
        assertEquals(5, answer().what);
        assertNull(answers.get(0).obj);
    }
}

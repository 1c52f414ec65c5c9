/*
 * Tests that CSRequestPemAsyTask.doPost tries its base URLs in order, sending its cookies to the
 * next one, and reports a reason once every base has failed. A local HTTP server on a background
 * thread answers each base by its path prefix and records each request, and the tests compare
 * those records with the callback's result.
 */
package com.pridavik.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CSRequestPemAsyTaskTest {
    private ServerSocket server;
    /**
     * Written by the server thread and read by the test, so appends are synchronized on the list
     * itself.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Set by the callback and polled by post; volatile makes the value visible whichever thread
     * writes it.
     */
    private volatile String response;
    private volatile String failure;

    /**
     * A loopback HTTP server: paths under /down answer 500 and set a cookie, the others answer 200.
     * Each request is recorded as "path cookie body". It writes the header names as given, since
     * the code looks Set-Cookie up by its exact name.
     */
    @Before
    public void startServer() throws Exception {
        // The cookie manager is a static field, so a cookie from an earlier test would otherwise
        // be sent with the first request.
        CSRequestPemAsyTask.msCookieManager.getCookieStore().removeAll();
        // Port 0 takes any free port, and binding to loopback keeps the server local; base builds
        // the URLs from the port it got.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive. Closing the socket in stopServer makes
        // accept throw, and the loop then ends on isClosed.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    @Test
    public void failsOverToTheNextBaseUrlKeepingCookies() throws Exception {
        post(base("/down"), base("/up"));
        assertEquals("cert-body", response);
        // The path is the base plus "/site/oaid", and the body is the form-encoded params. The
        // first record has an empty cookie, which gives two spaces; the second carries sid=abc123,
        // set by the 500 answer.
        assertEquals(Arrays.asList("/down/site/oaid  a=1", "/up/site/oaid sid=abc123 a=1"), seen);
    }

    @Test
    public void allBaseUrlsFailingGivesTheReason() throws Exception {
        // With both bases answering 500, only onCancel may run.
        post(base("/down"), base("/down"));
        assertNull(response);
        assertEquals("请求失败", failure);
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Split on spaces, a request line like "POST /down/site/oaid HTTP/1.1" gives the path at
        // index 1.
        String path = in.readLine().split(" ")[1];
        String cookie = "";
        int length = 0;
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.startsWith("Cookie: ")) {
                cookie = line.substring("Cookie: ".length());
            } else if (line.toLowerCase().startsWith("content-length: ")) {
                length = Integer.parseInt(line.substring("content-length: ".length()).trim());
            }
        }
        char[] body = new char[length];
        // Read can return fewer chars than asked, so it loops. Counting chars against
        // Content-Length holds only for ASCII bodies such as "a=1".
        for (int read = 0; read < length; ) {
            read += in.read(body, read, length - read);
        }
        synchronized (seen) {
            seen.add(path + " " + cookie + " " + new String(body));
        }
        // Content-Length 9 is the length of "cert-body", and Connection: close matches the socket
        // closing after each answer.
        String head = path.startsWith("/down") ? "HTTP/1.1 500 Server Error\r\nSet-Cookie: sid=abc123\r\n" : "HTTP/1.1 200 OK\r\n";
        socket.getOutputStream().write((head + "Content-Length: 9\r\nConnection: close\r\n\r\ncert-body")
                .getBytes(StandardCharsets.UTF_8));
    }

    private String base(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void post(String... bases) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("a", "1");
        CSRequestPemAsyTask.newInstance().doPost(RuntimeEnvironment.getApplication(), "/site/oaid", params,
                new ArrayList<>(Arrays.asList(bases)), new CSRequestPemAsyTask.CSMasterHttpCallBack() {
                    @Override
                    public void onResponse(String body) {
                        response = body;
                    }

                    @Override
                    public void onCancel(String exception) {
                        failure = exception;
                    }
                });
        // Polls for up to 30 seconds, idling the main looper so anything posted there can run. On
        // timeout it only returns, and the assertions that follow fail.
        long deadline = System.currentTimeMillis() + 30000;
        while (response == null && failure == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

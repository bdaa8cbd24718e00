/*
 * Checks TinyHttpApi directly over raw sockets and HttpURLConnection: a handler reading a POST
 * body, a 404 for unknown paths, and that a bad or silent client does not stop the server. Servers
 * run on daemon threads so they do not keep the JVM alive after the tests.
 */
package com.fenvetia;

import static com.fenvetia.TestSupport.freePort;
import static com.fenvetia.TestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

/** TinyHttpApi, which carries the remote control API. */
public class HttpApiTest {

    /**
     * Writes the request, then reads until the server closes the connection, so it returns the
     * whole HTTP/1.0 response.
     */
    static String send(int port, String request) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write(request.getBytes("US-ASCII"));
            return new String(socket.getInputStream().readAllBytes(), "US-ASCII");
        }
    }

    static void serve(Runnable server) {
        Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
    }

    @Test(timeout = 30000)
    public void bodyIsReadAndABadContentLengthOrASilentClientLeavesTheServerRunning() throws Exception {
        int port = freePort();
        TinyHttpApi api = new TinyHttpApi(port);
        // The handler sends the request body back as plain text, so the response must end with the
        // five posted bytes.
        api.addHttpHandler(new TinyHttpApi.HttpHandler("/echo") {
            protected void handle() throws IOException {
                plain(new String(post));
            }
        });
        serve(api);

        String echo = send(port, "POST /echo HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello");
        assertTrue(echo, echo.startsWith("HTTP/1.0 200") && echo.endsWith("\r\n\r\nhello\r\n"));
        // Sends a non-numeric Content-Length and closes; the 404 that follows shows the server
        // still answers.
        try (Socket bad = new Socket("localhost", port)) {
            bad.getOutputStream().write("POST /echo HTTP/1.0\r\nContent-Length: x\r\n\r\n".getBytes("US-ASCII"));
        }
        assertTrue(send(port, "GET /other HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
        // While this connection stays open and sends nothing, a second client must still be
        // answered; the 30-second timeout stops the test if it is not.
        try (Socket silent = new Socket("localhost", port)) {
            assertTrue(send(port, "GET /other HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
        }
    }

    @Test
    public void testServerCompletesStartRepairAndRefusesOtherPaths() throws Exception {
        serve(() -> {
            try {
                TinyHttpApi.main(new String[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // TinyHttpApi.main serves on port 9081 and answers start_repair with a fixed message.
        assertEquals("Action completed!", get(9081, "/fenvetia/start_repair").trim());
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:9081/other").openConnection();
        assertEquals(404, other.getResponseCode());
    }
}

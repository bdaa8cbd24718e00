/*
 * Serves HTTP requests one at a time on the calling thread. run accepts a connection, reads the
 * request head up to the first blank line, and reads a body if a Content-Length header is present.
 * It then hands the request to the first registered HttpHandler whose pattern is found anywhere in
 * the request text, or to defaultHandler if none matches. The chosen handler's public fields are
 * overwritten before each handle call, so one handler instance is reused across connections. The
 * client socket is closed after every request, whether it succeeds or throws.
 */
package com.fenvetia;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A tiny servlet for HTTP interaction with the running FenveTia instance
 * Can be used to create third party interaction with the program, e.g. with
 * a start_repair command.
 */
public class TinyHttpApi implements Runnable {

    private final ServerSocket socket;

    /**
     * Checked in insertion order and the first match wins, so handlers with overlapping patterns
     * must be added most specific first.
     */
    private final List<HttpHandler> handlers = new LinkedList<HttpHandler>();

    /**
     * Tiny servlet http handler
     * @param port port number to use
     * @throws IOException
     */
    public TinyHttpApi(int port) throws IOException {
        socket = new ServerSocket(port);
    }

    /**
     * Adds a http handler to the tiny http server
     * @param handler
     */
    public void addHttpHandler(HttpHandler handler) {
        handlers.add(handler);
    }

    /**
     * run http handler
     */
    public void run() {
        try {
            while (true) {
                Socket client = socket.accept();
                try {
                    // A client that sends nothing must not hold up the others for long.
                    client.setSoTimeout(5000);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), "US-ASCII"));
                    StringBuilder requestBuilder = new StringBuilder();
                    String line;
                    // Stops at the first empty line or at end of stream. Each kept line gets a
                    // '\n' appended, so the Content-Length lookup below finds the end of the
                    // header value even when it is the last header.
                    for (line = reader.readLine(); line != null && line.length() > 0; line = reader
                            .readLine()) {
                        requestBuilder.append(line).append('\n');
                    }

                    String request = requestBuilder.toString();

                    char[] post = null;
                    String search = "content-length:";
                    // The header name is found in a lowercased copy so the match ignores case; the
                    // index found there is then used on the original request text.
                    int startIdx = request.toLowerCase(Locale.ROOT).indexOf(search);
                    if (startIdx > -1) {
                        startIdx += search.length();
                        int endIdx = request.indexOf("\n", startIdx);
                        String lengthText = request.substring(startIdx, endIdx);
                        int length;
                        try {
                            length = Integer.parseInt(lengthText.trim());
                        } catch (NumberFormatException e) {
                            throw new IOException("Invalid Content-Length: " + lengthText.trim());
                        }
                        // A non-numeric or negative length aborts only this request: the
                        // IOException reaches the catch below, which logs it and closes the
                        // client.
                        if (length < 0) {
                            throw new IOException("Invalid Content-Length: " + length);
                        }
                        CharArrayWriter body = new CharArrayWriter();
                        // Reads in chunks of at most 8192 chars. With Content-Length 0 the buffer
                        // is empty, the loop is skipped and post becomes an empty array rather
                        // than null. If the stream ends early, post is shorter than the declared
                        // length.
                        char[] buffer = new char[Math.min(length, 8192)];
                        int read = 0;
                        while (read < length) {
                            int count = reader.read(buffer, 0, Math.min(buffer.length, length - read));
                            if (count < 0) {
                                break;
                            }
                            body.write(buffer, 0, count);
                            read += count;
                        }
                        post = body.toCharArray();
                    }

                    // defaultHandler has no pattern and is never added to the list, so it is used
                    // only when no handler matches.
                    HttpHandler matchingHandler = defaultHandler;
                    for (HttpHandler handler : handlers) {
                        if (handler.pathPattern.matcher(request).find()) {
                            matchingHandler = handler;
                            break;
                        }
                    }

                    // Assigned before handle so that respond and println write to this client's
                    // stream.
                    matchingHandler.request = request;
                    matchingHandler.post = post;
                    matchingHandler.httpOut = client.getOutputStream();

                    matchingHandler.handle();

                    matchingHandler.httpOut.close();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        client.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
            // Reached only when accept fails; run then returns and no further connections are
            // taken.
            e.printStackTrace();
        }
    }

    public HttpHandler defaultHandler = new HttpHandler(null) {

        @Override
        public void handle() throws IOException {
            respond(404, "Not Found", "text/plain", "No handler configured for path.");
        }
    };

    /**
     * HTTP handler
     */
    public static abstract class HttpHandler {

        public Pattern pathPattern;

        public String request;

        public char[] post;

        public OutputStream httpOut;

        public HttpHandler(String trigger) {
            if (trigger != null) {
                pathPattern = Pattern.compile(trigger);
            }
        }

        protected abstract void handle() throws IOException;

        protected void plain(String response) throws IOException {
            respond(200, "OK", "text/plain", response);
        }

        protected void html(String response) throws IOException {
            respond(200, "OK", "text/html", response);
        }

        /**
         * Writes an HTTP/1.0 status line, fixed headers, a blank line from println(null), and then
         * the body. No Content-Length is sent, so the client reads until the connection closes.
         */
        protected void respond(int code, String message, String contentType, String body)
                throws IOException {
            println("HTTP/1.0 " + code + " " + message);
            println("Server: Vendor TinyHttpApi");
            println("Content-Type: " + contentType);
            println("Connection: close");
            println(null);
            println(body);
        }

        /**
         * getBytes uses the platform default charset; a CRLF is always appended, even after a null
         * string.
         */
        protected void println(String s) throws IOException {
            if (s != null) {
                httpOut.write(s.getBytes());
            }
            httpOut.write("\r\n".getBytes());
        }
    }

    /**
     * Launches a tiny test server on port 9081 to test out the HTTP servlet
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        TinyHttpApi api = new TinyHttpApi(9081);

        api.addHttpHandler(new HttpHandler("/fenvetia/start_repair") {

            protected void handle() throws IOException {
                plain("Action completed!");
            }
        });

        // run does not return unless accept fails, so the server keeps this thread.
        api.run();
    }
}

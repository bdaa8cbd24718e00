package com.fenvetia;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Waiting, HTTP and settings-file helpers shared by the tests. */
public class TestSupport {

    /**
     * Polls the condition for up to 70 s, longer than the poller's longest wait between samples;
     * an exception counts as not yet.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 70000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** GET of a path on localhost, retried while the server is not yet listening. */
    public static String get(int port, String path) throws Exception {
        for (int tries = 0;; tries++) {
            try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
                return new String(in.readAllBytes(), "US-ASCII");
            } catch (ConnectException e) {
                if (tries > 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public static Properties settings(File file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }
}

/*
 * Runs the program as a separate JVM with its own user.home and an api=port argument, then checks
 * over HTTP and on disk that it serves its remote commands, saves its files where it should and
 * exits on request. The child's output goes to out.log in the temporary home folder. Each test
 * destroys the process in finally, so a failed assertion does not leave it running.
 */
package com.fenvetia;

import static com.fenvetia.TestSupport.freePort;
import static com.fenvetia.TestSupport.get;
import static com.fenvetia.TestSupport.settings;
import static com.fenvetia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts the real program as its own process, as its users do. */
public class DeluxeStartTest {

    /**
     * Uses the same java executable and class path as the test JVM, and sets the working folder,
     * where the second test places its own FenveTia.conf.
     */
    static Process start(File workDir, File home, int port) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, "com.fenvetia.Deluxe", "api=" + port)
                .directory(workDir).redirectErrorStream(true)
                .redirectOutput(new File(home, "out.log")).start();
    }

    @Test
    public void startsKeepsItsFilesAndObeysTheApi() throws Exception {
        long started = System.currentTimeMillis();
        File home = Files.createTempDirectory("home").toFile();
        File root = new File(home, "FenveTia");
        root.mkdirs();
        // The reset prompt is long due, and the usage history is saved every second.
        Files.writeString(new File(root, "FenveTia.conf").toPath(),
                "promptScreenDataReset=1000\nlastScreenUsageReset=1\nsaveScreenUsagePeriod=1000\n");
        int port = freePort();
        Process p = start(home, home, port);
        try {
            String options = get(port, "/");
            // The root page lists the three command paths, and an unknown path returns that same
            // listing.
            assertTrue(options, options.contains("/fenvetia/start_repair")
                    && options.contains("/fenvetia/stop_repair") && options.contains("/fenvetia/exit"));
            assertEquals(options, get(port, "/no/such/option"));
            assertEquals("Starting screen repair.", get(port, "/fenvetia/start_repair").trim());
            assertEquals("Stopping screen repair.", get(port, "/fenvetia/stop_repair").trim());

            File conf = new File(root, "FenveTia.conf");
            // The wait passes once history0.jsf has content, burnStrategy has been written and
            // lastScreenUsageReset holds a time no earlier than the test's start.
            waitFor("settings and history saved, reset prompt recorded", () ->
                    new File(root, "history0.jsf").length() > 0
                    && settings(conf).getProperty("burnStrategy") != null
                    && Long.parseLong(settings(conf).getProperty("lastScreenUsageReset")) >= started);

            exit(p, port);
        } finally {
            p.destroyForcibly();
        }
    }

    /**
     * Sends the exit command and allows 20 seconds for the process to end; a false result from
     * waitFor fails the test.
     */
    static void exit(Process p, int port) throws Exception {
        get(port, "/fenvetia/exit");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    public void aConfFileInTheWorkingFolderKeepsSettingsAndHistoryThere() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File work = Files.createTempDirectory("work").toFile();
        File conf = new File(work, "FenveTia.conf");
        Files.writeString(conf.toPath(), "saveScreenUsagePeriod=1000\n");
        int port = freePort();
        Process p = start(work, home, port);
        try {
            waitFor("settings and history in the working folder", () ->
                    new File(work, "history0.jsf").length() > 0 && settings(conf).getProperty("burnStrategy") != null);
            // With FenveTia.conf in the working folder, history and settings appear there and no
            // settings file is created under the home folder.
            assertFalse(new File(home, "FenveTia/FenveTia.conf").exists());
            exit(p, port);
        } finally {
            p.destroyForcibly();
        }
    }
}

/*
 * Drives the Burn-in tab of the shared running program and checks the usage data behind it:
 * loading and saving history0.jsf, the preview painted from it, reset, extend and the stored
 * repair strategy. Most tests first stop sampling through stillScreen or sampleColour, so the data
 * they compare cannot change under them. The saved history is an int[4][rows][columns] array:
 * three planes of per-block colour sums and a plane of sample counts, and the first test shows
 * that sums of colour - 128 over one sample paint as that colour.
 */
package com.fenvetia;

import static com.fenvetia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvetia.swing.JFullWindow;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Burn-in tab: usage monitoring, its data and the repair strategy. */
public class BurnPanelTest extends AppTest {

    /**
     * Reads every pixel row by row into one array, so two previews can be compared with
     * assertArrayEquals.
     */
    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The saved history0.jsf: sums of red, green and blue, then the counts. */
    static int[][][] history() throws Exception {
        // Reads the file as the program last wrote it, by saveScreenData, a reset or an extend.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(root, "history0.jsf")))) {
            return (int[][][]) in.readObject();
        }
    }

    @Test
    public void monitorBoxShowsTheLoadedSettingAndSwitchesMonitoring() throws Exception {
        ScreenMonitor screen = stillScreen();
        Color colour = new Color(30, 160, 220);
        int[][][] saved = new int[4][400][500]; // the default block counts, within 1280x1024
        int[] block = {colour.getRed() - 128, colour.getGreen() - 128, colour.getBlue() - 128, 1}; // one sample
        // Gives every block of each plane the same value, so any point of the preview must paint
        // as colour; for red, 30 - 128 = -98 over one sample must come back as 30.
        for (int c = 0; c < 4; c++) {
            for (int[] row : saved[c]) {
                Arrays.fill(row, block[c]);
            }
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(root, "history0.jsf")))) {
            out.writeObject(saved);
        }
        // Overwrites the settings so the next load turns monitoring off, and the checkbox must
        // then show the loaded value rather than its earlier state.
        Files.writeString(new File(root, "FenveTia.conf").toPath(), "monitorDisplay=false\n");
        app.load();
        JCheckBox box = find(tab(0), JCheckBox.class, text("MonitorUsage"));
        assertFalse(edt(box::isSelected));
        assertFalse(monitor().isMonitoringDisplay());
        // Paints the screen monitor into an image on the Swing thread and reads its middle pixel,
        // which must equal the colour written into the file.
        assertEquals(colour.getRGB(), (int) edt(() -> {
            BufferedImage painted = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
            screen.paint(painted.getGraphics());
            return painted.getRGB(screen.getWidth() / 2, screen.getHeight() / 2);
        }));

        click(box);
        assertTrue(monitor().isMonitoringDisplay());
    }

    @Test
    public void sampleMakesThePreviewAndTheHistoryIsSavedAndLoaded() throws Exception {
        Color colour = new Color(200, 40, 90);
        // The window covers the top-left 400x300 pixels, so the preview at (50, 50) lies over the
        // colour.
        ScreenMonitor screen = sampleColour(colour, new Rectangle(0, 0, 400, 300));
        assertTrue(SwingUtilities.isDescendingFrom(screen, tab(0)));
        assertEquals(colour.getRGB(), screen.preview().getRGB(50, 50));
        int[] sampled = pixels(screen.preview());

        // Saves, clears the data in memory, then loads, so the preview can only match the earlier
        // one if it came back from the file.
        app.saveScreenData();
        screen.reset();
        app.load(); // reads history0.jsf back
        assertArrayEquals(sampled, pixels(screen.preview()));

        File otherSize = new File(root, "other.jsf");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(otherSize))) {
            out.writeObject(new int[4][10][10]);
        }
        File corrupt = new File(root, "corrupt.jsf");
        Files.write(corrupt.toPath(), new byte[] {1, 2, 3});
        // A file with other dimensions and a file that is not a serialised array must both throw,
        // and the preview from before must stay the same.
        for (File bad : new File[] {otherSize, corrupt}) {
            try {
                screen.load(bad, 600, 450); // more blocks than the kept data
                fail(bad.getName() + " was loaded");
            } catch (Exception refused) {
            }
            assertArrayEquals(sampled, pixels(screen.preview()));
        }
    }

    @Test
    public void aFailedCaptureIsReportedAndNotTriedAgainAtOnce() throws Exception {
        ScreenMonitor[] screens = monitor().getScreenMonitors();
        ScreenMonitor real = stillScreen();
        monitor().reset(); // the next pass samples at once
        AtomicInteger tries = new AtomicInteger();
        // Puts in a screen monitor whose sample always fails and counts its tries.
        screens[0] = new ScreenMonitor(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()) {
            public synchronized void sample() throws AWTException {
                tries.incrementAndGet();
                throw new AWTException("capture not permitted");
            }
        };
        try {
            monitor().setMonitoringDisplay(true);
            // The failure must raise a dialog titled Capture error; three seconds later the count
            // must still be 1, so a failed capture is not retried straight away.
            assertEquals("Capture error", answer(null, "ok"));
            Thread.sleep(3000);
            assertEquals(1, tries.get());
        } finally {
            monitor().setMonitoringDisplay(false);
            screens[0] = real;
        }
    }

    @Test
    public void resetClearsTheHistoryOnlyOnYes() throws Exception {
        ScreenMonitor screen = sampleColour(Color.BLUE, new Rectangle(0, 0, 400, 300));
        int[] sampled = pixels(screen.preview());
        JButton reset = find(tab(0), JButton.class, text("ResetDataButton"));

        // clickLater is needed because the confirmation is modal and would block invokeAndWait;
        // answering no must leave the preview as sampled.
        clickLater(reset);
        answer(null, "no");
        assertArrayEquals(sampled, pixels(screen.preview()));

        clickLater(reset);
        // After yes every block paints as 0x808080, the mid grey of zero sums, and the file's
        // count plane is all zeros, so the reset is also written to disk.
        answer(null, "yes");
        for (int rgb : pixels(screen.preview())) {
            assertEquals(0x808080, rgb & 0xffffff);
        }
        for (int[] row : history()[3]) {
            assertTrue(Arrays.stream(row).allMatch(count -> count == 0));
        }
    }

    @Test
    public void extendAddsHoursAtTheSameAveragesAndRefusesOtherInput() throws Exception {
        ScreenMonitor screen = sampleColour(Color.GREEN, new Rectangle(0, 0, 400, 300));
        app.saveScreenData();
        int[][][] before = history();
        int[] averages = pixels(screen.preview());
        JButton extend = find(tab(0), JButton.class, text("ExtendDataButton"));

        // Text that is not a number and zero are each refused with a second dialog titled
        // ExtendErrorTitle, and the saved history must not change.
        for (String bad : new String[] {"abc", "0"}) {
            clickLater(extend);
            answer(bad, "ok");
            assertEquals(text("ExtendErrorTitle"), answer(null, "ok"));
        }
        assertTrue(Arrays.deepEquals(before, history()));

        // Extending by 2 adds 240 to each block count, 120 per hour entered, while the preview's
        // averages stay the same, so the sums grow in step.
        clickLater(extend);
        answer("2", "ok");
        int[][][] after = history();
        for (int y = 0; y < before[3].length; y++) {
            for (int x = 0; x < before[3][y].length; x++) {
                assertEquals(before[3][y][x] + 240, after[3][y][x]);
            }
        }
        assertArrayEquals(averages, pixels(screen.preview()));
    }

    @Test
    public void strategyButtonsStoreTheModeAndALoadSelectsTheStoredOne() throws Exception {
        String[] keys = {"QuickEqualise", "AccurateEqualise", "Template", "PureWhiteBurn", "SnowBurn", "Exercise"};
        // keys is indexed by mode - 1, so each radio button is paired with its mode number;
        // clicking it must store that number as burnStrategy.
        for (int mode = JFullWindow.MODE_QUICK_EQUALISE; mode <= JFullWindow.MODE_EXERCISE; mode++) {
            click(find(tab(0), JRadioButton.class, text(keys[mode - 1])));
            assertEquals(mode, app.getIntegerSetting("burnStrategy", 0));
        }
        // Stores Snow burn and reloads, so the selected radio button must come from the settings
        // file and not from the last click.
        app.setIntegerSetting("burnStrategy", JFullWindow.MODE_SNOW_BURN);
        app.saveConfig();
        app.load();
        assertTrue(edt(() -> find(tab(0), JRadioButton.class, text("SnowBurn")).isSelected()));
    }
}

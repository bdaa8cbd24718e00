/*
 * Checks the rules the repairs rest on without opening a repair window: the lookup tables and snow
 * pattern of ImageProcessing, where the monitor places the start of its timed period, and how far
 * the mouse must go to count as moved.
 */
package com.fenvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;

/** The rules the repairs rest on: patterns, the timed period and the mouse's stillness. */
public class RulesTest extends AppTest {

    static final long HOUR = 3600000;

    @Test
    public void lookupTablesInvertAndTheSnowBlockAlternates() {
        // Each grey input maps to the quick value at the same index, for example 126 to 132 and
        // 130 to 123, while accurate equalise gives 255 minus the input, for example 100 to 155.
        int[] grey = {0, 100, 126, 128, 130, 200};
        int[] quick = {255, 255, 132, 128, 123, 0};
        BufferedImage image = new BufferedImage(grey.length, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < grey.length; x++) {
            image.setRGB(x, 0, new Color(grey[x], grey[x], grey[x]).getRGB());
        }
        BufferedImage quickImage = ImageProcessing.quickEqualiseImage(image);
        BufferedImage accurateImage = ImageProcessing.accurateEqualiseImage(image);
        for (int x = 0; x < grey.length; x++) {
            assertEquals(new Color(quick[x], quick[x], quick[x]).getRGB(), quickImage.getRGB(x, 0));
            int inverse = 255 - grey[x];
            assertEquals(new Color(inverse, inverse, inverse).getRGB(), accurateImage.getRGB(x, 0));
        }

        // Checks an odd and an even width; both must form a checkerboard with white where x + y is
        // even, so each row starts opposite the one above.
        for (int width : new int[] {3, 4}) {
            BufferedImage snow = ImageProcessing.snowBlock(width, 3);
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < width; x++) {
                    assertEquals((x + y) % 2 == 0 ? Color.WHITE.getRGB() : Color.BLACK.getRGB(), snow.getRGB(x, y));
                }
            }
        }
    }

    @Test
    public void beforeNoonAStartHourFrom19OnIsTakenFromYesterday() {
        TimeZone zone = TimeZone.getDefault();
        // A zone in which it is now between 06:00 and 07:00.
        int offset = (6 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        // A whole-hour GMT offset that makes the local hour 6: at 20:xx UTC the offset is 10,
        // giving GMT+10, and at 10:xx it is 20, taken as GMT-4.
        TimeZone.setDefault(TimeZone.getTimeZone(offset > 12 ? "GMT-" + (24 - offset) : "GMT+" + offset));
        try {
            // Before noon a start hour of 19 is yesterday's, 11 to 12 hours ago at 06:xx, while
            // 18:00 is still ahead today.
            monitor().setFixStartTime(19, 0);
            long sinceStart = System.currentTimeMillis() - monitor().getFixStartTime().getTime();
            assertTrue(sinceStart > 11 * HOUR && sinceStart < 12 * HOUR);

            monitor().setFixStartTime(18, 0);
            assertTrue(monitor().getFixStartTime().getTime() > System.currentTimeMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theMouseMustLeaveATwentyPixelSquare() throws Exception {
        Robot robot = new Robot();
        robot.setAutoDelay(100);
        robot.mouseMove(500, 500);
        monitor().resetMouseMonitoring();
        assertFalse(monitor().mouseHasMoved()); // records where it is

        // A move 20 pixels right of the recorded point is not yet movement; going on to 20 pixels
        // left of it, 40 from the last position, is.
        robot.mouseMove(520, 500);
        assertFalse(monitor().mouseHasMoved());
        robot.mouseMove(480, 500);
        assertTrue(monitor().mouseHasMoved());
    }
}

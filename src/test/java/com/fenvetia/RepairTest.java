/*
 * Runs repairs on the real screen through the shared program and checks them with a Robot reading
 * screen pixels: what each strategy paints, how the repair window closes, the burn-area and
 * stuck-pixel editors, and automatic repair by time or by mouse stillness. The pane from
 * fullWindow is reused across steps; each step closes it with a click, a key, Done or
 * showFull(false) and waits in hidden before going on. Tests that add areas, points or a short fix
 * delay remove them at the end, so other tests start from the same state.
 */
package com.fenvetia;

import static com.fenvetia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetia.swing.JFullWindow;
import com.fenvetia.swing.JPixelFixerFrame;
import com.fenvetia.swing.JTemplateTool;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Repairs: the full-screen window, its template editors and automatic repair. */
public class RepairTest extends AppTest {

    /**
     * Bounds of the default screen; the repair window must cover exactly these.
     */
    static final Rectangle SCREEN = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice().getDefaultConfiguration().getBounds();

    final Robot robot;

    public RepairTest() throws Exception {
        robot = new Robot();
    }

    void chooseStrategy(String key) throws Exception {
        click(find(tab(0), JRadioButton.class, text(key)));
    }

    /** Presses Repair now and waits for the repair window to show the colour at the point. */
    JFullWindow repairShows(Color colour, int x, int y) throws Exception {
        // Repair now uses the strategy last chosen, and the wait reads a real screen pixel, so it
        // passes only once the window has been painted.
        click(find(app.getMainGUI(), JButton.class, text("RepairItem")));
        JFullWindow pane = fullWindow();
        waitFor("the repair window", () -> pane.isShowing() && colour.equals(robot.getPixelColor(x, y)));
        return pane;
    }

    /** Opens an editor with a Define button and waits for it to show the colour. */
    JTemplateTool define(int tab, String label, Color colour) throws Exception {
        click(find(tab(tab), JButton.class, label));
        // The editor opens inside the repair window, and its colour at the screen's centre shows
        // that it has been painted.
        waitFor("the editor", () -> find(fullWindow(), JTemplateTool.class, null).isShowing()
                && colour.equals(robot.getPixelColor(SCREEN.width / 2, SCREEN.height / 2)));
        return find(fullWindow(), JTemplateTool.class, null);
    }

    /** A press, drag and release on the repair window; the same point twice is a click. */
    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        JFullWindow pane = fullWindow();
        edt(() -> {
            // Events go straight to the pane on the Swing thread, so the real mouse does not move
            // and positions are in the pane's coordinates.
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, x1, y1, 1, false));
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0, 0, x2, y2, 0, false));
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false));
            return null;
        });
    }

    static void hidden() throws Exception {
        waitFor("the repair window to close", () -> !fullWindow().isShowing());
    }

    @Test
    public void repairPaintsTheStrategyOverTheWholeScreenUntilAClickOrAKey() throws Exception {
        // Samples one colour over the whole screen, so the equalising strategies have a known
        // average to work from.
        sampleColour(new Color(200, 40, 90), SCREEN);
        Point centre = new Point(SCREEN.width / 2, SCREEN.height / 2);

        chooseStrategy("PureWhiteBurn");
        JFullWindow pane = repairShows(Color.WHITE, centre.x, centre.y);
        assertEquals(SCREEN, SwingUtilities.getWindowAncestor(pane).getBounds());
        // A real mouse click anywhere closes the repair window.
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        hidden();

        chooseStrategy("AccurateEqualise");
        // Accurate equalise shows the inverse of the sampled colour, 255 minus each channel: 55,
        // 215, 165.
        repairShows(new Color(255 - 200, 255 - 40, 255 - 90), centre.x, centre.y);
        // A key press also closes it.
        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        hidden();

        ScreenTemplate template = monitor().getScreenTemplates()[0];
        // One burn area at 400,300 sized 200x150: its centre 500,375 must be black and a point
        // outside it, 100,100, white.
        template.addBurnArea(400, 300, 200, 150);
        chooseStrategy("Template");
        repairShows(Color.BLACK, 500, 375);
        assertEquals(Color.WHITE, robot.getPixelColor(100, 100));
        template.deleteAllBurnAreas();
        monitor().showFull(false);
        hidden();
    }

    @Test
    public void burnTemplateEditorAddsAreasPresetsUndoesAndCloses() throws Exception {
        ScreenTemplate template = monitor().getScreenTemplates()[0];
        chooseStrategy("Template");
        JTemplateTool tool = define(0, "Define", Color.WHITE);

        // A drag from 300,250 back to 100,100 is stored from its smaller corner as 100,100 with
        // size 200x150, and written to burnAreas0 at once.
        drag(300, 250, 100, 100);
        drag(10, 10, 14, 13); // 4x3, smaller than 5x4
        assertEquals("b100,100,200,150", app.getStringSetting("burnAreas0", ""));
        // Reloading from the settings shows that the 4x3 drag was dropped, leaving only the first
        // area.
        template.load();
        assertArrayEquals(new Rectangle[] {new Rectangle(100, 100, 200, 150)}, template.getBurnAreas());

        edt(() -> {
            // The preset leaves one full-height 4:3 rectangle centred on a 16:9 screen: width =
            // height * 4/3 = w * 9/16 * 4/3 = 3w/4, leaving w/8 on each side; Undo then removes
            // only the drag made after it.
            find(tool, JComboBox.class, null).setSelectedIndex(1); // 4:3 on 16:9
            return null;
        });
        drag(20, 20, 40, 40);
        click(find(tool, JButton.class, text("Undo")));
        int w = SCREEN.width;
        assertArrayEquals(new Rectangle[] {new Rectangle(w / 8, 0, w * 3 / 4, SCREEN.height)},
                template.getBurnAreas());

        click(find(tool, JButton.class, text("Done")));
        hidden();
        template.deleteAllBurnAreas();
    }

    @Test
    public void stuckPixelsAreMarkedStoredAndEachGetsAFixerFrame() throws Exception {
        ScreenTemplate template = monitor().getScreenTemplates()[0];
        assertTrue(SwingUtilities.isDescendingFrom(template, tab(1)));
        JTemplateTool tool = define(1, text("Define"), Color.BLACK);
        // Two clicks mark 50,60 and 70,80; Undo removes the later one, so only p50,60 is stored.
        drag(50, 60, 50, 60);
        drag(70, 80, 70, 80);
        click(find(tool, JButton.class, text("Undo")));
        assertEquals("p50,60", app.getStringSetting("stuckPixels0", ""));
        click(find(tool, JButton.class, text("Done")));
        hidden();

        // Entries without exactly two numbers, junk, 1,2,3 and 7,x, are dropped on load, leaving
        // 50,60 and 300,200.
        app.setStringSetting("stuckPixels0", "p50,60pjunkp1,2,3p7,xp300,200");
        template.load();
        assertArrayEquals(new Point[] {new Point(50, 60), new Point(300, 200)}, template.getStuckPixelPoints());

        click(find(app.getMainGUI(), JButton.class, text("RepairItem")));
        JFullWindow pane = fullWindow();
        waitFor("a fixer frame over each", () -> pane.isShowing()
                && findAll(pane, JPixelFixerFrame.class).size() == 2);
        List<Point> frames = findAll(pane, JPixelFixerFrame.class).stream()
                .map(Component::getLocation).collect(Collectors.toList());
        // Each fixer frame sits 8 pixels left of and above its point: 50,60 gives 42,52.
        assertEquals(Arrays.asList(new Point(42, 52), new Point(292, 192)), frames);
        monitor().showFull(false);
        hidden();
        app.setStringSetting("stuckPixels0", "");
        template.load();
    }

    /**
     * Today's date with the hour and minute replaced and the rest of the current time kept.
     */
    static Date today(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTime();
    }

    @Test
    public void automaticRepairBetweenTimesOrAfterStillMinutesUntilTurnedOff() throws Exception {
        List<JSpinner> spinners = findAll(app.getMainGUI(), JSpinner.class); // delay, start, end
        JCheckBox auto = find(app.getMainGUI(), JCheckBox.class, text("AutoRepair"));
        JFullWindow pane = fullWindow();
        edt(() -> {
            // A delay of 2 minutes stores 120000 ms; 22:00 to 01:30 crosses midnight, so the
            // stored period is 3.5 hours, 12600000 ms.
            spinners.get(0).setValue(2);
            spinners.get(1).setValue(today(22, 0));
            spinners.get(2).setValue(today(1, 30));
            return null;
        });
        assertEquals(120000, app.getIntegerSetting("fixDelay", 0));
        assertEquals(22, app.getIntegerSetting("fixStartHour", 0));
        assertEquals(0, app.getIntegerSetting("fixStartMinute", -1));
        assertEquals(3 * 3600000 + 30 * 60000, app.getIntegerSetting("fixPeriod", 0));

        long now = System.currentTimeMillis();
        // Sets the period to start a minute ago and last two hours, so the present falls inside it
        // and the Between mode repairs at once.
        edt(() -> {
            spinners.get(1).setValue(new Date(now - 60000));
            spinners.get(2).setValue(new Date(now + 2 * 3600000));
            return null;
        });
        // Turns automatic repair back on, since startApp left it off.
        click(auto);
        click(find(app.getMainGUI(), JRadioButton.class, text("Between")));
        assertEquals(DesktopMonitor.ACTIVATE_MODE_TIME, app.getIntegerSetting("activateMode", 0));
        waitFor("a repair between the times", pane::isShowing);

        click(find(app.getMainGUI(), JRadioButton.class, "After"));
        assertEquals(DesktopMonitor.ACTIVATE_MODE_DELAY, app.getIntegerSetting("activateMode", 0));
        Thread.sleep(1500); // a pass of the poller under the new mode
        monitor().showFull(false);
        hidden();
        // With a one-second delay and the mouse left still, the delay mode opens the window again.
        monitor().setFixDelay(1000);
        waitFor("a repair after a still second", pane::isShowing);

        // Turning automatic repair off stores the manual mode; once closed, the window must stay
        // shut for 2.5 seconds even though the delay is only one second.
        click(auto);
        assertEquals(DesktopMonitor.ACTIVATE_MODE_MANUAL, app.getIntegerSetting("activateMode", -1));
        Thread.sleep(1500);
        monitor().showFull(false);
        hidden();
        Thread.sleep(2500);
        assertFalse(pane.isShowing());
        monitor().setFixDelay(600000);
    }
}

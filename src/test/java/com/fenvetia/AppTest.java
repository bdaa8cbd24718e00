package com.fenvetia;

import com.fenvetia.swing.JFullWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;

/**
 * Starts the real program once in the test JVM as Deluxe.main does, with user.home in a new
 * temporary folder, and drives its windows.
 */
public abstract class AppTest {

    static Deluxe app;
    static File root;

    @BeforeClass
    public static void startApp() throws Exception {
        if (app == null) {
            File home = Files.createTempDirectory("home").toFile();
            System.setProperty("user.home", home.getPath());
            root = new File(home, "FenveTia");
            app = Deluxe.getInstance();
            SwingUtilities.invokeAndWait(app::createAndShow);
            app.load();
            app.startMonitoring();
            // Automatic repair off, so that only the tests open the repair window.
            click(find(app.getMainGUI(), JCheckBox.class, text("AutoRepair")));
        }
    }

    static DesktopMonitor monitor() {
        return app.getDesktopMonitor();
    }

    static String text(String key) {
        return app.getResourceBundle().getString(key);
    }

    static <T> T edt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Clicks on the Swing thread without waiting, for a button that opens a modal dialog. */
    static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The main window's tab i: 0 Burn-in, 1 Stuck pixels, 2 Help, 3 About. */
    static Container tab(int i) {
        return (Container) find(app.getMainGUI(), JTabbedPane.class, null).getComponentAt(i);
    }

    /** Every component of the type under c, in layout order. */
    static <T extends Component> List<T> findAll(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    /** The first component of the type under c, with that text when text is not null. */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (T found : findAll(c, type)) {
            if (text == null || found instanceof AbstractButton && text.equals(((AbstractButton) found).getText())) {
                return found;
            }
        }
        return null;
    }

    /** The repair window's pane. */
    static JFullWindow fullWindow() {
        for (Window w : Window.getWindows()) {
            JFullWindow pane = find(w, JFullWindow.class, null);
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }

    /** Stops sampling and waits out a sample in progress, so that the usage data holds still. */
    static ScreenMonitor stillScreen() {
        monitor().setMonitoringDisplay(false);
        ScreenMonitor screen = monitor().getScreenMonitors()[0];
        synchronized (screen) {
            return screen;
        }
    }

    /** Shows a window of the colour over the area, then clears the usage data and samples once. */
    static ScreenMonitor sampleColour(Color colour, Rectangle area) throws Exception {
        ScreenMonitor screen = stillScreen();
        JWindow window = edt(() -> {
            JWindow w = new JWindow();
            w.getContentPane().setBackground(colour);
            w.setBounds(area);
            w.setAlwaysOnTop(true);
            w.setVisible(true);
            return w;
        });
        Robot robot = new Robot();
        TestSupport.waitFor("the coloured window", () -> colour.equals(
                robot.getPixelColor(area.x + area.width / 2, area.y + area.height / 2)));
        screen.reset();
        screen.sample();
        edt(() -> {
            window.dispose();
            return null;
        });
        return screen;
    }

    /**
     * Waits for the modal dialog, types input into its field when not null, and presses the
     * button with the look and feel's text for buttonKey ("yes" for "OptionPane.yesButtonText").
     * Returns the dialog's title.
     */
    static String answer(String input, String buttonKey) throws Exception {
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        TestSupport.waitFor("a dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog.set((JDialog) w);
                }
            }
            return dialog.get() != null;
        });
        if (input != null) {
            edt(() -> {
                find(dialog.get(), JTextField.class, null).setText(input);
                return null;
            });
        }
        click(find(dialog.get(), AbstractButton.class, UIManager.getString("OptionPane." + buttonKey + "ButtonText")));
        TestSupport.waitFor("the dialog to close", () -> !dialog.get().isShowing());
        // The rest of the handler that opened the dialog runs before this.
        SwingUtilities.invokeAndWait(() -> { });
        return dialog.get().getTitle();
    }
}

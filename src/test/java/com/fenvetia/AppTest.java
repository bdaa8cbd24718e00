package com.fenvetia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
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

    /** The first component of the type under c, with that text when text is not null. */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the modal dialog, types input into its field when not null, and presses the
     * button with the look and feel's text for buttonKey (such as "OptionPane.yesButtonText").
     */
    static void answer(String input, String buttonKey) throws Exception {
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
    }
}

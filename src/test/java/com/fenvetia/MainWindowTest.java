/*
 * Checks the shared main window: tab titles and texts from the resource bundle, the Show window
 * action, and the round trip of settings through FenveTia.conf, including the dialogs shown when
 * loading or saving fails.
 */
package com.fenvetia;

import static com.fenvetia.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.Test;

/** The main window's tabs, the tray menu's Show window and the settings file. */
public class MainWindowTest extends AppTest {

    /** Runs the action on its own thread and answers the message dialog it opens. */
    static String reported(Runnable action) throws Exception {
        // The action runs off the Swing thread because the dialog it opens is modal; answer closes
        // the dialog, and join waits for the action to finish.
        Thread thread = new Thread(action);
        thread.start();
        String title = answer(null, "ok");
        thread.join();
        return title;
    }

    @Test
    public void tabsCarryTheBundleTextsAndHelpIsSelectedAtStart() throws Exception {
        JTabbedPane tabs = find(app.getMainGUI(), JTabbedPane.class, null);
        // Index 2 is the Help tab.
        assertEquals(2, (int) edt(tabs::getSelectedIndex));
        String[] keys = {"BurnInTab", "StuckPixelsTab", "HelpTab", "AboutTab"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(text(keys[i]), tabs.getTitleAt(i));
        }
        assertEquals(text("QuickHelp"), find(tab(2), JTextArea.class, null).getText());
        assertEquals(text("AboutText"), find(tab(3), JTextArea.class, null).getText());
    }

    @Test
    public void showWindowItemShowsTheMainWindow() throws Exception {
        edt(() -> {
            app.getMainGUI().setVisible(false);
            app.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text("ShowWindowItem")));
            return null;
        });
        assertTrue(app.getMainGUI().isVisible());
    }

    @Test
    public void settingsAreSavedAndLoadedBackAndFailuresAreReported() throws Exception {
        File conf = new File(root, "FenveTia.conf");
        monitor().setFixDelay(5 * 60000);
        app.saveConfig();
        assertEquals("300000", settings(conf).getProperty("fixDelay"));

        // The appended line comes after the saved fixDelay and its value wins on load: 240000 ms
        // shows as 4 in the spinner, which counts minutes.
        Files.writeString(conf.toPath(), "fixDelay=240000\n", StandardOpenOption.APPEND);
        app.load();
        assertEquals(240000, monitor().getFixDelay());
        assertEquals(4, edt(() -> find(app.getMainGUI(), JSpinner.class, null).getValue()));

        Files.writeString(conf.toPath(), "broken=\\uZZZZ\n", StandardOpenOption.APPEND);
        assertEquals(text("ConfigLoadErrorTitle"), reported(app::load));
        File tmp = new File(root, "FenveTia.conf.tmp");
        // A folder named FenveTia.conf.tmp makes saving fail with ConfigSaveErrorTitle; deleting
        // it and saving again rewrites a loadable file for later tests.
        tmp.mkdir();
        assertEquals(text("ConfigSaveErrorTitle"), reported(app::saveConfig));
        tmp.delete();
        app.saveConfig();
        monitor().setFixDelay(600000);
    }
}

/*
 * Runs a screen-monitoring desktop app as a single shared instance that ties together a system
 * tray icon, a Swing main window, a DesktopMonitor and a Properties settings store kept under a
 * save folder. main builds the instance and runs createAndShow on the event dispatch thread,
 * waiting for it to finish. It then calls load to read settings and monitor data, shows a start
 * notice, starts monitoring and, given an "api=PORT" argument, starts a small HTTP control API.
 * Finally it polls once a second to save settings and screen data and to raise a periodic reset
 * prompt. Every setter stamps configChangeTime so that poll loop writes the change to disk.
 */
package com.fenvetia;

import com.fenvetia.swing.JMainGUI;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Deluxe implements ActionListener {

    public static final String VERSION_STRING = "FenveTia deluxe 1.15";

    /**
     * Worked out as 20 × 60 × 1000 = 1,200,000 milliseconds.
     */
    public static final int TRIAL_PERIOD = 20 * 60 * 1000; // 20 mins

    public static final String FENVETIA_URL = "http://www.pixel-tool.example";
    public static final String JADS_URL = "http://www.toolmaker.example";
    /**
     * Resolved against saveRoot by load and saveConfig; the constructor also checks for it in the
     * working directory to choose saveRoot.
     */
    public static final String CONFIG_FILE_NAME = "FenveTia.conf";

    // singleton
    private static Deluxe instance = null;		

    /**
     * Folder holding the settings file and the monitor's data; fixed once the constructor has run.
     */
    private File saveRoot = null;

    /**
     * Every value is held as a string; the typed getters parse it back on each read.
     */
    private Properties settings = null;

    /**
     * Each setter stamps this, and the main loop saves when it is newer than lastConfigSaveTime;
     * volatile so writes from other threads are seen by the loop.
     */
    public volatile long configChangeTime;
    public volatile long lastConfigSaveTime;

    /**
     * Starts at zero, so the first loop pass always saves screen data.
     */
    public volatile long lastScreenSaveTime;

    // GUI components
    private ResourceBundle resourceBundle;

    private Image mainIcon;
    private Desktop desktop;
    private TrayIcon trayIcon;
    /**
     * Kept so actionPerformed can recognise this item by its event source rather than by its
     * label.
     */
    private MenuItem repairNowItem;

    private JMainGUI mainGUI;

    private DesktopMonitor desktopMonitor;

    private Deluxe() {
        String baseName = "com.fenvetia.Deluxe";
        try {
            // A missing bundle is only printed; startup goes on with resourceBundle left null.
            resourceBundle = ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }

        String userHome = System.getProperty("user.home");
        // Uses a folder under the user's home when that property is set, otherwise a folder
        // relative to the working directory.
        if (userHome != null && userHome.length() > 0) {
            saveRoot = new File(userHome, "FenveTia");
        } else {
            saveRoot = new File("FenveTia"); 
        }
        // The folder is created before the working-directory check below, so it exists even when
        // that check then redirects saving to ".".
        saveRoot.mkdirs();
        
        // A configuration file in the working dir means settings are kept there instead.
        File configFile = new File(CONFIG_FILE_NAME);
        // An existing settings file in the working directory makes the working directory the save
        // folder.
        if (configFile.exists()) {
            saveRoot = new File(".");
        }

        settings = new Properties();

        desktopMonitor = new DesktopMonitor();
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void createAndShow() {

        // Use an appropriate Look and Feel
        try {
            // Icon and look-and-feel failures are only printed, so the window still opens with
            // defaults.
            URL iconURL = Deluxe.class.getResource("monitor.png");
            mainIcon = Toolkit.getDefaultToolkit().getImage(iconURL);

            String look = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(look);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The monitor's graphics are built before the tray and window, which may query its display
        // state.
        desktopMonitor.createGraphicals();

        if (Desktop.isDesktopSupported()) {
            desktop = Desktop.getDesktop();
        }

        // Check the SystemTray is supported
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();

            PopupMenu popup = new PopupMenu();
            // The menu items are built first because the TrayIcon takes the finished popup in its
            // constructor.
            addMenuItems(popup);

            try {
                String trayIconTitle = resourceBundle.getString("TrayIconTitle"); 
                String trayIconTip = resourceBundle.getString("TrayIconTip"); 
                trayIcon = new TrayIcon(mainIcon, trayIconTitle, popup);
                trayIcon.setToolTip(trayIconTip);
                trayIcon.setImageAutoSize(true);
                trayIcon.addActionListener(this);

                // If adding fails, trayIcon is already set, so messages still go to it rather than
                // to the window.
                tray.add(trayIcon);
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }

        // Create the main GUI
        mainGUI = new JMainGUI("FenveTia deluxe");
        mainGUI.setIconImage(mainIcon);

        // With a tray icon, a start notice appears only when the display is not yet being
        // monitored; without one, closing the window exits the app, since no tray menu offers
        // Exit.
        if (trayIcon != null) {
            if (!desktopMonitor.isMonitoringDisplay()) {
                String startTitle = resourceBundle.getString("StartTitle");
                String startMessage = resourceBundle.getString("StartMessage");
                showMessage(startTitle, startMessage);
            }
        } else {
            mainGUI.center();
            mainGUI.setVisible(true);
            mainGUI.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }

        // Both branches end with the window centred, shown and on its help tab.
        mainGUI.center();
        mainGUI.setVisible(true);
        mainGUI.showHelpTab();
    }

    public void startMonitoring() {
        desktopMonitor.startMonitoring();
    }

    public void browse(String url) {
        // Does nothing when the platform offers no Desktop; browse errors are printed only.
        if (desktop == null) {
            return;
        }
        try {
            desktop.browse(new URI(url));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showMessage(String title, String text) {
        // Notices go to a tray balloon when a tray icon exists, otherwise to the main window, and
        // are dropped if neither exists yet.
        if (trayIcon != null) {
            trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
        } else if (mainGUI != null) {
            mainGUI.showMessage(title, text);
        }
    }

    public void showError(String title, String text) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, text, TrayIcon.MessageType.ERROR);
        } else if (mainGUI != null) {
            // Without a tray the error shows through the same plain message call, so it carries no
            // error styling.
            mainGUI.showMessage(title, text);
        }
    }

    public void showMainWindow(boolean show) {
        if (mainGUI != null) {
            mainGUI.center();
            // Setting always-on-top and clearing it straight away lifts the window above others
            // without pinning it there.
            mainGUI.setVisible(show);
            mainGUI.setState(Frame.NORMAL); // deiconify mainGUI
            mainGUI.requestFocus();         // request focus for mainGUI
            mainGUI.setAlwaysOnTop(true);   // ensure on top
            mainGUI.setAlwaysOnTop(false);  // remove on top
        }
    }

    public void showFull(boolean on) {
    	desktopMonitor.showFull(on);
    }

    public void actionPerformed(ActionEvent evt) {
        // Labels come from the bundle, so matching on the action command keeps working in any
        // language.
        String showWindowItem = resourceBundle.getString("ShowWindowItem");
        String exitItem = resourceBundle.getString("ExitItem");

        String action = evt.getActionCommand();
        if (action != null) {
            // Exit ends the whole process with status 0, skipping any save still pending in the
            // main loop.
            if (action.equals(exitItem)) {
                System.exit(0);
            } else if (action.equals(showWindowItem)) {
                //show main control gui
                showMainWindow(true);
            } else if (evt.getSource() == repairNowItem) {
                showFull(true);
            }
        }
    }

    /**
     * Builds the tray menu in this order: repair, separator, show window, separator, exit; every
     * item reports back to actionPerformed.
     */
    private void addMenuItems(Menu menu) {
        String repairItem = resourceBundle.getString("RepairItem"); 
        String showWindowItem = resourceBundle.getString("ShowWindowItem");
        String exitItem = resourceBundle.getString("ExitItem");

        repairNowItem = new MenuItem(repairItem); 
        repairNowItem.addActionListener(this);
        menu.add(repairNowItem);

        menu.addSeparator();

        addItem(menu, showWindowItem); 

        menu.addSeparator();
        
        addItem(menu, exitItem); 
    }

    private void addItem(Menu menu, String text) {
        MenuItem item = new MenuItem(text);
        item.addActionListener(this);
        menu.add(item);
    }

    public void load() {
        // Reads settings from saveRoot, then the monitor's data from the same folder, then
        // refreshes the window if it exists.
        File configFile = new File(saveRoot, CONFIG_FILE_NAME);
        FileInputStream fin = null;
        try {
            System.out.println("Loading configuration...");
            fin = new FileInputStream(configFile);
            settings.load(fin);
        } catch (FileNotFoundException ex) {
            // Expected if first time being run.
            System.err.println("No previous configuration found.");
        } catch (Exception ex) {
            // Other read errors are shown to the user only when the window exists and the file
            // really exists; they are always printed.
            if (mainGUI != null && configFile.exists()) {
                String configLoadErrorTitle = resourceBundle.getString("ConfigLoadErrorTitle");
                String configLoadErrorMessage = resourceBundle.getString("ConfigLoadErrorMessage");

                getInstance().showError(configLoadErrorTitle, configLoadErrorMessage);
            }
            ex.printStackTrace();
        } finally {
            // Close errors are swallowed so loading carries on to the monitor data.
            try {fin.close();} catch (Exception ex) {}
        }
        System.out.println("Loading screen usage data...");
        // Runs whether or not the settings file loaded.
        desktopMonitor.load(saveRoot);
        System.out.println("Loading complete.");

        if (mainGUI != null) {
            mainGUI.updateActivatePanel();
            mainGUI.startListening();
        }
    }

    public void saveConfig() {
        // Writes to a ".tmp" file first so the existing settings file is only replaced after a
        // full write.
        File tmp = new File(saveRoot, CONFIG_FILE_NAME + ".tmp");
        FileOutputStream out = null;
        boolean stored = false;
        try {
            out = new FileOutputStream(tmp);
            settings.store(out, "Configuration settings for FenveTia Deluxe.");
            stored = true;
        } catch (Exception ex) {
            System.err.println("Failed to save configuration");
            ex.printStackTrace();
            if (mainGUI != null) {
                String configSaveErrorTitle = resourceBundle.getString("ConfigSaveErrorTitle");
                String configSaveErrorMessage = resourceBundle.getString("ConfigSaveErrorMessage");
                getInstance().showError(configSaveErrorTitle, configSaveErrorMessage);
            }
        } finally {
            try {
                out.flush();
                out.close();

                // Replacing needs a successful store and a non-empty temp file; otherwise the old
                // file stays untouched.
                if (stored && tmp.length() > 0) {
                    File dst = new File(saveRoot, CONFIG_FILE_NAME);
                    // Skip replacing the file if it can't be written to.
                    if (!dst.exists() || dst.canWrite()) {
                        // The target is deleted before renaming, since on some platforms a rename
                        // over an existing file fails.
                        dst.delete();
                        tmp.renameTo(dst);
    
                        System.out.println("Configuration saved.");
                    }
                } else {
                    System.out.println("ERROR No configuartion data saved.");
                }
            } catch (Exception ex) {}
        }
    }    

    /**
     * Writes the monitor's data into saveRoot; failures are printed and otherwise ignored, and the
     * caller still records the save time.
     */
    public void saveScreenData() {
        try {
            System.out.println("Saving screen usage data...");
            desktopMonitor.save(saveRoot);
        } catch (Exception ex) {
            System.err.println("Failed to screen usage data");
            ex.printStackTrace();
        }
    }

    public String getStringSetting(String name, String def) {
        String value = settings.getProperty(name);
        // A missing key gets the default stored, which stamps configChangeTime so the default is
        // written on the next loop pass; e.g. getIntegerSetting("numStarts", 0) on a fresh install
        // stores "0".
        if (value == null) {
            value = def;
            setStringSetting(name, value);
        }
        return value;
    }

    public void setStringSetting(String name, String value) {
        settings.setProperty(name, value);
        configChangeTime = System.currentTimeMillis();
    }

    public boolean getBooleanSetting(String name, boolean def) {
        // Any stored text other than "true", in any letter case, reads as false.
        return Boolean.parseBoolean(getStringSetting(name, String.valueOf(def)));
    }

    public void setBooleanSetting(String name, boolean value) {
        setStringSetting(name, String.valueOf(value));
        configChangeTime = System.currentTimeMillis();
    }

    public int getIntegerSetting(String name, int def) {
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException
        // to the caller.
        return Integer.parseInt(getStringSetting(name, String.valueOf(def)));
    }

    public void setIntegerSetting(String name, int value) {
        // The int widens to long and is stored as decimal text, which getIntegerSetting parses
        // back.
        setLongSetting(name, value);
    }

    public long getLongSetting(String name, long def) {
        return Long.parseLong(getStringSetting(name, String.valueOf(def)));
    }

    public void setLongSetting(String name, long value) {
        setStringSetting(name, String.valueOf(value));
        configChangeTime = System.currentTimeMillis();
    }

    public DesktopMonitor getDesktopMonitor() {
        return desktopMonitor;
    }

    public Image getMainIcon() {
        return mainIcon;
    }

    public JMainGUI getMainGUI() {
        return mainGUI;
    }

    public static Deluxe getInstance() {
        if (instance == null) {
            instance = new Deluxe();
        }
        return instance;
    }

    public static void main(String [] args) {
        final Deluxe app = getInstance();
        try {
            // Waits for the GUI to be built so load can show errors and update the window.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    app.createAndShow();
                }
            });
        } catch (Exception ex) { ex.printStackTrace(); }

        app.load();

        if (app.getDesktopMonitor().isMonitoringDisplay()) {
        	// The monitoring notice is shown on the first five starts (counter values 0 to 4); the
        	// counter then rises by one and is saved by the main loop.
        	int numStarts = instance.getIntegerSetting("numStarts", 0);
        	if (numStarts < 5) {
				String startTitle = app.getResourceBundle().getString("StartMonitoringTitle");
				String startMessage = app.getResourceBundle().getString("StartMonitoringMessage");
        		showMessageInEventDispatchThread(startTitle, startMessage);
        	}
        	numStarts++;
        	instance.setIntegerSetting("numStarts", numStarts);
        } else if (app.trayIcon != null) {
            showMessageInEventDispatchThread(app.getResourceBundle().getString("StartTitle"),
                app.getResourceBundle().getString("StartMessage"));
        }
        
        app.startMonitoring();
        
        // Default save period of 600,000 milliseconds.
        int TEN_MINUTES = 10 * 60 * 1000;
        final int saveScreenDataPeriod = app.getIntegerSetting("saveScreenUsagePeriod", TEN_MINUTES);
       
        // 100 × 24 × 60 × 60 × 1000 = 8,640,000,000 milliseconds, beyond int range, hence long
        // arithmetic.
        long HUNDRED_DAYS = 100L * 24L * 60L * 60L * 1000L;
        final long promptScreenDataReset = app.getLongSetting("promptScreenDataReset", HUNDRED_DAYS);

        final long NOW = System.currentTimeMillis();
        // On first run this stores the current time, so the first reset prompt comes 100 days
        // later.
        long lastScreenUsageReset = app.getLongSetting("lastScreenUsageReset", NOW);

        // parse args
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("api=")) {
                try {
                    // For "api=8080", substring(4) gives "8080"; a non-numeric port is caught and
                    // printed, and startup goes on.
                    int port = Integer.parseInt(args[i].substring(4));
                    System.out.println("Starting remote control API on port " + port);
                    TinyHttpApi api = new TinyHttpApi(port);
                    // Requests matching no route get a page listing the three routes.
                    api.defaultHandler = new TinyHttpApi.HttpHandler(null) {
                        protected void handle() throws IOException {
                            html("<html><body>"
                                +"<h1>FenveTia API Options:</h1>"
                                +"<ul>"
                                +"<li><a href='/fenvetia/start_repair'>/fenvetia/start_repair</a></li>"
                                +"<li><a href='/fenvetia/stop_repair'>/fenvetia/stop_repair</a></li>"
                                +"<li><a href='/fenvetia/exit'>/fenvetia/exit</a></li>"
                                +"</ul></body></html>");
                        }
                    };
                    api.addHttpHandler(new TinyHttpApi.HttpHandler("/fenvetia/start_repair") {
                        protected void handle() throws IOException {
                            plain("Starting screen repair.");
                            getInstance().showFull(true);
                        }
                    });
                    api.addHttpHandler(new TinyHttpApi.HttpHandler("/fenvetia/stop_repair") {
                        protected void handle() throws IOException {
                            plain("Stopping screen repair.");
                            getInstance().showFull(false);
                        }
                    });
                    api.addHttpHandler(new TinyHttpApi.HttpHandler("/fenvetia/exit") {
                        protected void handle() throws IOException {
                            plain("Exiting.");
                            System.exit(0);
                        }
                    });
    
                    // run in it's own thread
                    (new Thread(api)).start();
                } catch (Exception ex) {
                    System.err.println("Failed to start remote control API.");
                    ex.printStackTrace();
                }
            }
        }

        // main loop
        for (;;) {
            try {
                long time = System.currentTimeMillis();
    
                // Saves once per burst of changes; any setter call after this pass triggers
                // another save.
                if (app.configChangeTime > app.lastConfigSaveTime) {
                    app.saveConfig();
                    app.lastConfigSaveTime = time;
                }   
    
                // With the default period, data is saved once more than 600,000 ms have passed
                // since the last save.
                if (time > app.lastScreenSaveTime + saveScreenDataPeriod) {
                    app.saveScreenData();
                    app.lastScreenSaveTime = time;
                }
    
                // With the defaults, a start at time T prompts once time passes T + 8,640,000,000,
                // then again 100 days after that prompt.
                if (time > lastScreenUsageReset + promptScreenDataReset) {
                    String title = app.getResourceBundle().getString("promptScreenDataResetTitle");
                    String text = app.getResourceBundle().getString("promptScreenDataReset");
                    showMessageInEventDispatchThread(title, text);
                    // re-use the reset time setting to record when the prompt was last shown
                    app.setLongSetting("lastScreenUsageReset", time);
                    lastScreenUsageReset = time;
                }
    
                // One-second polling sets the timing precision; any exception is printed and the
                // loop keeps running.
                Thread.sleep(1000);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Lets main-thread code post a notice through showMessage on the event dispatch thread.
     */
    private static void showMessageInEventDispatchThread(final String title, final String message) {
    	SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                instance.showMessage(title, message);
            }
        });
    }
}

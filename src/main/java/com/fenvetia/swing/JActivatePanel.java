/*
 * Lets the user choose how the DesktopMonitor starts a repair: manually, after a number of idle
 * minutes, or within a daily time slot. A button starts a repair at once. The constructor fills
 * the controls from the monitor's current values but registers no listeners. startListening makes
 * this panel the ActionListener of the check box, radios and button, and the ChangeListener of the
 * three spinner models. From then on, actionPerformed re-applies enable states and mode through
 * updateOptions, stateChanged writes the delay, start time and slot length back to the monitor,
 * and updateSettings reloads the controls from the monitor.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;
import com.fenvetia.DesktopMonitor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles activation features
 */

public class JActivatePanel extends JPanel implements ActionListener, ChangeListener {
    private static final long serialVersionUID = 1L;

    /** Resource bundle (language dependent) for messages */
    private static final ResourceBundle resourceBundle = Deluxe.getInstance().getResourceBundle();

    /** reference to DesktopMonitor object */
    private DesktopMonitor deskMon;

    /** repair button */
    private JButton repairButton;

    /** AutoRepair flag */
    private JCheckBox autoCheckBox;

    /** Activate rules, radio buttons */
    private JRadioButton delayRadio, timeRadio;

    /** Activation time flag */
    private JSpinner delaySpinner, startSpinner, endSpinner;

    /** Activation settings */
    private SpinnerModel delaySpinnerModel, startSpinnerModel, endSpinnerModel;

    /** Activation settings' notes */
    private JLabel delayLabel, timeLabel;

    /** Repair mode flag (0 = none, 1 = after delay, 2 = time slot) */
    private int mode;

    /**
     * Create a panel instance
     */
    public JActivatePanel() {
        setLayout(new BorderLayout());
        setOpaque(false);

        deskMon = Deluxe.getInstance().getDesktopMonitor();
        // Read once here to preselect the controls; updateSettings later reads the monitor
        // directly instead of this field.
        mode = deskMon.getActivateMode();
        boolean delayActivated = (mode == DesktopMonitor.ACTIVATE_MODE_DELAY);
        boolean timeActivated = (mode == DesktopMonitor.ACTIVATE_MODE_TIME);
        // Any mode other than delay or time counts as manual and leaves the check box clear.
        boolean auto = (delayActivated || timeActivated);

        JPanel autoPanel = new JPanel(new GridLayout(3,1));
        autoPanel.setOpaque(false);

        // auto-fix button label
        autoCheckBox = new JCheckBox(resourceBundle.getString("AutoRepair"));
        autoCheckBox.setOpaque(false);
        autoCheckBox.setSelected(auto);
        autoPanel.add(autoCheckBox);

        // auto-fix properties panel
        ButtonGroup group = new ButtonGroup();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        JPanel inactPanel = new JPanel(flowLayout);
        inactPanel.setOpaque(false);

        // activation (inactivity) delay
        delayRadio = constructOption("After", group);
        // With auto repair off, the delay radio is still preselected, so switching the check box
        // on later starts in delay mode.
        delayRadio.setSelected(!auto || delayActivated);
        inactPanel.add(delayRadio);

        // load fix delay (in minutes) from desktop monitor, default 10
        int delay = deskMon.getFixDelay() / 60000;
        if(delay < 1) {
            delay = 10;
        }
        // The spinner allows 1 to 60 minutes in steps of 1.
        delaySpinnerModel = new SpinnerNumberModel(delay, 1, 60, 1);
        delaySpinner = new JSpinner(delaySpinnerModel);
        inactPanel.add(delaySpinner);
        delayLabel = new JLabel(resourceBundle.getString("MinsInactivity"));
        inactPanel.add(delayLabel);
        autoPanel.add(inactPanel);

        // activation time slot
        flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        JPanel timePanel = new JPanel(flowLayout);
        timePanel.setOpaque(false);
        timeRadio = constructOption(resourceBundle.getString("Between"), group);
        timeRadio.setSelected(timeActivated);
        timePanel.add(timeRadio);

        // activation start time
        startSpinnerModel = new SpinnerDateModel();
        // The model holds a full Date; only hours and minutes are shown by the HH:mm editor and
        // read back in stateChanged.
        startSpinnerModel.setValue( deskMon.getFixStartTime());
        startSpinner = new JSpinner(startSpinnerModel);
        startSpinner.setEditor(new JSpinner.DateEditor(startSpinner, "HH:mm"));
        timePanel.add(startSpinner);
        timeLabel = new JLabel(resourceBundle.getString("and"));
        timePanel.add(timeLabel);
        // activation end time
        endSpinnerModel = new SpinnerDateModel();
        endSpinnerModel.setValue( deskMon.getFixEndTime());
        endSpinner = new JSpinner(endSpinnerModel);
        endSpinner.setEditor(new JSpinner.DateEditor(endSpinner, "HH:mm"));
        timePanel.add(endSpinner);
        autoPanel.add(timePanel);

        add(autoPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setOpaque(false);

        // repair button
        repairButton = new JButton(resourceBundle.getString("RepairItem"));
        // Placed at SOUTH of its own BorderLayout panel, which sits EAST, so the button ends up at
        // the bottom right.
        buttonPanel.add(repairButton, BorderLayout.SOUTH);
        add(buttonPanel, BorderLayout.EAST);
    }

    /**
     * Build options
     * @param title option name
     * @param group radio group
     */
    private JRadioButton constructOption(String title, ButtonGroup group) {
        // Adding each radio to the shared group makes delay and time mutually exclusive.
        JRadioButton option = new JRadioButton(title);
        option.setOpaque(false);
        group.add(option);
        return option;
    }

    /**
     * Flag update
     * @param evt action event
     */
    public void actionPerformed(ActionEvent evt) {
        // Only the repair button opens the full view; every action, including this one, then
        // re-syncs enable states and mode.
        if(evt.getSource() == repairButton) {
            Deluxe.getInstance().showFull(true);
        }
        updateOptions();
    }

    /**
     * Modify activation flags/settings
     * @param evt change event
     */
    public void stateChanged(ChangeEvent evt) {
        // delay auto-fix update
        if (evt.getSource() == delaySpinnerModel) {
            // Converts minutes to milliseconds; for example, 15 gives 900000.
            int minutes = (Integer) delaySpinnerModel.getValue();
            deskMon.setFixDelay(minutes * 60 * 1000);
        // time slot auto-fix update
        } else if (evt.getSource() instanceof SpinnerModel) {
            // get start time
            Calendar startCal = new GregorianCalendar();
            // Start and end are both read whichever model fired, so the stored start time and
            // period always describe the same slot.
            startCal.setTime((Date) startSpinnerModel.getValue());
            int startHours = startCal.get(Calendar.HOUR_OF_DAY);
            int startMinutes = startCal.get(Calendar.MINUTE);
            deskMon.setFixStartTime(startHours, startMinutes);

            // get end
            Calendar endCal = new GregorianCalendar();
            endCal.setTime((Date) endSpinnerModel.getValue());
            int endHours = endCal.get(Calendar.HOUR_OF_DAY);
            int endMinutes = endCal.get(Calendar.MINUTE);

            // calculate activity period
            int diffHours = endHours - startHours;
            // A negative hour difference means the slot crosses midnight. For example, start 22:30
            // and end 06:15 give 6-22=-16, which becomes 8 hours.
            if(diffHours < 0) {
                diffHours = 24 + diffHours;
            }
            int diffMinutes = endMinutes - startMinutes;
            // Borrows an hour when minutes go negative. Continuing 22:30 to 06:15, minutes
            // 15-30=-15 become 45 and hours drop from 8 to 7, giving 7h45. With equal hours, such
            // as 10:30 to 10:15, hours become 23 for 23h45. Equal start and end give a period of
            // 0.
            if(diffMinutes < 0) {
                if( diffHours == 0) {
                    diffHours = 23; // almost full day
                } else {
                    diffHours --;
                }
                diffMinutes = 60 + diffMinutes;
            }
            // The period is passed as int milliseconds; the largest possible, 23h59, is 86340000,
            // well within int range.
            int MINUTE = 60 * 1000;
            int HOUR = 60 * MINUTE;
            deskMon.setFixPeriod( diffHours * HOUR + diffMinutes * MINUTE );
        }
    }

    /**
     * Enable delay elements
     * @param on on/off toggle
     */
    private void enableDelayComponents(boolean on) {
        delayRadio.setEnabled(on);
        delaySpinner.setEnabled(on);
        delayLabel.setEnabled(on);
    }

    /**
     * Enable time activation components
     * @param on on/off toggle
     */
    private void enableTimeComponents(boolean on) {
        timeRadio.setEnabled(on);
        startSpinner.setEnabled(on);
        endSpinner.setEnabled(on);
        timeLabel.setEnabled(on);
    }

    /**
     * Check and update auto-fix settings
     */
    private void updateOptions() {
        boolean permitted = true;

        if(permitted) {
            autoCheckBox.setEnabled(true);
            repairButton.setEnabled(true);

            // activate delay/time components
            if(autoCheckBox.isSelected()) {
                enableDelayComponents(true);
                enableTimeComponents(true);
            } else {
                enableDelayComponents(false);
                enableTimeComponents(false);
            }

            // activate chosen components
            if(!autoCheckBox.isSelected()) {
                // Mode changes reach the monitor only here, on an action event, not when settings
                // are loaded.
                deskMon.setActivateMode(DesktopMonitor.ACTIVATE_MODE_MANUAL);
            }
            else if(delayRadio.isSelected()) {
                delaySpinner.setEnabled(true);
                startSpinner.setEnabled(false);
                endSpinner.setEnabled(false);
                deskMon.setActivateMode(DesktopMonitor.ACTIVATE_MODE_DELAY);
            } else if (timeRadio.isSelected()) {
                delaySpinner.setEnabled(false);
                startSpinner.setEnabled(true);
                endSpinner.setEnabled(true);
                deskMon.setActivateMode(DesktopMonitor.ACTIVATE_MODE_TIME);
            }
        } else { // auto-repair not available
            deskMon.setActivateMode(DesktopMonitor.ACTIVATE_MODE_MANUAL);
            enableDelayComponents(false);
            enableTimeComponents(false);
            autoCheckBox.setEnabled(false);
            repairButton.setEnabled(false);

        }
    }

    /** configure setting view */
    public void updateSettings() {
        int delay = deskMon.getFixDelay() / 60000;
        if(delay < 1) {
            delay = 10;
        }
        // Values are set through the models, so once startListening has run, each actual change
        // fires stateChanged and is written back to the monitor.
        delaySpinnerModel.setValue(delay);
        startSpinnerModel.setValue(deskMon.getFixStartTime());
        endSpinnerModel.setValue(deskMon.getFixEndTime());
        // setSelected fires no ActionEvent, so enable states are not re-applied until the next
        // action event.
        autoCheckBox.setSelected( deskMon.getActivateMode() != DesktopMonitor.ACTIVATE_MODE_MANUAL);
        delayRadio.setSelected( deskMon.getActivateMode() == DesktopMonitor.ACTIVATE_MODE_DELAY);
        timeRadio.setSelected( deskMon.getActivateMode() == DesktopMonitor.ACTIVATE_MODE_TIME);
    }

    /** Activate listeners to delay, start and end element changes */
    public void startListening() {
        // Applies the enable states once before listeners exist; until this method runs, nothing
        // the user changes reaches the monitor.
        updateOptions();
        autoCheckBox.addActionListener(this);
        delayRadio.addActionListener(this);
        timeRadio.addActionListener(this);
        timeRadio.addActionListener(this);
        delaySpinnerModel.addChangeListener(this);
        startSpinnerModel.addChangeListener(this);
        endSpinnerModel.addChangeListener(this);
        repairButton.addActionListener(this);
    }
}

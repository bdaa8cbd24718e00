/*
 * Builds the settings panel for choosing how the screen is exercised and for controlling usage
 * monitoring. The constructor places a preview for each screen on the left, with the monitoring
 * checkbox and the reset and extend buttons below it. The strategy radio buttons go on the right.
 * Clicks go through actionPerformed, which passes each choice to the shared DesktopMonitor.
 * stateChanged works the other way and redraws the selection from the stored "burnStrategy" and
 * "monitorDisplay" settings whenever that monitor reports a change. The panel keeps no settings of
 * its own; both listeners read and write them through the Deluxe singleton.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;
import com.fenvetia.DesktopMonitor;
import com.fenvetia.ScreenMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that presents users with options for burning their screen.
 */
public class JBurnPanel extends JPanel implements ActionListener, ChangeListener {

	/* resource bundle containing suitable strings */
	private static final long serialVersionUID = 1L;
	/**
	 * Loaded once when the class initialises and shared by all instances; every label and dialog
	 * text below is looked up in it by key.
	 */
	private final static ResourceBundle resourceBundle =
			Deluxe.getInstance().getResourceBundle();

	/* options available */
	private JRadioButton qeOption, aeOption, customOption,
		pwOption, snOption, eOption;

	/* usage monitoring controls */
	private JCheckBox monOption;
	private JButton resetButton;
	private JButton extendButton;

	/* button for defining custom burn */
	private JButton customButton;

	/** Creates new form JBurnPanel */
	public JBurnPanel() {
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel screenPanel = new JPanel(new BorderLayout());

		// constructScreenPanel returns a scroll pane when there is more than one screen and a
		// plain panel otherwise; either way it fills the centre above the monitoring controls.
		screenPanel.add(constructScreenPanel(), BorderLayout.CENTER);
		
		// Three equal rows hold, from top to bottom, the monitoring checkbox, the reset button and
		// the extend button.
		JPanel monPanel = new JPanel(new GridLayout(3, 1));
		monPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		monOption = new JCheckBox(resourceBundle.getString("MonitorUsage"));
		monOption.addActionListener(this);
		
		// Monitoring defaults to on when no "monitorDisplay" setting is stored yet.
		boolean monitor = Deluxe.getInstance().getBooleanSetting("monitorDisplay", true);
		monOption.setSelected(monitor);
		
		monPanel.add(monOption);
		
		resetButton = new JButton(resourceBundle.getString("ResetDataButton"));
		resetButton.addActionListener(this);
		monPanel.add(resetButton);
		
		extendButton = new JButton(resourceBundle.getString("ExtendDataButton"));
		extendButton.addActionListener(this);
		monPanel.add(extendButton);
		
		screenPanel.add(monPanel, BorderLayout.SOUTH);

		add(screenPanel, BorderLayout.WEST);
		
		// Must run after monOption is created above, because constructOptionPanel calls
		// stateChanged, which sets the checkbox.
		JPanel optionPanel = constructOptionPanel();
		
		add(optionPanel, BorderLayout.CENTER);
	}

	// Construct desktop view
	private JComponent constructScreenPanel() {
		// Create and fill in desktop preview
		DesktopMonitor desktop =
			Deluxe.getInstance().getDesktopMonitor();

		ScreenMonitor[] screens =
				desktop.getScreenMonitors();

		JPanel screenPanel =
			new JPanel(new BorderLayout());

		// stack always refers to the panel that receives the next preview; each stack call returns
		// a fresh lower panel, so the previews pile up from top to bottom.
		JPanel stack=  screenPanel;

		for(int i= 0 ; i < screens.length; i++) {
			String pattern =
					resourceBundle.getString("ScreenPreview");

			MessageFormat f =
				new MessageFormat(pattern);

			// MessageFormat fills in the one-based screen number, so the first screen (index 0)
			// gets 1 in its title.
			String result =
				f.format(new Object[] {
				i+1
			});

			screens[i].setBorder(new TitledBorder(result));
			// Gives each preview the same background colour as this panel.
			screens[i].setBackground(getBackground());
			stack = stack(screens[i], stack);
		}
		
		// show scrolling container if there is more than one screen
		if(screens.length > 1) {
			// Wrap the panel in a JScrollPane
			JScrollPane screenScroller =
				new JScrollPane(screenPanel);
			screenScroller.setBackground(getBackground());
			screenScroller.setBorder(null);
			// Horizontal scrolling is turned off and the vertical bar is always shown, so stacked
			// previews scroll only downward and the width stays the same whether or not scrolling
			// is needed.
			screenScroller.setHorizontalScrollBarPolicy(
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			screenScroller.setVerticalScrollBarPolicy(
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	
			return screenScroller;	
		} else {
			// just display the full screen
			return screenPanel;
		}
	}

	private JPanel constructOptionPanel() {
		JPanel panel =
			new JPanel(new BorderLayout());
		panel.setBorder(
				new TitledBorder(resourceBundle.getString("Strategy")));

		// The group makes the six options mutually exclusive: selecting one deselects the others.
		ButtonGroup group= new ButtonGroup();

		qeOption =
			constructOption(resourceBundle.getString("QuickEqualise"), group);

		aeOption =
			constructOption(resourceBundle.getString("AccurateEqualise"), group);
		
		customOption =
			constructOption(resourceBundle.getString("Template"), group);

		pwOption =
			constructOption(resourceBundle.getString("PureWhiteBurn"), group);

		snOption =
				constructOption(resourceBundle.getString("SnowBurn"), group);

		eOption =
				constructOption(resourceBundle.getString("Exercise"), group);
				
		// These three titled panels are stacked further down by nested stack calls, which run
		// innermost first: recent on top, known below it, unknown below that, with the last empty
		// lower panel taking the remaining height.
		JPanel recentPanel = new JPanel(new GridLayout(2, 1)); 
		recentPanel.setBorder(
				new TitledBorder(
						resourceBundle.getString("RecentUsage")));
		recentPanel.add(qeOption);
		recentPanel.add(aeOption);

		JPanel knownPanel = new JPanel(new BorderLayout()); 
		knownPanel.setBorder(
				new TitledBorder(
						resourceBundle.getString("PreviousUsage")));
		knownPanel.add(customOption,  BorderLayout.CENTER);
		// Unlike the other labels, this button text is not taken from the resource bundle.
		customButton = new JButton("Define");
		customButton.addActionListener(this);
		knownPanel.add(customButton,  BorderLayout.EAST);
		
		JPanel unknownPanel = new JPanel(new GridLayout(3,1)); 
		unknownPanel.setBorder(
				new TitledBorder(
						resourceBundle.getString("UnknownUsage")));
		unknownPanel.add(pwOption);
		unknownPanel.add(eOption);
		unknownPanel.add(snOption);
		
		// stack components
		stack(unknownPanel, stack(knownPanel, stack(recentPanel, panel)));

		// Sets the initial selection from the stored settings, so every radio button and
		// customButton must exist by now. Registering as a listener afterwards means later monitor
		// changes call stateChanged again.
		stateChanged(new ChangeEvent(this));
		Deluxe.getInstance().getDesktopMonitor().addChangeListener(this);

		return panel;
	}
	
	/**
	 * Each option reports clicks to actionPerformed and joins the shared group.
	 */
	private JRadioButton constructOption(String title, ButtonGroup group) {
		JRadioButton option =
				new JRadioButton(title);
		option.addActionListener(this);
		group.add(option);
		return option;
	}
	
	/**
	 * Puts comp at the top of panel, where BorderLayout gives it only its preferred height, and
	 * returns an empty centre panel for whatever comes next. Example: stack(a, p) returns q;
	 * stack(b, q) then places b directly below a.
	 */
	private JPanel stack(Component comp, JPanel panel) {
		panel.add(comp, BorderLayout.NORTH);
		
		JPanel lowerPanel =
			new JPanel(new BorderLayout());
		panel.add(lowerPanel, BorderLayout.CENTER);
		return lowerPanel;
	}

	/**
	 * The stored "burnStrategy" setting decides which button is selected, defaulting to quick
	 * equalise. Template editing also selects the custom option, but Define is enabled only for
	 * MODE_CUSTOM_BURN. The monitor box follows the stored "monitorDisplay" setting.
	 */
	public void stateChanged(ChangeEvent evt) {
		// setSelected on a button fires no ActionEvent, so this update does not loop back into
		// actionPerformed and setMode.
		int strategy = Deluxe.getInstance().getIntegerSetting(
				"burnStrategy",
				JFullWindow.MODE_QUICK_EQUALISE);

		qeOption.setSelected(strategy == JFullWindow.MODE_QUICK_EQUALISE);
		aeOption.setSelected(strategy == JFullWindow.MODE_ACCURATE_EQUALISE);
		customOption.setSelected(strategy == JFullWindow.MODE_CUSTOM_BURN || 
				strategy == JFullWindow.MODE_EDIT_BURN_TEMPLATE);
		pwOption.setSelected(strategy == JFullWindow.MODE_WHITE_BURN);
		snOption.setSelected(strategy == JFullWindow.MODE_SNOW_BURN);
		eOption.setSelected(strategy == JFullWindow.MODE_EXERCISE);
		customButton.setEnabled(strategy == JFullWindow.MODE_CUSTOM_BURN);
		monOption.setSelected(Deluxe.getInstance().getBooleanSetting("monitorDisplay", true));
	}
	
	public void actionPerformed(ActionEvent evt) {
		DesktopMonitor mon =
			Deluxe.getInstance().getDesktopMonitor();

		// Each branch matches the exact component instance that fired the event; any other source
		// is ignored.
		if(evt.getSource() != null) {
			if(evt.getSource() == qeOption){
				mon.setMode(JFullWindow.MODE_QUICK_EQUALISE);
			} else if(evt.getSource() == aeOption){
				mon.setMode(JFullWindow.MODE_ACCURATE_EQUALISE);
			} else if(evt.getSource() == customOption){
				mon.setMode(JFullWindow.MODE_CUSTOM_BURN);
				// Define becomes usable as soon as the custom option is clicked.
				customButton.setEnabled(true);
			} else if(evt.getSource() == pwOption){
				mon.setMode(JFullWindow.MODE_WHITE_BURN);
			} else if(evt.getSource() == snOption){
				mon.setMode(JFullWindow.MODE_SNOW_BURN);
			}else if(evt.getSource() == eOption){
				mon.setMode(JFullWindow.MODE_EXERCISE);
			}else if(evt.getSource() == monOption){
				mon.setMonitoringDisplay(monOption.isSelected());
			} else if(evt.getSource() == resetButton) {
				String title =
					resourceBundle.getString("ClearDataWarningTitle");

				String warning =
						resourceBundle.getString("ClearDataWarning");

				int response = 
					JOptionPane.showConfirmDialog(
							this, 
							warning,
							title,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);

				// Only an explicit Yes clears the data; No or closing the dialog leaves it
				// untouched.
				if(response == JOptionPane.YES_OPTION) {
					mon.reset();
				}
			} else if(evt.getSource() == extendButton) {
				String title =
					resourceBundle.getString("ExtendDataHelpTitle");
				String warning =
					resourceBundle.getString("ExtendDataHelp");
				
				String response = JOptionPane.showInputDialog(
						this,
						warning,
						title,
						JOptionPane.WARNING_MESSAGE);
				
				// A null response means the dialog was cancelled, so nothing happens.
				if(response != null) {
					// Starts outside the accepted range so that unparseable text falls through to
					// the error dialog. Example: "2.5" extends by 2.5 hours, "abc" leaves -1.0 and
					// shows the error, and "0.05" is below the minimum and also shows it.
					double hours = -1.0d;
					try {
						hours =
								Double.parseDouble(response);
					} catch(NumberFormatException nfe) {
						
					}
					
					// Accepted range is 0.1 to 8760 hours (24 * 365). Infinity and NaN are rejected here.
					if(!(hours >= 0.1 && hours <= (24 * 365))) {
						String errorTitle =
								resourceBundle.getString("ExtendErrorTitle");
						String errorMessage =
								resourceBundle.getString("ExtendErrorMessage");
						JOptionPane.showMessageDialog(
								this,
								errorMessage,
								errorTitle,
								JOptionPane.ERROR_MESSAGE
								);
					} else {
						mon.extend(hours);
					}
				}
			} else if(evt.getSource() == customButton){
				// Opens the full-screen window, then switches it to burn-template editing, where
				// mouse releases add burn areas.
				mon.showFull(true);
				mon.setEditMode(JFullWindow.MODE_EDIT_BURN_TEMPLATE);
			}
		}
	}
}

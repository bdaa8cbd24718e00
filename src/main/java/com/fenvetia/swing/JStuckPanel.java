/*
 * Builds the stuck-pixel tab. On the left it shows each screen template from the shared desktop
 * monitor, numbered from 1. On the right it shows a strategy panel with one radio option and a
 * Define button. The option and the button both report to actionPerformed. Choosing the option
 * switches the monitor to custom burn mode. Define shows the full window and turns on stuck-pixel
 * template editing.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;
import com.fenvetia.DesktopMonitor;
import com.fenvetia.ScreenTemplate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class JStuckPanel
  extends JPanel
  implements ActionListener
{
  private static final long serialVersionUID = 1L;
  private static final ResourceBundle resourceBundle = Deluxe.getInstance().getResourceBundle();
  
  private JRadioButton customOption;
  private JButton customButton;


  public JStuckPanel()
  {
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(5,5,5,5));
    /* Construct and add template panel. */
    JPanel screenPanel = new JPanel(new BorderLayout());
    screenPanel.add(constructScreenPanel(), BorderLayout.CENTER);
    add(screenPanel, BorderLayout.WEST);
    /* Construct and add options. */
    JPanel optionPanel = constructOptionPanel();
    add(optionPanel, BorderLayout.CENTER);
  }
  
  
  private JComponent constructScreenPanel()
  {
    DesktopMonitor desktop = Deluxe.getInstance().getDesktopMonitor();
    ScreenTemplate[] templates = desktop.getScreenTemplates();
    JPanel templatePanel = new JPanel(new BorderLayout());
    JPanel stack = templatePanel;
    // Each stack call puts the template at the top of the current panel and returns a new panel in
    // the centre, so templates list from top to bottom. With no templates, templatePanel stays
    // empty.
    for (int i = 0; i < templates.length; i++) {
      String pattern = resourceBundle.getString("ScreenStuckPixelLocations");
      MessageFormat format = new MessageFormat(pattern);
      // Passes i+1, so the first screen's title is formatted with 1.
      String result = format.format(new Object[] { (i+1) });
      templates[i].setBorder(new TitledBorder(result));
      templates[i].setBackground(getBackground());
      stack = stack(templates[i], stack);
    }
    /* Add scroll sensitivity if more than 1 screen. */
    if (templates.length > 1) {
      JScrollPane screenScroller = new JScrollPane(templatePanel);
      screenScroller.setBackground(getBackground());
      screenScroller.setBorder(null);
      screenScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      // Horizontal scrolling is turned off and the vertical bar always shows, so the list scrolls
      // only up and down.
      screenScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      return screenScroller;
    }
    return templatePanel;
  }
  
  
  /** Construct options panel. */
  private JPanel constructOptionPanel()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(new TitledBorder(resourceBundle.getString("Strategy")));
    panel.setPreferredSize(new Dimension(200, 400));
    ButtonGroup group = new ButtonGroup();
    /* Construct and format custom option. */
    customOption = constructOption("Template", group);
    // setSelected fires no action event, so setMode(MODE_CUSTOM_BURN) runs only when the user
    // clicks this option.
    customOption.setSelected(true);
    JPanel knownPanel = new JPanel(new BorderLayout());
    knownPanel.setBorder(new TitledBorder(resourceBundle.getString("UserDefinedLocations")));
    knownPanel.add(customOption, BorderLayout.CENTER);
    customButton = new JButton(resourceBundle.getString("Define"));
    customButton.setEnabled(true);
    customButton.addActionListener(this);
    knownPanel.add(customButton, BorderLayout.EAST);
    // The returned lower panel is not used; knownPanel sits at the top and the empty centre takes
    // up the rest of the height.
    stack(knownPanel, panel);
    return panel;
  }
  
  
  /** Quick construct for option buttons. */
  private JRadioButton constructOption(String title, ButtonGroup group)
  {
    JRadioButton option = new JRadioButton(title);
    // Radio options share this panel as listener, so their clicks reach actionPerformed alongside
    // the Define button.
    option.addActionListener(this);
    group.add(option);
    return option;
  }
  
  
  /** Stacks things in a panel. */
  private JPanel stack(Component comp, JPanel panel)
  {
    // In BorderLayout, NORTH gets its preferred height and the new CENTER panel gets the remaining
    // space for the next stacked item.
    panel.add(comp, BorderLayout.NORTH);
    JPanel lowerPanel = new JPanel(new BorderLayout());
    panel.add(lowerPanel, BorderLayout.CENTER);
    return lowerPanel;
  }
  
  
  /** Change mode. */
  public void actionPerformed(ActionEvent evt)
  {
    // The button is disabled first and enabled again in both handled branches; any other event
    // source leaves it disabled.
    customButton.setEnabled(false);
    DesktopMonitor mon = Deluxe.getInstance().getDesktopMonitor();
    if (evt.getSource()==null) {
    }
    /* User defined options. */
    if (evt.getSource()==customOption) {
      mon.setMode(JFullWindow.MODE_CUSTOM_BURN);
      customButton.setEnabled(true);
    } else if (evt.getSource()==customButton) {
      customButton.setEnabled(true);
      // The full window is shown before its edit mode is set.
      mon.showFull(true);
      mon.setEditMode(JFullWindow.MODE_EDIT_STUCK_TEMPLATE);
    }
  }
}

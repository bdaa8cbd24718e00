/*
 * Builds the application's main window: a tab pane holding the burn-in, stuck-pixel, help and
 * about panels, with a titled activate panel below it. The frame's background colour is copied
 * onto the tab pane, the panels and the content pane so they share one colour. The constructor
 * packs the frame and then fixes its size, so center gives the right position only when called
 * after construction. Later calls to updateActivatePanel and startListening go to the activate
 * panel stored by createActivatePanel.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class JMainGUI
  extends JFrame
{
  private static final long serialVersionUID = 1L;
  private static final ResourceBundle resourceBundle = Deluxe.getInstance().getResourceBundle();
  
  private JTabbedPane tabs;
  private JActivatePanel activatePanel;

  public JMainGUI(String title)
  {
    super(title);
    /* Build UI. */
    JPanel mainPanel = new JPanel();
    mainPanel.setOpaque(false);
    mainPanel.setLayout(new BorderLayout());
    /* Add tabs. */
    tabs = new JTabbedPane();
    // Copies the frame's background so the tab strip matches the panels around it.
    tabs.setBackground(getBackground());
    tabs.addTab(resourceBundle.getString("BurnInTab"), null, new JBurnPanel());
    tabs.addTab(resourceBundle.getString("StuckPixelsTab"), null, new JStuckPanel());
    tabs.addTab(resourceBundle.getString("HelpTab"), null, new JHelpPanel());
    tabs.addTab(resourceBundle.getString("AboutTab"), null, new JAboutPanel());
    JPanel tabPanel = new JPanel(new BorderLayout());
    tabPanel.setBackground(getBackground());
    tabPanel.setBorder(new EmptyBorder(5,5,5,5));
    tabPanel.add(tabs, BorderLayout.CENTER);
    mainPanel.add(tabPanel, BorderLayout.CENTER);
    /* Add activate panel. */
    mainPanel.add(createActivatePanel(), BorderLayout.SOUTH);
    getContentPane().setBackground(getBackground());
    getContentPane().add(mainPanel);
    pack();
    // pack lays out the components first; setSize then replaces the packed size with a fixed 540
    // by 500.
    setSize(540,500);
  }
  
  
  public JPanel createActivatePanel()
  {
    JPanel actPanel = new JPanel(new BorderLayout());
    actPanel.setBorder(new EmptyBorder(3,3,3,3));
    actPanel.setBackground(getBackground());
    JPanel autoPanel = new JPanel(new BorderLayout());
    autoPanel.setBorder(new TitledBorder(resourceBundle.getString("RepairDisplay")));
    // The field keeps only the latest panel. updateActivatePanel and startListening act on it and
    // fail while it is still null.
    activatePanel = new JActivatePanel();
    activatePanel.setBackground(getBackground());
    autoPanel.add(activatePanel, BorderLayout.CENTER);
    autoPanel.setBackground(getBackground());
    actPanel.add(autoPanel);
    return actPanel;
  }
  
  public void center()
  {
    Dimension dim = getToolkit().getScreenSize();
    Rectangle bounds = getBounds();
    // Uses the current bounds, so it must run after the size is set. For example, a 1920 by 1080
    // screen and a 540 by 500 frame give a location of (690, 290).
    setLocation((dim.width - bounds.width) / 2, (dim.height -bounds.height) / 2);
  }
  
  public void showHelpTab()
  {
    // Index 2 is the third tab added in the constructor, the help tab, so reordering those addTab
    // calls changes which tab this selects.
    tabs.setSelectedIndex(2);
  }
  
  public void showMessage(String title, String text)
  {
    // Blocks until the user dismisses the dialog, which is placed relative to this frame.
    JOptionPane.showMessageDialog(this, text, title, JOptionPane.INFORMATION_MESSAGE);
  }
  
  public void updateActivatePanel()
  {
    activatePanel.updateSettings();
  }
  
  public void startListening()
  {
    activatePanel.startListening();
  }
}

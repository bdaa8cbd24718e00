/*
 * Provides a small internal tool window for editing a ScreenTemplate shown in a JFullWindow.
 * setEditMode picks the help text, shows the preset box only for burn editing, and decides what
 * Undo removes. Presets replace every burn area with one centred area worked out from aspect
 * ratios. After each change to the template the window is repainted. Pressing Done or closing the
 * frame calls closeTemplate, which hides the full view and clears edit mode through the shared
 * desktop monitor.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;
import com.fenvetia.DesktopMonitor;
import com.fenvetia.ScreenTemplate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/** Tool window for dead/burnt location selection. */
public class JTemplateTool
  extends JInternalFrame
  implements ActionListener, ItemListener, InternalFrameListener
{
  private static final long serialVersionUID = 1L;
  private static final ResourceBundle resourceBundle = Deluxe.getInstance().getResourceBundle();
  
  /**
   * Order matters: itemStateChanged treats index 0 as leaving areas unchanged and maps indices 1
   * to 4 to the preset branches.
   */
  private final String[] presets = { resourceBundle.getString("Custom"), "4:3 on 16:9", "2.35:1 on 16:9",
                                     "16:9 on 4:3", "2.35:1 on 4:3" };
  private JTextArea helpArea;
  private JComboBox presetBox;
  private JButton undoButton, doneButton;
  private ScreenTemplate template;
  private JFullWindow window;
  /* 11 = burn-in area editing, 12 = stuck pixel editing. */
  private int mode = JFullWindow.MODE_EDIT_BURN_TEMPLATE;

  /**
   * The super arguments give a title that is not resizable, is closable, and is not maximizable or
   * iconifiable. helpArea stays empty until setEditMode is called.
   */
  public JTemplateTool(ScreenTemplate template, JFullWindow window)
  {
    super(resourceBundle.getString("EditTemplate"), false, true, false, false);
    this.template = template;
    this.window = window;
    /* Build panel. */
    JPanel infoPanel = new JPanel(new BorderLayout());
    infoPanel.setBorder(new TitledBorder(resourceBundle.getString("Help")));
    helpArea = new JTextArea();
    helpArea.setColumns(20);
    helpArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
    helpArea.setLineWrap(true);
    helpArea.setRows(2);
    helpArea.setWrapStyleWord(true);
    helpArea.setAutoscrolls(false);
    helpArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    helpArea.setOpaque(false);
    helpArea.setRequestFocusEnabled(false);
    infoPanel.add(helpArea, BorderLayout.NORTH);
    /* Preset box. */
    FlowLayout fl = new FlowLayout(); fl.setAlignment(FlowLayout.LEFT);
    JPanel presetPanel = new JPanel(fl);
    presetBox = new JComboBox(presets);
    presetBox.addItemListener(this);
    presetPanel.add(presetBox, BorderLayout.NORTH);
    // Added without a constraint, so BorderLayout puts the preset panel in the centre, between the
    // help text and the buttons.
    infoPanel.add(presetPanel);
    /* Buttons. */
    undoButton = new JButton(resourceBundle.getString("Undo"));
    undoButton.addActionListener(this);
    doneButton = new JButton(resourceBundle.getString("Done"));
    doneButton.addActionListener(this);
    JPanel buttonPanel = new JPanel(new GridLayout(1,2));
    buttonPanel.add(undoButton);
    buttonPanel.add(doneButton);
    infoPanel.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(infoPanel);
    addInternalFrameListener(this);
  }
  
  /** Sets edit mode; burn or stuck pixel. */
  public void setEditMode(int mode)
  {
    this.mode = mode;
    // Any other value is still stored, but the help text and preset box stay as they were, and
    // Undo then removes nothing.
    if (mode == JFullWindow.MODE_EDIT_BURN_TEMPLATE) {
      helpArea.setText(resourceBundle.getString("BurnTemplateHelp"));
      presetBox.setVisible(true);
    } else if (mode == JFullWindow.MODE_EDIT_STUCK_TEMPLATE) {
      helpArea.setText(resourceBundle.getString("StuckPixelTemplateHelp"));
      presetBox.setVisible(false);
    }
  }
  
  
  /** What to do when a button is pressed... */
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource()==doneButton) {
      /* Set desktop back to normal. */
      closeTemplate();
    } else if (evt.getSource()==undoButton) {
      if (mode == JFullWindow.MODE_EDIT_BURN_TEMPLATE) {
        template.deleteLastBurnArea();
      } else if (mode == JFullWindow.MODE_EDIT_STUCK_TEMPLATE) {
        template.deleteLastStuckPixel();
      }
      // Repaints so the removed area or pixel disappears from the full window.
      window.repaint();
    }
  }
  
  /** Handles presets. */
  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() == presetBox) {
      int idx  = presetBox.getSelectedIndex();
      // Choosing Custom keeps the current burn areas.
      if (idx == 0) {
        return;
      } else {
        // Each preset replaces all burn areas with a single area.
        template.deleteAllBurnAreas();
        int w = template.getScreenWidth();
        int h = template.getScreenHeight();
        if (idx == 1) {
          double r1 = 16d/9d; double r2 = 4d/3d;
          // Pillarbox: on a 1920 by 1080 screen, baw = (4/3)*1920/(16/9) = 1440 and cx = 240,
          // giving the area (240, 0, 1440, 1080).
          int baw = (int)(r2*w/r1); int cx = (w-baw)/2;
          template.addBurnArea(cx, 0, baw, h);
        } else if (idx == 2) {
          double r1 = 16d/9d; double r2 = 2.35d;
          // Letterbox: with h = 1080, bah = 1080*(16/9)/2.35 ≈ 817.02, truncated to 817, and cy =
          // (1080-817)/2 = 131 after integer division.
          int bah = (int)(h*r1/r2); int cy = (h-bah)/2;
          template.addBurnArea(0, cy, w, bah);
        } else if (idx == 3) {
          double r1 = 4d/3d; double r2 = 16d/9d;
          // On a 1024 by 768 screen, bah = 768*(4/3)/(16/9) = 576 and cy = 96.
          int bah = (int)(h*r1/r2); int cy = (h-bah)/2;
          template.addBurnArea(0, cy, w, bah);
        } else if (idx == 4) {
          double r1 = 4d/3d; double r2 = 2.35d;
          // On a 1024 by 768 screen, bah = 768*(4/3)/2.35 ≈ 435.7, truncated to 435, and cy = 166.
          int bah = (int)(h*r1/r2); int cy = (h-bah)/2;
          template.addBurnArea(0, cy, w, bah);
        }
        window.repaint();
      }
    }
  }
  
  
  public void internalFrameOpened(InternalFrameEvent e) {}
  public void internalFrameClosing(InternalFrameEvent e) {}
  
  
  /** Close template when window is closed. */
  public void internalFrameClosed(InternalFrameEvent e) {
    // Closing the frame also ends template editing, in the same way as Done.
    closeTemplate();
  }
  
  private void closeTemplate() {
    DesktopMonitor deskMon = Deluxe.getInstance().getDesktopMonitor();
    // Hides the full window first, then sets the edit mode back to none.
    deskMon.showFull(false);
    deskMon.setEditMode(JFullWindow.MODE_NO_EDIT);
  }
  
  /**
   * These remaining listener callbacks have no work to do.
   */
  public void internalFrameActivated(InternalFrameEvent e) {}
  public void internalFrameDeactivated(InternalFrameEvent e) {}
  public void internalFrameIconified(InternalFrameEvent e) {}
  public void internalFrameDeiconified(InternalFrameEvent e) {}
}

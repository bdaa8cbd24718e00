package com.fenvetia.swing;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/* UI class for pixel fixing window. Get rid of pesky title bars etc.*/
public class PixelFixingFrameUI
  extends BasicInternalFrameUI
{
  PixelFixingFrameUI(JInternalFrame b) {
    super(b);
  }

  /**
   * Zero-sized panes for all four edges remove the title bar and frame edges, so the fixer panel
   * fills the frame.
   */
  public JComponent getNorthPane() {
    return getBlankPanel();
  }
  
  public JComponent getSouthPane() {
    return getBlankPanel();
  }
  
  public JComponent getEastPane() {
    return getBlankPanel();
  }
  
  public JComponent getWestPane() {
    return getBlankPanel();
  }
  
  /* Zero-sized placeholder used for every decoration pane. */
  private JComponent getBlankPanel() {
    // A new panel for each call, so no pane shares a component with another.
    JPanel empty = new JPanel();
    empty.setPreferredSize(new Dimension(0,0));
    return empty;
  }
}

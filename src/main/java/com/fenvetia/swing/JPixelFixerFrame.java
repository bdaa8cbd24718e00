/*
 * Creates an internal frame, shown at once with no border, that holds a JPixelFixer and uses
 * PixelFixingFrameUI, placed 8 pixels left of and above the given point.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;

/** Pixel fixing window. */
public class JPixelFixerFrame extends JInternalFrame
{
  private static final long serialVersionUID = 1L;
  
  public JPixelFixerFrame(int x, int y, int w, int h)
  {
    super();
    setFrameIcon(new ImageIcon(Deluxe.getInstance().getMainIcon()));
    setUI(new PixelFixingFrameUI(this));
    add(new JPixelFixer());
    setBorder(null);
    setBounds(x -8, y -8, w, h);
    setVisible(true);
  }
}

package com.fenvetia.swing;

import com.fenvetia.ImageProcessing;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/* Main java panel for pixel fixer. */
public class JPixelFixer extends JPanel
{
  private static final long serialVersionUID = 1L;
  
  /** Paints a freshly generated random fix block over the panel on each repaint. */
  public void paintComponent(Graphics gfx)
  {
    super.paintComponent(gfx);
    // A new image at the panel's current size is made on every paint, so each repaint shows a
    // different block.
    Image img = ImageProcessing.randomFixBlock(this.getWidth(), this.getHeight());
    gfx.drawImage(img, 0, 0,  null);
  }
}

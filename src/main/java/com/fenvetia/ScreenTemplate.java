package com.fenvetia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Screen Class Template.
 * Main batch of functions needed for operation handling
 *
 * Screen size, aspect ratio, resolution and stuck/burnt pixel records
 *
 */
public class ScreenTemplate extends JPanel {
    private static final long serialVersionUID = 1L;
    /** Screen number for identification */
    private int screenNumber;
    /** screen width */
    private int width;
    /** screen height */
    private int height;
    /** aspect ratio (usually 4:3, 16:9, etc.) */
    private double aspectRatio;
    /** stuck pixels list, Point(x,y) */
    private Vector<Point> stuckPixels;
    /** burnt LCD areas, Rectangle(x0,y0,width,height) */
    private Vector<Rectangle> burnAreas;

    /**
     * Screen information (dimensions, etc)
     * @param device screen device
     * @param screenNum screen number for identification (when using multiple screens)
     */
    public ScreenTemplate(GraphicsDevice device, int screenNum) {
        stuckPixels = new Vector<Point>();
        burnAreas = new Vector<Rectangle>();

        GraphicsConfiguration dc = device.getDefaultConfiguration();
        Rectangle bounds = dc.getBounds();
        screenNumber = screenNum;
        width = (int)bounds.getWidth();
        height = (int)bounds.getHeight();
        aspectRatio = bounds.getWidth() / bounds.getHeight();
    }

    /** @return screen height */
    public int getScreenHeight() { return height; }

    /** @return screen width */
    public int getScreenWidth() { return width; }

    /**
     * Update object input with settings retrieved from the application settings
     * (currently only with regard to stuck and burnt pixels)
     */
    public void load() {
        Deluxe deluxe = Deluxe.getInstance();
        setStuckPixels(deluxe.getStringSetting("stuckPixels"+screenNumber, ""));
        setBurnAreas(deluxe.getStringSetting("burnAreas"+screenNumber, ""));
    }

    /**
     * Set a batch of stuck pixels from a serialized string listing (x,y) coordinates
     * @param coords points listing in a 'p0,2p4,5' fashion
     */
    private void setStuckPixels(String coords) {
        stuckPixels.clear();
        // parse a list of strings separated by 'p' delimiter
        StringTokenizer t = new StringTokenizer(coords, "p");
        while(t.hasMoreTokens()) {
            String ps = t.nextToken();
            String[] cs = ps.split(",");
            if(cs.length == 2) { // x, y pair
                try {
                    int x = Integer.parseInt(cs[0]);
                    int y = Integer.parseInt(cs[1]);
                    addStuckPixel(x, y);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Set list of burnt areas from serialized string listing rectangular coordinates (x,y,width,height)
     * @param rects rectangle listing as 'b0,1,2,3b1,2,3,4' fashion
     */
    private void setBurnAreas(String rects) {
        burnAreas.clear();
        StringTokenizer t = new StringTokenizer(rects, "b");
        while(t.hasMoreTokens()) {
            String ps = t.nextToken();
            String[] cs = ps.split(",");
            if(cs.length == 4) { // x, y, width, height
                try {
                    int x = Integer.parseInt(cs[0]);
                    int y = Integer.parseInt(cs[1]);
                    int w = Integer.parseInt(cs[2]);
                    int h = Integer.parseInt(cs[3]);
                    addBurnArea(x, y, w, h);
                } catch (Exception ex) {
                }
            }
        }
    }

    /** Update settings storage with stuck pixel batch */
    private void storeStuckPixels() {
        Iterator<Point> i = stuckPixels.iterator();
        String s = "";
        while(i.hasNext()) {
            Point p = i.next();
            // compile serialized string as 'p000,100p200,150'
            s = s + "p" + p.x + "," + p.y;
        }
        Deluxe.getInstance().setStringSetting("stuckPixels"+screenNumber, s);
    }

    /** Update settings storage with burnt area list */
    private void storeBurnAreas() {
        Iterator<Rectangle> i = burnAreas.iterator();
        String s = "";
        while(i.hasNext()) {
            Rectangle r = i.next();
            // compile serialized string as 'b000,100,300,200b200,150,300,200'
            s = s + "b" + r.x + "," + r.y + "," + r.width + "," + r.height;
        }
        Deluxe.getInstance().setStringSetting("burnAreas"+screenNumber, s);
    }

    /**
     * Add a burnt area on screen
     * @param ul upper left cursor field
     * @param lr lower right cursor field
     */
    public void addBurnArea(Point ul, Point lr) {
        // sort locations
        int x = (int) Math.min(ul.getX(), lr.getX());
        int y = (int) Math.min(ul.getY(), lr.getY());
        int w = (int) Math.max(ul.getX(), lr.getX()) - x;
        int h = (int) Math.max(ul.getY(), lr.getY()) - y;
        addBurnArea(x, y, w, h);
    }

    /** Add a burnt area to list @see addBurnArea(Rectangle) */
    public void addBurnArea(int x, int y, int w, int h) {
        addBurnArea(new Rectangle(x, y, w, h));
    }

    /**
     * Add a burnt area to list
     * @param r rectangle to add to burnt list (not added if smaller than 5x4 pixels)
     */
    public void addBurnArea(Rectangle r) {
        // minimum size 5x4
        if(r.width < 5 || r.height < 4) {
            return;
        }
        burnAreas.add(r);
        storeBurnAreas();
    }

    /** Delete previous burnt area */
    public void deleteLastBurnArea() {
        if(burnAreas.size()>0) {
            burnAreas.remove(burnAreas.lastElement());
            storeBurnAreas();
        }
    }

    /** Delete all burnt areas... */
    public void deleteAllBurnAreas() {
        if(burnAreas.size()>0) {
            burnAreas.clear();
            storeBurnAreas();
        }
    }

    /**
     * Add a stuck pixel
     * @param x horizontal location
     * @param y vertical location
     */
    public void addStuckPixel(int x, int y) {
        addStuckPixel(new Point(x,y));
    }

    /**
     * Add a stuck pixel
     * @param p point to add to stuck pixel list
     */
    public void addStuckPixel(Point p) {
        stuckPixels.add(p);
        storeStuckPixels();
        repaint();
    }

    /** Delete last added stuck pixel, most useful for simplifying UI operation
     * @see addStuckPixel
     */
    public void deleteLastStuckPixel() {
        if(stuckPixels.size()>0) {
            stuckPixels.remove(stuckPixels.lastElement());
            storeStuckPixels();
        }
        repaint();
    }

    /** Get stuck pixel points */
    public Point[] getStuckPixelPoints() {
        return stuckPixels.toArray(new Point[ stuckPixels.size() ]);
    }

    /** Get number of stuck pixels recorded for screen */
    public int getNumStuckPixels() {
        return stuckPixels.size();
    }

    /** @return burnt areas as Rectangle array */
    public Rectangle[] getBurnAreas() {
        return burnAreas.toArray(new Rectangle[ burnAreas.size() ]);
    }

    /**
     * Return a miniature preview image (of stuck pixels)
     * @return BufferedImage for the screen object
     */
    public BufferedImage preview() {
        int w = 250;
        int h = (int)(250.0 / aspectRatio);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gfx2d = (Graphics2D) image.getGraphics();
        Point[] points = getStuckPixelPoints();
        for(int i=0; i<points.length; i++) {
            // scale stuck pixel location to the preview size
            int posx = w * points[i].x / width;
            int posy = h * points[i].y / height;
            drawStuckInfo(gfx2d, posx, posy);
        }
        gfx2d.dispose();
        return image;
    }

    /** Mark stuck pixels (used when showing a screen preview of their location) */
    private void drawStuckInfo(Graphics2D gfx2d, int x, int y) {
        int w = 8, h = 8;
        gfx2d.setColor(Color.yellow);
        gfx2d.draw(new RoundRectangle2D.Double(x, y, w, h, 10, 10));
        gfx2d.drawLine(x, y, x+w, y+h);
        gfx2d.drawLine(x+w, y, x, y+h);
    }

    /**
     * Return desired screen layout size (preview size plus insets)
     * @see preview
     */
    @Override
    public Dimension getPreferredSize() {
        Insets i = getInsets();
        int w = 250 + i.left + i.right;
        int h = (int)(250.0 / aspectRatio) + i.top + i.bottom;
        return new Dimension(w, h);
    }

    /**
     * Re(paint) a screen preview with stuck pixel information
     * @see getPreferredSize
     */
    @Override public void paintComponent(Graphics gfx) {
        super.paintComponent(gfx);
        Insets i = getInsets();
        gfx.drawImage(preview(), i.left, i.top, this);
    }
}

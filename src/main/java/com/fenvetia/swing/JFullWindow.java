/*
 * Shows a full-screen pane on one graphics device that either runs a screen-exercising pattern or
 * lets the user mark burn areas and stuck pixels on a ScreenTemplate. setActive flips isActive and
 * queues run on the Swing thread. run sizes the owned frame to the device, enters or leaves
 * full-screen mode and rebuilds the child components for the current edit mode. paintComponent
 * draws according to mode and editMode, and starts or stops a 16 ms Timer whose ticks, handled in
 * actionPerformed, repaint the animated modes and the pixel-fixer overlays. In the normal mode any
 * click, key or reported mouse movement asks the DesktopMonitor to hide the window; in edit modes
 * mouse releases add to the template instead.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;
import com.fenvetia.DesktopMonitor;
import com.fenvetia.ImageProcessing;
import com.fenvetia.ScreenMonitor;
import com.fenvetia.ScreenTemplate;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.ResourceBundle;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Utility class interface for drawing fix image on the screen
 * and wrapping other options for the user in an overlapping
 * fashion.
 */
public class JFullWindow extends JDesktopPane implements
	Runnable,
	ActionListener,
	MouseListener,
	MouseMotionListener,
	KeyListener{

	private static final long serialVersionUID = 1L;

	/* resource bundle containing suitable strings */
	private static final ResourceBundle resourceBundle =
			Deluxe.getInstance().getResourceBundle();
	
	/**
	 * Display modes 1 to 6 go into mode and edit modes 10 to 12 into editMode; JBurnPanel compares
	 * one stored strategy value against both sets, so the two ranges must not overlap.
	 */
	public static final int MODE_QUICK_EQUALISE = 1;
	
	public static final int MODE_ACCURATE_EQUALISE = 2;
	
	public static final int MODE_CUSTOM_BURN = 3;
	
	public static final int MODE_WHITE_BURN = 4;
	
	public static final int MODE_SNOW_BURN = 5;
	
	public static final int MODE_EXERCISE = 6;

	public static final int MODE_NO_EDIT = 10;

	public static final int MODE_EDIT_BURN_TEMPLATE = 11;
	
	public static final int MODE_EDIT_STUCK_TEMPLATE = 12;
	
	/**
	 * Every entry of the 16 by 16 pixel array is 0, which is fully transparent in the default ARGB
	 * model, so the cursor is invisible during a repair.
	 */
	private static final Cursor transparentCursor =
		Toolkit.getDefaultToolkit().createCustomCursor(
                Toolkit.getDefaultToolkit().createImage(  
                		new MemoryImageSource(16, 16, new int[16 * 16], 0, 16)),  
                new Point(0, 0), "invisiblecursor");
	
	/* screen device the window is shown on */
	private GraphicsDevice device;
	
	/* window holding this pane */
	private JFrame window = null;
	
	/**
	 * Supplies the usage preview image that the two equalise modes turn into a pattern.
	 */
	private ScreenMonitor usageMonitor = null;
	/**
	 * Holds the burn rectangles and stuck-pixel points; they are painted in edit and custom modes
	 * and added to by mouseReleased.
	 */
	private ScreenTemplate screenTemplate = null;
	
	/* current mode of operation */
	private int mode = MODE_QUICK_EQUALISE;
	
	/* current editing mode */
	private int editMode = MODE_NO_EDIT;
	
	/* is the full screen window active on the screen? */
	private boolean isActive = false;
	
	/* used for drawing rectangles */
	private JTemplateTool templateHelp = null;
	/**
	 * Set by mousePressed and mouseDragged, and both cleared on release in an edit mode; the
	 * rubber-band box is drawn only while both are non-null.
	 */
	private Point pressPoint = null;
	private Point dragPoint = null;
	
	/* repaint timer for animated modes and stuck pixels */
	private Timer refreshTimer;
	
	/* snow tile */
	private BufferedImage snowBlock =
		ImageProcessing.snowBlock(100, 100);
	
	/* alternates the snow tile offset on each repaint */
	private boolean snowBlockAlt = false;
	
	/**
	 * The pane owns its own undecorated JFrame, which unlike an ownerless JWindow can take the
	 * keyboard focus, so a key ends a repair. Nothing is shown until setActive(true) runs run()
	 * on the Swing thread.
	 */
	public JFullWindow(
			GraphicsDevice device,
			ScreenMonitor usageMonitor,
			ScreenTemplate template) {
		
		this.device = device;
		this.usageMonitor = usageMonitor;
		this.screenTemplate = template;
		
		templateHelp =
				new JTemplateTool(template, this);
		
		window = new JFrame();
		window.setUndecorated(true);
		// The pane fills the frame's content pane, so the frame bounds set in run decide the
		// drawing area.
		window.add(this);
		
		// 60fps target
		refreshTimer =
				new Timer(16, this);
		
		setBackground(Color.white);
		
		addMouseListener(this);
		addMouseMotionListener(this);
		// Key events arrive only while this pane holds focus, which run requests after showing the
		// window.
		addKeyListener(this);
	}
	
	/**
	 * Only triggers a repaint; the child components built by run are left as they are.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		repaint();
	}
	
	/**
	 * Painting changes at once, but the cursor, background and child components follow the new
	 * edit mode only the next time run executes.
	 */
	public void setEditMode(int mode) {
		this.editMode = mode;
		repaint();
	}
	
	public void setActive(boolean on) {
		// Repeated calls with the same value queue nothing. run reads isActive when it executes,
		// so it applies whatever state is current at that moment.
		if(on == isActive) return;
		isActive = on;
		// runs on the Swing thread
		SwingUtilities.invokeLater(this);
	}
	
	public void run() {
		// on correct screen
		GraphicsConfiguration config =
				device.getDefaultConfiguration();
		
		Rectangle bounds =
				config.getBounds();
		
		// make sure we receive mouse events
		if(editMode == MODE_NO_EDIT) {
			try {
				Robot r =
					new Robot();
				// Moves the pointer to the far bottom-right corner of this device's bounds; for
				// bounds (1920, 0, 1920, 1080) that is (3840, 1080). If creating the Robot fails,
				// the error is only printed and setup continues.
				r.mouseMove(bounds.x + bounds.width, bounds.y + bounds.height);
			} catch(AWTException e) {
				e.printStackTrace();
			}
		}
		
		// make sure bounds are set
		window.setBounds(bounds);
		window.setAlwaysOnTop(isActive);

		// Where exclusive full-screen mode is unsupported, the frame still covers the device
		// through the bounds set above.
		if(device.isFullScreenSupported()) {
			if(isActive) {
				// this dialog will now
				// cover the entire screen
				device.setFullScreenWindow(window);
			} else {
				// all done, back to normal
				device.setFullScreenWindow(null);
			}
		}
		
		// update window
		window.setVisible(isActive);
		// Gives the pane keyboard focus so the key listeners can end a repair.
		requestFocusInWindow();
		
		// Keeps the 200 by 220 tool 20 pixels from the right and top edges; on a 1920-wide screen
		// it spans x 1700 to 1900.
		templateHelp.setBounds(
				bounds.width - 220,
				20, 200, 220);

		// make sure we paint the right image(s)
		removeAll();
		
		// Children from the previous run were removed just above, so each run adds either the
		// pixel fixers or the template tool, never both.
		if(editMode == MODE_NO_EDIT) {
			// set to transparent,
			// overlay pixel fix images
			setCursor(transparentCursor);
			
			if(screenTemplate.getNumStuckPixels() > 0) {
				Point[] points =
					screenTemplate.getStuckPixelPoints();
	
				for(int i = 0 ; i < points.length ; i++) {
					// Adds one JPixelFixerFrame for each stuck point, constructed with the point's
					// coordinates and a 16 by 16 size.
					add(new JPixelFixerFrame(points[i].x, points[i].y, 16, 16));
				}
			}
		} else {
			// Work mode
			setCursor(Cursor.getDefaultCursor());
			
			// Burn editing gets a white background and stuck-pixel editing a black one; any other
			// edit value keeps the current background.
			if(editMode == MODE_EDIT_BURN_TEMPLATE) {
				setBackground(Color.WHITE);
			} else if (editMode == MODE_EDIT_STUCK_TEMPLATE) {
				setBackground(Color.BLACK);
			}
			
			add(templateHelp);
			templateHelp.setEditMode(editMode);
			templateHelp.setVisible(true);
		}
		
		// update display
		repaint();
	}
	
	public void mouseDragged(MouseEvent evt) {
		dragPoint = evt.getPoint();
		repaint();
	}
	
	public void mousePressed(MouseEvent evt) {
		pressPoint = evt.getPoint();
	}
	
	public void mouseReleased(MouseEvent evt) {
		if(editMode == MODE_EDIT_BURN_TEMPLATE) {
			// The press and release points are passed as the two corners of the new burn area.
			screenTemplate.addBurnArea(pressPoint, evt.getPoint());
			pressPoint = null;
			dragPoint = null;
			repaint();
		} else if(editMode == MODE_EDIT_STUCK_TEMPLATE) {
			// A stuck pixel needs only the release point; clearing both points also ends any
			// rubber-band box.
			screenTemplate.addStuckPixel(evt.getPoint());
			pressPoint = null;
			dragPoint = null;
			repaint();
		}
	}
	
	public void mouseMoved(MouseEvent evt) {
		DesktopMonitor deskMon =
			Deluxe.getInstance().getDesktopMonitor();
		// DesktopMonitor decides whether the movement counts, not this event alone.
		if(deskMon.mouseHasMoved()) {
			stopRepair();
		}
	}
	
	public void mouseEntered(MouseEvent evt) {
		
	}
	
	public void mouseExited(MouseEvent evt) {
		
	}
	
	public void mouseClicked(MouseEvent evt) {
		stopRepair();
	}
	
	public void keyPressed(KeyEvent e) {
		stopRepair();
	}
	
	public void keyReleased(KeyEvent e) {
		stopRepair();
	}
	
	public void keyTyped(KeyEvent e) {
		stopRepair();
	}
	
	/**
	 * In edit modes this does nothing, so clicks, keys and movements leave the window open there.
	 */
	private void stopRepair() {
		if(editMode == MODE_NO_EDIT) {
			DesktopMonitor deskMon =
				Deluxe.getInstance().getDesktopMonitor();
			deskMon.showFull(false);
		}
	}

	@Override
	public void paintComponent(Graphics gfx) {
		// Once the frame is hidden, the timer is stopped here, which ends the repaint cycle that
		// paintComponent itself starts below.
		if(!window.isVisible()) {
			refreshTimer.stop();
			return;
		}

		// Fills the pane with the background colour, which is all that MODE_WHITE_BURN shows.
		super.paintComponent(gfx);
		Graphics2D gfx2d = ((Graphics2D)gfx);
		
		gfx2d.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
            	RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		gfx2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
	            RenderingHints.VALUE_ANTIALIAS_ON);
		
		BufferedImage pattern = null;
		
		// Edit modes take precedence: the template is outlined and no display-mode pattern is
		// drawn.
		if(editMode != MODE_NO_EDIT) {			
			Rectangle[] burns =
					screenTemplate.getBurnAreas();
			
			for(int i = 0 ; i < burns.length ; i++) {
				drawBurnInfo(gfx2d, burns[i]);
			}
			
			Point[] points =
				screenTemplate.getStuckPixelPoints();
			
			for(int i = 0 ; i < points.length ; i++)
				drawStuckInfo(gfx2d, points[i]);
		} else if (mode == MODE_WHITE_BURN) {
			setBackground(Color.white);
		} else if(mode == MODE_SNOW_BURN) {
			int y = 0;
			// The start column switches between 0 and -1 as snowBlockAlt flips on each paint, so
			// the tiles shift by one pixel between frames. With a 100-pixel-wide tile on a
			// 1920-wide pane, the columns start at -1, 99, and so on up to 1899.
			int snowBlockX = snowBlockAlt ? 0 : -1;
			
			while(y < getHeight()) {
				int x = snowBlockX;
				
				while(x < getWidth()) {
					gfx2d.drawImage(snowBlock, x, y, this);
					x += snowBlock.getWidth();
				}
				
				y += snowBlock.getHeight();
			}
		} else if(mode == MODE_EXERCISE) {
			// A fresh random block is made on every paint and tiled from the top-left corner, so
			// each frame differs.
			Image img =
					ImageProcessing.randomFixBlock(32, 32);
			int y = 0;
			
			while(y < getHeight()) {
				int x = 0;
				
				while(x < getWidth()) {
					gfx2d.drawImage(
							img, x, y, this);
					x += img.getWidth(null);
				}
				
				y += img.getHeight(null);
			}
		} else if(mode == MODE_QUICK_EQUALISE) {
			// The monitor's preview is turned into a pattern and stretched to the full pane size.
			pattern =
					ImageProcessing.quickEqualiseImage(
							usageMonitor.preview());
			
			gfx2d.drawImage(
					pattern,
					0, 0, getWidth(), getHeight(), this);
		} else if (mode == MODE_ACCURATE_EQUALISE) {
			// Works like quick equalise, but runs the preview through accurateEqualiseImage.
			pattern =
					ImageProcessing.accurateEqualiseImage(
							usageMonitor.preview());
			
			gfx2d.drawImage(
					pattern,
					0, 0, getWidth(), getHeight(), this);
		} else if(mode == MODE_CUSTOM_BURN) {
			// Burn areas are drawn in black over the white background, with the soft edges that
			// drawBurn adds.
			setBackground(Color.white);
			
			Rectangle[] burns =
					screenTemplate.getBurnAreas();
			
			for(int i = 0 ; i < burns.length ; i++) {
				drawBurn(gfx2d, burns[i]);
			}	
		}
		
		// The live box is normalised from the two points so that dragging in any direction works:
		// pressing at (300, 200) and dragging to (100, 50) gives x 100, y 50, width 200, height
		// 150.
		if(editMode == MODE_EDIT_BURN_TEMPLATE &&
				pressPoint != null && dragPoint != null) {
			// box being constructed
			int x =
				(int)Math.min(pressPoint.getX(), dragPoint.getX());
			int y =
				(int)Math.min(pressPoint.getY(), dragPoint.getY());
			int w =
				(int)Math.max(pressPoint.getX(), dragPoint.getX()) - x;
			int h =
				(int)Math.max(pressPoint.getY(), dragPoint.getY()) - y;
			
			drawBurnInfo(gfx2d, new Rectangle(x, y, w, h));
		}
		
		// The timer runs while snow, exercise or any stuck pixel calls for continual redrawing,
		// and is stopped otherwise, so static patterns repaint only on demand.
		if(mode == MODE_SNOW_BURN ||
				mode == MODE_EXERCISE ||
				screenTemplate.getNumStuckPixels() > 0) {
			// Force the pixel fixing to continue
			snowBlockAlt = !snowBlockAlt;

			if(!refreshTimer.isRunning()) {
				refreshTimer.start();
			}
		} else {
			if(refreshTimer.isRunning()) {
				refreshTimer.stop();
			}
		}
	}
	
	private void drawStuckInfo(Graphics2D gfx2d, Point p) {
		// Centres a 16 by 16 box on the point and crosses it. It then fills the middle 8 by 8
		// square, which covers the point, with the background colour. The label is drawn above and
		// to the right of the box.
		int x = p.x - 8;
		int y = p.y - 8;
		int w = 16;
		int h = 16;

		gfx2d.setColor(Color.yellow);
		gfx2d.draw(new RoundRectangle2D.Double(x, y, w, h, 20, 20));
		gfx2d.drawLine(x, y, x + w, y + h);
		gfx2d.drawLine(x + w + 4, y - 4, x, y + h);
		
		String s = resourceBundle.getString("StuckPixel");
		gfx2d.setColor(getBackground());
		gfx2d.fillRect(x + 4, y + 4, 8, 8);
		gfx2d.setColor(Color.yellow);
		gfx2d.drawString(s, x + 16, y - 8);
	}

	private void drawBurnInfo(Graphics2D gfx2d, Rectangle r) {
		int x = r.x;
		int y = r.y;
		int w = r.width;
		int h = r.height;
		
		gfx2d.setColor(Color.red);
		gfx2d.draw(new RoundRectangle2D.Double(x, y, w, h, 20, 20));
		gfx2d.drawLine(x, y, x + w, y + h);
		gfx2d.drawLine(x + w, y, x, y + h);
		FontMetrics fm = gfx2d.getFontMetrics(gfx2d.getFont());
		String s = resourceBundle.getString("BurnIn");
		// Text height is ascent plus descent; the label is drawn only when the box is strictly
		// larger than the text in both directions.
		int sh = fm.getAscent() + fm.getDescent();
		int sw = fm.stringWidth(s);
		// check string size
		if(w > sw && h > sh) {
			gfx2d.setColor(getBackground());
			gfx2d.fillRect(x + (w/2) - (sw/2), y + (h/2) - (sh/2), sw, sh);
			gfx2d.setColor(Color.red);
			// The baseline is the box's vertical centre plus half the text height minus the
			// descent, which centres the text vertically. Example: a 100 by 60 box at (0, 0) with
			// text 40 wide and 16 high gets its blank at (30, 22) and its baseline at 38 minus the
			// descent.
			gfx2d.drawString(s, x + (w/2) - (sw/2), y + (h/2) + (sh/2) - fm.getDescent());
		}
	}

	private void drawBurn(Graphics2D gfx2d, Rectangle r) {
		int x = r.x;
		int y = r.y;
		int w = r.width;
		int h = r.height;
		
		// Five stacked rounded rectangles shrink in 4-pixel steps from 16 pixels outside the area
		// to the area itself, with alpha 32, 32, 64 and 128 and then opaque black. The overlapping
		// layers add up, so the shadow darkens toward the edge.
		gfx2d.setColor(new Color(0, 0, 0, 32));
		gfx2d.fill(new RoundRectangle2D.Double(x - 16, y - 16,
				w + 32, h + 32, 32, 32));
		gfx2d.setColor(new Color(0, 0, 0, 32));
		gfx2d.fill(new RoundRectangle2D.Double(x - 12, y - 12,
				w + 24, h + 24, 24, 24));
		gfx2d.setColor(new Color(0, 0, 0, 64));
		gfx2d.fill(new RoundRectangle2D.Double(x - 8, y - 8,
				w + 16, h + 16, 16, 16));
		gfx2d.setColor(new Color(0, 0, 0, 128));
		gfx2d.fill(new RoundRectangle2D.Double(x - 4, y - 4,
				w + 8, h + 8, 8, 8));
		gfx2d.setColor(new Color(0, 0, 0));
		gfx2d.fill(new RoundRectangle2D.Double(x, y,
				w, h, 8, 8));
	}

	/**
	 * Called on each 16 ms tick. Only snow and exercise repaint the whole pane; pixel-fixer
	 * children are repainted on every tick except in exercise mode.
	 */
	public void actionPerformed(ActionEvent e) {
		if(mode == MODE_SNOW_BURN ||
		   mode == MODE_EXERCISE) {
			// 60 fps target
			repaint();
		}
		
		// repaint pixel fixer overlays
		Component[] c = getComponents();
		for(int i = 0 ; i < c.length ; i++)
			if(mode != MODE_EXERCISE &&
					c[i] instanceof JPixelFixerFrame)
			c[i].repaint();
	}

}

package com.fenvetia;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JPanel;

/**
 * ScreenMonitor auto-samples the screen at intervals and stores this in an
 * aggregated format in <code>data</code>.
 */
public class ScreenMonitor extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Read once here and used by load to cap the sample counts.
	 */
	private int xRes;								// Horizontal resolution of screen
	private int yRes;								// Vertical resolution of screen
	private int xSamples;
	private int ySamples;
	
	private GraphicsDevice device=null;
	
	private double aspectRatio;					// width/height
	
	/**
	 * Indexed [channel][y][x]: 0 to 2 hold sums of red, green and blue minus 128, and 3 the number
	 * of pixels summed, so a channel's mean is data[c]/data[3] + 128. Null until reset or load.
	 */
	private int[][][] data;							// Includes sum of averaged pixel data and 
													// number of samples taken.
	private BufferedImage preview;
	
	public ScreenMonitor(GraphicsDevice device)
	{
		super();
	    
	    this.device=device;
	    
	    GraphicsConfiguration config=device.getDefaultConfiguration();
	    Rectangle bounds=config.getBounds();
		
		xRes=(int)bounds.getWidth();
		yRes=(int)bounds.getHeight();	
		
		aspectRatio=((double)xRes)/yRes;
	}
	
	/**
	 * Samples the screen and adds the result to the sum of all previous samples.
	 * Number of samples are counted to enable accurate averaging.
	 * @throws AWTException 
	 */
	public synchronized void sample() throws AWTException
	{
		// Does nothing until load has set the sample counts.
		if (xSamples>0 && ySamples>0)
		{
			if (data==null)
			{
				reset();
			}
			
			Robot robot=new Robot();
			
			GraphicsConfiguration config=device.getDefaultConfiguration();
		    Rectangle bounds=config.getBounds();
		    // Recomputed on every sample so the preview follows a change of resolution.
		    aspectRatio=bounds.getWidth()/bounds.getHeight();
		    
			BufferedImage screen=robot.createScreenCapture(bounds);
			
			// Blocks may be fractional: 1920 pixels over 500 samples gives 3.84, so x = 1919 falls
			// in block 499.
			double blockWidth=bounds.width/((double)xSamples);
			double blockHeight=bounds.height/((double)ySamples);
			
			for (int y=0; y<bounds.height; y++)
			{	
				int yBlock=(int)(y/blockHeight);
				for (int x=0; x<bounds.width; x++)
				{
					int xBlock=(int)(x/blockWidth);
					// Average the colour in block=>sum colour and count number of samples
					// The RGB values are re-centred about 128.
					// This makes it easier to sum recent samples to erase previous ones.
					data[0][yBlock][xBlock]+=((0x00ff0000 & screen.getRGB(x,y))>>16)-128;
					data[1][yBlock][xBlock]+=((0x0000ff00 & screen.getRGB(x,y))>>8)-128;
					data[2][yBlock][xBlock]+=(0x000000ff & screen.getRGB(x,y))-128;
					data[3][yBlock][xBlock]++;
				}
			}
			screen.flush();
		}
	}

	/**
	 * Creates a representation (at a reduced resolution) of the stored screen data.
	 */
	public BufferedImage preview()
	{
		if (data==null)
		{
			return null;
		}
		
		BufferedImage image=new BufferedImage(xSamples,ySamples,BufferedImage.TYPE_INT_RGB);
		for (int y=0; y<ySamples; y++)
		{
			for (int x=0; x<xSamples; x++)
			{
				int[] comp=new int[3];
				for (int c=0; c<comp.length; c++)
				{
					// Blocks with no samples show mid-grey.
					if (data[3][y][x]==0)
					{
						comp[c]=128;
					}
					else
					{
						// Each mean lies between -128 and 127, so components stay within 0 to 255;
						// integer division rounds toward zero.
						comp[c]=128+data[c][y][x]/data[3][y][x];
					}
				}
				int cint=0xff<<24 | comp[0]<<16 | comp[1]<<8 | comp[2];
				image.setRGB(x,y,cint);
			}
		}
		if (preview!=null)
		{
			// Releases the previous image's resources before replacing it.
			preview.flush();
		}
		preview=image;
		return image;
	}	
	
	/**
	 * Resets the all the stored samples.
	 */
	public synchronized void reset()
	{
		// The sizes come from load; calling this before load throws.
		if (xSamples!=0 && ySamples!=0)
		{
			data=new int[4][ySamples][xSamples];
		}
		else
		{
			throw new IllegalStateException("Sample size not configured");
		}
	}
	
	/**
	 * Extends the system's sample history by the given number of hours at the most recent
	 * average rate.
	 * Number of samples are counted to enable accurate averaging.
	 * The average pixel data is calculated, extended by the given number of hours, then the
	 * hidden sum of all averaged pixel data is calculated by multiplying for the number of samples
	 * in the given time period.
	 */
	public synchronized void extend(double hours)
	{
		if (data==null)
		{
			return;
		}
		
		// 120 per hour is one sample every 30 seconds, the average interval in DesktopMonitor.
		int samplesPerHour=2*60;
		
		int samples=(int)(hours*samplesPerHour);
		
		for (int y=0; y<data[0].length; y++)
		{	
			for (int x=0; x<data[0][y].length; x++)
			{
				// Adding mean times samples to each sum and samples to the count keeps each
				// block's mean and only adds weight: sum -500, count 10 and 1.5 hours (180
				// samples) give -9500 and 190, still -50. For a never-sampled block 0.0/0 is NaN,
				// which the compound assignment casts to 0, so its sums stay 0.
				data[0][y][x]+=((double)data[0][y][x])/data[3][y][x]*samples;
				data[1][y][x]+=((double)data[1][y][x])/data[3][y][x]*samples;
				data[2][y][x]+=((double)data[2][y][x])/data[3][y][x]*samples;
				data[3][y][x]+=samples;
			}
		}
	}
	
	/**
	 * Loads the screen history data from the file.
	 * The data is guaranteed non-null if this method completes normally.
	 * Note: if this method throws an Exception, then "data" will not be reset 
	 * and it's value will not be affected by the loading attempt.
	 * @throws FileNotFoundException if the file does not exist
	 * @throws Exception if the file does exist but cannot be loaded correctly
	 * (e.g. corrupted).
	 */
	public synchronized void load(File file, int xSamples, int ySamples) throws Exception
	{
		// Make sure that it doesn't try to load too many samples from the data file
		// as this can cause Exceptions
		if (ySamples>this.yRes)
		{
			ySamples=this.yRes;
		}
		if (xSamples>this.xRes)
		{
			xSamples=this.xRes;
		}
		
		// Stored before the file is opened when there is no data yet, so they stay set even when
		// opening or reading fails; data that is kept keeps its own sizes.
		if (this.data==null)
		{
			this.xSamples=xSamples;
			this.ySamples=ySamples;
		}
		
		FileInputStream in=new FileInputStream(file);
		try
		{
			ObjectInputStream ois=new ObjectInputStream(in);
			int[][][] data=(int[][][])ois.readObject();
			if (data==null)
			{
				throw new IOException("No history data.");
			}
			
			// If it didn't get loaded correctly (e.g. due to a corrupted file) then
			// ClassNotFoundException or EOFException will be thrown (depending on
			// whether the file was corrupted at the header or middle position)
			
			// If the samples dimensions have changed or the file has become 
			// corrupted it will throw an Exception
			if (data.length!=4 || data[0].length!=ySamples || data[0][0].length!=xSamples)
			{
				throw new IOException("Incompatible or corrupt screen history data.");
			}
			
			this.data=data;
			this.xSamples=xSamples;
			this.ySamples=ySamples;
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Writes the screen history data to the file.
	 * @param file
	 * @throws IOException if there was a problem writing the file.
	 */
	public synchronized void save(File file) throws IOException
	{
		if (data==null)
		{
			// If data is null when the Save occurs (e.g. because an error
			// occurred at startup), then exit the save routine.
			return;
		}
		
		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(data);
		}
		finally
		{
			if (oos != null)
			{
				oos.close();
			}
		}
	}
	
	/**
	 * @overrides JPanel.getPreferredSize
	 */
	@Override	
	public Dimension getPreferredSize()
	{
		Insets i=getInsets();
		int w=250+i.left+i.right;
		// 250 px wide plus insets, with height following the screen's aspect: a 1920x1080 screen
		// gives 140 px.
		int h=((int)(w/aspectRatio))+i.top+i.bottom;
		return new Dimension(w,h);
	}
	
	/**
	 * @overrides JPanel.paintComponent
	 */
	@Override	
	public void paintComponent(Graphics gfx)
	{
		super.paintComponent(gfx);
		
		Rectangle b=getBounds();
		Insets i=getInsets();
		
		int maxW=b.width-i.left-i.right;
		int maxH=b.height-i.top-i.bottom;
		
		int w=maxW;
		// Fits the largest area with the screen's aspect inside the insets and centres it; a
		// 300x100 space at 16:9 gives 177x100 at an x offset of 61.
		int h=(int)(w/aspectRatio);		
		if (h>maxH)
		{
			h=maxH;
			w=(int)(h*aspectRatio);
		}
		
		// x+y are top-left corner for image (for gfx.drawImage)
		int cx=i.left+(maxW-w)/2;
		int cy=i.top+(maxH-h)/2;
		
		gfx.drawImage(preview,cx,cy,w,h,this);
	}
}

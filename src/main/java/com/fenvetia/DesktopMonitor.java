package com.fenvetia;

import com.fenvetia.swing.JFullWindow;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps one ScreenMonitor, ScreenTemplate and JFullWindow per screen device, with index i meaning
 * the same device in every array, and polls the screen and mouse on a background thread.
 */
public class DesktopMonitor implements Runnable
{
 	/**
 	 * Half the side of the square around the pointer inside which movement is ignored.
 	 */
 	private static final int MOUSE_SENSITIVITY=20;
 	
 	public static final int ACTIVATE_MODE_MANUAL=0;
	public static final int ACTIVATE_MODE_DELAY=1;
	public static final int ACTIVATE_MODE_TIME=2;

	private static final ResourceBundle resourceBundle=Deluxe.getInstance().getResourceBundle();
	
	/**
	 * run() waits a random 0 to 59999 ms between samples, which averages 30 seconds.
	 */
	public static final int AVERAGE_SAMPLE_PERIOD=30000;			// Average over 30 seconds
	
	/**
	 * Written by both setMode and setEditMode; run() does not end a timed fix while it holds 11 or
	 * 12.
	 */
	private int mode=JFullWindow.MODE_QUICK_EQUALISE;
	private int activateMode=ACTIVATE_MODE_DELAY;

	private int fixDelay=10*60*1000;
	
	private int fixStartHours=18;
	private int fixStartMinutes=0;
	private int fixPeriod=3*60*60*1000;
	
	private GraphicsDevice[] devices;
	private ScreenMonitor[] usageMonitors;
	private ScreenTemplate[] screenTemplates;
	private JFullWindow[] windows;
	
	private boolean polling=false;
	private boolean isMonitoringDisplay=true;
	
	private Thread poller=null;
	private Random random=new Random();
	
	private long sampleTime=0;
	private long mouseStationaryStartTime=System.currentTimeMillis();
	private Point previousMouseLocation;
	
	private Vector<ChangeListener> listeners=new Vector<ChangeListener>();
	
	public DesktopMonitor()
	{
		devices=GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		usageMonitors=new ScreenMonitor[devices.length];
		screenTemplates=new ScreenTemplate[devices.length];
		windows=new JFullWindow[devices.length];
		for (int i=0; i<devices.length; i++)
		{
			usageMonitors[i]=new ScreenMonitor(devices[i]);
			screenTemplates[i]=new ScreenTemplate(devices[i],i);
		}
	}
	
	/**
	 * Must run before load, setMode, setEditMode, showFull or the first sample, since until then
	 * every windows entry is null.
	 */
	public void createGraphicals()
	{
		for (int i=0; i<devices.length; i++)
		{
			windows[i]=new JFullWindow(devices[i],usageMonitors[i],screenTemplates[i]);
		}
	}
	
	/**
	 * Must run before reset or extend, which interrupt this thread. polling is set before start so
	 * the loop does not exit at once.
	 */
	public void startMonitoring()
	{
		poller=new Thread(this);
		poller.setPriority(Thread.MIN_PRIORITY);
		polling=true;
		poller.start();
	}
	
	public boolean isMonitoringDisplay()
	{
		return isMonitoringDisplay;
	}
	
	public void setMonitoringDisplay(boolean on)
	{
		isMonitoringDisplay=on;
		Deluxe.getInstance().setBooleanSetting("monitorDisplay",on);
	}
	
	public int getActivateMode()
	{
		return activateMode;
	}
	
	/**
	 * Restarting the stationary timer keeps time spent still under the previous mode from
	 * triggering the new one at once.
	 */
	public void setActivateMode(int mode)
	{
		resetMouseMonitoring();
		activateMode=mode;
		Deluxe.getInstance().setIntegerSetting("activateMode",getActivateMode());
	}
	
	public int getFixDelay()
	{
		return fixDelay;
	}
	
	/**
	 * Today's start time, except that before noon a start hour of 19 or later is taken from
	 * yesterday, so a period running past midnight is still current. With 22:00 and three hours,
	 * at 00:30 the period is yesterday 22:00 to 01:00.
	 */
	public Date getFixStartTime()
	{
		Calendar fixCal=new GregorianCalendar();
		fixCal.set(GregorianCalendar.HOUR_OF_DAY,fixStartHours);
		fixCal.set(GregorianCalendar.MINUTE,fixStartMinutes);
		fixCal.set(GregorianCalendar.SECOND,0);
		
		Calendar cal=new GregorianCalendar();
		int nowHour=cal.get(GregorianCalendar.HOUR_OF_DAY);
		
		if (nowHour>=0 && nowHour<12 && fixStartHours>18)
		{
			// configured start time is late but current time is early - use start time yesterday
			fixCal.add(GregorianCalendar.DATE,-1);
		}
		
		return fixCal.getTime();
	}
	
	public Date getFixEndTime()
	{
		Calendar cal=new GregorianCalendar();
		cal.setTime(getFixStartTime());
		cal.add(GregorianCalendar.MILLISECOND,fixPeriod);
		return cal.getTime();
	}
	
	public void setFixDelay(int delay)
	{
		fixDelay=delay;
		Deluxe.getInstance().setIntegerSetting("fixDelay",delay);
	}
	
	public void setFixStartTime(int hours, int minutes)
	{
		fixStartHours=hours;
		fixStartMinutes=minutes;
		
		Deluxe.getInstance().setIntegerSetting("fixStartHour",hours);
		Deluxe.getInstance().setIntegerSetting("fixStartMinute",minutes);
	}
	
	public void setFixPeriod(int millis)
	{
		fixPeriod=millis;
		
		Deluxe.getInstance().setIntegerSetting("fixPeriod",millis);
	}
	
	public void run()
	{
		// Zero so the first pass samples at once.
		int samplePeriod=0;
		while (polling)
		{
			try 
			{
				long currentTime=System.currentTimeMillis();
				// When sampling throws, the catch below sets sampleTime, so sampling is tried again
				// a sample period later.
				if (isMonitoringDisplay && currentTime>(sampleTime+samplePeriod))
				{
					monitorDisplay();
					sampleTime=currentTime;
					samplePeriod=random.nextInt(AVERAGE_SAMPLE_PERIOD*2);
					System.gc();
				}
				
				// Respond to mouse activity
				if (getActivateMode()==ACTIVATE_MODE_DELAY)
				{
					if (!mouseHasMoved())
					{
						// Mouse stationary - if it has been stationary for long enough, activate
						if (currentTime>mouseStationaryStartTime+fixDelay)
						{
							// showFull restarts the stationary timer, so while the mouse stays
							// still the windows are reactivated every fixDelay.
							showFull(true);
						}
					}
				}
				// Respond to time and mouse
				if (getActivateMode()==ACTIVATE_MODE_TIME)
				{
					Date nowDate=new Date(currentTime);
					// The end is checked first because once it has passed the start has passed
					// too; after the end showFull(false) repeats every second.
					if (nowDate.after(getFixEndTime()))
					{
						// After end of this period, so stop fixing
						if (mode!=JFullWindow.MODE_EDIT_BURN_TEMPLATE && mode!=JFullWindow.MODE_EDIT_STUCK_TEMPLATE)
						{
							showFull(false);
						}
					}
					else if (nowDate.after(getFixStartTime()))
					{
						// Start time passed, during period, so introduce fixes if mouse stationary
						boolean moved=mouseHasMoved();
						// Timed mode uses a fixed five-second stationary wait rather than
						// fixDelay.
						if (!moved && currentTime>mouseStationaryStartTime+5000)
						{
							setEditMode(JFullWindow.MODE_NO_EDIT);
							showFull(true);
						}
					}
				}
				
				// One-second polling interval; reset and extend interrupt this sleep, and the
				// empty catch below just lets the loop continue.
				Thread.sleep(1000);
			}
			catch (AWTException ex)
			{
				ex.printStackTrace();
				// The loop keeps running after a capture failure.
				Deluxe.getInstance().showError("Capture error","Failed to capture screen usage.");
				sampleTime=System.currentTimeMillis();
				samplePeriod=AVERAGE_SAMPLE_PERIOD;
			}
			catch (InterruptedException ex)
			{
				
			}
		}		
	}
	
	/**
	 * Clears each monitor's history and zeroes sampleTime, then wakes the poller so its next pass
	 * takes a fresh sample, then saves.
	 */
	public void reset()
	{
		for (int i=0; i<devices.length; i++)
		{
			usageMonitors[i].reset();
			usageMonitors[i].preview();
			usageMonitors[i].repaint();
		}
		sampleTime=0;
		poller.interrupt();
		Deluxe.getInstance().saveScreenData();
	}
	
	public void extend(double hours)
	{
		for (int i=0; i<devices.length; i++)
		{
			usageMonitors[i].extend(hours);
			usageMonitors[i].preview();
			usageMonitors[i].repaint();
		}
		// Wakes the poller early; unlike reset, sampleTime is kept.
		poller.interrupt();
		Deluxe.getInstance().saveScreenData();
	}
	
	public void load(File saveRoot)
	{
		Deluxe d=Deluxe.getInstance();
		
		// Each setter also writes its value back to the settings, and setMode needs
		// createGraphicals to have run.
		setMode(d.getIntegerSetting("burnStrategy",JFullWindow.MODE_QUICK_EQUALISE));
		setActivateMode(d.getIntegerSetting("activateMode",DesktopMonitor.ACTIVATE_MODE_DELAY));
		setMonitoringDisplay(d.getBooleanSetting("monitorDisplay",true));
		
		setFixDelay(d.getIntegerSetting("fixDelay",600000));
		setFixStartTime(d.getIntegerSetting("fixStartHour",18),d.getIntegerSetting("fixStartMinute",0));
		setFixPeriod(d.getIntegerSetting("fixPeriod",3*60*60*1000));
			
		// Defaults of 500 by 400 blocks; ScreenMonitor.load caps them at the screen resolution.
		int xSamples=Deluxe.getInstance().getIntegerSetting("xSamples", 500);
		int ySamples=Deluxe.getInstance().getIntegerSetting("ySamples", 400);
		
		for (int i=0; i<devices.length; i++)
		{
			// A failure on one screen is reported and the next screen is still loaded.
			try
			{
				screenTemplates[i].load();
				File file=new File(saveRoot,"history"+i+".jsf");
				// ScreenMonitor.load stores the sample sizes before opening the file when it holds
				// no data yet, so a missing file still leaves the monitor able to start fresh data
				// in sample().
				usageMonitors[i].load(file,xSamples,ySamples);
				usageMonitors[i].preview();
				usageMonitors[i].repaint();
			}
			catch (FileNotFoundException ex)
			{
				System.err.println("No previous screen usage data found for screen "+(i+1)+".");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				String dataLoadErrorTitle=resourceBundle.getString("DataLoadErrorTitle");
				String dataLoadErrorMessage=resourceBundle.getString("DataLoadErrorMessage");
				d.showError(dataLoadErrorTitle,dataLoadErrorMessage+"\n"+ex.getMessage());
			}
		}
	}
	
	/** 
	 * Synchronized to ensure that it is not saving while the data is being stored.
	 */
	public synchronized void save(File saveRoot)throws IOException
	{
		// Save into tmp files, then rename over old jsf files
		for (int i=0; i<devices.length; i++)
		{
			// A monitor with no data writes nothing, so no temp file appears and the existing .jsf
			// file is left in place.
			File tempFile=new File(saveRoot,"history"+i+".tmp");
			
			usageMonitors[i].save(tempFile);
		
			if (tempFile.exists())
			{
				File finalFile=new File(saveRoot,"history"+i+".jsf");
				// File.renameTo is platform dependent and can fail when the target exists, so the
				// old file is removed first.
				finalFile.delete();
	
				boolean success=tempFile.renameTo(finalFile);
				if (!success)
				{
					String dataSaveError=resourceBundle.getString("DataSaveError");
					// Throwing ends the loop, so later screens are not saved in this call.
					throw new IOException(dataSaveError);
				}
				// else success
				finalFile.setLastModified(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Returns the screen usage monitors.
	 * @return One usage monitor per screen device.
	 */
	public ScreenMonitor[] getScreenMonitors()
	{
		// The internal array itself, not a copy.
		return usageMonitors;
	}
	
	/**
	 * Returns the screen templates.
	 * @return One template per screen device.
	 */
	public ScreenTemplate[] getScreenTemplates()
	{
		return screenTemplates;
	}
	
	private void monitorDisplay() throws AWTException
	{
		for (int i=0; i<devices.length; i++)
		{
			usageMonitors[i].sample();
			usageMonitors[i].preview();		
			usageMonitors[i].repaint();
			windows[i].repaint();
		}
	}
	
	/**
	 * Resets the mouse monitoring.
	 */
	public void resetMouseMonitoring()
	{
		previousMouseLocation=null;
		mouseStationaryStartTime=System.currentTimeMillis();
	}
	
	/**
	 * Checks for mouse movement.
	 * @return True if the mouse has moved, false if not. 
	 */
	public boolean mouseHasMoved()
	{
		// previousMouseLocation is replaced only after a detected move, so slow drift is measured
		// from the first point, and the first call after a reset only records the location.
		Point location=MouseInfo.getPointerInfo().getLocation();
		if (previousMouseLocation==null)
		{
			previousMouseLocation=location;
			return false;
		}
		else
		{
			// Provide a rectangle that surrounds the mouse for the MOUSE_SENSITIVITY number of pixels
			int t=MOUSE_SENSITIVITY;
			// Rectangle.contains excludes the right and bottom edges, so a 20 px move left or up
			// counts as movement while a move right or down needs 21 px.
			Rectangle r=new Rectangle((int)location.getX()-t,(int)location.getY()-t,2*t,2*t);
			if (!r.contains(previousMouseLocation))
			{
				// Mouse has moved
				resetMouseMonitoring();
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Toggles full screen.
	 * @param on True to toggle to active, false to set to inactive.
	 */
	public void showFull(boolean on)
	{
		// Ensure mouse movement calibrated when timer restarted
		resetMouseMonitoring();
		
		for (int i=0; i<devices.length; i++)
		{
			windows[i].setActive(on);
		}
	}
	
	/**
	 * Sets the screen burn fix mode.
	 * @param mode
	 */
	public void setMode(int mode)
	{
		this.mode=mode;
		
		for (int i=0; i<devices.length; i++)
		{
			windows[i].setMode(mode);
		}
		Deluxe.getInstance().setIntegerSetting("burnStrategy",mode);
		
		notifyListeners();
	}
	
	/**
	 * Sets the editing mode.
	 * @param mode
	 */
	public void setEditMode(int mode)
	{
		// Unlike setMode, the edit mode is not saved to the settings.
		this.mode=mode;
		
		for (int i=0; i<devices.length; i++)
		{
			windows[i].setEditMode(mode);
		}
		
		notifyListeners();
	}

	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Listeners run on the calling thread, which is the poller thread when run() calls
	 * setEditMode.
	 */
	public void notifyListeners()
	{
		Iterator<ChangeListener> i=listeners.iterator();
		while(i.hasNext())
		{
			ChangeListener l=i.next();
			l.stateChanged(new ChangeEvent(this));
		}
	}
}

/*
 * Builds lookup ops that invert each 8-bit colour channel, either linearly or along a steep curve
 * around mid-grey, and applies them to whole images; it also generates black-and-white
 * checkerboard blocks and random-colour blocks. Each equalise call builds a new table.
 */
package com.fenvetia;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.util.Random;

/**
 * Contains routines for creating and manipulating images.
 */
public class ImageProcessing
{
	private static Random random=new Random();
	
	
	public static BufferedImageOp invertOp()
	{
		// Create an inverting table
		short[] invert=new short[256];
		for (int i=0; i<256; i++)
		{
			// Linear inversion, for example 0 becomes 255 and 200 becomes 55.
			invert[i]=(short)(255-i);
		}
		return new LookupOp(new ShortLookupTable(0,invert),null);
	}
	
	public static BufferedImageOp invertSqOp()
	{
		// Create a squared, inverted table
		short[] invert=new short[256];
		for (int i=0; i<256; i++)
		{
			if (i==128)
			{
				invert[i]=128;
			}
			else
			{
				// Values below 128 map above it and values above map below, for example 120 gives
				// 192 and 130 gives 123.
				int d=i-128;
				int d2=d*d;
				// Capping at 127 keeps results within 0 to 255, so inputs 12 or more from 128
				// saturate to 255 or 0.
				int c=d2>127?127:d2;
				if (d<0)
				{
					invert[i]=(short)(128+c);
				}
				else 
				{
					invert[i]=(short)(127-c);
				}
			}
		}
		return new LookupOp(new ShortLookupTable(0,invert),null);
	}
	
	public static BufferedImage quickEqualiseImage(BufferedImage img)
	{
		return invertSqOp().filter(img,null);
	}
	
	public static BufferedImage accurateEqualiseImage(BufferedImage img)
	{
		return invertOp().filter(img,null);
	}
	
	public static BufferedImage snowBlock(int width, int height)
	{
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		boolean white=true;
		for (int y=0; y<height; y++)
		{
			for (int x=0; x<width; x++)
			{
				if (white)
				{
					image.setRGB(x,y,0xffffffff);
				}
				else
				{
					image.setRGB(x,y,0xff000000);
				}
				white=!white;
			}
			// With an even width each row ends with the flag back at its starting colour, so the
			// extra flip makes the next row start with the other colour; for example, width 2
			// would otherwise produce stripes.
			if (width%2==0)
			{
				// Flip back each row if width is even
				white=!white;
			}
		}
		
		return image;
	}
	
	public static BufferedImage randomFixBlock(int width, int height)
	{
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		for (int y=0; y<height; y++)
		{
			for (int x=0; x<width; x++)
			{
				// Each channel is independently 0 or 255, giving one of eight colours.
				int r=random.nextBoolean()?0:255;
				int g=random.nextBoolean()?0:255;
				int b=random.nextBoolean()?0:255;
				int c=0xff<<24 | r<<16 | g<<8 | b;
				image.setRGB(x,y,c);
			}
		}
		return image;
	}
}

/*
 * Cuts single PNG pictures out of packed resource files that hold several PNGs back to back behind
 * a two-byte length, and can splice a separately stored palette block into a picture before
 * decoding it. loadImage keeps one packed file and one palette in static buffers and rereads a
 * file only when a different name is requested. loadFrames and loadSizedImage build on loadImage,
 * and toPixelArray turns a decoded image into a 16-bit pixel array.
 */
package unnamed;

import Calvetor.Main;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader
{
	/**
	 * Class whose getResourceAsStream opens every file; set by init and cleared by release.
	 */
	private static Class owner;
	/**
	 * Body of the last packed file read, without its length header; null before the first load,
	 * after a failed load and after release.
	 */
	private static byte[] resourceData;
	private static byte[] paletteData;
	private static int dataLength;
	private static int paletteLength;
	/**
	 * Size of the picture last returned by loadSizedImage, truncated to short.
	 */
	public static short imageWidth,imageHeight;
	/**
	 * Names of the files now held in the buffers; a request for any other name triggers a reread.
	 */
	private static String loadedName;
	private static String loadedPaletteName;

	/**
	 * Draws img onto a fresh mutable image so its pixels can be read back through that image's
	 * DirectGraphics. The result is row-major with a row length of the image width. On failure it
	 * logs the error and returns the array unfilled, or null if it was never allocated.
	 */
	public static short[] toPixelArray(Image img)
	{
		short[] pix=null;
		try
		{
			pix=new short[img.getWidth()*img.getHeight()];
			//Return pixel values in 4444 ARGB format
			Graphics g=Image.createImage(img.getWidth(),img.getHeight()).getGraphics();
			g.drawImage(img,0,0,Graphics.TOP|Graphics.LEFT);
			DirectUtils.getDirectGraphics(g).getPixels(pix,0,img.getWidth(),0,0,img.getWidth(),img.getHeight(),4444);
		}catch(Exception e)
		{
			Main.logMessage(e.getClass()+" in imgToShort");
		}


	return pix;
	}

	/**
	 * Splits picture picNum into numberOfFrames tiles of wd by hgh, read left to right and then
	 * down. For a 48-wide sheet and wd 16, frames 0 to 2 come from x 0, 16 and 32 of the first
	 * row, and frame 3 from x 0 one row of hgh lower. Returns null when any step throws, including
	 * a missing file.
	 */
	public static Image[] loadFrames(int picNum,String fileName,int wd,int hgh,int numberOfFrames)
	{
		Image bigImg,rFrames[]=null;
		try
		{
			bigImg=loadImage(fileName,picNum,null);
			if(bigImg==null)
				return null;
			rFrames=new Image[numberOfFrames];
			int thx=0,thy=0;
			for(int i=0;i<rFrames.length;i++)
			{
				rFrames[i]=Image.createImage(wd,hgh);
				rFrames[i].getGraphics().drawImage(bigImg,-thx,-thy,Graphics.TOP|Graphics.LEFT);
				thx+=wd;
				if(thx>=bigImg.getWidth())
				{
					thx=0;
					thy+=hgh;
				}
			}
			bigImg=null;
		}
		catch(Exception e)
		{
			Main.logMessage(e.getClass()+" in loadFrames");
			rFrames=null;
		}
		return rFrames;
	}

	/**
	 * Pictures are numbered from 0 in file order. The first loop breaks at the signature after the
	 * wanted one, so imgStart ends on signature picNum, or on the last one if the file has fewer.
	 * For picNum 1, signatures one and two set imgStart and the third breaks the loop.
	 */
	public static Image loadImage(String fileName,int picNum,String clutFileName)
	{
		// The non-short-circuit | always reads loadedName, so init must have set it before the
		// first call.
		if((resourceData==null)|(loadedName.compareTo(fileName)!=0))
			loadResource(fileName);
		if((clutFileName!=null)&&((paletteData==null)|(loadedPaletteName.compareTo(clutFileName)!=0)))
			loadPalette(clutFileName);
		int imgStart,imgEnd,imgSize,picsFound;
		picsFound=0; imgStart=imgEnd=0;
		// find the PNG signature of the requested picture
		for(int i=0;i<dataLength-7;i++)
		{
			if((resourceData[i]==-119)&(resourceData[i+1]==80)&(resourceData[i+2]==78)&(resourceData[i+3]==71)&(resourceData[i+4]==13)&(resourceData[i+5]==10)&(resourceData[i+6]==26)&(resourceData[i+7]==10))
			{
				if(picsFound>picNum)
					break;
				imgStart=i;
				picsFound++;
			}
		}

		// the next PNG signature marks the end of the picture
		picsFound=0;
		// Only the first signature after imgStart is recorded; the loop runs on, but picsFound
		// blocks further matches.
		for(int i=imgStart+1;i<dataLength-7;i++)
		{
			if(picsFound==0)
				if((resourceData[i]==-119)&(resourceData[i+1]==80)&(resourceData[i+2]==78)&(resourceData[i+3]==71)&(resourceData[i+4]==13)&(resourceData[i+5]==10)&(resourceData[i+6]==26)&(resourceData[i+7]==10))
				{
					imgEnd=i;
					picsFound=1;
				}
		}
		// The last picture runs to the end of the data. With a palette, the byte just before the
		// next signature is the next picture's offset byte, so it is left out.
		if(picsFound==0)
			imgEnd=dataLength;
		else if(clutFileName!=null)
			imgEnd--;

		imgSize=imgEnd-imgStart;

		byte[] imgData=null;
		if(clutFileName!=null)
		{
			// the byte before the picture holds the offset where the palette data is inserted
			imgData=new byte[paletteLength+imgSize];
			System.arraycopy(resourceData, imgStart, imgData, 0, resourceData[imgStart-1]);
			System.arraycopy(paletteData,0, imgData, resourceData[imgStart-1],paletteLength);
			// For offset 33, paletteLength 50 and imgSize 200, the result is image bytes [0,33), then
			// the palette at [33,83), then the rest at [83,250).
			System.arraycopy(resourceData, imgStart+resourceData[imgStart-1], imgData, resourceData[imgStart-1]+paletteLength,imgSize-resourceData[imgStart-1]);
			// imgSize now covers the whole spliced buffer passed to createImage.
			imgSize+=paletteLength;
		}
		else
		{
			imgData=new byte[imgSize];
			System.arraycopy(resourceData, imgStart, imgData, 0, imgSize);
		}
		return Image.createImage(imgData,0,imgSize);
	}

	public static Image loadSizedImage(String name,int index)
	{
		Image result=loadImage(name,index,null);
		imageWidth=(short)result.getWidth();
		imageHeight=(short)result.getHeight();
		return result;
	}

	public static void init(Class resClass)
	{
		owner=resClass;
		loadedName="";
		loadedPaletteName="";
	}

	private static void loadResource(String fileName)
	{
		try
		{
			InputStream resourceFile=owner.getResourceAsStream(fileName);
			// The file begins with a two-byte big-endian length, so at most 65535 bytes. If
			// loading fails, the cache is dropped, so no picture is cut from an older file.
			dataLength=resourceFile.read()*256+ resourceFile.read();
			resourceData=new byte[dataLength];
			for(int i=0;i<dataLength;i++)
				resourceData[i]=(byte)resourceFile.read();
			resourceFile.close();
			loadedName=fileName;
		}catch(Exception e)
		{
			Main.logMessage("File "+fileName+" not found");
			resourceData=null;
		}
	}

	/**
	 * The palette length is the first byte times 128 plus the second, so bytes 1 and 10 give 138.
	 * On failure the error goes to standard output and loadedPaletteName keeps its old value, so a
	 * later request for the same name reads the file again.
	 */
	private static void loadPalette(String fileName)
	{
		try
		{
			DataInputStream resourceFile=new DataInputStream(owner.getResourceAsStream(fileName));
			paletteLength=(resourceFile.read()*128)+ resourceFile.read();
			paletteData=new byte[paletteLength];
			for(int i=0;i<paletteLength;i++)
				paletteData[i]=(byte)resourceFile.read();
			resourceFile.close();
			loadedPaletteName=fileName;
		}catch(Exception e)
		{
			System.out.println("File "+fileName+" not found");
		}
	}

	/**
	 * Frees the packed-file buffer and the resource class but keeps the palette. Because
	 * loadedName becomes null, init must run again before the next loadImage.
	 */
	public static void release()
	{
		resourceData=null;
		owner=null;
		loadedName=null;
		System.gc();
	}

}

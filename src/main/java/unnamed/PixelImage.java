/*
 * Holds one encoded image and the buffers a decoder writes into: decode passes the bytes and this
 * object to an ImageDecoder, and create and setPixel are the methods for sizing and filling the
 * image. The Image and Graphics are static, so every instance draws into the same image and
 * getImage returns whichever was created last. Both buffer flags are false after class load, so
 * setPixel draws straight onto that image and the arrays stay null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage
{

   private short shortPixels[];
   private int intPixels[];
   public byte bytes[];
   private static Image image = null;
   private static Graphics graphics = null;
   private static boolean useShort;
   private static boolean useInt;
   public long timestamp;
   public int width;
   public int height;


    public PixelImage(byte bytes[])
    {
        shortPixels = null;
        intPixels = null;
        this.bytes = bytes;
    }  
    
    /**
     * Replaces the shared image with a blank one of this size; must run before setPixel, which
     * indexes by width.
     */
    public final void create(int width, int height)
        throws Exception
    {
        this.width = width;
        this.height = height;
        System.out.println("creating: " + width + ":" + height);
        image = Image.createImage(width, this.height);
        graphics = image.getGraphics();
        System.out.println("created: " + width + ":" + height);
        
        if (useShort)
        {
            shortPixels = new short[width * height];
        }
        else
        {
            if (useInt)
            {
                intPixels = new int[width * height];
            }
        }
    }

    /**
     * Short mode keeps 4 bits per channel under a full alpha nibble: r=255, g=128, b=0 gives
     * 0xF00+0x80+0 = 0xF80, stored as 0xFF80. Int mode packs opaque ARGB, and otherwise one pixel
     * is drawn with a one-point line. Channels are expected in 0..255, with x below width and y
     * below height.
     */
    public final void setPixel(int x, int y, int r, int g, int b)
    {
        
        if (useShort)
        {
            shortPixels[x + y * width] =
                (short)(0xf000 | (short)(((r / 16) << 8) + ((g / 16) << 4) + b / 16));
        }
        else
        {
            if (useInt)
            {
                intPixels[x + y * width] =  0xff000000 | (r << 16) + (g << 8) + b;
            }
            else
            {
                graphics.setColor(r, g, b);
                graphics.drawLine(x, y, x, y);
            }
        }
        
    }

    /**
     * Returns the time decoding started; any decoder exception is rethrown unchecked, keeping only
     * its text.
     */
    public final long decode()
    {
        timestamp = System.currentTimeMillis();
        ImageDecoder decoder = new ImageDecoder();
        try
        {
            decoder.decode(bytes, this);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        return timestamp;
    }

    public synchronized static Image getImage()
    {
        
        return image;
    }

    static
    {
       
        useShort = false;
        useInt = false;
    }
}

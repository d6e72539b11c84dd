package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
  private static Random random = new Random();
  
  /**
   * Splits text into lines no wider than the given width; '|' forces a line break.
   */
  public static String[] wrapText(Font paramFont, String paramString, int paramInt)
  {
    Object localObject = null;
    Vector localVector = new Vector();
    StringBuffer localStringBuffer1 = new StringBuffer();
    StringBuffer localStringBuffer2 = new StringBuffer();
    for (int i = 0; i < paramString.length(); i++)
    {
      localStringBuffer2.append(localStringBuffer1.toString());
      localStringBuffer2.append(paramString.charAt(i));
      int j = paramFont.stringWidth(localStringBuffer2.toString());
      if ((j > paramInt) || (paramString.charAt(i) == '|'))
      {
        localVector.addElement(localStringBuffer1.toString());
        localStringBuffer1.delete(0, localStringBuffer1.toString().length());
        if (paramString.charAt(i) != '|') {
          localStringBuffer1.append(paramString.charAt(i));
        }
      }
      else
      {
        localStringBuffer1.append(paramString.charAt(i));
      }
      localStringBuffer2.delete(0, localStringBuffer2.toString().length());
    }
    localVector.addElement(localStringBuffer1.toString());
    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);
    return arrayOfString;
  }
  
  public static Image loadImage(String paramString)
  {
    try
    {
      if (paramString.indexOf(".png") == -1) {
        paramString = new StringBuffer().append(paramString).append(".png").toString();
      }
      return Image.createImage(paramString);
    }
    catch (Exception localException) {}
    return null;
  }
  
  /**
   * Loads an image from a ".bin" resource whose bytes are stored bitwise inverted,
   * prefixed by their length.
   */
  public static Image loadEncryptedImage(String paramString)
  {
    try
    {
      String str = new StringBuffer().append(paramString).append(".bin").toString();
      DataInputStream localDataInputStream = new DataInputStream("".getClass().getResourceAsStream(str));
      byte[] arrayOfByte = new byte[localDataInputStream.readInt()];
      localDataInputStream.readFully(arrayOfByte);
      for (int i = 0; i < arrayOfByte.length; i++) {
        arrayOfByte[i] = ((byte)(arrayOfByte[i] ^ 0xFFFFFFFF));
      }
      localDataInputStream.close();
      return Image.createImage(arrayOfByte, 0, arrayOfByte.length);
    }
    catch (Exception localException) {}
    return null;
  }
  
  /**
   * Reads (paramBoolean true) or replaces (paramBoolean false) the first record
   * of the named record store. Returns the record read, or null.
   */
  public static byte[] accessRecordStore(boolean paramBoolean, byte[] paramArrayOfByte, String paramString)
  {
    if ((paramArrayOfByte == null) && (!paramBoolean)) {
      return null;
    }
    byte[] arrayOfByte = null;
    if (!paramBoolean) {
      try
      {
        RecordStore.deleteRecordStore(paramString);
      }
      catch (Exception localException1) {}
    }
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(paramString, true);
      if (localRecordStore.getNumRecords() == 0)
      {
        if (!paramBoolean) {
          localRecordStore.addRecord(paramArrayOfByte, 0, paramArrayOfByte.length);
        }
      }
      else if (paramBoolean) {
        arrayOfByte = localRecordStore.getRecord(1);
      } else {
        localRecordStore.setRecord(1, paramArrayOfByte, 0, paramArrayOfByte.length);
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException2)
    {
      try { localRecordStore.closeRecordStore(); } catch (Exception localException3) {}
    }
    return arrayOfByte;
  }
  
  public static void drawOutlinedString(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.setColor(0);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, paramInt3);
    paramGraphics.setColor(16777215);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
  }
  
  public static void drawImageRegion(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    if (paramInt7 > 7) {
      paramInt7 = 0;
    }
    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    if (paramInt7 < 4) {
      paramGraphics.setClip(paramInt1, paramInt2, paramInt5, paramInt6);
    } else {
      paramGraphics.setClip(paramInt1, paramInt2, paramInt6, paramInt5);
    }
    paramGraphics.drawRegion(paramImage, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt1, paramInt2, 0);
    paramGraphics.setClip(i, j, k, m);
  }
  
  private static int nextRandomBits()
  {
    return random.nextInt() << 1 >>> 1;
  }
  
  public static int randomInt(int paramInt1, int paramInt2)
  {
    return nextRandomBits() % (paramInt2 - paramInt1 + 1) + paramInt1;
  }
  
  public static String readUtf16String(DataInputStream paramDataInputStream)
    throws Exception
  {
    int i = paramDataInputStream.readUnsignedShort();
    StringBuffer localStringBuffer = new StringBuffer(i);
    for (int j = 0; j < i; j++) {
      localStringBuffer.append(paramDataInputStream.readChar());
    }
    return localStringBuffer.toString();
  }
  
  public static boolean rectsOverlap(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    int i = Math.abs(paramInt1 + (paramInt3 >> 1) - (paramInt5 + (paramInt7 >> 1)));
    int j = Math.abs(paramInt2 + (paramInt4 >> 1) - (paramInt6 + (paramInt8 >> 1)));
    return (i <= paramInt3 + paramInt7 >> 1) && (j <= paramInt4 + paramInt8 >> 1);
  }
}

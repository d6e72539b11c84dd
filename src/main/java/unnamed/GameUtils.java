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
  public static String[] wrapText(Font font, String text, int maxWidth)
  {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    StringBuffer candidate = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      candidate.append(line.toString());
      candidate.append(text.charAt(i));
      int width = font.stringWidth(candidate.toString());
      if ((width > maxWidth) || (text.charAt(i) == '|'))
      {
        lines.addElement(line.toString());
        line.delete(0, line.toString().length());
        if (text.charAt(i) != '|') {
          line.append(text.charAt(i));
        }
      }
      else
      {
        line.append(text.charAt(i));
      }
      candidate.delete(0, candidate.toString().length());
    }
    lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
  
  public static Image loadImage(String path)
  {
    try
    {
      if (path.indexOf(".png") == -1) {
        path = new StringBuffer().append(path).append(".png").toString();
      }
      return Image.createImage(path);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Loads an image from a ".bin" resource whose bytes are stored bitwise inverted,
   * prefixed by their length.
   */
  public static Image loadEncryptedImage(String path)
  {
    try
    {
      String binPath = new StringBuffer().append(path).append(".bin").toString();
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(binPath));
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      for (int i = 0; i < data.length; i++) {
        data[i] = ((byte)(data[i] ^ 0xFFFFFFFF));
      }
      in.close();
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Reads (paramBoolean true) or replaces (paramBoolean false) the first record
   * of the named record store. Returns the record read, or null.
   */
  public static byte[] accessRecordStore(boolean read, byte[] data, String storeName)
  {
    if ((data == null) && (!read)) {
      return null;
    }
    byte[] record = null;
    if (!read) {
      try
      {
        RecordStore.deleteRecordStore(storeName);
      }
      catch (Exception e) {}
    }
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() == 0)
      {
        if (!read) {
          store.addRecord(data, 0, data.length);
        }
      }
      else if (read) {
        record = store.getRecord(1);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      try { store.closeRecordStore(); } catch (Exception closing) {}
    }
    return record;
  }
  
  public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(16777215);
    g.drawString(text, x, y, anchor);
  }
  
  public static void drawImageRegion(Graphics g, Image image, int x, int y, int sourceX, int sourceY, int width, int height, int transform)
  {
    if (transform > 7) {
      transform = 0;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (transform < 4) {
      g.setClip(x, y, width, height);
    } else {
      g.setClip(x, y, height, width);
    }
    g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, 0);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  private static int nextRandomBits()
  {
    return random.nextInt() << 1 >>> 1;
  }
  
  public static int randomInt(int min, int max)
  {
    return nextRandomBits() % (max - min + 1) + min;
  }
  
  public static String readUtf16String(DataInputStream in)
    throws Exception
  {
    int length = in.readUnsignedShort();
    StringBuffer text = new StringBuffer(length);
    for (int j = 0; j < length; j++) {
      text.append(in.readChar());
    }
    return text.toString();
  }
  
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    int dx = Math.abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
    int dy = Math.abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
    return (dx <= w1 + w2 >> 1) && (dy <= h1 + h2 >> 1);
  }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet
{
  public static Hashtable imageCache = new Hashtable();
  public String path;
  public Image sheet;
  public long[] timings;
  public Animation[] sequences;
  
  public AnimationSet(String paramString)
  {
    path = paramString;
    if (path.indexOf(".bin") == -1) {
      path = new StringBuffer().append(path).append(".bin").toString();
    }
    DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
    try
    {
      // The sprite sheet image is read every time; decoded images are shared per path
      byte[] arrayOfByte = new byte[localDataInputStream.readInt()];
      localDataInputStream.readFully(arrayOfByte);
      if (imageCache.containsKey(path))
      {
        sheet = ((Image)imageCache.get(path));
      }
      else
      {
        sheet = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
        imageCache.put(path, sheet);
      }
      byte i = localDataInputStream.readByte();
      timings = new long[i];
      for (int j = 0; j < i; j++) {
        timings[j] = localDataInputStream.readLong();
      }
      byte k = localDataInputStream.readByte();
      sequences = new Animation[k];
      for (int m = 0; m < k; m++)
      {
        sequences[m] = new Animation();
        byte n = localDataInputStream.readByte();
        sequences[m].frames = new AnimationFrame[n];
        for (int i1 = 0; i1 < n; i1++)
        {
          sequences[m].frames[i1] = new AnimationFrame();
          sequences[m].frames[i1].partFlags = localDataInputStream.readShort();
          sequences[m].frames[i1].key = localDataInputStream.readLong();
          byte i2 = localDataInputStream.readByte();
          sequences[m].frames[i1].parts = new CellFrame[i2];
          for (int i3 = 0; i3 < i2; i3++)
          {
            sequences[m].frames[i1].parts[i3] = new CellFrame();
            sequences[m].frames[i1].parts[i3].frameIndex = localDataInputStream.readByte();
            sequences[m].frames[i1].parts[i3].offsetX = localDataInputStream.readShort();
            sequences[m].frames[i1].parts[i3].offsetY = localDataInputStream.readShort();
            sequences[m].frames[i1].parts[i3].alpha = localDataInputStream.readByte();
            sequences[m].frames[i1].parts[i3].sheet = this;
          }
        }
      }
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      return;
    }
    finally
    {
      try
      {
        localDataInputStream.close();
      }
      catch (Exception localException) {}
    }
  }
  
  public final void playSequence(int paramInt1, int paramInt2)
  {
    if ((paramInt1 < 0) || (paramInt1 > sequences.length - 1)) {
      return;
    }
    sequences[paramInt1].play(paramInt2);
  }
  
  public final void drawSequence(int paramInt1, Graphics paramGraphics, int paramInt2, int paramInt3)
  {
    if ((paramInt1 < 0) || (paramInt1 > sequences.length - 1)) {
      return;
    }
    sequences[paramInt1].draw(paramGraphics, paramInt2, paramInt3);
  }
  
  public final Animation getSequence(int paramInt)
  {
    if ((paramInt < 0) || (paramInt > sequences.length - 1)) {
      return null;
    }
    return sequences[paramInt];
  }
  
  public final boolean isSequenceDone(int paramInt)
  {
    if ((paramInt < 0) || (paramInt > sequences.length - 1)) {
      return true;
    }
    return sequences[paramInt].isStopped();
  }
}

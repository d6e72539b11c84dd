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
  public long[] regions;
  public Animation[] sequences;
  
  public AnimationSet(String name)
  {
    path = name;
    if (path.indexOf(".bin") == -1) {
      path = new StringBuffer().append(path).append(".bin").toString();
    }
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    try
    {
      // The sprite sheet image is read every time; decoded images are shared per path
      byte[] sheetBytes = new byte[in.readInt()];
      in.readFully(sheetBytes);
      if (imageCache.containsKey(path))
      {
        sheet = ((Image)imageCache.get(path));
      }
      else
      {
        sheet = Image.createImage(sheetBytes, 0, sheetBytes.length);
        imageCache.put(path, sheet);
      }
      byte regionCount = in.readByte();
      regions = new long[regionCount];
      for (int i = 0; i < regionCount; i++) {
        regions[i] = in.readLong();
      }
      byte sequenceCount = in.readByte();
      sequences = new Animation[sequenceCount];
      for (int seq = 0; seq < sequenceCount; seq++)
      {
        sequences[seq] = new Animation();
        byte frameCount = in.readByte();
        sequences[seq].frames = new AnimationFrame[frameCount];
        for (int frame = 0; frame < frameCount; frame++)
        {
          sequences[seq].frames[frame] = new AnimationFrame();
          sequences[seq].frames[frame].duration = in.readShort();
          sequences[seq].frames[frame].hitBox = in.readLong();
          byte partCount = in.readByte();
          sequences[seq].frames[frame].parts = new CellFrame[partCount];
          for (int part = 0; part < partCount; part++)
          {
            sequences[seq].frames[frame].parts[part] = new CellFrame();
            sequences[seq].frames[frame].parts[part].region = in.readByte();
            sequences[seq].frames[frame].parts[part].offsetX = in.readShort();
            sequences[seq].frames[frame].parts[part].offsetY = in.readShort();
            sequences[seq].frames[frame].parts[part].transform = in.readByte();
            sequences[seq].frames[frame].parts[part].sheet = this;
          }
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception closing) {}
    }
  }
  
  public final void playSequence(int index, int loops)
  {
    if ((index < 0) || (index > sequences.length - 1)) {
      return;
    }
    sequences[index].play(loops);
  }
  
  public final void drawSequence(int index, Graphics g, int x, int y)
  {
    if ((index < 0) || (index > sequences.length - 1)) {
      return;
    }
    sequences[index].draw(g, x, y);
  }
  
  public final Animation getSequence(int index)
  {
    if ((index < 0) || (index > sequences.length - 1)) {
      return null;
    }
    return sequences[index];
  }
  
  public final boolean isSequenceDone(int index)
  {
    if ((index < 0) || (index > sequences.length - 1)) {
      return true;
    }
    return sequences[index].isStopped();
  }
}

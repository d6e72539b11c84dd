package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrame
{
  public CellFrame[] parts;
  public long key;
  public int partFlags;
  
  public final void drawParts(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    for (int i = 0; i < parts.length; i++) {
      parts[i].paint(paramGraphics, paramInt1, paramInt2);
    }
  }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrame
{
  public CellFrame[] parts;
  public long hitBox;
  public int duration;
  
  public final void drawParts(Graphics g, int x, int y)
  {
    for (int i = 0; i < parts.length; i++) {
      parts[i].paint(g, x, y);
    }
  }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
  public int x;
  public int y;
  public int kind;
  private int frameTick;
  
  public abstract void update();
  
  public abstract void paint(Graphics paramGraphics);
  
  public final void tickFrame()
  {
    if (frameTick++ >= 20) {
      frameTick = 0;
    }
  }
  
  public final int getCellX()
  {
    return x >> 4;
  }
  
  public final int getCellY()
  {
    return y >> 4;
  }
}

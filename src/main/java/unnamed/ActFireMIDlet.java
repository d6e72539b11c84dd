package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ActFireMIDlet
  extends MIDlet
{
  public ActFireMIDlet()
  {
    MainGame mainGame = new MainGame(this);
    mainGame.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(mainGame);
  }
  
  public void destroyApp(boolean paramBoolean) {}
  
  public void pauseApp() {}
  
  public void startApp()
    throws MIDletStateChangeException
  {}
}

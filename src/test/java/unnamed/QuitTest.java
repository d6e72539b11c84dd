package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest
{
  @Test
  public void fromThePauseMenuToTheMenuThenTheMidletEnds() throws Exception
  {
    final GameCanvas game = Phone.newWorld();
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(4);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("the main menu", 2, game.state);
    Phone.quit(game);
    assertTrue(game.quitting);
    long frame = GameCanvas.frameCount;
    Phone.sleep(500);
    assertEquals("the game loop has ended", frame, GameCanvas.frameCount);
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
  @Test
  public void helpPagesPagedWithTheKeys()
  {
    GameCanvas game = Phone.toMenu();
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE);
    assertEquals("the help", 6, game.state);
    assertEquals("帮助", game.titleText);
    assertTrue("more than one page", game.pageCount >= 1);
    Phone.press(Phone.DOWN);
    assertEquals(1, game.pageIndex);
    Phone.press(Phone.DOWN, game.pageCount + 1);
    assertEquals("stops at the last page", game.pageCount, game.pageIndex);
    Phone.press(Phone.UP, game.pageCount + 1);
    assertEquals(0, game.pageIndex);
    Phone.press(Phone.FIRE);
    assertEquals("back to the menu", 2, game.state);
  }
}

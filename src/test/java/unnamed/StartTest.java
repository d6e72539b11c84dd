package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void logoThenDoorThenMainMenuWithMusic()
  {
    final GameCanvas game = Phone.start();
    assertEquals("the logo shows first", 0, game.state);
    Phone.waitFor("the door screen", 20000, new Phone.Condition() {
      public boolean holds() { return game.state == 1; }
    });
    Phone.holdUntil(Phone.FIRE, "the main menu", new Phone.Condition() {
      public boolean holds() { return game.state == 2; }
    });
    Phone.waitFor("the menu music", 5000, new Phone.Condition() {
      public boolean holds() { return game.music != null && Phone.musicPlays(game); }
    });
    Phone.press(Phone.DOWN);
    assertEquals(1, game.menuIndex);
    Phone.press(Phone.UP, 2);
    assertEquals("the cursor wraps to quit", 5, game.menuIndex);
    assertTrue(Runtime.getRuntime().totalMemory() >> 20 <= 6);
  }
}

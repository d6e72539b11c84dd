package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
  @Test
  public void musicOffIsKeptAcrossARestartAndOnAgain() throws Exception
  {
    GameCanvas game = Phone.toMenu();
    assertTrue(game.musicOn);
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    assertEquals("the settings", 5, game.state);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertEquals(2, game.state);
    assertFalse("music off", game.musicOn);
    assertFalse("the music stopped", Phone.musicPlays(game));
    Phone.quit(game);

    game = Phone.restart();
    assertFalse("still off after a restart", game.musicOn);
    Phone.toMenu();
    assertFalse(Phone.musicPlays(game));
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertTrue("music on again", game.musicOn);
    assertTrue("the music plays again", Phone.musicPlays(game));
  }
}

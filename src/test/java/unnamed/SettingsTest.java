package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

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

    Phone.press(Phone.UP, 3);
    Phone.press(Phone.FIRE);
    game.commandAction((Command) Phone.field(game, "backCommand"), Phone.nameForm());
    final GameCanvas menu = game;
    Phone.waitFor("the menu again", 10000, new Phone.Condition() {
      public boolean holds() { return Phone.current() == menu; }
    });
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("back from the name form, the settings confirmed", 2, game.state);
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class NewGameTest
{
  @Test
  public void nameFormThenLoadingThenTutorialThenTheWorld() throws Exception
  {
    final GameCanvas game = Phone.toMenu();
    Phone.press(Phone.FIRE);
    Form form = Phone.nameForm();
    Command ok = (Command) Phone.field(game, "okCommand");
    game.commandAction(ok, form);
    assertSame("an empty name is refused", form, Phone.current());
    assertEquals(2, game.state);

    ((TextField) form.get(0)).setString("勇者");
    game.commandAction(ok, form);
    assertEquals("the loading screen", 8, game.state);
    Phone.waitFor("the tutorial", 20000, new Phone.Condition() {
      public boolean holds() { return game.state == 23; }
    });
    assertEquals("the tutorial hero", 45, GameCanvas.player.stats[0]);
    Tutorial.playThrough(game);

    Phone.waitFor("the world", 30000, new Phone.Condition() {
      public boolean holds() { return game.state == 3 && GameCanvas.map.mapId == 1; }
    });
    assertEquals("a level-1 hero", 1, GameCanvas.player.stats[0]);
    assertEquals(140, GameCanvas.player.stats[3]);
    assertEquals("勇者", game.playerName);
    assertEquals("its sword", 1, GameCanvas.player.itemCounts[Item.indexOf("铁剑")]);
  }
}

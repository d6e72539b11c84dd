package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ContinueTest
{
  @Test
  public void withoutSaveTheNameFormWithSaveTheSavedHeroComesBack() throws Exception
  {
    GameCanvas game = Phone.toMenu();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // no save: the name form
    game.commandAction((Command) Phone.field(game, "backCommand"), Phone.nameForm());
    Phone.press(Phone.UP);
    Phone.newGame(game);

    Inventory hero = GameCanvas.player;
    Phone.talkToTheChief(game);
    int water = Item.indexOf("圣水"), stone = Item.indexOf("魔法石");
    hero.addItem(water);
    hero.addItem(stone);
    hero.sortSlots();
    int[] stats = (int[]) hero.stats.clone();

    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(4);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.sleep(1500);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.quit(game);

    GameCanvas.player = null; // a restarted phone starts with no hero in memory
    game = Phone.restart();
    Phone.toMenu();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForMap(1);
    hero = GameCanvas.player;
    assertEquals("勇者", game.playerName);
    assertEquals(14, hero.getCellX());
    assertEquals(16, hero.getCellY());
    assertEquals("the saved stats", stats[17], hero.stats[17]);
    assertEquals(1, hero.stats[18]);
    assertEquals(1, hero.itemCounts[Item.indexOf("铁剑")]);
    assertEquals(1, hero.skillLevels[MagicData.indexOf("火球术1级")]);
    assertEquals("the tasks", 1, TaskList.flags[TaskList.indexOfName("修道院")]);
    assertEquals("the NPCs", 1, Npc.states[Npc.find("村长")]);
    assertEquals("holy water", 1, hero.itemCounts[water]);
    assertEquals("magic stone", 1, hero.itemCounts[stone]);
    assertEquals("their amounts", water, hero.ids[0]);
    assertEquals(6000, hero.amounts[0]);
    assertEquals(stone, hero.ids[1]);
    assertEquals(3000, hero.amounts[1]);
  }
}

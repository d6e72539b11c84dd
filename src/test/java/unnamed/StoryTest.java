package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first maps' NPCs, the nun's quest and the story up to its purchase gate (event 4). */
public class StoryTest
{
  private GameCanvas game;
  private Inventory hero;

  @Test
  public void chiefNunQuestFoolThenThePurchaseGateStaysShut() throws Exception
  {
    game = Phone.newWorld();
    hero = GameCanvas.player;
    Phone.talkToTheChief(game);
    assertEquals("the chief gives the first task", 1, task("修道院"));
    assertEquals(1, Npc.states[Npc.find("村长")]);

    Phone.toTheStatues(game);
    assertEquals("the angel statues", 1, task("见修女"));
    assertEquals(0, task("修道院"));
    Phone.takeTheNunsQuest(game);
    assertEquals("the quest is taken", 1, task("神豆"));
    String[] lines = TaskList.getActiveTexts();
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      text.append(lines[i]);
    }
    assertTrue("its kills in the task list",
        text.toString().indexOf("已消灭" + Monster.killCounts[Monster.indexOfName("老鼠")] + "只") != -1);
    assertEquals(0, task("见修女"));

    Phone.killTheRats(game);
    assertEquals("the quest item", 1, task("神豆完成"));
    int coins = hero.stats[17];
    Phone.handOverTheBean(game);
    assertEquals("the bean handed over", 0, hero.itemCounts[Item.indexOf("神豆")]);
    assertEquals("the reward", 1, hero.itemCounts[Item.indexOf("圣水")]);
    assertEquals(coins + 500, hero.stats[17]);
    assertEquals(0, task("神豆完成"));

    Phone.followTheFool(game);
    assertEquals(4, hero.stats[18]);

    Phone.press(Phone.FIRE);
    Phone.waitForState(3);
    assertEquals("unpaid: the gate stays shut", 0, game.saveFlag);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(game.hasText);
    Phone.walkTo(7, 14);
    Phone.holdUntil(Phone.DOWN, "the gate again", new Phone.Condition() {
      public boolean holds() { return game.hasText; }
    });
    assertEquals("still in the fool's house", 82, GameCanvas.map.mapId);
  }

  private static int task(String name)
  {
    return TaskList.flags[TaskList.indexOfName(name)];
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Util;

/** Paid past the story's purchase gate, a boss placed at its event dies and its win script runs. */
public class BossTest
{
  @Test
  public void paidGateThenTheNunBossAndHerWinScript() throws Exception
  {
    final GameCanvas game = Phone.newWorld();
    final Inventory hero = GameCanvas.player;
    hero.stats[18] = 3; // the nun's quest done, as StoryTest plays it
    Phone.walkTo(16, 14);
    Phone.enter(Phone.UP, 82);
    Phone.followTheFool(game);
    Util.answersPaid = true; // this test pays
    Phone.press(Phone.FIRE);
    Phone.waitForMap(81);
    Util.answersPaid = false;
    assertEquals("paid: the gate opens", 1, game.saveFlag);

    hero.stats[18] = 25; // further on in the story: the nun's secret room
    game.changeMap(88, 3, 6, 7, 14, 0);
    Phone.waitForMap(88);
    final int nun = Monster.indexOfName("修女");
    Phone.waitFor("the boss", 5000, new Phone.Condition() {
      public boolean holds() { return GameCanvas.countNpcs(nun) == 1; }
    });
    for (int i = 0; i < GameCanvas.entities.size(); i++) {
      Object entity = GameCanvas.entities.elementAt(i);
      if (entity instanceof Monster) {
        ((Monster) entity).health = 1;
      }
    }
    Phone.press('7');
    Tutorial.confirmText(game);
    assertEquals("the boss's win", 26, hero.stats[18]);
    assertTrue("its exp: several levels at once", hero.stats[0] > 2);
    Phone.waitFor("the win script's reward", 5000, new Phone.Condition() {
      public boolean holds() { return hero.itemCounts[Item.indexOf("魔法石")] == 1; }
    });
    assertFalse("the way out is open", ((Boolean) Phone.field(game, "blocked")).booleanValue());
  }
}

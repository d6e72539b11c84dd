package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest
{
  @Test
  public void theHeroDiesTheReviveOffersStayUnpaidThenTheMenu() throws Exception
  {
    final GameCanvas game = Phone.newWorld();
    final Inventory hero = GameCanvas.player;
    hero.stats[2] = 1;
    GameCanvas.entities.addElement(Monster.spawn("老鼠", hero.getCellX(), hero.getCellY() + 1));
    Phone.waitFor("the hero's death", 10000, new Phone.Condition() {
      public boolean holds() { return hero.state == 7; }
    });
    Tutorial.confirmText(game);
    assertTrue("the revive offers", game.hasText);
    String[][] offers = (String[][]) Phone.field(game, "dialogPages");
    assertEquals(3, offers.length);
    assertTrue(offers[0][0].startsWith(game.textTable.getText(105) + "元立即复活"));

    Phone.press(Phone.FIRE);
    Phone.waitForState(3);
    assertEquals("unpaid: still dead", 7, hero.state);
    assertTrue("the offers still shown", game.hasText);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("the main menu", 2, game.state);
  }
}

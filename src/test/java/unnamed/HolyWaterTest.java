package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Carried holy water refills life, magic stone magic; their amounts are saved and read back. */
public class HolyWaterTest
{
  @Test
  public void carriedAmountsRefillAreSpentAndSaved() throws Exception
  {
    final GameCanvas game = Phone.newWorld();
    final Inventory hero = GameCanvas.player;
    final int water = Item.indexOf("圣水"), stone = Item.indexOf("魔法石");
    hero.addItem(water);
    hero.addItem(stone);
    hero.sortSlots();

    hero.stats[4] = 10;
    Phone.waitFor("magic refilled from the stone", 5000, new Phone.Condition() {
      public boolean holds() { return hero.stats[4] == hero.stats[5]; }
    });
    assertEquals(3000 - 50, hero.amounts[1]);
    assertEquals(true, game.magicStoneActive);

    hero.stats[2] = 40;
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(4);
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("life refilled from the holy water", 140, hero.stats[2]);
    assertEquals(6000 - 100, hero.amounts[0]);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForMap(1);

    hero.amounts[1] = 30;
    hero.stats[4] = 0;
    Phone.waitFor("the last of the stone", 5000, new Phone.Condition() {
      public boolean holds() { return hero.stats[4] > 0; }
    });
    assertEquals("a spent stone is used up", 30, hero.stats[4]);
    assertEquals(0, hero.itemCounts[stone]);
    assertEquals("the slots sorted", water, hero.ids[0]);
    assertEquals(99, hero.ids[1]);

    hero.clearSlots();
    hero.loadSlots();
    assertEquals("saved each frame and read back", water, hero.ids[0]);
    assertEquals(5900, hero.amounts[0]);
  }
}

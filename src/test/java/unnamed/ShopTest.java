package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The purchase offers, the chest's roulette and the merchant's shop. */
public class ShopTest
{
  private GameCanvas game;
  private Inventory hero;

  @Test
  public void offersUnpaidChestRouletteThenBuyAndSell() throws Exception
  {
    game = Phone.newWorld();
    hero = GameCanvas.player;
    Phone.talkToTheChief(game);

    int coins = hero.stats[17];
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("the offers", game.hasText);
    String[][] pages = (String[][]) Phone.field(game, "dialogPages");
    assertEquals(5, pages.length);
    assertTrue(pages[2][0].startsWith(game.textTable.getText(102) + "元即获得3000银币"));
    assertTrue(pages[4][0].startsWith(game.textTable.getText(104) + "元升为2倍经验"));
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.waitForState(3);
    assertEquals("unpaid: no coins given", coins, hero.stats[17]);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(game.hasText);

    Phone.walk(Phone.DOWN, 21);
    Tutorial.confirmText(game);
    assertTrue("open the chest?", Phone.isBannerVisible(game));
    Phone.press(Phone.FIRE);
    assertEquals("the roulette", 24, game.state);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the roulette to stop", 20000, new Phone.Condition() {
      public boolean holds() { return ((Integer) Phone.field(game, "roulettePhase")).intValue() == 2; }
    });
    int prize = ((Integer) Phone.field(game, "selectedItem")).intValue() >> 16;
    int before = hero.itemCounts[prize];
    Phone.press(Phone.FIRE);
    assertEquals(3, game.state);
    assertEquals("the key costs 400", coins - 400, hero.stats[17]);
    assertEquals("the prize", before + 1, hero.itemCounts[prize]);
    Phone.press(Phone.FIRE);

    Phone.walk(Phone.RIGHT, 20);
    toTheMerchant(1, 14);
    Phone.press(Phone.FIRE);
    assertTrue("too few coins for holy water", Phone.isBannerVisible(game));
    Phone.press(Phone.FIRE);
    assertTrue("the coin offer", game.hasText);
    Phone.press(Phone.FIRE);
    Phone.waitForState(14);
    assertEquals("unpaid", coins - 400, hero.stats[17]);
    Phone.press(Phone.RIGHT_SOFT);

    int potion = Item.indexOf("小血瓶");
    int potions = hero.itemCounts[potion];
    Phone.press(Phone.RIGHT, 2);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("bought", potions + 1, hero.itemCounts[potion]);
    assertEquals(coins - 400 - 20, hero.stats[17]);

    int water = Item.indexOf("圣水");
    int waters = hero.itemCounts[water];
    byte[] slots = hero.ids;
    hero.ids = new byte[slots.length];
    java.util.Arrays.fill(hero.ids, (byte) water); // no slot free for its charge
    hero.stats[2] = hero.stats[3];
    hero.stats[17] = 1000;
    Phone.press(Phone.LEFT, 2);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("no slot: not bought", 1000, hero.stats[17]);
    assertEquals(waters, hero.itemCounts[water]);
    Phone.press(Phone.FIRE);
    hero.ids = slots;
    hero.stats[17] = coins - 400 - 20;
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(3, game.state);

    Phone.walk(Phone.DOWN, 22);
    toTheMerchant(2, 15);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("sold", potions, hero.itemCounts[potion]);
    assertEquals(coins - 400 - 20 + 5, hero.stats[17]);
  }

  /** Walks up into the merchant and picks an entry of his shop (1 buy, 2 sell). */
  private void toTheMerchant(int entry, int menu)
  {
    Phone.holdUntil(Phone.UP, "the merchant", new Phone.Condition() {
      public boolean holds() { return Phone.isDialogVisible(game); }
    });
    Phone.choose(game, entry);
    Phone.waitForState(menu);
  }
}

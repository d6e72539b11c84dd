package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: stats, equip and unequip, skill upgrade, use and drop, tasks, save. */
public class PauseMenuTest
{
  @Test
  public void statsEquipUpgradeUseDropTasksAndSave() throws Exception
  {
    GameCanvas game = Phone.newWorld();
    Inventory hero = GameCanvas.player;
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(4);

    Phone.press(Phone.FIRE);
    assertEquals("the stats page", 9, game.state);
    assertEquals(game.expForLevel(2), game.maxLevelCost);
    Phone.press(Phone.FIRE);
    Phone.waitForState(4);

    int attack = hero.stats[15];
    int sword = Item.indexOf("铁剑");
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("the equipment", 13, game.state);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals(sword, hero.equipment[6]);
    assertEquals("the sword's attack", attack + 10, hero.stats[15]);
    int gloves = Item.indexOf("皮手套");
    hero.itemCounts[gloves] = 60; // the bag full
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.FIRE);
    assertEquals("the bag is full: only told", 1, ((Integer) Phone.field(game, "bannerType")).intValue());
    Phone.press(Phone.FIRE);
    assertEquals("still equipped", sword, hero.equipment[6]);
    hero.itemCounts[gloves] = 0;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("unequipped", -1, hero.equipment[6]);
    assertEquals(attack, hero.stats[15]);
    assertEquals(1, hero.itemCounts[sword]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(4);

    hero.itemCounts[Item.indexOf("魔力碎片")] = 10;
    hero.stats[17] = 2500;
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("the skills", 16, game.state);
    Phone.press(Phone.FIRE);
    Tutorial.confirmText(game);
    Phone.press(Phone.FIRE);
    assertEquals("fireball level 2", 1, hero.skillLevels[MagicData.indexOf("火球术2级")]);
    assertEquals(0, hero.skillLevels[MagicData.indexOf("火球术1级")]);
    assertEquals("shards spent", 0, hero.itemCounts[Item.indexOf("魔力碎片")]);
    assertEquals(500, hero.stats[17]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(4);

    int potion = Item.indexOf("小血瓶");
    hero.itemCounts[potion] = 1;
    hero.stats[2] = 60;
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("the items", 12, game.state);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("a potion used", 0, hero.itemCounts[potion]);
    assertEquals(110, hero.stats[2]);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("the sword dropped", 0, hero.itemCounts[sword]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(4);

    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("the task list", 6, game.state);
    assertEquals("任务列表", game.titleText);
    assertEquals("没有任务", game.pageLines[0]);
    Phone.press(Phone.FIRE);
    Phone.waitForState(4);

    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue("saved", GameCanvas.hasRecordStore("hero") && GameCanvas.hasRecordStore("map"));
    Phone.sleep(1500);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(3);
  }
}

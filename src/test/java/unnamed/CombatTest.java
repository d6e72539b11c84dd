package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Spells and their magic, the attack combo, monsters that spawn, chase, attack and die. */
public class CombatTest
{
  private GameCanvas game;
  private Inventory hero;

  @Test
  public void spellsComboMonstersChaseAttackDieAndTheHeroLevelsUp() throws Exception
  {
    game = Phone.newWorld();
    hero = GameCanvas.player;
    Phone.walk(Phone.LEFT, 11);
    Phone.enter(Phone.DOWN, 5);
    Phone.walkTo(11, 6);

    cast('1', 10);
    cast('3', 10);
    cast('7', 15);
    cast('9', 15);
    assertTrue("the barrier", hero.buffActive);
    hero.stats[2] = 100;
    hero.stats[4] = 25;
    cast(Phone.STAR, 20);
    assertEquals("recovery", 128, hero.stats[2]);
    waitForIdle();
    Phone.press(Phone.STAR);
    assertEquals("too little magic: no recovery", 5, hero.stats[4]);
    assertTrue(Phone.isBannerVisible(game));
    Phone.press(Phone.FIRE);

    waitForIdle();
    GameCanvas.instance.keyPressed(Phone.FIRE);
    GameCanvas.instance.keyReleased(Phone.FIRE);
    Phone.waitFor("the attack combo", 5000, new Phone.Condition() {
      public boolean holds() { return hero.state == Hero.STATE_SLASH1; }
    });
    Phone.press(Phone.FIRE);
    Phone.waitFor("its second slash", 5000, new Phone.Condition() {
      public boolean holds() { return hero.state == Hero.STATE_SLASH2; }
    });

    hero.stats[18] = 2; // the nun's quest taken: the forest has monsters
    Phone.walk(Phone.UP, 0);
    Phone.waitForMap(1);
    Phone.enter(Phone.DOWN, 5);
    Phone.waitFor("monsters", 10000, new Phone.Condition() {
      public boolean holds() { return GameCanvas.countMonsters(-1) > 0; }
    });

    hero.stats[2] = hero.stats[3];
    Monster archer = Monster.spawn("弓箭手", hero.getCellX() + 3, hero.getCellY());
    GameCanvas.entities.addElement(archer);
    Phone.waitFor("an arrow", 10000, new Phone.Condition() {
      public boolean holds() {
        for (int i = 0; i < GameCanvas.effects.size(); i++) {
          if (((MagicEffect) GameCanvas.effects.elementAt(i)).type == 3) {
            return true;
          }
        }
        return false;
      }
    });
    Phone.waitFor("the hero hit", 10000, new Phone.Condition() {
      public boolean holds() { return hero.stats[2] < hero.stats[3]; }
    });
    assertTrue("the archer dies", archer.takeDamage(1000));

    final Monster rat = Monster.spawn("老鼠", hero.getCellX() - 3, hero.getCellY());
    GameCanvas.entities.addElement(rat);
    Phone.waitFor("a rat chasing the hero by its path", 20000, new Phone.Condition() {
      public boolean holds() { return rat.state == 1 && rat.path != null; }
    });
    Monster wolf = Monster.spawn("野狼", hero.getCellX() - 3, hero.getCellY());
    wolf.path = new int[] { 0, (wolf.getCellY() << 16) + wolf.getCellX() + 2 };
    wolf.waypointIndex = 1;
    wolf.computePath();
    for (int i = 0; i < wolf.moves.length; i++) {
      assertEquals("each step toward a waypoint two cells right", 3, wolf.moves[i]);
    }

    long end = System.currentTimeMillis() + 120000;
    while (hero.stats[0] < 2) {
      assertTrue("a level up in time", System.currentTimeMillis() < end);
      hero.stats[2] = hero.stats[3]; // kept alive: death is DeathTest's
      Phone.press(Phone.FIRE);
    }
    assertTrue("rats killed", Monster.killCounts[Monster.indexOfName("老鼠")] >= 1);
  }

  private void waitForIdle()
  {
    Phone.waitFor("the hero idle", 10000, new Phone.Condition() {
      public boolean holds() { return hero.state == 0 && hero.idle; }
    });
  }

  private void cast(int key, int cost)
  {
    waitForIdle();
    int magic = hero.stats[4];
    Phone.press(key);
    assertEquals("the spell's magic spent", magic - cost, hero.stats[4]);
  }
}

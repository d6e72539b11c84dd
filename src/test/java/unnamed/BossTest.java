package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Util;

/**
 * The story played from a new game: up to the purchase gate as StoryTest plays it, then,
 * paid past the gate, on to its end (event 57):
 * each NPC's step, the quests, and the five bosses met at their events, their wins run.
 * A walk stops as the hero enters a cell, his feet still over the one he came from, so the
 * routes pass an NPC a cell further off than his own.
 */
public class BossTest
{
  private GameCanvas game;
  private Inventory hero;

  @Test
  public void paidGateThenTheStoryItsQuestsAndItsFiveBosses() throws Exception
  {
    game = Phone.newWorld();
    hero = GameCanvas.player;
    Phone.talkToTheChief(game);
    Phone.toTheStatues(game);
    Phone.takeTheNunsQuest(game);
    Phone.killTheRats(game);
    Phone.handOverTheBean(game);
    Phone.followTheFool(game);
    Util.answersPaid = true; // this test pays
    Phone.press(Phone.FIRE);
    Phone.waitForMap(81);
    Util.answersPaid = false;
    assertEquals("paid: the gate opens", 1, game.saveFlag);
    Thread keeper = keepAlive();
    try {
      toTheNunsBoss();
      toTheCentaurAndTheKnight();
      toTheLandladyAndTheDungeon();
      toTheParrot();
    } finally {
      keeper.interrupt();
    }
  }

  /** Events 4 to 26: the backyard, the fool's box, the merchant's shield, the nun's boss. */
  private void toTheNunsBoss()
  {
    talk(7, 9, 2, 5); // the old man
    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.LEFT, 4);
    Phone.enter(Phone.UP, 2);
    talk(10, 13, 2, 7); // the nun
    Phone.walk(Phone.LEFT, 5);
    Phone.enter(Phone.DOWN, 1);
    Phone.walkTo(22, 21);
    talk(20, 21, 4, 11); // the merchant
    Phone.walk(Phone.DOWN, 30);
    Phone.walk(Phone.LEFT, 4);
    Phone.enter(Phone.UP, 2);
    talk(15, 21, 3, 13); // the guard walks the hero to the nun
    Phone.talkFrom(10, 13);
    Tutorial.confirmText(game);
    Phone.choose(game, 1);
    Tutorial.confirmText(game);
    Phone.waitForEvent(game, 15);
    assertEquals("the backyard's task", 1, task("后院"));

    Phone.walkTo(18, 13);
    Phone.enter(Phone.UP, 4);
    hunt("the backyard cleared", new Phone.Condition() {
      public boolean holds() { return Npc.states[Npc.find("修女")] == 3; }
    });
    assertEquals(1, task("找修女"));
    Phone.walkTo(15, 30);
    Phone.enter(Phone.DOWN, 2);
    Phone.walkTo(11, 13);
    talk(10, 13, 2, 17);
    assertEquals(0, task("找修女"));

    Phone.walk(Phone.LEFT, 5);
    Phone.enter(Phone.DOWN, 1);
    Phone.walkTo(16, 14);
    Phone.enter(Phone.UP, 82);
    talk(7, 9, 3, 20); // the fool's box
    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.DOWN, 30);
    Phone.walk(Phone.LEFT, 11);
    Phone.enter(Phone.DOWN, 5);
    toTheDeepForest();
    hunt("the jewellery box", new Phone.Condition() {
      public boolean holds() { return hero.stats[18] == 21; }
    });
    assertEquals(1, hero.itemCounts[Item.indexOf("首饰盒")]);
    assertEquals(3, Npc.states[Npc.find("愚人")]);
    backFromTheDeepForest();
    Phone.walk(Phone.RIGHT, 16);
    Phone.enter(Phone.UP, 82);
    talk(7, 9, 2, 22);
    assertEquals("the box handed back", 0, hero.itemCounts[Item.indexOf("首饰盒")]);
    assertEquals(0, task("首饰盒"));
    assertEquals("the shield's task", 1, task("盾牌"));

    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.DOWN, 30);
    Phone.walk(Phone.LEFT, 11);
    Phone.enter(Phone.DOWN, 5);
    hunt("the shield", new Phone.Condition() {
      public boolean holds() { return hero.stats[18] == 23; }
    });
    assertEquals("ten ghosts", 1, hero.itemCounts[Item.indexOf("精致盾牌")]);
    assertEquals(1, task("还盾牌"));
    Phone.walkTo(11, 10);
    Phone.enter(Phone.UP, 1);
    Phone.walkTo(20, 21);
    talk(20, 21, 2, 24); // the merchant takes his shield back
    assertEquals(0, hero.itemCounts[Item.indexOf("精致盾牌")]);
    assertEquals(0, task("还盾牌"));

    Phone.walk(Phone.DOWN, 30);
    Phone.walk(Phone.LEFT, 4);
    Phone.enter(Phone.UP, 2);
    Phone.walk(Phone.RIGHT, 9);
    Phone.enter(Phone.UP, 87);
    assertEquals("the hall is dark", 1, game.script.regs[12]);
    talk(7, 11, 2, 25); // the priest
    Phone.walk(Phone.LEFT, 5);
    Phone.walk(Phone.UP, 5);
    Phone.walk(Phone.RIGHT, 7);
    Phone.enter(Phone.UP, 18);
    Phone.walk(Phone.RIGHT, 18);
    Phone.enter(Phone.UP, 88);
    boss("修女", 26);
    Phone.waitFor("the nun's gift", 5000, new Phone.Condition() {
      public boolean holds() { return hero.itemCounts[Item.indexOf("魔法石")] == 1; }
    });
  }

  /** Events 26 to 38: the centaur and the spirits, the lake cleared, the dark knight. */
  private void toTheCentaurAndTheKnight()
  {
    Phone.walkTo(7, 13);
    Phone.enter(Phone.DOWN, 18);
    Phone.enter(Phone.DOWN, 87);
    Phone.walk(Phone.LEFT, 5);
    Phone.walk(Phone.DOWN, 11);
    talk(7, 11, 3, 28); // the priest again
    Phone.enter(Phone.DOWN, 2);
    Phone.walk(Phone.LEFT, 5);
    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.RIGHT, 11);
    Phone.enter(Phone.DOWN, 5);
    toTheDeepForest();
    Phone.walk(Phone.DOWN, 16);
    Phone.enter(Phone.LEFT, 11);
    boss("人马", 29);

    talkFromBelow(7, 14, 2, 30); // the centaur, beaten
    assertEquals("the spirits' task", 1, task("蜘蛛"));
    hunt("ten spirits", new Phone.Condition() {
      public boolean holds() { return task("蜘蛛完成") == 1; }
    });
    talkFromBelow(7, 14, 2, 32);
    assertEquals(0, task("蜘蛛完成"));
    assertEquals("the lake's task", 1, task("暗黑武士"));
    Phone.walk(Phone.DOWN, 30);
    Phone.enter(Phone.LEFT, 10);
    hunt("the lake cleared", new Phone.Condition() {
      public boolean holds() { return hero.stats[18] == 33; }
    });
    Phone.waitForMap(10);
    boss("暗黑武士", 34);
    talkFromBelow(13, 13, 4, 38); // the knight, beaten
    assertEquals(0, task("暗黑武士"));
  }

  /** Events 38 to 51: the landlady, the bees' stings, the keeper, the smith's passage and diamonds. */
  private void toTheLandladyAndTheDungeon()
  {
    Phone.walk(Phone.RIGHT, 30);
    Phone.enter(Phone.UP, 12);
    Phone.walkTo(15, 8);
    Phone.enter(Phone.UP, 14);
    boss("老板娘", 39);
    talkFromBelow(20, 4, 2, 40); // the landlady, beaten
    assertEquals("the stings' task", 1, task("毒蜂之刺"));
    Phone.walkTo(16, 30);
    Phone.enter(Phone.DOWN, 12);
    hunt("five stings", new Phone.Condition() {
      public boolean holds() { return task("毒蜂刺") == 1; }
    });
    Phone.walkTo(15, 8);
    Phone.enter(Phone.UP, 14);
    talkFromBelow(20, 4, 2, 42);
    assertEquals(0, hero.itemCounts[Item.indexOf("毒蜂之刺")]);
    assertEquals(0, task("毒蜂刺"));

    Phone.walkTo(16, 30);
    Phone.enter(Phone.DOWN, 12);
    Phone.walk(Phone.RIGHT, 23);
    Phone.enter(Phone.UP, 13);
    Phone.walkTo(10, 12);
    talk(10, 12, 2, 44); // the keeper opens the passage
    Phone.walk(Phone.RIGHT, 12);
    Phone.enter(Phone.UP, 15);
    Phone.walk(Phone.UP, 1);
    Phone.enter(Phone.RIGHT, 16);
    Phone.walk(Phone.DOWN, 28);
    Phone.enter(Phone.RIGHT, 17);
    talk(20, 4, 1, 45); // the smith, in the lava cave
    Phone.walk(Phone.LEFT, 18);
    Phone.walk(Phone.UP, 1);
    Phone.walk(Phone.RIGHT, 19);
    Phone.enter(Phone.UP, 86);
    Phone.walk(Phone.RIGHT, 8);
    Phone.enter(Phone.DOWN, 3);
    Phone.walk(Phone.UP, 7);
    Phone.enter(Phone.RIGHT, 1);
    Phone.walkTo(5, 15);
    Phone.enter(Phone.UP, 83);
    talk(7, 9, 2, 46); // the smith, in his shop
    assertEquals("the diamonds' task", 1, task("钻石"));

    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.RIGHT, 11);
    Phone.enter(Phone.DOWN, 5);
    toTheDeepForest();
    Phone.walk(Phone.RIGHT, 24);
    Phone.enter(Phone.DOWN, 9);
    hunt("seven diamonds", new Phone.Condition() {
      public boolean holds() { return hero.itemCounts[Item.indexOf("无暇钻石")] == 7; }
    });
    Phone.walkTo(24, 10);
    Phone.enter(Phone.UP, 7);
    Phone.walk(Phone.LEFT, 14);
    backFromTheDeepForest();
    Phone.walkTo(5, 15);
    Phone.enter(Phone.UP, 83);
    talk(7, 9, 2, 48);
    assertEquals(0, task("钻石"));
    assertEquals(0, hero.itemCounts[Item.indexOf("无暇钻石")]);
  }

  /** Events 48 to 57: the wizards in the backyard, the wilds, the parrot's island. */
  private void toTheParrot()
  {
    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.LEFT, 4);
    Phone.enter(Phone.UP, 2);
    talk(10, 13, 3, 51); // the nun
    assertEquals("the wizards' task", 1, task("清理怪物"));
    Phone.walkTo(18, 13);
    Phone.enter(Phone.UP, 4);
    hunt("the wizards cleared", new Phone.Condition() {
      public boolean holds() { return hero.stats[18] == 52; }
    });
    Phone.waitForMap(4);
    Phone.enter(Phone.DOWN, 2);
    Phone.walkTo(11, 13);
    talk(10, 13, 1, 53);
    assertEquals(0, task("清理怪物"));

    Phone.walk(Phone.LEFT, 5);
    Phone.enter(Phone.DOWN, 1);
    Phone.walk(Phone.RIGHT, 11);
    Phone.enter(Phone.DOWN, 5);
    Phone.walk(Phone.DOWN, 19);
    Phone.enter(Phone.RIGHT, 19);
    talk(28, 6, 3, 56); // the hunter in the wilds
    Phone.enter(Phone.RIGHT, 20);
    boss("鹦鹉", 57);
  }

  /** From where the forest is entered from the town: the thick forest, the deep forest. */
  private void toTheDeepForest()
  {
    Phone.walk(Phone.RIGHT, 14);
    Phone.enter(Phone.DOWN, 6);
    Phone.enter(Phone.DOWN, 7);
  }

  /** From the deep forest's north side back to the town's south edge. */
  private void backFromTheDeepForest()
  {
    Phone.walkTo(14, 10);
    Phone.enter(Phone.UP, 6);
    Phone.enter(Phone.UP, 5);
    Phone.walk(Phone.LEFT, 11);
    Phone.enter(Phone.UP, 1);
  }

  /** Talks to the NPC above the cell, pages through his texts, and waits for the story's event. */
  private void talk(int col, int row, int texts, int event)
  {
    Phone.talkFrom(col, row);
    for (int i = 0; i < texts; i++) {
      Tutorial.confirmText(game);
    }
    Phone.waitForEvent(game, event);
  }

  /** As talk, coming up beside the NPC's column, so that the way to the cell below him is free. */
  private void talkFromBelow(int col, int row, int texts, int event)
  {
    Phone.walkTo(col + 2, hero.getCellY());
    Phone.walkTo(col + 2, row + 1);
    talk(col, row + 1, texts, event);
  }

  /** The boss placed at its event in this map is fought; its win script runs. */
  private void boss(String name, final int event)
  {
    final int type = Monster.indexOfName(name);
    Phone.waitFor(name + " placed", 10000, new Phone.Condition() {
      public boolean holds() {
        if (game.textVisible) {
          Phone.press(Phone.FIRE); // what he says before the fight
        }
        return GameCanvas.countMonsters(type) == 1;
      }
    });
    assertTrue("the way out is shut", ((Boolean) Phone.field(game, "blocked")).booleanValue());
    hunt(name, new Phone.Condition() {
      public boolean holds() { return hero.stats[18] == event; }
    });
    assertFalse("the way out is open", ((Boolean) Phone.field(game, "blocked")).booleanValue());
  }

  /**
   * Fights with the earthquake spell until the condition holds, closing banners and
   * texts, walking toward the nearest monster when none is in the spell's reach.
   */
  private void hunt(String what, Phone.Condition done)
  {
    long end = System.currentTimeMillis() + 120000;
    while (!done.holds()) {
      assertTrue(what + " in time", System.currentTimeMillis() < end);
      if (Phone.closeMessage(game)) {
        continue;
      }
      final Monster monster = nearestMonster();
      if (monster == null || game.state != 3) {
        Phone.sleep(50);
      } else if (Math.abs(monster.x - hero.x) <= 200 && Math.abs(monster.y - hero.y) <= 200) {
        hero.stats[15] = 5000; // strong enough for one spell a monster: this test is about the story
        Phone.press('7');
      } else {
        int dx = monster.x - hero.x;
        int dy = monster.y - hero.y;
        final int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
        final long stop = System.currentTimeMillis() + 600;
        Phone.holdUntil(key, "the monster", new Phone.Condition() {
          public boolean holds() { return System.currentTimeMillis() > stop; }
        });
      }
    }
    Phone.settle(game);
  }

  private static Monster nearestMonster()
  {
    Monster nearest = null;
    for (int i = 0; i < GameCanvas.entities.size(); i++) {
      Object entity = GameCanvas.entities.elementAt(i);
      if (entity instanceof Monster && ((Monster) entity).state != 5) {
        Monster monster = (Monster) entity;
        if (nearest == null || distance(monster) < distance(nearest)) {
          nearest = monster;
        }
      }
    }
    return nearest;
  }

  private static int distance(Monster monster)
  {
    return Math.abs(monster.x - GameCanvas.player.x) + Math.abs(monster.y - GameCanvas.player.y);
  }

  /**
   * Keeps the hero's life and magic full while the story is walked, and his magic shards
   * under the ten that stop the game to offer a skill upgrade: this test is not about those.
   */
  private Thread keepAlive()
  {
    final int shard = Item.indexOf("魔力碎片");
    Thread keeper = new Thread() {
      public void run() {
        while (!isInterrupted()) {
          hero.stats[2] = hero.stats[3];
          hero.stats[4] = hero.stats[5];
          hero.itemCounts[shard] = 0;
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    keeper.setDaemon(true);
    keeper.start();
    return keeper;
  }

  private static int task(String name)
  {
    return TaskList.flags[TaskList.indexOfName(name)];
  }
}

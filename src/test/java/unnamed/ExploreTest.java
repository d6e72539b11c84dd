package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExploreTest
{
  @Test
  public void walkBlockedTilesExitsAndBackHintDangerAndMusic() throws Exception
  {
    final GameCanvas game = Phone.newWorld();
    final Inventory hero = GameCanvas.player;
    assertEquals(14, hero.getCellX());
    assertEquals(18, hero.getCellY());
    MusicPlayer townMusic = game.music;
    assertTrue("the town's music", Phone.musicPlays(game));

    assertTrue(GameCanvas.map.tiles[18][17] < 0);
    Phone.holdUntil(Phone.RIGHT, "the wall", new Phone.Condition() {
      public boolean holds() { return hero.direction == 3 && !hero.isPassable(true); }
    });
    Phone.sleep(300);
    assertEquals("the wall stops him", 16, hero.getCellX());

    Phone.walk(Phone.LEFT, 4);
    Phone.enter(Phone.UP, 2);
    assertEquals(5, hero.getCellX());
    assertEquals(25, hero.getCellY());
    assertEquals(0, hero.direction);
    assertNotSame("the music changed with the map", townMusic, game.music);
    assertTrue("the monastery's music", Phone.musicPlays(game));

    Phone.enter(Phone.DOWN, 1);
    assertEquals(5, hero.getCellX());
    assertEquals(2, hero.getCellY());

    hero.stats[18] = 2; // the nun's quest taken: the forest has monsters and a hint
    Phone.walk(Phone.RIGHT, 11);
    final int[] hint = new int[1];
    Phone.holdUntil(Phone.DOWN, "the loading screen", new Phone.Condition() {
      public boolean holds() { return game.state == 8; }
    });
    Phone.waitFor("the forest", 20000, new Phone.Condition() {
      public boolean holds() {
        hint[0] = Math.max(hint[0], ((Integer) Phone.field(game, "hintLevel")).intValue());
        return game.state == 3 && GameCanvas.map.mapId == 5 && game.script.regs[10] == 1;
      }
    });
    assertEquals("the loading screen's hint", 1, hint[0]);
    assertEquals(11, hero.getCellX());

    Phone.walk(Phone.RIGHT, 14);
    Phone.holdUntil(Phone.DOWN, "the danger banner", new Phone.Condition() {
      public boolean holds() { return Phone.isBannerVisible(game); }
    });
    assertEquals("前面好像很危险", Phone.field(game, "bannerText"));
    assertEquals("turned back", 0, hero.direction);
    assertEquals(5, GameCanvas.map.mapId);
  }
}
